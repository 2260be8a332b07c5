package zw.co.meltaza.smppgw;

import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.WrongLengthOfStringException;

public class SubmitAORequestPDUFactory {

	/**
	 * Builds a SubmitSM addressed from source to destination with the given text. When a field is
	 * too long for the library, the trace is printed and null comes back instead of a message.
	 */
	public SubmitSM getInstance(String source, String destination, String text) {
		try {
			SubmitSM sm = new SubmitSM();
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
