/*
 * Drives the internal services processor through subscriber messages sent to short code 23350.
 * Each test checks the single reply, then reads balances back from the PPS client or reads the
 * newest row in the transactions table. Balances and tariffs live in the PPSClient singleton and
 * are kept between tests. For that reason, tests that change them use their own numbers.
 */
package zw.co.meltaza.smsc.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;

import com.zw.meltaza.vas.prototype.DataBundleManager;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.db.TestData;
import zw.co.meltaza.domain.Messages;
import zw.co.meltaza.pps.client.PPSClient;

public class InternalServicesProcessorTest {

	/**
	 * Runs once before any test, so the transactions table starts empty and prices are in place
	 * for the whole class.
	 */
	@BeforeClass
	public static void loadPrices() throws Exception {
		TestData.loadPrices();
		TestData.execute("DELETE FROM transactions");
	}

	/**
	 * A null text leaves the short message unset, which tests empty input. The helper asserts
	 * exactly one reply, sent from 23350 back to the sender.
	 */
	private static String reply(String msisdn, String text, String msgType) throws Exception {
		DeliverSM deliverSM = new DeliverSM();
		deliverSM.setSourceAddr(msisdn);
		deliverSM.setDestAddr("23350");
		if (text != null) {
			deliverSM.setShortMessage(text);
		}
		List<SubmitSM> replies = InternalServicesProcessor.getInstance().process(deliverSM, msgType);
		assertEquals(1, replies.size());
		assertEquals("23350", replies.get(0).getSourceAddr().getAddress());
		assertEquals(msisdn, replies.get(0).getDestAddr().getAddress());
		return replies.get(0).getShortMessage();
	}

	private static String lastTransaction(String msisdn) throws Exception {
		// Null columns come out as the word "null" through string concatenation, so a rejected
		// purchase reads like "dataBundlePurchase|9|null|Invalid bundle id selected".
		ResultSet rs = DBAdapter.getConnection().createStatement().executeQuery(
				"SELECT txnType, bundleId, amount, narrative FROM transactions WHERE msisdn = '" + msisdn + "' ORDER BY id DESC LIMIT 1");
		assertTrue(rs.next());
		return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3) + "|" + rs.getString(4);
	}

	@Test
	public void tariffIsShownAndChanged() throws Exception {
		// "Tarriff#minute" shows that the keyword matches regardless of case and that "#"
		// introduces the new tariff. 263779999999 has no account, so the lookup fails and the
		// reply is SYSTEM_ERROR.
		assertEquals("You are on per second billing.", reply("263771000003", "tarriff", "SMS"));
		assertEquals("You are now on per minute billing.", reply("263771000003", "Tarriff#minute", "SMS"));
		assertEquals("You are on per minute billing.", reply("263771000003", "tarriff", "SMS"));
		assertEquals(Messages.INVALID_SERVICE_COMMAND, reply("263771000003", "tarriff#hour", "SMS"));
		assertEquals(Messages.SYSTEM_ERROR, reply("263779999999", "tarriff", "SMS"));
	}

	@Test
	public void helpListsTheCommands() throws Exception {
		assertTrue(reply("263771000003", "help", "SMS").startsWith("To see the tariff you are on: enter tarriff\n"));
	}

	@Test
	public void bundleIsBoughtFromAirtime() throws Exception {
		// Buying bundle 3 at $3 leaves Core at 7.00 and Gprs_usd at 3.00, and the transaction is
		// logged with amount 3.00.
		assertEquals("You have bought the 30mb bundle charged at rate of $0.10/mb.", reply("263771000001", "bundle 3", "SMS"));
		assertEquals(new BigDecimal("7.00"), PPSClient.getInstance().getBalances("263771000001").get("Core"));
		assertEquals(new BigDecimal("3.00"), PPSClient.getInstance().getBalances("263771000001").get("Gprs_usd"));
		assertEquals("dataBundlePurchase|3|3.00|Send 3 for 30mb at $3", lastTransaction("263771000001"));
	}

	@Test
	public void rejectedPurchasesAreLoggedWithoutAmount() throws Exception {
		// Each rejection logs the bundle id with a null amount. A bare "9" is outside the six
		// listed bundles. Core still reads 0.10 after the refused purchase of bundle 6.
		assertEquals(Messages.INVALID_BUNDLE_ID, reply("263771000002", "9", "SMS"));
		assertEquals("dataBundlePurchase|9|null|Invalid bundle id selected", lastTransaction("263771000002"));
		assertEquals(Messages.INVALID_BUNDLE_ID, reply("263771000002", null, "SMS"));
		assertEquals("dataBundlePurchase|null|null|Invalid bundle id selected", lastTransaction("263771000002"));
		assertEquals(Messages.INSUFFICIENT_FUNDS, reply("263771000002", "6", "SMS"));
		assertEquals("dataBundlePurchase|6|null|Insufficient credit for selected bundle", lastTransaction("263771000002"));
		assertEquals(new BigDecimal("0.10"), PPSClient.getInstance().getBalances("263771000002").get("Core"));
		assertEquals(Messages.SYSTEM_ERROR, reply("263779999999", "2", "SMS"));
		assertEquals("dataBundlePurchase|2|null|Subscriber retrieval failure", lastTransaction("263779999999"));
	}

	@Test
	public void ussdWelcomesOrShowsTheTariff() throws Exception {
		// A USSD reply has the form "81 <n> 0 <text>", where n is the numeric word after the
		// command, or 0 when that word is absent or not a number. "tarriff 4321" gives 4321 and
		// "tarriff now" gives 0. A balance request gets the welcome text.
		assertEquals("81 0 0 Welcome to Acme Globex VAS Gateway.", reply("263771000002", null, "USSD"));
		assertEquals("81 4321 0 You are on per minute billing.", reply("263771000002", "tarriff 4321", "USSD"));
		assertEquals("81 77 0 Welcome to Acme Globex VAS Gateway.", reply("263771000002", "balance 77", "USSD"));
		assertEquals("81 0 0 Welcome to Acme Globex VAS Gateway.", reply("263771000002", "balance", "USSD"));
		assertEquals("81 0 0 You are on per minute billing.", reply("263771000002", "tarriff now", "USSD"));
	}

	@Test
	public void priceListsAndLookups() {
		// getPriceList(false, false) numbers the bundles as "1. 10mb $1" up to "6. 60mb $6".
		// getPriceList(true) uses the "Send n for ..." wording. getPriceFor takes bundle id 3 from
		// the text "bundle 3".
		DataBundleManager manager = new DataBundleManager();
		assertTrue(manager.getPriceList(false, false).startsWith("Select a bundle:\n1. 10mb $1\n2. 20mb $2\n"));
		assertTrue(manager.getPriceList(false, false).endsWith("6. 60mb $6\n"));
		assertTrue(manager.getPriceList(true).startsWith("Reply with the bundle number:\nSend 1 for 10mb at $1\n"));
		assertEquals(Integer.valueOf(3), manager.getPriceFor("bundle 3", false).getBundleID());
	}
}
