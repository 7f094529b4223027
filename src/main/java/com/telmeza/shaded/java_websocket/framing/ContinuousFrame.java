/*
 * A DataFrame subclass whose opcode is always fixed to CONTINUOUS, for continuation frames.
 */
package com.telmeza.shaded.java_websocket.framing;

import com.telmeza.shaded.java_websocket.enums.Opcode;

public class ContinuousFrame extends DataFrame {
    public ContinuousFrame() {
        super(Opcode.CONTINUOUS);
    }
}
