/*
 * Two outcomes of a handshake check: matched or not matched.
 */
package websocket;

public enum HandshakeState {
	MATCHED, NOT_MATCHED
}
