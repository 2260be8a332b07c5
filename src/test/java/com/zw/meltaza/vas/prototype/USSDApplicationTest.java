/*
 * Drives the USSD application through whole sessions for one subscriber. setUp loads the test
 * price list and maps short code 175 to the data bundle service. Each test checks the reply
 * payloads and the rows left in the session and transaction tables.
 */
package com.zw.meltaza.vas.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.db.TestData;
import zw.co.meltaza.domain.USSDMenus;
import zw.co.meltaza.shared.dto.ServiceDTO;

public class USSDApplicationTest {

	private static final String MSISDN = "263771000003";
	/**
	 * The root menu text as it appears in the payload after the session prefix.
	 */
	private static final String ROOT_MENU = "1. Balance enquiry \n  2. Buy my bundle.";

	private USSDApplication application;

	@Before
	public void setUp() throws Exception {
		TestData.loadPrices();
		TestData.execute("DELETE FROM ussdServices", "DELETE FROM ussdSessions", "DELETE FROM ussdAnswers", "DELETE FROM transactions",
				"INSERT INTO ussdServices VALUES ('175', 'DATA_BUNDLES')");
		application = new USSDApplication();
	}

	private String answer(String shortCode, String sessionId, String answer) {
		// The session id goes in the second token and the answer in the eighth; the zeros fill the
		// places in between.
		String[] tokens = {"72", sessionId, "0", "0", "0", "0", "0", answer};
		return application.process(MSISDN, shortCode, sessionId, tokens).getPayload();
	}

	private static String query(String sql) throws Exception {
		ResultSet rs = DBAdapter.getConnection().createStatement().executeQuery(sql);
		// Returns the first column of the first row, or null when the query finds nothing.
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void firstRequestOpensASessionWithTheRootMenu() throws Exception {
		// A reply that keeps the session going starts with 72, the session id, 30000 and 0; one
		// that ends it starts with 81, the id and 0.
		assertEquals("72 s1 30000 0 " + ROOT_MENU, answer("175", "s1", "*175#"));
		assertEquals("Open", query("SELECT status FROM ussdSessions WHERE mobileNumber = '" + MSISDN + "' AND sessionId = 's1'"));
	}

	@Test
	public void balanceEnquiry() throws Exception {
		answer("175", "s2", "*175#");
		assertTrue(answer("175", "s2", "1").startsWith("72 s2 30000 0 Your airtime bal = 25.50usd. Your data bal = 3.25usd "));
		assertEquals("V=25.50|D=3.25", query("SELECT narrative FROM transactions WHERE txnType = 'balanceEnquiry' AND msisdn = '" + MSISDN + "'"));
	}

	@Test
	public void bundleIsChosenFromThePriceList() throws Exception {
		answer("175", "s3", "*175#");
		// The menu lists the heading row and the six bundles that TestData.loadPrices inserts, in
		// bundle id order.
		assertEquals("72 s3 30000 0 Select a bundle:\n1. 10mb $1\n2. 20mb $2\n3. 30mb $3\n4. 40mb $4\n5. 50mb $5\n6. 60mb $6\n.", answer("175", "s3", "2"));
		assertTrue(answer("175", "s3", "3").startsWith("72 s3 30000 0 You have bought the XXmb bundle"));

		answer("175", "s4", "*175#");
		answer("175", "s4", "2");
		// An answer of 9 has no bundle behind it in that list.
		assertTrue(answer("175", "s4", "9").startsWith("72 s4 30000 0 Invalid selection."));

		answer("175", "s5", "*175#");
		assertEquals("72 s5 30000 0 Invalid answer..", answer("175", "s5", "x"));
	}

	@Test
	public void quitClosesTheSession() throws Exception {
		answer("175", "s6", "*175#");
		assertTrue(answer("175", "s6", "q").startsWith("81 s6 0 "));
		assertEquals("Closed", query("SELECT status FROM ussdSessions WHERE mobileNumber = '" + MSISDN + "' AND sessionId = 's6'"));
	}

	@Test
	public void shortCodeWithoutService() {
		assertEquals("81 s7 0 No service is on short code 999 at the moment.", answer("999", "s7", "*999#"));
	}

	@Test
	public void rootMenus() {
		assertTrue(USSDMenus.getRootMenu(ServiceDTO.USAGE_PROMOTION).startsWith("Press 1 to select the special number"));
		assertEquals("Please select either 1 or 2\n1. Balance enquiry \n2. Buy my bundle", USSDMenus.getRootMenu(ServiceDTO.DATA_BUNDLE_PROMOTION));
	}
}
