package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only "sms" protocol for MicroEmulator's Connector. Sends go through while paid is set;
 * otherwise there is no sms protocol, as on the real host.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	public static boolean paid;
	public static int sent;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!paid)
			throw new ConnectionNotFoundException(name);
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String text) {
			}
		};
	}

	public void send(Message message) {
		sent++;
	}

	public void close() {
	}
}
