/*
 * Checks the daily and hourly Excel reports built from the DBAdapter stats queries against rows
 * inserted straight into the transactions table, and checks that the hourly report file can be
 * mailed. Each test starts from an empty transactions table and reads cells back as formatted
 * text, so the currency and percentage formats are part of what is checked. Templates first get a
 * footer row, which shows that the report rows push later template rows down.
 */
package com.zw.meltaza.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zw.bridge.net.SMTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.db.TestData;
import zw.co.meltaza.shared.dto.HourOfDayDTO;

public class ReportFactoryTest {

	/**
	 * These narratives double as rejection reasons, and the rejections sheets group by these exact
	 * strings.
	 */
	private static final String INSUFFICIENT = "Insufficient credit for selected bundle";
	private static final String INVALID = "Invalid bundle id selected";

	private Statement stmt;

	@Before
	public void setUp() throws Exception {
		TestData.execute("DELETE FROM transactions");
		stmt = DBAdapter.getConnection().createStatement();
	}

	/**
	 * The amount is spliced in unquoted, so the literal NULL stores a rejection. All rows share
	 * one uuid, msisdn and bundle id, which the stats queries ignore.
	 */
	private static void purchase(String dateCreated, String amount, String narrative) throws Exception {
		TestData.execute("INSERT INTO transactions (uuid, dateCreated, msisdn, bundleId, txnType, amount, narrative) VALUES ('1', '"
				+ dateCreated + "', '263771000001', '1', 'dataBundlePurchase', " + amount + ", '" + narrative + "')");
	}

	/**
	 * Returns the formatted text of cells fromColumn to toColumn inclusive, so columns 1 to 7 give
	 * seven strings.
	 */
	private static String[] row(XSSFSheet sheet, int rowId, int fromColumn, int toColumn) {
		String[] cells = new String[toColumn - fromColumn + 1];
		for (int column = fromColumn; column <= toColumn; column++) {
			cells[column - fromColumn] = new DataFormatter().formatCellValue(sheet.getRow(rowId).getCell(column));
		}
		return cells;
	}

	/** A copy of the template with a line under the report's place, in row 9. */
	private static String withFooter(String template) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(template));
		workbook.getSheetAt(0).createRow(9).createCell(1).setCellValue("Footer");
		// Writing to a temporary copy leaves the template on disk unchanged for other tests.
		File copy = File.createTempFile("template_", ".xlsx");
		try (FileOutputStream out = new FileOutputStream(copy)) {
			workbook.write(out);
		}
		return copy.getPath();
	}

	@Test
	public void dailyReportHasDaysWeeksAndRejections() throws Exception {
		purchase("2026-11-06 08:00:00", "1.00", "ok");
		purchase("2026-11-06 09:00:00", "1.00", "ok");
		purchase("2026-11-06 10:00:00", "2.00", "ok");
		purchase("2026-11-06 11:00:00", "NULL", INSUFFICIENT);
		purchase("2026-11-09 08:00:00", "2.00", "ok");
		purchase("2026-11-09 09:00:00", "NULL", INVALID);
		purchase("2026-11-09 10:00:00", "NULL", INVALID);
		purchase("2026-11-10 08:00:00", "NULL", INSUFFICIENT);
		purchase("2026-11-20 08:00:00", "5.00", "ok");
		purchase("2026-11-23 08:00:00", "NULL", INSUFFICIENT);
		// A balance enquiry on a day in range must not appear, because findStats counts only
		// dataBundlePurchase rows.
		TestData.execute("INSERT INTO transactions (dateCreated, txnType, narrative) VALUES ('2026-11-09 11:00:00', 'balanceEnquiry', 'V=1|D=1')");
		// The range covers two weeks: the first has sales on one day, the second on two, and the
		// later rows fall outside the range.
		Date from = Date.valueOf("2026-11-02");
		Date to = Date.valueOf("2026-11-15");

		XSSFWorkbook workbook = new ReportFactory().createXls(DBAdapter.findTransactionSummary(stmt, from, to),
				DBAdapter.findTransactionDetails(stmt, from, to), DBAdapter.findDailyRejections(stmt, from, to), withFooter("templates/bundle_management_service.xlsx"));

		XSSFSheet summary = workbook.getSheetAt(0);
		assertEquals("Date", row(summary, 7, 1, 1)[0]);
		// Each day has a label row, one row per paid amount and a total row. Columns 1 to 7 read
		// as label, purchases, rejected, successful, rejection rate, price and revenue. The first
		// day's total is 4 purchases with 1 rejected and 3 successful; 1 of 4 gives 25%, and 1.00
		// + 1.00 + 2.00 gives $4.00.
		assertArrayEquals(new String[] {"Nov 06", "", "", "", "", "", ""}, row(summary, 8, 1, 7));
		assertArrayEquals(new String[] {"", "", "", "2", "", "$1.00", "$2.00"}, row(summary, 9, 1, 7));
		assertArrayEquals(new String[] {"", "", "", "1", "", "$2.00", "$2.00"}, row(summary, 10, 1, 7));
		assertArrayEquals(new String[] {"", "4", "1", "3", "25.0000%", "", "$4.00"}, row(summary, 11, 1, 7));
		assertArrayEquals(new String[] {"WEEKLY TOTALS", "4", "1", "3", "25.0000%", "", "$4.00"}, row(summary, 12, 1, 7));
		assertArrayEquals(new String[] {"Nov 09", "", "", "", "", "", ""}, row(summary, 13, 1, 7));
		assertArrayEquals(new String[] {"", "3", "2", "1", "66.6667%", "", "$2.00"}, row(summary, 15, 1, 7));
		assertArrayEquals(new String[] {"Nov 10", "", "", "", "", "", ""}, row(summary, 16, 1, 7));
		// A day with only rejections has a blank revenue, because SUM over no amounts is NULL.
		assertArrayEquals(new String[] {"", "1", "1", "0", "100.0000%", "", ""}, row(summary, 17, 1, 7));
		assertArrayEquals(new String[] {"WEEKLY TOTALS", "4", "3", "1", "75.0000%", "", "$2.00"}, row(summary, 18, 1, 7));
		// The grand total adds the two weekly totals: 4 + 4 purchases, 1 + 3 rejections, 4 of 8
		// gives 50%, and $4.00 + $2.00 gives $6.00.
		assertArrayEquals(new String[] {"TOTALS", "8", "4", "4", "50.0000%", "", "$6.00"}, row(summary, 19, 1, 7));
		// The footer placed in row 9 now sits in row 21, below the report.
		assertEquals("Footer", row(summary, 21, 1, 1)[0]);

		XSSFSheet rejections = workbook.getSheetAt(1);
		// The rejections sheet has one column per day with rejections and one row per narrative,
		// each cell holding a count.
		assertArrayEquals(new String[] {"Error Description", "Nov 06", "Nov 09", "Nov 10"}, row(rejections, 7, 0, 3));
		assertArrayEquals(new String[] {INSUFFICIENT, "1", "", "1"}, row(rejections, 8, 0, 3));
		assertArrayEquals(new String[] {INVALID, "", "2", ""}, row(rejections, 9, 0, 3));
		assertArrayEquals(new String[] {"TOTALS", "1", "2", "1"}, row(rejections, 15, 0, 3));

		// a week whose first day sold nothing still shows the week before's revenue
		from = Date.valueOf("2026-11-16");
		to = Date.valueOf("2026-11-29");
		summary = new ReportFactory().createXls(DBAdapter.findTransactionSummary(stmt, from, to), DBAdapter.findTransactionDetails(stmt, from, to),
				DBAdapter.findDailyRejections(stmt, from, to), "templates/bundle_management_service.xlsx").getSheetAt(0);
		assertArrayEquals(new String[] {"WEEKLY TOTALS", "1", "0", "1", "0.0000%", "", "$5.00"}, row(summary, 11, 1, 7));
		assertArrayEquals(new String[] {"Nov 23", "", "", "", "", "", ""}, row(summary, 12, 1, 7));
	}

	@Test
	public void reportThatCannotBeWrittenIsNotToBeMailed() {
		String filename = new File("no-such-folder", "report.xlsx").getPath();
		// Both factories must report failure when the target folder does not exist, and must leave
		// no file behind.
		assertFalse(new ReportFactory().emailReport(new ArrayList<>(), new HashMap<>(), new HashMap<>(), filename));
		assertFalse(new ReportFactoryHourly().emailReport(new ArrayList<>(), new HashMap<>(), new ArrayList<>(), filename));
		assertFalse(new File(filename).exists());
	}

	@Test
	public void hourlyReportOfYesterdayIsEmailed() throws Exception {
		DateTime yesterday = new DateTime().minusDays(1);
		String day = yesterday.toString("yyyy-MM-dd");
		purchase(day + " 09:15:00", "1.00", "ok");
		purchase(day + " 09:20:00", "2.00", "ok");
		purchase(day + " 09:40:00", "NULL", INSUFFICIENT);
		purchase(day + " 14:30:00", "NULL", INVALID);
		// These two rows, one a day earlier and one at midnight today, fall just outside
		// yesterday's 24 hours.
		purchase(yesterday.minusDays(1).toString("yyyy-MM-dd") + " 09:00:00", "1.00", "ok");
		purchase(new DateTime().toString("yyyy-MM-dd") + " 00:00:00", "1.00", "ok");
		ReportFactoryHourly factory = new ReportFactoryHourly();
		List<HourOfDayDTO> hours = factory.hoursOfDay();
		String fromHour = hours.get(0).getHourOfDay();
		String toHour = hours.get(23).getHourOfDay();
		// The hour keys match the HOUR format, so the string BETWEEN in findStats spans the whole
		// day, from hour 00 to hour 23.
		assertEquals(day + " 00", fromHour);

		XSSFWorkbook workbook = factory.createXls(DBAdapter.findTransactionSummaryHourly(stmt, fromHour, toHour),
				DBAdapter.findTransactionDetailsHourly(stmt, fromHour, toHour), DBAdapter.findRejectionsHourly(stmt, fromHour, toHour),
				withFooter("templates/bundle_management_service_hourly.xlsx"));

		String date = String.format("%1$tb %1$td", yesterday.toDate());
		XSSFSheet summary = workbook.getSheetAt(0);
		assertArrayEquals(new String[] {date + " 09:00 - 09:59", "", "", "", "", ""}, row(summary, 8, 1, 6));
		assertArrayEquals(new String[] {"", "", "1", "", "$1.00", "$1.00"}, row(summary, 9, 1, 6));
		assertArrayEquals(new String[] {"", "", "1", "", "$2.00", "$2.00"}, row(summary, 10, 1, 6));
		// The total for hour 09 is 1 rejected and 2 paid out of 3, a 33.3333% rate, and $1.00 +
		// $2.00 gives $3.00.
		assertArrayEquals(new String[] {"", "1", "2", "33.3333%", "", "$3.00"}, row(summary, 11, 1, 6));
		assertArrayEquals(new String[] {date + " 14:00 - 14:59", "", "", "", "", ""}, row(summary, 12, 1, 6));
		assertArrayEquals(new String[] {"", "1", "0", "100.0000%", "", ""}, row(summary, 13, 1, 6));
		assertArrayEquals(new String[] {"TOTALS", "2", "2", "50.0000%", "", "$3.00"}, row(summary, 14, 1, 6));
		// With fewer report rows than in the daily test, the footer moves only to row 16.
		assertEquals("Footer", row(summary, 16, 1, 1)[0]);

		XSSFSheet rejections = workbook.getSheetAt(1);
		assertArrayEquals(new String[] {date + " 09:00 - 09:59", "1", INSUFFICIENT}, row(rejections, 8, 0, 2));
		assertArrayEquals(new String[] {date + " 14:00 - 14:59", "1", INVALID}, row(rejections, 9, 0, 2));

		File file = File.createTempFile("bundle_service_hourly_report_", ".xlsx");
		factory.writeXlsToFile(workbook, file.getPath());
		// GreenMail listens for SMTP on port 25 and accepts the configured user.
		GreenMail greenMail = new GreenMail(new ServerSetup(25, null, ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("SMTP_USER", "mail-secret"));
		greenMail.start();
		try {
			System.setProperty("smtp.host", "localhost");
			System.setProperty("smtp.password", "mail-secret");
			assertTrue(new SMTPClient().send(file.getPath(), "Data Bundles Management Hourly Report - test"));
			// The single message sent shows up as eight received copies, one for each of its eight
			// recipients.
			assertEquals(8, greenMail.getReceivedMessages().length);
			assertEquals("Data Bundles Management Hourly Report - test", greenMail.getReceivedMessages()[0].getSubject());
			assertTrue(greenMail.getReceivedMessages()[0].getAllRecipients().length == 8);
		} finally {
			greenMail.stop();
		}
	}
}
