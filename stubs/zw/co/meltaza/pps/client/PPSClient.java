/*
 * STAND-IN for the client of the prepaid platform (PPS), which holds the subscribers' balances and
 * class of service and cannot be had outside the operator's network. The accounts are read once from
 * stubs/pps-accounts.csv (msisdn,core,gprs_usd,classOfService) and kept in memory.
 */
package zw.co.meltaza.pps.client;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import zw.co.meltaza.util.TransactionFailedException;

public class PPSClient {

	private static PPSClient instance;
	private Map<String, Map<String, BigDecimal>> balances = new HashMap<String, Map<String, BigDecimal>>();
	private Map<String, String> classesOfService = new HashMap<String, String>();

	public static synchronized PPSClient getInstance() {
		if (instance == null) {
			instance = new PPSClient("stubs/pps-accounts.csv");
		}
		return instance;
	}

	private PPSClient(String accountsFile) {
		try (BufferedReader reader = new BufferedReader(new FileReader(accountsFile))) {
			String line = reader.readLine(); // heading
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split(",");
				Map<String, BigDecimal> account = new HashMap<String, BigDecimal>();
				account.put("Core", new BigDecimal(fields[1]));
				account.put("Gprs_usd", new BigDecimal(fields[2]));
				balances.put(fields[0], account);
				classesOfService.put(fields[0], fields[3]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized Map<String, BigDecimal> getBalances(String msisdn) throws TransactionFailedException {
		return new HashMap<String, BigDecimal>(account(msisdn));
	}

	public synchronized void adjustBalance(String msisdn, String account, BigDecimal amount) throws TransactionFailedException {
		account(msisdn).merge(account, amount, BigDecimal::add);
	}

	public synchronized String getClassOfService(String msisdn) throws TransactionFailedException {
		account(msisdn);
		return classesOfService.get(msisdn);
	}

	public synchronized void setClassOfService(String msisdn, String classOfService) throws TransactionFailedException {
		account(msisdn);
		classesOfService.put(msisdn, classOfService);
	}

	private Map<String, BigDecimal> account(String msisdn) throws TransactionFailedException {
		Map<String, BigDecimal> account = balances.get(msisdn);
		if (account == null) {
			throw new TransactionFailedException("Subscriber retrieval failure");
		}
		return account;
	}
}
