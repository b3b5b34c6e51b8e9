// Stand-in for the phone's push registry, which MicroEmulator takes through "--impl org.microemu.cldc.sms.SmsPushRegistry":
// the connections of the running MIDlet's MIDlet-Push-<n> attributes, and of them those on which an SMS waits in the
// folder of the SMS network stand-in (Connection).
package org.microemu.cldc.sms;

import java.util.Map;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

public class SmsPushRegistry extends PushRegistryImpl implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.register(PushRegistryDelegate.class, this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public String[] listConnections(boolean available) {
		Vector found = new Vector();
		String push;
		for (int n = 1; (push = MIDletBridge.getAppProperty("MIDlet-Push-" + n)) != null; n++) {
			String url = push.substring(0, push.indexOf(',')).trim();
			if (!available || Connection.waiting(Connection.folder(url)).length > 0)
				found.addElement(url);
		}
		String[] urls = new String[found.size()];
		found.copyInto(urls);
		return urls;
	}
}
