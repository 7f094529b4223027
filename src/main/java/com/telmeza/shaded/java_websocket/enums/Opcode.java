/*
 * Frame opcodes: continuation, text, binary, ping, pong and closing.
 */
package com.telmeza.shaded.java_websocket.enums;

public enum Opcode {
    CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING;
}
