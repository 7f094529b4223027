/*
 * A DataFrame subclass whose opcode is always fixed to BINARY.
 */
package com.telmeza.shaded.java_websocket.framing;

import com.telmeza.shaded.java_websocket.enums.Opcode;

public class BinaryFrame extends DataFrame {
    public BinaryFrame() {
        super(Opcode.BINARY);
    }
}
