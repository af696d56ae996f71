/*
 * Stand-in for the JSR-120 Wireless Messaging API: a connection that makes and sends messages.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
