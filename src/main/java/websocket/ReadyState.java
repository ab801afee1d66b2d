/*
 * Connection states in order: not yet connected, open, closing, closed.
 */
package websocket;

public enum ReadyState {
	NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED
}
