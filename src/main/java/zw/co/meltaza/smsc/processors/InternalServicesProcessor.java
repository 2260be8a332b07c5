/*
 * Turns a deliver_sm sent to internal services into a list of submit_sm replies, each built by
 * `SubmitAORequestPDUFactory` with the fixed source "23350". `getInstance` creates the singleton
 * and fills the static collaborators, so it must run before `process` is used. `process` branches
 * first on message type (SMS or anything else, treated as USSD) and then on the text prefix.
 * Tariff requests go to `ClassOfServiceRequestProcessor`, help requests get fixed text, and other
 * SMS text goes to `ServiceCommandProcessor`. Other USSD text gets a welcome line.
 */
package zw.co.meltaza.smsc.processors;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.pps.client.PPSClient;
import zw.co.meltaza.services.ClassOfServiceRequestProcessor;
import zw.co.meltaza.services.ServiceCommandProcessor;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;
import zw.co.meltaza.smppgw.SubmitAORequestPDUFactory;

public class InternalServicesProcessor {
	
	private static InternalServicesProcessor instance;
	private static PPSClient ppsClient;
	private static ClassOfServiceRequestProcessor classOfServiceRequestProcessor;
	private static DBAdapter db;
	private static SubmitAORequestPDUFactory submitAORequestPDUFactory;
	private static ServiceCommandProcessor serviceCommandProcessor;

	
	/*
	 * Lazily creates the shared instance.
	 * 
	 */
	public static InternalServicesProcessor getInstance(){
		
		if(instance == null){
			instance = new InternalServicesProcessor();
			ppsClient=PPSClient.getInstance();
			db = DBAdapter.getInstance();
			classOfServiceRequestProcessor = ClassOfServiceRequestProcessor.getInstance(ppsClient,db);
			submitAORequestPDUFactory = new SubmitAORequestPDUFactory();
			try {
				serviceCommandProcessor = ServiceCommandProcessor.getInstance(ppsClient,db);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}

	public List<SubmitSM> process(DeliverSM deliverSM, String msgType) {
		
		List<SubmitSM>mtsmList = new ArrayList<SubmitSM>();
		
		// Only the exact string "SMS" takes this branch. Any other value, including null, is
		// handled as USSD.
		if("SMS".equals(msgType)){
			// Matching is done on the trimmed, lower-cased text, and "tar" is checked before "h".
			// So "Tariff#second" reaches the tariff handler, while any text starting with "h",
			// such as "hello", gets the help text.
			if(deliverSM.getShortMessage() != null && deliverSM.getShortMessage().trim().toLowerCase().startsWith("tar")){
				mtsmList.add(getSubmitSM(deliverSM,classOfServiceRequestProcessor.processSMS(deliverSM.getSourceAddr().getAddress(),deliverSM.getShortMessage().trim().toLowerCase())));
			}else if(deliverSM.getShortMessage() != null && deliverSM.getShortMessage().trim().toLowerCase().startsWith("h")) {
				mtsmList.add(getSubmitSM(deliverSM,"To see the tariff you are on: enter tarriff\n To change to per second billing: enter tarriff#second\n To change to per minute billing: enter tarriff#minute"));
			}else {
				System.out.println("Internal Service Command ...");
				// Each map returned yields one reply addressed to its own `subscriberId`, which
				// need not be the sender. An empty result gives an empty list.
				for(Map<String, String>mtsm :  serviceCommandProcessor.process(deliverSM)){
					mtsmList.add(getSubmitSM(deliverSM,mtsm.get("subscriberId"),mtsm.get("text")));
				}
				
				return mtsmList;
			}
			
		}else{

			// A USSD message with no text gets the welcome reply with session id 0.
			if(deliverSM.getShortMessage() == null) {
				mtsmList.add(getSubmitSM(deliverSM,"81 0 0 Welcome to Acme Globex VAS Gateway."));
				return mtsmList;
			}
			
			// Splitting is on single spaces, and the whole token array goes to `processUSSD`. For
			// example, "tar 4521" gives session 4521, "tar x" gives 0, and a ten-digit second
			// token also gives 0, so the `Integer.valueOf` call cannot overflow.
			String [] tokens = deliverSM.getShortMessage().split(" ");
			// the gateway's session id follows the first word; 0 when there is none
			Integer sessionId = tokens.length > 1 && tokens[1].matches("\\d{1,9}") ? Integer.valueOf(tokens[1]) : 0;
		
			if(deliverSM.getShortMessage() != null && deliverSM.getShortMessage().trim().toLowerCase().startsWith("tar")){
				mtsmList.add(getSubmitSM(deliverSM,classOfServiceRequestProcessor.processUSSD(deliverSM.getSourceAddr().getAddress(),sessionId,tokens)));
			}else if(deliverSM.getShortMessage() != null && deliverSM.getShortMessage().trim().toLowerCase().startsWith("h")) {
				mtsmList.add(getSubmitSM(deliverSM,"To see the tariff you are on: enter tarriff\n To change to per second billing: enter tarriff#second\n To change to per minute billing: enter tarriff#minute"));
			}else{
					// The parsed session id is echoed into the welcome reply.
					mtsmList.add(getSubmitSM(deliverSM,"81 "+sessionId +" 0 Welcome to Acme Globex VAS Gateway."));			
			}
		}
		
		return mtsmList;
	}
	
	/**
	 * Replies to the deliver_sm's originator.
	 */
	public SubmitSM getSubmitSM(DeliverSM deliverSM,String shortMsg){
		return submitAORequestPDUFactory.getInstance("23350", deliverSM.getSourceAddr().getAddress(), shortMsg);
	}
	/**
	 * Replies to an explicit number, used for service-command results.
	 */
	private SubmitSM getSubmitSM(DeliverSM deliverSM,String msisdn,String shortMsg){
		return submitAORequestPDUFactory.getInstance("23350", msisdn, shortMsg);
	}
}
