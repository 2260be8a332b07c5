/*
 * Answers tariff commands by querying or changing a subscriber's class of service on the prepaid
 * platform. processUSSD lowercases the first token, runs it through processSMS and wraps the reply
 * in a USSD frame.
 */
package zw.co.meltaza.services;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.domain.Messages;
import zw.co.meltaza.pps.client.PPSClient;
import zw.co.meltaza.util.TransactionFailedException;

/**
 * Tariff (class of service) query and change: tarriff, tarriff#second, tarriff#minute.
 */
public class ClassOfServiceRequestProcessor {

	private static ClassOfServiceRequestProcessor instance;
	private PPSClient ppsClient;

	private ClassOfServiceRequestProcessor(PPSClient ppsClient) {
		this.ppsClient = ppsClient;
	}

	/**
	 * The first call builds the single instance with its PPSClient, and later calls return that
	 * same instance whatever arguments they pass.
	 */
	public static ClassOfServiceRequestProcessor getInstance(PPSClient ppsClient, DBAdapter db) {
		if (instance == null) {
			instance = new ClassOfServiceRequestProcessor(ppsClient);
		}
		return instance;
	}

	public String processSMS(String msisdn, String command) {
		// "tarriff" gives one part and queries the current class; "tarriff#minute" gives
		// ["tarriff", "minute"] and asks for a change.
		String[] parts = command.trim().split("#");
		try {
			if (parts.length == 1) {
				return "You are on per " + ppsClient.getClassOfService(msisdn) + " billing.";
			}
			String classOfService = parts[1].trim();
			// Only the exact lowercase words are accepted, so "Second" is rejected here.
			if (!"second".equals(classOfService) && !"minute".equals(classOfService)) {
				return Messages.INVALID_SERVICE_COMMAND;
			}
			ppsClient.setClassOfService(msisdn, classOfService);
			return "You are now on per " + classOfService + " billing.";
		} catch (TransactionFailedException e) {
			System.out.println("Class of service request failed for " + msisdn + " - " + e.getMessage());
			return Messages.SYSTEM_ERROR;
		}
	}

	public String processUSSD(String msisdn, Integer sessionId, String[] tokens) {
		// For session 12 and token "TARRIFF#SECOND" this returns "81 12 0 You are now on per
		// second billing."
		return "81 " + sessionId + " 0 " + processSMS(msisdn, tokens[0].toLowerCase());
	}
}
