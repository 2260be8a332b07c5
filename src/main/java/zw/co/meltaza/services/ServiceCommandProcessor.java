/*
 * Handles one data bundle purchase by SMS. The text is looked up in the live price list, the
 * subscriber's Core balance is checked, the price's debit is taken from Core, and its credit is
 * added to Gprs_usd through the prepaid client. The outcome is then logged as a dataBundlePurchase
 * transaction, and a single reply to the sender is returned.
 */
package zw.co.meltaza.services;

import com.zw.meltaza.domain.DataBundlePrice;
import com.zw.meltaza.vas.prototype.DataBundleManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.smpp.pdu.DeliverSM;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.domain.Messages;
import zw.co.meltaza.pps.client.PPSClient;
import zw.co.meltaza.util.TransactionFailedException;

/**
 * Data bundle purchase by SMS: the text names the bundle.
 */
public class ServiceCommandProcessor {

	private static ServiceCommandProcessor instance;
	private PPSClient ppsClient;
	private Statement stmt;
	private DataBundleManager dataBundleManager;

	private ServiceCommandProcessor(PPSClient ppsClient) throws SQLException {
		this.ppsClient = ppsClient;
		stmt = DBAdapter.getConnection().createStatement();
		dataBundleManager = new DataBundleManager();
	}

	/**
	 * The client passed on the first call is kept for the life of the singleton; later arguments
	 * do not replace it.
	 */
	public static ServiceCommandProcessor getInstance(PPSClient ppsClient, DBAdapter db) throws SQLException {
		if (instance == null) {
			instance = new ServiceCommandProcessor(ppsClient);
		}
		return instance;
	}

	public List<Map<String, String>> process(DeliverSM deliverSM) {
		String msisdn = deliverSM.getSourceAddr().getAddress();
		String text = deliverSM.getShortMessage();
		String uuid = "" + System.currentTimeMillis();
		// Starts as the raw text, so an unknown bundle is logged as the subscriber sent it; it is
		// replaced by the numeric id once a price is found.
		String bundleId = text;
		BigDecimal amount = null;
		String narrative;
		String reply;

		DataBundlePrice price = dataBundleManager.getPriceFor(text, false);
		// An id of 0 is refused just like a missing price.
		if (price == null || price.getBundleID() == 0) {
			narrative = Messages.INVALID_BUNDLE_ID_LOG;
			reply = Messages.INVALID_BUNDLE_ID;
		} else {
			bundleId = "" + price.getBundleID();
			try {
				// A balance below the debit is refused: Core 0.50 against a debit of 1.00 compares
				// below zero, while an equal balance is enough.
				if (ppsClient.getBalances(msisdn).get("Core").compareTo(price.getDebit()) < 0) {
					narrative = "Insufficient credit for selected bundle";
					reply = Messages.INSUFFICIENT_FUNDS;
				} else {
					ppsClient.adjustBalance(msisdn, "Core", price.getDebit().negate());
					try {
						ppsClient.adjustBalance(msisdn, "Gprs_usd", price.getCredit());
					} catch (TransactionFailedException e) {
						// no bundle credited: the airtime goes back
						ppsClient.adjustBalance(msisdn, "Core", price.getDebit());
						throw e;
					}
					amount = price.getBundlePrice();
					narrative = price.getBundleNarrationSMS();
					reply = "You have bought the " + price.getBundleSize() + "mb bundle charged at rate of $" + price.getDataRate() + "/mb.";
				}
			} catch (TransactionFailedException e) {
				narrative = e.getMessage();
				reply = Messages.SYSTEM_ERROR;
			}
		}
		DBAdapter.log(stmt, uuid, msisdn, bundleId, "dataBundlePurchase", amount, narrative);

		Map<String, String> mtsm = new HashMap<String, String>();
		mtsm.put("subscriberId", msisdn);
		mtsm.put("text", reply);
		List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
		replies.add(mtsm);
		return replies;
	}
}
