/*
 * Fixed text for USSD replies and log entries, grouped by the outcome that triggers each one.
 * Constants ending in _LOG pair a short log phrase with the subscriber-facing reply for the same
 * outcome. Every field is a public static final String, so callers read them directly without
 * creating an instance.
 */
package zw.co.meltaza.domain;

/**
 * Response messages
 *
 */
public class Messages {
	
	/**
	 * Short generic reply, unlike the longer command-failure text below, which also tells the user
	 * which code to dial.
	 */
	public static final String INVALID_ANSWER = "Invalid answer";	

	
    //INVALID ANSWER
	public static final String INVALID_SERVICE_COMMAND = "You have entered incorrect info. Please dial *175# to try again..";
	
	//INVALID BUNDLE ID & ID NOT FOUND
	public static final String INVALID_BUNDLE_ID = "INVALID SELECTION: Bundle does not exist. Please re-subscribe to any bundle 1-6 for cheaper rates";
	/**
	 * Log counterpart of INVALID_BUNDLE_ID, kept terse for log entries rather than shown to the
	 * subscriber.
	 */
	public static final String INVALID_BUNDLE_ID_LOG = "Invalid bundle id selected";
	
	//INSUFFICIENT FUNDS
	public static final String INSUFFICIENT_FUNDS = "Insufficient credit for selected bundle, please top up airtime or subscribe to a smaller bundle";
	
	//DATA BALANCE NOT DEPLETED
	public static final String DATA_BALANCE_NOT_DEPLETED = "Your previous bundle has not been used up. Please finish it before subscribing to new bundle";
	
	
	/**
	 * Error message when something goes wrong
	 */	
	public static final String SYSTEM_ERROR = "An error occured. Please try again.";
	/**
	 * Log counterpart of SYSTEM_ERROR, pairing the user reply above with a short phrase for logs.
	 */
	public static final String SYSTEM_ERROR_LOG = "General error";
	
	/**
	 * Service - VAS* Usage Promotion
	 */
	public static final String REDEEM_USAGE_BONUS = "Please enter a Telecel number you want to call for free:";
	public static final String ALREADY_REGISTERED = "You are already registered for the Valentine Promotion Service.";
	public static final String BONUS_ACTIVE = "You haven't used up bonus awarded.";
	public static final String NOT_REGISTERED = "You are not registered for the Valentine Promotion Service.";
	/**
	 * The embedded newline puts the number prompt on its own line of the USSD screen.
	 */
	public static final String MODIFY_FRIEND = "Please enter a Telecel number you wish to call for free. \nCell phone:";
	
	/**
	 * Registration texts come in pairs, one per promotion, for confirmation, failure and
	 * cancellation.
	 */
	public static final String USAGE_PROMOTION_REGISTRATION_CONFIRMATION = "Thank you for opting into this promo.\nUse airtime of $0.25 to qualify to make calls to any Telecel number for $0.105/min between 10pm and 4am starting today.";
	public static final String VALENTINE_PROMOTION_REGISTRATION_CONFIRMATION = "Thank you for opting into this promo. Get a usage of at least $2.50 to qualify to make free calls to a chosen Telecel no. for 7 days between 10pm and 4am.";
	public static final String USAGE_PROMOTION_REGISTRATION_FAILED = "Failed to Opt Into the night bonus service.";
	public static final String VALENTINE_PROMOTION_REGISTRATION_FAILED = "Valentine Promotion Service registration failed.";
	public static final String USAGE_PROMOTION_REGISTRATION_CANCELLED = "You have successfully opted out of the Night Bonus Promotion.";
	public static final String VALENTINE_PROMOTION_REGISTRATION_CANCELLED = "You have successfully opted out of the Valentine Promotion.";
	
}
