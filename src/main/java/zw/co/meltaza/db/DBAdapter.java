/*
 * Reads and writes the shared SQL database through one static JDBC connection, which getConnection
 * opens from classpath settings and reopens once it is closed. Service providers are loaded into
 * maps keyed by short code or by system id, and bundle prices into a map ordered by bundle id. log
 * writes each purchase attempt to the transactions table. The report queries all go through
 * findStats, which groups data bundle purchases by day or by hour, optionally also by amount or
 * narrative, and counts a row without an amount as a rejection.
 */
package zw.co.meltaza.db;

import com.zw.meltaza.domain.DataBundlePrice;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import zw.co.meltaza.domain.VASServiceProvider;
import zw.co.meltaza.shared.dto.HourlyStatsDTO;
import zw.co.meltaza.shared.dto.StatsDTO;

/**
 * The database of the SMSC and its services: one shared connection, set in db.properties.
 */
public class DBAdapter {

	/**
	 * Both period expressions are pasted into the SQL as text and serve as the column that
	 * findStats selects, filters, groups and orders by: DAY yields a date, HOUR a string of the
	 * day, a space and a two-digit hour.
	 */
	private static final String DAY = "DATE(dateCreated)";
	private static final String HOUR = "DATE_FORMAT(dateCreated, '%Y-%m-%d %H')";

	private static DBAdapter instance;
	private static Connection connection;

	public static DBAdapter getInstance() {
		if (instance == null) {
			instance = new DBAdapter();
		}
		return instance;
	}

	/**
	 * The url, user and password keys are read from db.properties at the classpath root; a read
	 * failure is rethrown as an SQLException, so callers handle a single exception type.
	 */
	public static void init() throws SQLException {
		Properties properties = new Properties();
		try (InputStream in = DBAdapter.class.getResourceAsStream("/db.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new SQLException("Cannot read db.properties", e);
		}
		connection = DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"));
	}

	public static Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			init();
		}
		return connection;
	}

	/**
	 * When two providers share a short code, the row read later replaces the earlier one in the
	 * map.
	 */
	public static Map<String, VASServiceProvider> getServiceProvidersByShortCode() throws SQLException {
		Map<String, VASServiceProvider> providers = new HashMap<String, VASServiceProvider>();
		for (VASServiceProvider provider : getServiceProviders()) {
			providers.put(provider.getShortCode(), provider);
		}
		return providers;
	}

	public static Map<String, VASServiceProvider> getServiceProvidersBySystemId() throws SQLException {
		Map<String, VASServiceProvider> providers = new HashMap<String, VASServiceProvider>();
		for (VASServiceProvider provider : getServiceProviders()) {
			providers.put(provider.getVasServiceProviderId(), provider);
		}
		return providers;
	}

	private static List<VASServiceProvider> getServiceProviders() throws SQLException {
		List<VASServiceProvider> providers = new ArrayList<VASServiceProvider>();
		ResultSet rs = getConnection().createStatement().executeQuery(
				"SELECT vasServiceProviderId, vasServiceProviderPassword, shortCode FROM vasServiceProviders");
		while (rs.next()) {
			providers.add(new VASServiceProvider(rs.getString(1), rs.getString(2), rs.getString(3)));
		}
		return providers;
	}

	/**
	 * A TreeMap keeps the prices sorted by ascending bundle id. On an SQLException the stack trace
	 * is printed and the rows read so far, possibly none, are returned instead of an error.
	 */
	public static Map<Integer, DataBundlePrice> getDataBundlePriceList(Boolean isTest) {
		Map<Integer, DataBundlePrice> prices = new TreeMap<Integer, DataBundlePrice>();
		try (PreparedStatement ps = getConnection().prepareStatement(
					"SELECT bundleId, bundleNarration, bundleNarrationSMS, bundlePrice, bundleSize, dataRate, debit, credit FROM dataBundlePrices WHERE isTest = ?")) {
			ps.setBoolean(1, isTest);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				prices.put(rs.getInt(1), new DataBundlePrice(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getBigDecimal(4),
						rs.getBigDecimal(5), rs.getBigDecimal(6), rs.getBigDecimal(7), rs.getBigDecimal(8)));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return prices;
	}

	/**
	 * The row's date comes from the database clock through now(), not from the caller. A null
	 * amount is stored as SQL NULL, which the report queries count as a rejection. Insert failures
	 * are printed and swallowed, so the caller carries on without a log row.
	 */
	public static void log(Statement stmt, String uuid, String msisdn, String bundleId, String txnType, BigDecimal amount, String narrative) {
		try (PreparedStatement ps = stmt.getConnection().prepareStatement(
					"INSERT INTO transactions (uuid, dateCreated, msisdn, bundleId, txnType, amount, narrative) VALUES (?, now(), ?, ?, ?, ?, ?)")) {
			ps.setString(1, uuid);
			ps.setString(2, msisdn);
			ps.setString(3, bundleId);
			ps.setString(4, txnType);
			ps.setBigDecimal(5, amount);
			ps.setString(6, narrative);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static List<StatsDTO> findTransactionSummary(Statement stmt, java.sql.Date from, java.sql.Date to) throws SQLException {
		// The copy only widens the element type to StatsDTO; each element holds one day's totals,
		// because no extra grouping column is given.
		return new ArrayList<StatsDTO>(findStats(stmt, DAY, "", "", from, to));
	}

	public static Map<Date, List<StatsDTO>> findTransactionDetails(Statement stmt, java.sql.Date from, java.sql.Date to) throws SQLException {
		// Only paid purchases are included, one entry per day and amount: two sales at 1.00 and
		// one at 2.00 on the same day give two entries for that day.
		return byDay(findStats(stmt, DAY, ", amount", " AND amount IS NOT NULL", from, to));
	}

	public static Map<Date, List<StatsDTO>> findDailyRejections(Statement stmt, java.sql.Date from, java.sql.Date to) throws SQLException {
		return byDay(findStats(stmt, DAY, ", narrative", " AND amount IS NULL", from, to));
	}

	public static List<HourlyStatsDTO> findTransactionSummaryHourly(Statement stmt, String fromHour, String toHour) throws SQLException {
		return findStats(stmt, HOUR, "", "", fromHour, toHour);
	}

	public static Map<String, List<HourlyStatsDTO>> findTransactionDetailsHourly(Statement stmt, String fromHour, String toHour) throws SQLException {
		Map<String, List<HourlyStatsDTO>> details = new HashMap<String, List<HourlyStatsDTO>>();
		for (HourlyStatsDTO stats : findStats(stmt, HOUR, ", amount", " AND amount IS NOT NULL", fromHour, toHour)) {
			details.computeIfAbsent(stats.getHourOfDay(), hour -> new ArrayList<HourlyStatsDTO>()).add(stats);
		}
		return details;
	}

	public static List<HourlyStatsDTO> findRejectionsHourly(Statement stmt, String fromHour, String toHour) throws SQLException {
		return findStats(stmt, HOUR, ", narrative", " AND amount IS NULL", fromHour, toHour);
	}

	/**
	 * A HashMap keeps no key order, but each day's list keeps the order that findStats returned,
	 * sorted by period and then by the extra column.
	 */
	private static Map<Date, List<StatsDTO>> byDay(List<HourlyStatsDTO> statsList) {
		Map<Date, List<StatsDTO>> byDay = new HashMap<Date, List<StatsDTO>>();
		for (StatsDTO stats : statsList) {
			byDay.computeIfAbsent(stats.getTransactionDate(), day -> new ArrayList<StatsDTO>()).add(stats);
		}
		return byDay;
	}

	/*
	 * Data bundle purchases per period (day or hour) and, where given, per amount or narrative:
	 * rejected ones have no amount.
	 */
	private static List<HourlyStatsDTO> findStats(Statement stmt, String period, String groupBy, String condition, Object from, Object to) throws SQLException {
		// Summing amount IS NULL and amount IS NOT NULL adds 1 per matching row, so rejected plus
		// successful equals the group's row count. SUM(amount) is NULL for a group that holds only
		// rejections. MIN returns the group's amount or narrative when that column is grouped, and
		// otherwise the lowest value. The BETWEEN bounds are inclusive and are compared with the
		// same period expression, so hourly bounds must be strings in the HOUR format.
		String sql = "SELECT " + period + " AS period, MIN(amount) AS paid, MIN(narrative) AS reason,"
				+ " SUM(amount IS NULL) AS rejected, SUM(amount IS NOT NULL) AS successful, SUM(amount) AS revenue"
				+ " FROM transactions WHERE txnType = 'dataBundlePurchase'" + condition
				+ " AND " + period + " BETWEEN ? AND ?"
				+ " GROUP BY period" + groupBy + " ORDER BY period" + groupBy;
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
		ps.setObject(1, from);
		ps.setObject(2, to);
		ResultSet rs = ps.executeQuery();
		List<HourlyStatsDTO> statsList = new ArrayList<HourlyStatsDTO>();
		while (rs.next()) {
			HourlyStatsDTO stats = new HourlyStatsDTO();
			if (DAY.equals(period)) {
				stats.setTransactionDate(rs.getDate("period"));
			} else {
				stats.setHourOfDay(rs.getString("period"));
			}
			// The grouped amount is stored through setBundleId, and revenue stays null for a group
			// of rejections only.
			stats.setBundleId(rs.getBigDecimal("paid"));
			stats.setNarrative(rs.getString("reason"));
			stats.setRejectedSubscriptionCount(rs.getLong("rejected"));
			stats.setSuccessfulSubscriptionCount(rs.getLong("successful"));
			stats.setRevenue(rs.getBigDecimal("revenue"));
			statsList.add(stats);
		}
		return statsList;
	}
}
