/*
 * Runs one SMPP client connection on its own thread. run starts the library receiver, polls it for
 * PDUs with a timeout and dispatches each one. A bind request is checked against
 * SMSC.serviceProvidersBySystemId and the provider's password; on success a bind response carrying
 * SYSTEM_ID is sent and a PDUProcessor is created from the factory, keyed by system id and bind
 * command id. Later requests go to that processor; before a bind they get an invalid-bind-status
 * reply and end the session. The loop flag is shared with stop(), and setPDUProcessorFactory must
 * be called before a successful bind arrives.
 */
package zw.co.meltaza.smsc.processors;

import java.io.IOException;

import zw.co.meltaza.domain.VASServiceProvider;
import org.smpp.Connection;
import org.smpp.Data;
import org.smpp.Receiver;
import org.smpp.SmppObject;
import org.smpp.Transmitter;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import zw.co.meltaza.smsc.SMSC;

public class SMSCSession extends SmppObject implements Runnable {

  private Receiver      receiver;
  private Transmitter   transmitter;
  private SmppPDUProcessorFactory    processorFactory = null;
  private Connection    connection;
  /**
   * Passed to every receive call; by default each poll waits up to 60000 ms before it gives up and
   * the loop checks its exit conditions again.
   */
  private long          receiveTimeout = 60000;

  /**
   * Cleared by stop() and by a bind with an unknown system id; the loop reads it before each poll.
   */
  private boolean keepReceiving = true;
  private boolean isReceiving = false;
  private static final String SYSTEM_ID = "meltaZa";


  String serviceProviderId = null;
  private PDUProcessor pduProcessor;
	private VASServiceProvider serviceProvider;

  public SMSCSession(Connection connection) {
    this.connection = connection;
    // Transmitter and receiver work over the same connection, and the receiver is handed the
    // transmitter too.
    transmitter = new Transmitter(connection);
    receiver = new Receiver(transmitter,connection);
  }

  public void run() {
    PDU pdu = null;
    receiver.start();
    isReceiving = true;
    try {
    	Request r = null;
      // a session ends when stopped or when its connection is gone
      for(;keepReceiving && receiver.getTermException() == null;) {
    	try {
    		System.out.println("listening to " + serviceProviderId);
    		// A timeout gives null; a thrown exception is turned into null as well, so both just
    		// lead to another loop check.
    		pdu = receiver.receive(getReceiveTimeout());
        }
        catch(Exception ex) {	
        	pdu = null;
        	System.out.println("-- listen failed: "+ex.getMessage());
        }
        if(pdu == null) { continue; }

        if(pdu.isRequest()) {
          r = (Request)pdu;
          switch(r.getCommandId()) {
            // bind_transmitter, bind_receiver, bind_transceiver
            case Data.BIND_TRANSMITTER:
            case Data.BIND_RECEIVER:
            case Data.BIND_TRANSCEIVER:
            	System.out.println(((BindRequest)r).getSystemId() + " ---> " + r.debugString());
                BindResponse response = (BindResponse)r.getResponse();
                // The bind's system id selects the provider; no match means the bind is refused.
                serviceProvider = SMSC.serviceProvidersBySystemId.get(((BindRequest)r).getSystemId());
                if (serviceProvider == null) {
                	System.out.println("No service provider with system Id : " + ((BindRequest)r).getSystemId());
                	// invalid system id
                	response.setCommandStatus(Data.ESME_RINVSYSID);
                	// The loop ends after this pass, and continue skips the password check below.
                	keepReceiving = false;
                   	System.out.println(((BindRequest)r).getSystemId() + " <--- " + response.debugString());
                    send(response);
                    continue;
				}
                
            	System.out.println(((BindRequest)r).getSystemId() + " checking password");

                if (serviceProvider.getVasServiceProviderPassword().equals(((BindRequest)r).getPassword())) {
                    try {response.setSystemId(SYSTEM_ID);}
                    catch(WrongLengthOfStringException ex){}
                    System.out.println(((BindRequest)r).getSystemId() + " <--- " + response.debugString());
	                response.setCommandStatus(Data.ESME_ROK);
	                send(response);
                    // The key pairs the system id with the bind command id, so one provider can
                    // hold separate processors for transmitter, receiver and transceiver binds.
                    pduProcessor = processorFactory.createPDUProcessor(this, new PDUProcessorKey(((BindRequest)r).getSystemId(),r.getCommandId()));
                    serviceProviderId = ((BindRequest)r).getSystemId();
                    keepReceiving = true;
                } else {
                	// invalid password
                	response.setCommandStatus(Data.ESME_RINVPASWD);
                	// A wrong password clears the provider and ends the loop once this pass
                	// finishes.
                	serviceProvider = null;
                	isReceiving = false;
                	System.out.println(((BindRequest)r).getSystemId() + " <--- " + response.debugString());
                    send(response);
                	stop();
				}
                break;
            default:
              // No processor means no successful bind yet.
              if(pduProcessor == null) {
                if(r.canResponse()) {
                  Response unboundResponse = r.getResponse();
                  unboundResponse.setCommandStatus(Data.ESME_RINVBNDSTS);
                  System.out.println(serviceProviderId + " <--- " + unboundResponse.debugString());
                  send(unboundResponse);
                }
                // The session ends whether or not a reply could be sent.
                stop();//session is not valid
              }
              else {
                pduProcessor.clientRequest(serviceProviderId,r);
              }
              break;
          }
        }
        else if(pdu.isResponse() && pduProcessor != null) {
          pduProcessor.clientResponse((Response)pdu);
        }
      }
    }
    finally {
      // Runs even if an exception leaves the loop, but the cleanup below runs only after a normal
      // loop exit.
      isReceiving = false;
    }
    //it is time to close session.
    receiver.stop();
    if(pduProcessor != null) {
      pduProcessor.exit();
    }
    try{connection.close();}catch(IOException ex){
    }
  }


  /** @return whether the pdu went out on the connection */
  public boolean send(PDU pdu) {
    try{
      transmitter.send(pdu);
      return true;
    }catch(ValueNotSetException ex){
      System.out.println("-- send failed: "+ex.getMessage());
    }
    catch(IOException ex){
      System.out.println("-- send failed: "+ex.getMessage());
    }
    return false;
  }

  public void setPDUProcessorFactory(SmppPDUProcessorFactory processorFactory) {
    this.processorFactory = processorFactory;
  }

  public void setReceiveTimeout(long timeout) {
    receiveTimeout = timeout;
  }

  public long getReceiveTimeout() {
    return receiveTimeout;
  }


  public Connection getConnection() {
    return connection;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  public void stop() {
    // Only clears the flag; run notices it at its next check, which can be up to one receive
    // timeout later.
    keepReceiving = false;
  }
}
