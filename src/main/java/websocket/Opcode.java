/*
 * Six frame kinds: CONTINUOUS, TEXT, BINARY, PING, PONG and CLOSING.
 */
package websocket;

public enum Opcode {
	CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
}
