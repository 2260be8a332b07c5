/*
 * Base type for SMPP PDU handlers: subclasses handle client and server requests and responses and
 * expose their session. `processors` is the registry they share, and `exit` removes this handler
 * from it and marks it inactive.
 */
package zw.co.meltaza.smsc.processors;

import java.util.Map;

import org.smpp.pdu.Request;
import org.smpp.pdu.Response;

public abstract class PDUProcessor {
	protected Map<PDUProcessorKey,SmppPDUProcessor> processors = null;
	private boolean active = true;

	abstract public void clientRequest(String systemId, Request request);

	abstract public void clientResponse(Response response);

	abstract public void serverRequest(Request request);

	abstract public void serverResponse(Response response);

	public Map<PDUProcessorKey,SmppPDUProcessor> getProcessors() {
		return this.processors;
	}

	public boolean isActive() { return this.active; }

	public abstract SMSCSession getSession();

	protected void exit() {
		// Removing through the values view removes only one entry whose value equals this handler.
		// If it is registered under several keys, the other entries remain.
		if(this.processors != null)
			this.processors.values().remove(this);
		this.active = false;
	}
}
