/*
 * Looks up a subscriber's balances by handing the msisdn to the shared PPSClient and returning its
 * map of decimal amounts; a TransactionFailedException passes straight through.
 */
package zw.co.meltaza.pps.client;

import java.math.BigDecimal;
import java.util.Map;

import zw.co.meltaza.util.TransactionFailedException;

/**
 * Balance enquiries on the prepaid platform.
 */
public class PPSAdapter {

	public Map<String, BigDecimal> getBalance(String uuid, String msisdn) throws TransactionFailedException {
		return PPSClient.getInstance().getBalances(msisdn);
	}
}
