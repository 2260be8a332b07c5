/*
 * Listens for SMPP clients on one TCP port and starts a separate SMSCSession thread for each
 * accepted connection, handing each session the processor factory set before start. The accept
 * loop runs forever, either on its own thread or on the caller's.
 */
package zw.co.meltaza.smsc.net;

import java.io.IOException;

import org.smpp.Connection;
import org.smpp.TCPIPConnection;

import zw.co.meltaza.smsc.processors.SMSCSession;
import zw.co.meltaza.smsc.processors.SmppPDUProcessorFactory;

/**
 * Accepts SMPP connections on a port and runs one SMSCSession thread per connection.
 */
public class SmppPortListener implements Runnable {

	private int port;
	private boolean asynchronous;
	private Connection serverConnection;
	private SmppPDUProcessorFactory processorFactory;

	public SmppPortListener(int port, boolean asynchronous) {
		this.port = port;
		this.asynchronous = asynchronous;
	}

	/**
	 * Must be called before start; each session receives whatever factory is set when it is
	 * accepted.
	 */
	public void setPDUProcessorFactory(SmppPDUProcessorFactory processorFactory) {
		this.processorFactory = processorFactory;
	}

	/**
	 * In synchronous mode this call never returns, because run loops without end.
	 */
	public void start() throws IOException {
		serverConnection = new TCPIPConnection(port);
		serverConnection.open();
		if (asynchronous) {
			new Thread(this).start();
		} else {
			run();
		}
	}

	public void run() {
		while (true) {
			try {
				Connection connection = serverConnection.accept();
				// A null accept result is skipped and the loop waits again.
				if (connection != null) {
					SMSCSession session = new SMSCSession(connection);
					session.setPDUProcessorFactory(processorFactory);
					new Thread(session).start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
