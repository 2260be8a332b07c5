/*
 * Queues one entry per submit handed in. Each process call turns every queued entry into a
 * deliver_sm receipt, sends it back through the session that made the submit, and then waits up to
 * a second or until submit signals.
 */
package zw.co.meltaza.smsc.processors;

import java.util.Date;

import org.smpp.Data;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.util.ProcessingThread;
import org.smpp.util.Queue;

import zw.co.meltaza.smppgw.DeliverSMPDUFactory;

/**
 * Sends a delivery receipt for each submit_sm that asked for one.
 */
public class DeliveryInfoSender extends ProcessingThread {
	private final Queue deliveries = new Queue();
	private final DeliverSMPDUFactory deliverSMPDUFactory = new DeliverSMPDUFactory();
	private long waitForQueueInterval = 1000;

	/**
	 * The notify wakes a process call waiting on the queue, so a receipt need not wait out the
	 * interval.
	 */
	public void submit(PDUProcessor pduProcessor, SubmitSM submit, String messageId) {
		deliveries.enqueue(new DeliveryEntry(pduProcessor, submit, messageId));
		synchronized(deliveries) {
			deliveries.notify();
		}
	}

	public void process() {
		DeliveryEntry entry;
		while((entry = (DeliveryEntry)deliveries.dequeue()) != null) {
			String text = entry.submit.getShortMessage();
			// Dates are formatted as yyMMddHHmm and the text is cut to its first 20 characters:
			// 'Your bundle is ready for use today' becomes 'Your bundle is ready'.
			String receipt = String.format("id:%s sub:001 dlvrd:001 submit date:%2$ty%2$tm%2$td%2$tH%2$tM done date:%3$ty%3$tm%3$td%3$tH%3$tM stat:DELIVRD err:000 text:%4$s",
					entry.messageId, entry.submitDate, new Date(), text.substring(0, Math.min(20, text.length())));
			// The addresses are swapped, so the receipt goes from the recipient back to the
			// sender.
			DeliverSM deliverSM = deliverSMPDUFactory.getInstance(entry.submit.getDestAddr().getAddress(), entry.submit.getSourceAddr().getAddress(), receipt);
			deliverSM.setEsmClass((byte)Data.SM_SMSC_DLV_RCPT_TYPE);
			entry.pduProcessor.serverRequest(deliverSM);
		}
		try {
			synchronized(deliveries) {
				deliveries.wait(waitForQueueInterval);
			}
		}
		catch(InterruptedException x) {
			;
		}
	}

	protected class DeliveryEntry {
		public PDUProcessor pduProcessor;
		public SubmitSM submit;
		public String messageId;
		public Date submitDate = new Date();

		public DeliveryEntry(PDUProcessor pduProcessor, SubmitSM submit, String messageId) {
			this.pduProcessor = pduProcessor;
			this.submit = submit;
			this.messageId = messageId;
		}
	}
}
