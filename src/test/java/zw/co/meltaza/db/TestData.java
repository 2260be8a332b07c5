package zw.co.meltaza.db;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the rows that the tests start from into the meltaza database.
 */
public class TestData {

	/**
	 * Each string runs as one update, in the order given, on the shared connection.
	 */
	public static void execute(String... sql) throws SQLException {
		Statement stmt = DBAdapter.getConnection().createStatement();
		for (String s : sql) {
			stmt.executeUpdate(s);
		}
	}

	/** Bundles 1 to 6 under a heading 0, live and test prices alike. */
	public static void loadPrices() throws SQLException {
		execute("DELETE FROM dataBundlePrices");
		for (int isTest = 0; isTest < 2; isTest++) {
			// Row 0 is the heading, with all amounts zero; values are in table column order.
			execute("INSERT INTO dataBundlePrices VALUES (0, " + isTest + ", 'Select a bundle:', 'Reply with the bundle number:', 0, 0, 0, 0, 0)");
			for (int id = 1; id <= 6; id++) {
				int size = 10 * id;
				// Bundle n is 10n mb at $n with rate 0.10, and debit and credit n; for example,
				// bundle 3 is "3. 30mb $3".
				execute("INSERT INTO dataBundlePrices VALUES (" + id + ", " + isTest + ", '" + id + ". " + size + "mb $" + id + "', 'Send " + id + " for "
						+ size + "mb at $" + id + "', " + id + ", " + size + ", 0.10, " + id + ", " + id + ")");
			}
		}
	}
}
