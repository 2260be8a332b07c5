/*
 * Boots the SMPP server. It loads the service-provider lookup tables from the database, retrying
 * until that succeeds. It then opens the SMPP port listener and starts the delivery-info sender,
 * the JMS writer and the mobile-originated forwarder. The processor map created in start is passed
 * to both the processor factory and the forwarder, so both work on the same map instance.
 */
package zw.co.meltaza.smsc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.JMSException;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.domain.VASServiceProvider;
import zw.co.meltaza.jms.JMSWriter;
import zw.co.meltaza.smsc.net.SmppPortListener;
import zw.co.meltaza.smsc.processors.AOSmSender;
import zw.co.meltaza.smsc.processors.DeliveryInfoSender;
import zw.co.meltaza.smsc.processors.PDUProcessorKey;
import zw.co.meltaza.smsc.processors.SmppPDUProcessor;
import zw.co.meltaza.smsc.processors.SmppPDUProcessorFactory;

public class SMSC {
    /**
     * Keyed by short code; stays null until the retry loop in start loads it.
     */
    public static Map<String, VASServiceProvider> serviceProvidersByShortCode = null;
    public static Map<String, VASServiceProvider> serviceProvidersBySystemId = null;
	public static Map<PDUProcessorKey, SmppPDUProcessor> smppPDUProcessors = null;
	public static Set<AOSmSender> aoSmSenderSet;
	public final static Integer DB_CONNECTION_POOL_SIZE = 50;
	public static JMSWriter jmsWriter;

	static {
		System.out.println("\nCopyright (c) 2003 - 2010 Acme VAS, All rights reserved.");
		System.out.println("SMSC version 2.0, Released on: 4 November 2010\n");
	}
	
	private static void start(int smppPort) throws IOException  {
		 //Start listener for SMPP Clients
		System.out.print("Starting Acme SMSC on Port "+smppPort+" ...........");
		// Retries every 5 seconds without limit. The break is reached only when init and both
		// lookups succeed, so the listener is never created before both tables are loaded.
		while(true) {
			try {
				DBAdapter.init();
				serviceProvidersByShortCode = DBAdapter.getServiceProvidersByShortCode();
				serviceProvidersBySystemId = DBAdapter.getServiceProvidersBySystemId();

				break;
				
			}catch(SQLException ex){ 
				ex.printStackTrace();
				System.out.println("Error reading config database: " + ex.getMessage());
				try {
					Thread.sleep(5000);
				} catch (Exception e) {}

			} catch(Exception ex){ 
				ex.printStackTrace();
				System.out.println("Error reading config database: " + ex.getMessage());
				try {
					Thread.sleep(5000);
				} catch (Exception e) {}
			}
		}

		System.out.println("Started.");
		SmppPortListener smppPortListener = new SmppPortListener(smppPort, true);
		
        smppPDUProcessors = new HashMap<PDUProcessorKey, SmppPDUProcessor>();
        DeliveryInfoSender deliveryInfoSender = new DeliveryInfoSender();
        deliveryInfoSender.start();
        aoSmSenderSet = new TreeSet<AOSmSender>();
        
        try {
			// If the queue connection fails, the stack trace is printed, jmsWriter stays null and
			// startup carries on.
			jmsWriter = new JMSWriter("smpp11-queue");
		} catch (JMSException e) {
			e.printStackTrace();
		}

        SmppPDUProcessorFactory factory = new SmppPDUProcessorFactory(smppPDUProcessors, deliveryInfoSender);
        smppPortListener.setPDUProcessorFactory(factory);
		smppPortListener.start();
		
		//Forward mobile-originated messages from the queue to bound clients
		MOSMProcessor mosmProcessor = new MOSMProcessor(smppPDUProcessors);
		mosmProcessor.start();
	}


	/**
	 * Starts the SMSC on the SMPP port.
	 */
	public static void main(String args[]) {
		try {
			// The port is fixed at 3710. On IOException the message is printed, the thread sleeps
			// 5 seconds and main returns without retrying.
			SMSC.start(3710);
		} catch (IOException ex) {
			System.out.println("ERROR Starting TCP Server - " + ex.getMessage());
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}
	}
}
