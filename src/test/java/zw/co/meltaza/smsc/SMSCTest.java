/*
 * Starts the whole SMSC in-process with an embedded, non-persistent JMS broker and four providers,
 * then talks to it over real SMPP connections as a provider would. The tests cover binding with
 * checked credentials, and a submit_sm going to a JMS queue with a delivery receipt coming back.
 * They also cover deliver_sm routed by short code to a provider bound as receiver,
 * mobile-originated messages taken from another queue, and replies to other request types. Each
 * Esme owns its connection, transmitter and receiver thread, and the test must close it.
 */
package zw.co.meltaza.smsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.Receiver;
import org.smpp.TCPIPConnection;
import org.smpp.Transmitter;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.CancelSM;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.EnquireLink;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.QuerySM;
import org.smpp.pdu.ReplaceSM;
import org.smpp.pdu.Request;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.Unbind;

import zw.co.meltaza.db.TestData;

/**
 * The SMSC as started by its main: SMPP clients on port 3710, an embedded JMS broker on 61616.
 */
public class SMSCTest {

	private static BrokerService broker;
	/**
	 * A single non-transacted, auto-acknowledging session that the tests share to read and write
	 * the SMSC's queues.
	 */
	private static Session jms;

	@BeforeClass
	public static void startSMSC() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();
		// The providers must be in the table before SMSC.main runs; each gets one short code, from
		// 23350 to 23380 in steps of ten.
		TestData.execute("DELETE FROM vasServiceProviders",
				"INSERT INTO vasServiceProviders VALUES ('esme1', 'secret1', '23350'), ('esme2', 'secret2', '23360'), ('esme3', 'secret3', '23370'), ('esme4', 'secret4', '23380')");
		SMSC.main(new String[0]);

		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:61616");
		// ActiveMQ deserializes ObjectMessage bodies only from trusted packages, and the HashMap
		// of strings needs java.util and java.lang.
		factory.setTrustedPackages(java.util.Arrays.asList("java.util", "java.lang"));
		javax.jms.Connection connection = factory.createConnection();
		connection.start();
		jms = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	/** A service provider's SMPP connection. */
	private static class Esme {
		TCPIPConnection connection = new TCPIPConnection("localhost", 3710);
		Transmitter transmitter;
		Receiver receiver;

		Esme() throws Exception {
			connection.open();
			transmitter = new Transmitter(connection);
			receiver = new Receiver(transmitter, connection);
			// The receiver thread collects incoming PDUs, so request and receive can wait for
			// them.
			receiver.start();
		}

		PDU request(PDU pdu) throws Exception {
			transmitter.send(pdu);
			return receive();
		}

		PDU receive() throws Exception {
			return receiver.receive(5000);
		}

		boolean isClosedByServer() throws Exception {
			// Polls up to 50 times at 100 ms, 5 seconds in all, for the receiver thread to stop;
			// an EOFException means the SMSC closed the socket.
			for (int i = 0; i < 50 && receiver.getTermException() == null; i++) {
				Thread.sleep(100);
			}
			return receiver.getTermException() instanceof EOFException;
		}

		void close() throws Exception {
			receiver.stop();
			connection.close();
		}
	}

	private static Esme bind(BindRequest bind, String systemId, String password, int expectedStatus) throws Exception {
		bind.setSystemId(systemId);
		bind.setPassword(password);
		Esme esme = new Esme();
		assertEquals(expectedStatus, esme.request(bind).getCommandStatus());
		return esme;
	}

	@Test
	public void bindChecksSystemIdAndPassword() throws Exception {
		bind(new BindTransmitter(), "esme1", "secret1", 0).close();
		bind(new BindReceiver(), "esme1", "secret1", 0).close();
		bind(new BindTransciever(), "esme1", "secret1", 0).close();
		// A wrong password is answered with status 14 and an unknown system id with 15, and the
		// server then closes both connections.
		assertTrue(bind(new BindTransmitter(), "esme1", "wrong", 14).isClosedByServer());
		assertTrue(bind(new BindTransmitter(), "nobody", "secret1", 15).isClosedByServer());
	}

	@Test
	public void submitGoesToTheQueueAndReceiptComesBack() throws Exception {
		MessageConsumer consumer = jms.createConsumer(jms.createQueue("smpp11-queue"));
		Esme esme = bind(new BindTransciever(), "esme1", "secret1", 0);
		SubmitSM submit = new SubmitSM();
		submit.setSourceAddr("23350");
		submit.setDestAddr("263771000001");
		submit.setShortMessage("Your bundle is ready for use today");
		// A registered delivery of 1 asks for the receipt checked below.
		submit.setRegisteredDelivery((byte)1);

		SubmitSMResp response = (SubmitSMResp)esme.request(submit);
		assertEquals(0, response.getCommandStatus());
		assertTrue(response.getMessageId().startsWith("Smsc"));

		Map<?, ?> message = (Map<?, ?>)((ObjectMessage)consumer.receive(5000)).getObject();
		assertEquals("23350", message.get("sourceId"));
		assertEquals("263771000001", message.get("destinationId"));
		assertEquals("Your bundle is ready for use today", message.get("shortMessage"));
		assertTrue(message.get("uuid") != null);

		DeliverSM receipt = (DeliverSM)esme.receive();
		// An esm_class of 4 marks it as a delivery receipt, and its addresses are the submit's
		// reversed.
		assertEquals(4, receipt.getEsmClass());
		assertEquals("263771000001", receipt.getSourceAddr().getAddress());
		assertEquals("23350", receipt.getDestAddr().getAddress());
		// Each of the two dates is ten digits long, and the text keeps only the first 20
		// characters of the message.
		assertTrue(receipt.getShortMessage(), receipt.getShortMessage().matches(
				"id:" + response.getMessageId() + " sub:001 dlvrd:001 submit date:\\d{10} done date:\\d{10} stat:DELIVRD err:000 text:Your bundle is ready"));
		consumer.close();
		esme.close();
	}

	@Test
	public void deliverGoesToTheProviderBoundForTheShortCode() throws Exception {
		// esme2 is bound as a receiver for 23360, and esme3 only as a transmitter for 23370.
		Esme provider = bind(new BindReceiver(), "esme2", "secret2", 0);
		Esme transmitterOnly = bind(new BindTransmitter(), "esme3", "secret3", 0);
		Esme client = bind(new BindTransmitter(), "esme1", "secret1", 0);
		DeliverSM deliver = new DeliverSM();
		deliver.setSourceAddr("263771000001");
		deliver.setShortMessage("balance");

		deliver.setDestAddr("23360");
		assertEquals(0, client.request(deliver).getCommandStatus());
		DeliverSM delivered = (DeliverSM)provider.receive();
		assertEquals("23360", delivered.getDestAddr().getAddress());
		assertEquals("balance", delivered.getShortMessage());

		deliver.setDestAddr("99999");
		// An unknown short code and a short code whose provider cannot receive are both refused
		// with status 6.
		assertEquals(6, client.request(deliver).getCommandStatus());
		deliver.setDestAddr("23370");
		assertEquals(6, client.request(deliver).getCommandStatus());
		provider.close();
		transmitterOnly.close();
		client.close();
	}

	@Test
	public void providerWhoseSessionIsGoneGetsNoDeliveries() throws Exception {
		Esme client = bind(new BindTransmitter(), "esme1", "secret1", 0);
		DeliverSM deliver = new DeliverSM();
		deliver.setSourceAddr("263771000001");
		deliver.setDestAddr("23380");
		deliver.setShortMessage("balance");

		// gone without unbinding: the first write may still pass, the next one fails
		bind(new BindReceiver(), "esme4", "secret4", 0).close();
		client.request(deliver);
		assertEquals(6, client.request(deliver).getCommandStatus());

		// a session that the SMSC ends takes its provider off the bound ones
		BindReceiver rebind = new BindReceiver();
		rebind.setSystemId("esme4");
		rebind.setPassword("wrong");
		Esme provider = bind(new BindReceiver(), "esme4", "secret4", 0);
		// The rebind carries a wrong password, so it gets status 14 and the SMSC ends the session.
		assertEquals(14, provider.request(rebind).getCommandStatus());
		assertTrue(provider.isClosedByServer());
		assertFalse(SMSC.smppPDUProcessors.keySet().stream().anyMatch(key -> "esme4".equals(key.getSystemId())));
		client.close();
	}

	@Test
	public void everyRequestIsAnswered() throws Exception {
		Esme esme = bind(new BindTransciever(), "esme1", "secret1", 0);
		// Each request type must get its own response type with the same sequence number.
		for (Request request : new Request[] {new QuerySM(), new ReplaceSM(), new CancelSM(), new SubmitMultiSM(), new DataSM(), new Unbind()}) {
			PDU response = esme.request(request);
			assertEquals(request.getResponse().getCommandId(), response.getCommandId());
			assertEquals(request.getSequenceNumber(), response.getSequenceNumber());
		}
		esme.close();
	}

	@Test
	public void mobileOriginatedMessageReachesTheProviderAlsoAfterRebind() throws Exception {
		HashMap<String, String> mo = new HashMap<String, String>();
		mo.put("subscriberId", "263771000002");
		mo.put("destinationId", "23360");
		mo.put("shortMessage", "bundle 3");
		// Rebinding four times checks that each message reaches the newest receiver session for
		// the short code.
		for (int i = 0; i < 4; i++) {
			Esme provider = bind(new BindReceiver(), "esme2", "secret2", 0);
			// The message is a HashMap ObjectMessage holding subscriberId, destinationId and
			// shortMessage.
			jms.createProducer(jms.createQueue("vasgw-meltaza-smsc-queue")).send(jms.createObjectMessage(mo));
			DeliverSM delivered = (DeliverSM)provider.receive();
			assertEquals("263771000002", delivered.getSourceAddr().getAddress());
			assertEquals("23360", delivered.getDestAddr().getAddress());
			assertEquals("bundle 3", delivered.getShortMessage());
			provider.close();
		}
	}

	@Test
	public void enquireLinkNeedsABind() throws Exception {
		Esme esme = bind(new BindTransmitter(), "esme1", "secret1", 0);
		assertEquals(0, esme.request(new EnquireLink()).getCommandStatus());
		esme.close();

		// A connection that never bound gets status 4 for enquire_link, and the server then closes
		// it.
		Esme unbound = new Esme();
		unbound.transmitter.send(new EnquireLinkResp());
		assertEquals(4, unbound.request(new EnquireLink()).getCommandStatus());
		assertTrue(unbound.isClosedByServer());
	}
}
