/*
 * Checked exception carrying only a message, declared or caught around prepaid-platform calls.
 */
package zw.co.meltaza.util;

public class TransactionFailedException extends Exception {

	public TransactionFailedException(String message) {
		super(message);
	}
}
