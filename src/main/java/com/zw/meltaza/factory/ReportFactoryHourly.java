/*
 * Builds an hourly report workbook for the previous day from an Excel template, saves it to disk
 * and sends it by mail. main derives the 24 hour keys for yesterday and reads summary, per-hour
 * detail and rejection data for that span through the database adapter. emailReport then runs
 * createXls and writeXlsToFile, and main sends the mail only when that returns true. createXls
 * fills sheet 0 with one block per hour and a totals row, and fills sheet 1 with one row per
 * rejection entry, taking every cell style from the map that createStyles builds. Hour keys have
 * the form yyyy-MM-dd HH, which both hourFormat and getHour depend on.
 */
package com.zw.meltaza.factory;

import com.zw.bridge.net.SMTPClient;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;

import zw.co.meltaza.db.DBAdapter;
import zw.co.meltaza.shared.dto.HourOfDayDTO;
import zw.co.meltaza.shared.dto.HourlyStatsDTO;

public class ReportFactoryHourly {

	/**
	 * Nine bundle prices in ascending order, built once in the static block below.
	 */
	private static final List<Double> BUNDLE_PRICES;
	/**
	 * Grouped money pattern with exactly two decimals, so 1234567.5 prints as 1,234,567.50 and
	 * zero prints as 0.00.
	 */
	private static final DecimalFormat FORM;

	private static final SimpleDateFormat dformat;
	/**
	 * Matches the hour keys built by hoursOfDay, so getDate can turn a key such as the one ending
	 * in " 07" back into a Date.
	 */
	private static final SimpleDateFormat hourFormat;

	static {

		BUNDLE_PRICES = new ArrayList<Double>();

		BUNDLE_PRICES.add(new Double("0.45"));
		BUNDLE_PRICES.add(new Double("1.00"));
		BUNDLE_PRICES.add(new Double("2.00"));
		BUNDLE_PRICES.add(new Double("4.00"));
		BUNDLE_PRICES.add(new Double("7.50"));
		BUNDLE_PRICES.add(new Double("35.00"));
		BUNDLE_PRICES.add(new Double("65.00"));
		BUNDLE_PRICES.add(new Double("95.00"));
		BUNDLE_PRICES.add(new Double("180.00"));

		FORM = new DecimalFormat("###,###,##0.00");

		dformat = new SimpleDateFormat("yyyy-MM-dd");
		hourFormat = new SimpleDateFormat("yyyy-MM-dd HH");
	}

	/**
	 * Needs a template with at least two sheets, and the keys of detailedStats must equal the
	 * hourOfDay strings in statsList for detail rows to appear. The rejected count of every
	 * summary item must be non-null, because it is unboxed. The workbook is only built here;
	 * writing it is left to the caller.
	 */
	public XSSFWorkbook createXls(List<HourlyStatsDTO> statsList,
			Map<String, List<HourlyStatsDTO>> detailedStats,
			List<HourlyStatsDTO> rejects, String template)
			throws FileNotFoundException, IOException {

		XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(template));
		Map<String, XSSFCellStyle> styles = createStyles(wb);

		// 0 is summary sheet, 1 is rejections sheet
		XSSFSheet sheet = wb.getSheetAt(0);
		XSSFSheet rejectionsSheet = wb.getSheetAt(1);

		// Data starts at zero-based row 8 on both sheets, and the rows above it keep their
		// template content.
		int rowId = 8;

		Long rejectedSubscriptionCount = 0L;
		Long successfulSubscriptionCount = 0L;
		BigDecimal revenue = new BigDecimal(0.00);

		// the template's rows below the report move down by as many rows as the report writes
		int reportRows = 1;	// TOTALS
		for (HourlyStatsDTO item : statsList) {
			List<HourlyStatsDTO> details = detailedStats.get(item.getHourOfDay());
			// an hour row, its details and its total row
			reportRows += 2 + (details == null ? 0 : details.size());
		}
		// Example: two hours, one with 3 details and one with none, give 1 + (2+3) + (2+0) = 8, so
		// data fills rows 8 to 15 and template rows 8 to 18 move to 16 to 26.
		sheet.shiftRows(8, 18, reportRows);

		// Flipped once per hour, so every row of an hour block shares one fill: the first block
		// uses the white "odd" styles and the next uses the tinted "even" ones.
		Boolean even = false;

		for (HourlyStatsDTO item : statsList) {

			even = !even;
			XSSFRow row = sheet.createRow(rowId);

			XSSFCell cell = row.createCell(1);

			// An hour with no revenue has its successful count set to zero before it is summed, so
			// it adds nothing successful to the totals.
			if (item.getRevenue() == null) {

				item.setRejectedSubscriptionCount(item
						.getRejectedSubscriptionCount());
				item.setSuccessfulSubscriptionCount(0L);
			}
			
			String hour = getHour(item.getHourOfDay());
			Date date = getDate(item.getHourOfDay());
			// Label such as "<month> <day> 07:00 - 07:59", built from the abbreviated month and
			// two-digit day of the parsed key plus its hour field.
			String transactionDate = String.format("%1$tb %1$td", date) + " " + hour + ":00 - " + hour + ":59";

			cell.setCellValue(transactionDate);
			cell.setCellStyle(styles.get(even ? "oddDateStyle" : "evenDateStyle"));

			cell = row.createCell(2);
			cell.setCellValue("");
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			rejectedSubscriptionCount = rejectedSubscriptionCount
					+ item.getRejectedSubscriptionCount();
			cell = row.createCell(3);
			cell.setCellValue("");
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			successfulSubscriptionCount = successfulSubscriptionCount
					+ item.getSuccessfulSubscriptionCount();
			cell = row.createCell(4);
			cell.setCellValue("");
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			cell = row.createCell(5);
			cell.setCellValue("");
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			cell = row.createCell(6);
			cell.setCellValue("");
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			// Each detail gets its own row below the hour row, so rowId advances before each
			// detail is written.
			List<HourlyStatsDTO> details = detailedStats.get(item.getHourOfDay());
			if (details != null) {
				for (HourlyStatsDTO detail : details) {
					
					rowId++;

					row = sheet.createRow(rowId);
					
					cell = row.createCell(1);
					cell.setCellValue("");
					cell.setCellStyle(styles.get(even ? "oddDateStyle" : "evenDateStyle"));

					cell = row.createCell(2);
					cell.setCellValue("");
					cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

					cell = row.createCell(3);
					cell.setCellValue(detail.getSuccessfulSubscriptionCount());
					cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

					cell = row.createCell(4);
					cell.setCellValue("");
					cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

					cell = row.createCell(5);
					// Column 5 shows the detail's bundle id through the money pattern, prefixed
					// with a dollar sign.
					cell.setCellValue("$" + FORM.format(detail.getBundleId()));
					cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

					cell = row.createCell(6);
					// The check is on the hour item's revenue, not the detail's, so an hour with
					// no revenue shows blank revenue on all of its detail rows.
					if (item.getRevenue() != null) {
						cell.setCellValue("$" + FORM.format(detail.getRevenue()));
					} else {
						cell.setCellValue("");
					}
					cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));
				}
			}

			rowId++;

			row = sheet.createRow(rowId);

			cell = row.createCell(1);
			cell.setCellValue("");
			cell.setCellStyle(styles.get(even ? "oddDateStyle" : "evenDateStyle"));

			cell = row.createCell(2);
			cell.setCellValue(item.getRejectedSubscriptionCount());
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			cell = row.createCell(3);
			cell.setCellValue(item.getSuccessfulSubscriptionCount());
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			cell = row.createCell(4);
			// Percentage of attempts rejected: 3 rejected and 97 successful give 100.0*3/100,
			// printed as 3.0000%. When both counts are zero the double division is 0.0/0 and
			// prints NaN%.
			Double failureRatio = 100.0 * item.getRejectedSubscriptionCount() / (item.getRejectedSubscriptionCount() + item.getSuccessfulSubscriptionCount());
			cell.setCellValue(String.format("%5.4f", failureRatio) + "%");
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			cell = row.createCell(5);
			cell.setCellValue("");
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			cell = row.createCell(6);
			// Only positive revenue is printed; zero or missing revenue leaves the cell blank.
			if (item.getRevenue() != null && item.getRevenue().compareTo(BigDecimal.ZERO) > 0) {
				cell.setCellValue("$" + FORM.format(item.getRevenue()));
			} else {
				cell.setCellValue("");
			}
			cell.setCellStyle(styles.get(even ? "oddStyle" : "evenStyle"));

			if (item.getRevenue() != null) {
				revenue = revenue.add(item.getRevenue());
			}

			rowId++;
		}

		// After the loop rowId points just past the last hour block, which puts the totals row
		// directly above the shifted template rows.
		XSSFRow row = sheet.createRow(rowId);

		XSSFCell cell = row.createCell(1);
		cell.setCellValue("TOTALS");
		// Totals styling follows row parity instead of the block toggle: an even rowId takes the
		// white "odd" styles.
		cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddDateStyle" : "evenDateStyle"));

		cell = row.createCell(2);
		cell.setCellValue(rejectedSubscriptionCount);
		cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddStyle" : "evenStyle"));

		cell = row.createCell(3);
		cell.setCellValue(successfulSubscriptionCount);
		cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddStyle" : "evenStyle"));

		cell = row.createCell(4);
		// Uses the counts summed over every hour, so an empty statsList also yields NaN% here, and
		// revenue prints as $0.00.
		Double failureRatio = 100.0 * rejectedSubscriptionCount / (rejectedSubscriptionCount + successfulSubscriptionCount);
		cell.setCellValue(String.format("%5.4f", failureRatio) + "%");
		cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddStyle" : "evenStyle"));

		cell = row.createCell(5);
		cell.setCellValue("");
		cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddStyle" : "evenStyle"));

		cell = row.createCell(6);
		cell.setCellValue("$" + FORM.format(revenue));
		cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddStyle" : "evenStyle"));

		// The rejections sheet is written from row 8 without shifting any rows, one row per entry,
		// with its fill alternating by row parity.
		rowId = 8;
		for (HourlyStatsDTO item : rejects) {
			row = rejectionsSheet.createRow(rowId);
			cell = row.createCell(0);
			String hour = getHour(item.getHourOfDay());
			Date date = getDate(item.getHourOfDay());
			String transactionDate = String.format("%1$tb %1$td", date) + " " + hour + ":00 - " + hour + ":59";
			cell.setCellValue(transactionDate);
			cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddDateStyle" : "evenDateStyle"));

			cell = row.createCell(1);
			cell.setCellValue(item.getRejectedSubscriptionCount());
			cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddCountStyle" : "evenCountStyle"));

			rejectedSubscriptionCount = rejectedSubscriptionCount
					+ item.getRejectedSubscriptionCount();

			cell = row.createCell(2);
			cell.setCellValue(item.getNarrative());
			cell.setCellStyle(styles.get(rowId % 2 == 0 ? "oddNarrativeStyle" : "evenNarrativeStyle"));

			rowId++;
		}

		return wb;
	}

	/**
	 * Returns the text after the first space of a key, so a key ending in " 07" gives "07". A key
	 * with no space throws ArrayIndexOutOfBoundsException.
	 */
	private String getHour(String hourOfDay) {
		
		return hourOfDay.split(" ")[1];
	}

	/**
	 * A key that does not parse falls back to the current time, so the label shows today's month
	 * and day with the key's own hour.
	 */
	private Date getDate(String hourOfDay) {
		
		try {
			return hourFormat.parse(hourOfDay);
		} catch (ParseException e) {
			return new Date();
		}
	}

	/**
	 * Creates or overwrites the file and closes the stream once the workbook has been written.
	 */
	public void writeXlsToFile(Workbook wb, String outfilename)
			throws IOException {
		FileOutputStream out = new FileOutputStream(outfilename);
		wb.write(out);
		out.close();
	}

	/**
	 * Builds eight styles in white and tinted pairs for general, date, narrative and count cells.
	 * All of them share one 10-point font and thin borders in one colour, and they differ in
	 * alignment: right for general, centred for date and count, left for narrative.
	 */
	private static Map<String, XSSFCellStyle> createStyles(XSSFWorkbook wb) {
		Map<String, XSSFCellStyle> styles = new HashMap<String, XSSFCellStyle>();
		XSSFCellStyle style;

		style = wb.createCellStyle();

		XSSFFont contentFont = wb.createFont();
		contentFont.setFontName("Garamond");
		contentFont.setFontHeightInPoints((short) 10);
		contentFont.setColor(new XSSFColor(new Color(25, 25, 112)));

		style.setFont(contentFont);

		style.setAlignment(HorizontalAlignment.RIGHT);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		// The style is stored before its border colours and fill are set. Because the map holds
		// the same object, those later settings still reach evenStyle and are copied by the clone
		// below.
		styles.put("evenStyle", style);

		style.setBottomBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new Color(0, 206, 209)));

		style.setFillForegroundColor(new XSSFColor(new Color(175, 238, 238)));
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		style = wb.createCellStyle();
		// oddStyle copies every setting of evenStyle, then overrides only the fill with white.
		style.cloneStyleFrom(styles.get("evenStyle"));
		style.setFillForegroundColor(new XSSFColor(new Color(255, 255, 255)));
		styles.put("oddStyle", style);

		style = wb.createCellStyle();

		style.setFont(contentFont);

		style.setAlignment(HorizontalAlignment.CENTER);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);

		style.setFillForegroundColor(new XSSFColor(new Color(255, 255, 255)));

		style.setBottomBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new Color(0, 206, 209)));

		style.setFillForegroundColor(new XSSFColor(new Color(255, 255, 255)));
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		styles.put("oddDateStyle", style);

		// The even variants below clone their white counterpart and change only the fill to the
		// tinted colour; the border calls repeat settings already copied.
		style = wb.createCellStyle();
		style.cloneStyleFrom(styles.get("oddDateStyle"));
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);

		style.setFillForegroundColor(new XSSFColor(new Color(175, 238, 238)));
		styles.put("evenDateStyle", style);

		// narrative style

		style = wb.createCellStyle();

		style.setFont(contentFont);

		style.setAlignment(HorizontalAlignment.LEFT);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);

		style.setFillForegroundColor(new XSSFColor(new Color(255, 255, 255)));

		style.setBottomBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new Color(0, 206, 209)));

		style.setFillForegroundColor(new XSSFColor(new Color(255, 255, 255)));
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		styles.put("oddNarrativeStyle", style);

		style = wb.createCellStyle();
		style.cloneStyleFrom(styles.get("oddNarrativeStyle"));
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);

		style.setFillForegroundColor(new XSSFColor(new Color(175, 238, 238)));
		styles.put("evenNarrativeStyle", style);

		// count style

		style = wb.createCellStyle();

		style.setFont(contentFont);

		style.setAlignment(HorizontalAlignment.CENTER);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);

		style.setFillForegroundColor(new XSSFColor(new Color(255, 255, 255)));

		style.setBottomBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new Color(0, 206, 209)));

		style.setFillForegroundColor(new XSSFColor(new Color(255, 255, 255)));
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styles.put("oddCountStyle", style);

		style = wb.createCellStyle();
		style.cloneStyleFrom(styles.get("oddCountStyle"));
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);

		style.setFillForegroundColor(new XSSFColor(new Color(175, 238, 238)));
		styles.put("evenCountStyle", style);

		return styles;
	}

	/** @return whether the report file was written */
	public boolean emailReport(List<HourlyStatsDTO> stats,
			Map<String, List<HourlyStatsDTO>> detailedStats,
			List<HourlyStatsDTO> rejects, String filename) {

		// The template path is fixed. Any IOException, including a missing template, is printed
		// and returns false so the caller sends no mail. Nothing is mailed inside this method.
		XSSFWorkbook wb = null;
		try {
			wb = createXls(stats, detailedStats, rejects,
					"/meltaza/production/vas/templates/bundle_management_service_hourly.xlsx");
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		}

		try {
			writeXlsToFile(wb, filename);
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Produces 24 entries for yesterday, hours 00 to 23. Each pairs the key "yyyy-MM-dd HH" with
	 * the same label format that createXls builds.
	 */
	protected List<HourOfDayDTO> hoursOfDay() {
		
		List<HourOfDayDTO> hours = new ArrayList<HourOfDayDTO>();
		
		DateTime date = new DateTime().minusDays(1);
		
		for (int hour = 0; hour <= 23; hour++) {
			
			hours.add(new HourOfDayDTO(String.format("%1$tY-%1$tm-%1$td ", date.toDate()) + formatHour(String.valueOf(hour)),
					hourRange(date.toDate(), formatHour(String.valueOf(hour)))));
		}
		
		return hours;
	}

	/**
	 * Pads to two digits: "7" becomes "07" and "12" stays "12". This keeps keys in the yyyy-MM-dd
	 * HH form that hourFormat expects.
	 */
	private String formatHour(String hour) {
		
		return (hour.length() == 1) ? "0" + hour : hour;
	}

	/**
	 * Same label layout as the one createXls builds from a parsed key.
	 */
	private String hourRange(Date date, String hour) {
		
		return String.format("%1$tb %1$td", date) + " " + hour + ":00 - " + hour + ":59";
	}

	/**
	 * Runs the whole daily job. Any exception is printed and ends the run without mail.
	 */
	public static void main(String[] args) {
		
		SMTPClient smtpClient = new SMTPClient();
		ReportFactoryHourly factory = new ReportFactoryHourly();
		try {
			
			DateTime date = new DateTime().minusDays(1);
			// Yesterday as dd_MM_yyyy, used both in the spool file name and in the mail subject.
			String subject = String.format("%1$td_%1$tm_%1$tY", date.toDate());
			
			String filename = "/meltaza/production/vas/spool/bundle_service_hourly_report_";
			filename = filename + subject + ".xlsx";
			
			Statement stmt = DBAdapter.getConnection().createStatement();
			
			List<HourOfDayDTO> hours = factory.hoursOfDay();
			
			// All three queries share one Statement and use the first and last hour keys (hours 00
			// and 23) as their bounds.
			List<HourlyStatsDTO> statsList = DBAdapter.findTransactionSummaryHourly(stmt, hours.get(0).getHourOfDay(), hours.get(hours.size() - 1).getHourOfDay());
			Map<String, List<HourlyStatsDTO>> detailedStats = DBAdapter.findTransactionDetailsHourly(stmt, hours.get(0).getHourOfDay(), hours.get(hours.size() - 1).getHourOfDay());
			List<HourlyStatsDTO> rejectionList = DBAdapter.findRejectionsHourly(stmt, hours.get(0).getHourOfDay(), hours.get(hours.size() - 1).getHourOfDay());
			
			// The mail is attempted only when the file was written.
			if (factory.emailReport(statsList, detailedStats, rejectionList, filename)) {
				smtpClient.send(filename, "Data Bundles Management Hourly Report - " + subject);
			}
		} catch (SQLException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

}
