/*
 * Builds a DeliverSM PDU holding fixed source and destination addresses and a one-character short
 * message.
 */
package com.meltaza.sdp.smpp.factor;

import org.smpp.pdu.Address;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.WrongLengthOfStringException;

public class DeliverSMFactory {

	public static DeliverSM create() {
		try {

			DeliverSM sm = new DeliverSM();

			Address dAddress = new Address();
			dAddress.setAddress("23350");
			sm.setDestAddr(dAddress);

			Address sAddress = new Address();
			sAddress.setAddress("263700000000");
			sm.setSourceAddr(sAddress);

			sm.setShortMessage("1");
			
			return sm;
		} catch (WrongLengthOfStringException e) {
			e.printStackTrace();
			// Null means a setter rejected a string's length, so callers must check for it.
			return null;
		}
	}

}
