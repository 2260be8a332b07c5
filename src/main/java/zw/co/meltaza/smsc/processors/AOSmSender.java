/*
 * Queues SubmitSM requests and hands them in queue order to the owning processor's serverRequest
 * from the thread's process loop. submit only enqueues. process drains the whole queue when it has
 * entries, and otherwise waits up to waitForQueueInterval milliseconds on the queue's monitor.
 */
package zw.co.meltaza.smsc.processors;

import org.smpp.pdu.SubmitSM;
import org.smpp.util.ProcessingThread;
import org.smpp.util.Queue;

public class AOSmSender extends ProcessingThread {
	private final Queue submitRequests = new Queue();
	private static final String DLVR_INFO_SENDER_NAME = "DlvrInfoSender";
	private static int dlvrInfoSenderIndex = 0;
	private long waitForQueueInterval = 5000;
	private PDUProcessor pduProcessor;
	public final static Integer MAX_QUEUE_SIZE = 20;
	
	AOSmSender(PDUProcessor pduProcessor) {
		this.pduProcessor = pduProcessor;
	}

	public void submit(SubmitSM submitRequest) {
		AOSmEntry entry = new AOSmEntry(submitRequest);
		submitRequests.enqueue(entry);
	}

	private void submit(AOSmEntry entry) {
		pduProcessor.serverRequest(entry.submit);
	}

	public void process() {
		if(!submitRequests.isEmpty()) {
			while(!submitRequests.isEmpty()) {
				submit((AOSmEntry)submitRequests.dequeue());
			}
			return;
		}
		try{
			synchronized(submitRequests) {
				submitRequests.wait(waitForQueueInterval);
			}
		}
		catch(InterruptedException x) {
			;
		}
	}

	public String getThreadName() {
		return DLVR_INFO_SENDER_NAME;
	}

	/**
	 * Each call increments a counter shared by all instances, so the first call returns 1 and the
	 * next returns 2.
	 */
	public int getThreadIndex() { return ++dlvrInfoSenderIndex; }

	public int getQueueSize() { return this.submitRequests.size(); }
	
	public PDUProcessor getPduProcessor() { return pduProcessor; }

	protected class AOSmEntry {
		public SubmitSM submit;

		public AOSmEntry(SubmitSM submit) {
			this.submit = submit;
		}
	}


}
