/*
 * Sends maps of strings to one named ActiveMQ queue, with the connection, session and producer
 * opened once in the constructor and reused for each write.
 */
package zw.co.meltaza.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Writes messages to a queue on the JMS broker.
 */
public class JMSWriter {

	private Session session;
	private MessageProducer producer;

	public JMSWriter(String queueName) throws JMSException {
		// The failover transport reconnects to the local broker if the link drops, using
		// ActiveMQ's default user and password.
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				ActiveMQConnection.DEFAULT_USER,
				ActiveMQConnection.DEFAULT_PASSWORD,
				"failover://tcp://localhost:61616");
		Connection connection = connectionFactory.createConnection();
		connection.start();
		// Not transacted, so each send takes effect at once without a commit.
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(session.createQueue(queueName));
	}

	/**
	 * Synchronized because a JMS session must be used by only one thread at a time.
	 */
	public synchronized void write(Map<String, String> msg) {
		try {
			// The map is copied into a HashMap because an object message needs a serializable
			// body.
			producer.send(session.createObjectMessage(new HashMap<String, String>(msg)));
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
