/*
 * Stand-in for the carrier's SMS gateway that PurchaseScreen opens. There is no SMS network
 * here: the address is handed on to the host's Generic Connection Framework, which has no
 * "sms" protocol, so opening fails and the purchase is not made.
 */
package gateway;

import java.io.IOException;

public class Connector {
	public static Object open(String name) throws IOException {
		return javax.microedition.io.Connector.open(name);
	}
}
