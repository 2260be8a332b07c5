import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;

import com.zw.meltaza.vas.prototype.USSDApplication;

import zw.co.meltaza.domain.USSDMenus;
import zw.co.meltaza.shared.dto.ServiceDTO;
import zw.co.meltaza.smsc.processors.InternalServicesProcessor;

/**
 * Example of the gateway that carries the subscribers' SMS and USSD (not part of this project): reads
 * requests from standard input, one a line, and prints the answers.
 * SMS msisdn text | USSD msisdn [text] | 175 msisdn sessionId answer | MENU service
 */
public class GatewayExample {

	public static void main(String[] args) throws Exception {
		USSDApplication ussdApplication = new USSDApplication();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" +", 3);
			if ("SMS".equals(words[0]) || "USSD".equals(words[0])) {
				DeliverSM deliverSM = new DeliverSM();
				deliverSM.setSourceAddr(words[1]);
				deliverSM.setDestAddr("23350");
				if (words.length > 2) {
					deliverSM.setShortMessage(words[2]);
				}
				for (SubmitSM submitSM : InternalServicesProcessor.getInstance().process(deliverSM, words[0])) {
					System.out.println(submitSM.getDestAddr().getAddress() + " " + submitSM.getShortMessage());
				}
			} else if ("175".equals(words[0])) {
				String[] ussd = line.trim().split(" +", 4);
				String[] tokens = { ussd[0], ussd[1], ussd[2], "0", "0", "0", "0", ussd[3] };
				System.out.println(ussdApplication.process(ussd[1], "175", ussd[2], tokens).getPayload());
			} else if ("MENU".equals(words[0])) {
				System.out.println(USSDMenus.getRootMenu(ServiceDTO.valueOf(words[1])));
			}
		}
	}
}
