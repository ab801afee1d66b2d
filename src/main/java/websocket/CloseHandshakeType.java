/*
 * Three kinds of closing handshake: none, one-way and two-way.
 */
package websocket;

public enum CloseHandshakeType {
	NONE, ONEWAY, TWOWAY
}
