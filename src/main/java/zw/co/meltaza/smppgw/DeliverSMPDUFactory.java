/*
 * Builds an SMPP DeliverSM that carries text from source to destination. If the library rejects a
 * field's length, it prints the error and returns null, so callers must check for null.
 */
package zw.co.meltaza.smppgw;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.WrongLengthOfStringException;

public class DeliverSMPDUFactory {

	public DeliverSM getInstance(String source, String destination, String text) {
		try {
			DeliverSM sm = new DeliverSM();
			sm.setSourceAddr(source);
			sm.setDestAddr(destination);
			sm.setShortMessage(text);
			return sm;
		} catch (WrongLengthOfStringException e) {
			e.printStackTrace();
			return null;
		}
	}
}
