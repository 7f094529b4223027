/*
 * A ControlFrame subclass whose opcode is always fixed to PING.
 */
package com.telmeza.shaded.java_websocket.framing;

import com.telmeza.shaded.java_websocket.enums.Opcode;

public class PingFrame extends ControlFrame {
    public PingFrame() {
        super(Opcode.PING);
    }
}
