/*
 * Handles requests from one bound SMPP session and routes deliveries between sessions.
 * clientRequest switches on the command id. A deliver_sm goes to a live receiver or transceiver
 * session of the provider that owns the destination short code. A submit_sm is written as a map to
 * SMSC.jmsWriter and acknowledged, enquire_link is answered directly, and the other listed
 * commands get the response built from their request. Message ids come from one static counter
 * shared by every instance, and replies go out through the owning SMSCSession. A
 * DeliveryInfoSender must be set before a submit_sm that asks for a receipt arrives.
 */
package zw.co.meltaza.smsc.processors;

import java.util.HashMap;
import java.util.Map;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.domain.VASServiceProvider;
import org.smpp.Data;
import org.smpp.pdu.DataSMResp;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DeliverSMResp;
import org.smpp.pdu.QuerySM;
import org.smpp.pdu.QuerySMResp;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitMultiSMResp;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.WrongLengthOfStringException;
import zw.co.meltaza.smsc.SMSC;

public class SmppPDUProcessor extends PDUProcessor{

    private SMSCSession session = null;
    private DeliveryInfoSender deliveryInfoSender = null;
    private Boolean bound = Boolean.FALSE;
    private String systemId = null;
    private int bindType = 0;

    private boolean           displayInfo = false;
    /**
     * Shared by all processors; it is incremented before use, so the first id handed out is
     * "Smsc2001".
     */
    private static            int intMessageId = 2000;

	private static final String SYSTEM_ID = "meltaZa";

	private DBAdapter jdbc = null;



    /**
     * Replies from this processor go out on the given session.
     */
    public SmppPDUProcessor(SMSCSession session) {
      this.session = session;

    }

    /**
     * Registers this pdu processor in the specified map under the given key
     */
    public void setSmppPDUProcessors(
      PDUProcessorKey pduProcessorKey,
      Map<PDUProcessorKey,SmppPDUProcessor> smppPDUProcessors) {
      // Any processor already held under an equal key is dropped, so the latest bind for a system
      // id and bind type is the one that gets deliveries.
      this.processors = smppPDUProcessors;
      if(smppPDUProcessors.containsKey(pduProcessorKey)) {
        smppPDUProcessors.remove(pduProcessorKey);
      }
      smppPDUProcessors.put(pduProcessorKey,this);
    }

    public void clientRequest(String serviceProviderId, Request request) {
        System.out.println(serviceProviderId + " ---> " + request.debugString() + "[" + request.getCommandId() + "]");
        // The request builds its own matching response, which each case fills in before sending.
        Response response = request.getResponse();
        switch(request.getCommandId()) {
            // deliver_sm
            case Data.DELIVER_SM:
            	DeliverSM deliverSMReq = (DeliverSM)request;
            	DeliverSMResp deliverResponse = (DeliverSMResp)response;
                try{deliverResponse.setMessageId(assignMessageId());}
                catch(Exception ex){}
                // The deliver_sm destination address is looked up as a short code to find the
                // provider that should receive it.
                VASServiceProvider provider = SMSC.serviceProvidersByShortCode.get(deliverSMReq.getDestAddr().getAddress());
                String deliverSmSystemId = null;
                if (provider != null) {
                	deliverSmSystemId = provider.getVasServiceProviderId();
                	SmppPDUProcessor deliverSmPDUProcessor = null;
    		    	 System.out.println("Looking for systemId = " + deliverSmSystemId + " bindType = " + Data.BIND_TRANSCEIVER + " or " + Data.BIND_RECEIVER);
    		    	 boolean isServiceProviderFound = false;
    		    	 // Scans every registered processor and matches the provider id ignoring case,
    		    	 // taking only receiver or transceiver binds.
    		    	 for (PDUProcessorKey k : SMSC.smppPDUProcessors.keySet()) {
    		    		 System.out.println(k.getSystemId() + " - " + k.getBindType());
    		    		 // only transceiver or receiver binds can take deliveries
    		    		 if (deliverSmSystemId.equalsIgnoreCase(k.getSystemId()) &&
    		    				 (k.getBindType() == Data.BIND_TRANSCEIVER || k.getBindType() == Data.BIND_RECEIVER)) {
    		    			 deliverSmPDUProcessor = SMSC.smppPDUProcessors.get(k);
    		    			 System.out.println(deliverSmSystemId + "--->" + deliverSMReq.debugString());
    		    			 // only a delivery that went out on the connection counts
    		    			 if (deliverSmPDUProcessor.getSession() != null && deliverSmPDUProcessor.getSession().send(deliverSMReq)) {
    		    				 deliverResponse.setCommandStatus(Data.ESME_ROK);
    		    				 isServiceProviderFound = true;
    		    				 System.out.println("Found");
    		    				 break;
    		    			 }
    		    		 }
    		    	 }
    		    	 // Reached when no matching session took the message; the same status is used
    		    	 // below when no provider owns the short code.
    		    	 if (!isServiceProviderFound) {
    		    		 System.out.println("Not Found");
    		    		 deliverResponse.setCommandStatus(6);
    		    	 }
    		     } else {
    		    	 System.out.println("Not Found");
    		    	 deliverResponse.setCommandStatus(6);
    		     }
                System.out.println(deliverSmSystemId + "<---" + deliverResponse.debugString());

                // The status is reported back to the session that sent the deliver_sm, after
                // routing has finished.
                serverResponse(deliverResponse);
                break;
            // query_sm
            case Data.QUERY_SM:
            	QuerySM queryRequest = (QuerySM)request;
                QuerySMResp queryResponse = (QuerySMResp)response;

                display("querying message in message store");
                // The requested id is echoed back; no message store is consulted.
                try{queryResponse.setMessageId(queryRequest.getMessageId());}
                catch(WrongLengthOfStringException ex){}
                serverResponse(queryResponse);
                break;
            // replace_sm
            case Data.REPLACE_SM:
                display("replacing message in message store");
                serverResponse(response);
                break;
            // cancel_sm
            case Data.CANCEL_SM:
                display("cancelling message in message store");
                serverResponse(response);
                break;
            // submit_sm
            case Data.SUBMIT_SM:
            	SubmitSMResp submitResponse = (SubmitSMResp)response;
                try{submitResponse.setMessageId(assignMessageId());}
                catch(WrongLengthOfStringException ex){}
                
                SubmitSM submitSM = (SubmitSM)request;
                // The map carries source, destination, text and a "uuid" that is the current time
                // in milliseconds as a string.
                Map<String,String> mtsm = new HashMap<String,String>();
                mtsm.put("sourceId", submitSM.getSourceAddr().getAddress());
                mtsm.put("destinationId", submitSM.getDestAddr().getAddress());
                mtsm.put("shortMessage", submitSM.getShortMessage());
                mtsm.put("uuid",""+System.currentTimeMillis());
                
                SMSC.jmsWriter.write(mtsm);
                // The submitter is acknowledged only after the write returns.
                submitResponse.setCommandStatus(Data.ESME_ROK);
                serverResponse(submitResponse);

                // check for delivery receipt
                byte registeredDelivery = (byte)
                  (submitSM.getRegisteredDelivery() &
                  Data.SM_SMSC_RECEIPT_MASK);
                // The mask keeps only the SMSC receipt bits, and a receipt is scheduled only when
                // they equal the "requested" value; it uses the message id sent in the response.
                if(registeredDelivery == Data.SM_SMSC_RECEIPT_REQUESTED) {
                    deliveryInfoSender.submit(this,submitSM,submitResponse.getMessageId());
                }
                break;
            // submit_multi
            case Data.SUBMIT_MULTI:
            	SubmitMultiSMResp submitMultiResponse = (SubmitMultiSMResp)response;
                try{submitMultiResponse.setMessageId(assignMessageId());}
                catch(WrongLengthOfStringException ex){}
                serverResponse(submitMultiResponse);
            	break;
            // data_sm
            case Data.DATA_SM:
            	DataSMResp dataResponse = (DataSMResp)response;
                try{dataResponse.setMessageId(assignMessageId());}
                catch(WrongLengthOfStringException ex){}
                serverResponse(dataResponse);
            	break;
            // enquire_link
            case Data.ENQUIRE_LINK:
                // Sent straight to the session instead of through serverResponse.
                response.setCommandStatus(Data.ESME_ROK);
                System.out.println("<--- " + response.debugString());                
                session.send(response);
                break;
            // unbind
            case Data.UNBIND:
                // The unbind is only acknowledged here; this processor does not stop the session.
                serverResponse(response);
                break;
            // Other command ids get no reply.
            default:
                break;
        }
    }

    public void clientResponse(Response response) {
        display("client response: "+response.debugString());
    }

    public void serverRequest(Request request) {
        display("server request: "+request.debugString());
        // Sends a request that originates on this side to the client over the session.
        session.send(request);
    }

    public void serverResponse(Response response) {
        display("server response: "+response.debugString());
        session.send(response);
    }

    private String assignMessageId() {
        String messageId = "Smsc";
        // Each call increments the counter and then appends it, so a counter value of 2000 yields
        // "Smsc2001".
        intMessageId++;
        messageId = messageId + intMessageId;
        return messageId;
    }

    public SMSCSession getSession() {
        return session;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setDisplayInfo(boolean on) {
        displayInfo = on;
    }

    public boolean getDisplayInfo() {
        return displayInfo;
    }

   public void setDeliveryInfoSender(DeliveryInfoSender deliveryInfoSender) {
      this.deliveryInfoSender = deliveryInfoSender;
    }

    public int getBindType() {
        return bindType;
    }

    private void display(String info) {
        if(getDisplayInfo()) {
            String sysId=getSystemId();
            if(sysId==null) {
                sysId = "";
            }
        }
    }

	public boolean isBound() {
		return bound;
	}
}
