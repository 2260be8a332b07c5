/*
 * Builds one SmppPDUProcessor per accepted session and hands it the factory's shared processor
 * map, keyed by the given key, plus its delivery-info sender and display flag.
 */
package zw.co.meltaza.smsc.processors;

import java.util.Map;

public class SmppPDUProcessorFactory implements PDUProcessorFactory {

  /**
   * The same map and sender references go to every processor this factory creates.
   */
  private Map<PDUProcessorKey, SmppPDUProcessor> smppPDUProcessors;
  private DeliveryInfoSender      deliveryInfoSender;
  private boolean                 displayInfo = false;


  public SmppPDUProcessorFactory(
    Map<PDUProcessorKey, SmppPDUProcessor> smppPDUProcessors,
    DeliveryInfoSender deliveryInfoSender) {
    this.smppPDUProcessors = smppPDUProcessors;
    this.deliveryInfoSender = deliveryInfoSender;
  }

  public PDUProcessor createPDUProcessor(SMSCSession session, PDUProcessorKey pduProcessorKey) {
    SmppPDUProcessor smppPDUProcessor = new SmppPDUProcessor(session);
    // The flag is passed as a value, so a later setDisplayInfo call does not reach processors
    // already created.
    smppPDUProcessor.setDisplayInfo(getDisplayInfo());
    smppPDUProcessor.setSmppPDUProcessors(pduProcessorKey,smppPDUProcessors);
    smppPDUProcessor.setDeliveryInfoSender(this.deliveryInfoSender);
    display("new connection accepted");
    return smppPDUProcessor;
  }

  public void setDisplayInfo(boolean on) {
    displayInfo = on;
  }

  public boolean getDisplayInfo() {
	  return displayInfo;
  }

  private void display(String info) {
    if(getDisplayInfo())
    {
    }
  }
}
