/*
 * Relays mobile-originated messages from a JMS queue to a bound SMPP client of the service
 * provider that owns the destination short code. The constructor connects and opens the session
 * and queue, and `start` must follow it: `start` runs `run` on a new thread, which registers an
 * asynchronous listener. The listener unpacks each `HashMap` payload, copies the subscriber and
 * text into the keys `process` reads, and hands it on. `process` resolves the provider through
 * `SMSC.serviceProvidersByShortCode` and sends a deliver_sm through a matching receiver or
 * transceiver binding in `SMSC.smppPDUProcessors`.
 */
package zw.co.meltaza.smsc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

import zw.co.meltaza.domain.VASServiceProvider;
import org.smpp.Data;
import org.smpp.pdu.DeliverSM;
import zw.co.meltaza.smppgw.DeliverSMPDUFactory;
import zw.co.meltaza.smsc.processors.PDUProcessorKey;
import zw.co.meltaza.smsc.processors.SmppPDUProcessor;

public class MOSMProcessor implements Runnable {

    private Map<PDUProcessorKey, SmppPDUProcessor> smppPDUProcessors = null;
    private Session session;
    private Destination destination;
    private Connection connection;
	private DeliverSMPDUFactory deliverSMPDUFactory;
	
	
	/*
	 * Connects to the JMS broker and opens the inbound queue.
	 * 
	 */
	public MOSMProcessor(Map<PDUProcessorKey, SmppPDUProcessor> smppPDUProcessors) {

		this.smppPDUProcessors = smppPDUProcessors;
		deliverSMPDUFactory = new DeliverSMPDUFactory();
		try {
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					ActiveMQConnection.DEFAULT_USER,
					ActiveMQConnection.DEFAULT_PASSWORD,
					"failover://tcp://localhost:61616");
			// Limits `ObjectMessage` deserialization to classes in `java.util` and `java.lang`,
			// which covers the `HashMap` of `String`s the listener casts to.
			connectionFactory.setTrustedPackages(Arrays.asList("java.util", "java.lang"));
			
			connection = connectionFactory.createConnection();
	
			// A JMS connection delivers no messages to consumers until it is started.
			connection.start();
	
			boolean transacted = false;
	
			// Non-transacted with `AUTO_ACKNOWLEDGE`, so a message counts as consumed once
			// `onMessage` returns, even if the listener caught an exception while handling it.
			session = connection.createSession(transacted,
					Session.AUTO_ACKNOWLEDGE);
	
			destination = session.createQueue("vasgw-meltaza-smsc-queue");

		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		// `run` only registers a listener and returns, so this thread ends quickly and deliveries
		// arrive on the JMS session's own thread.
		Thread serverThread = new Thread(this);
		serverThread.start();
	}

	public void run() {
		try {
			MessageConsumer messageConsumer = session.createConsumer(destination);
			messageConsumer.setMessageListener(new MessageListener() {
				public void onMessage(Message message) {
					// Any other message type is ignored without logging.
					if (message instanceof ObjectMessage) {
						try {
							ObjectMessage objectMessage = (ObjectMessage) message;
							
							// If the payload is not a `HashMap`, the `ClassCastException` is
							// caught below. Missing keys simply yield null values.
							HashMap<String, String>msg = (HashMap<String, String>)objectMessage.getObject();
							
							// Maps the queue's key names onto the `sourceId` and `text` keys that
							// `process` and the PDU factory read.
							msg.put("sourceId", msg.get("subscriberId"));
							msg.put("text",msg.get("shortMessage"));
							System.out.println("SMSC - MOSM - source = " + msg.get("sourceId")+" - destinationId = "+msg.get("destinationId"));
							
							process(msg);
							
						} catch (Exception e) {
							System.out.println("Invalid message specified. " + e.getMessage());
						}
					}
				}
			});
			
			// Connection-level errors are discarded without logging.
			connection.setExceptionListener(new ExceptionListener() {
				public void onException(JMSException exception) {
					// Dont care
				}
			});

		} catch (JMSException e) {
			System.out.println("JMSException - " + e.getMessage());
		}
	}

	/**
	 * Example: with `destinationId` "30000" mapped to a provider whose id is "vas1", a key with
	 * systemId "VAS1" and `BIND_RECEIVER` matches, because the comparison ignores case. A
	 * transmitter-only binding is skipped.
	 */
	protected void process(Map<String, String> msg) {
		VASServiceProvider provider = SMSC.serviceProvidersByShortCode.get(msg.get("destinationId"));
		String deliverSmSystemId = null;
		
		if(provider != null){
			deliverSmSystemId = provider.getVasServiceProviderId();
		}else{
			System.out.println("No service provider associated with short code "+msg.get("destinationId") +"  found");
			return;
		}
		
		SmppPDUProcessor deliverSmPDUProcessor = null;
		
		System.out.println("Looking for systemId = "+deliverSmSystemId +" bindType = "+Data.BIND_TRANSCEIVER+" or "+Data.BIND_RECEIVER);
		// The map's key iteration order decides which matching binding is tried first. If a
		// session is null or `send` returns false, the loop moves on to the next match. When no
		// send succeeds, the method ends silently and the message is not delivered.
		for(PDUProcessorKey k : SMSC.smppPDUProcessors.keySet()){
			System.out.println(k.getSystemId() +" - "+k.getBindType());
			if(deliverSmSystemId.equalsIgnoreCase(k.getSystemId())
				&& ((k.getBindType().intValue() == Data.BIND_TRANSCEIVER) ||(k.getBindType().intValue() == Data.BIND_RECEIVER))){
				deliverSmPDUProcessor = SMSC.smppPDUProcessors.get(k);				
				if(deliverSmPDUProcessor.getSession() != null){
					// A fresh deliver_sm is built for each binding that is attempted.
					DeliverSM deliverSM = deliverSMPDUFactory.getInstance(msg.get("sourceId"), msg.get("destinationId"), msg.get("text"));
					System.out.println(deliverSmSystemId+"--->"+deliverSM.debugString());
					if(deliverSmPDUProcessor.getSession().send(deliverSM)){
						return;
					}
				}
			}
		}
		
	}
	
	
}
