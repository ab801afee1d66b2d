/*
 * Which end of a connection this is: client or server.
 */
package websocket;

public enum Role {
	CLIENT, SERVER
}
