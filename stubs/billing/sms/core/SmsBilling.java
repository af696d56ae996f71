/*
 * Stand-in for the carrier's SMS billing SDK that PurchaseScreen calls. It reports a plain
 * SIM (not type 1), the SMS target from the MIDlet's "SmsTarget" property, and the handset
 * facts that the MIDlet and the system report. It sends nothing and never marks a purchase
 * as paid.
 */
package billing.sms.core;

import javax.microedition.midlet.MIDlet;

public class SmsBilling {
	MIDlet midlet;

	public SmsBilling(MIDlet midlet) {
		this.midlet = midlet;
	}

	public int getSimType() {
		return 0;
	}

	// {message body, target number}
	public String[] getSmsInfo(int count, int code) {
		return new String[] { count + " " + code, getTarget() };
	}

	public String[] getSmsTarget(int count) {
		return new String[] { String.valueOf(count), getTarget() };
	}

	public String getDeviceId() {
		return System.getProperty("microedition.deviceid");
	}

	public String getSubscriberId() {
		return System.getProperty("microedition.subscriberid");
	}

	public String getHandsetModel() {
		return System.getProperty("microedition.platform");
	}

	public String getPlatform() {
		return System.getProperty("microedition.profiles");
	}

	public String getVersion() {
		return midlet.getAppProperty("MIDlet-Version");
	}

	String getTarget() {
		return midlet == null ? null : midlet.getAppProperty("SmsTarget");
	}
}
