/*
 * Builds a report workbook of subscription attempts, failures and revenue from a template and
 * saves it to disk; main then sends the file by SMTP. main reads a start date from its arguments
 * and uses yesterday as the end. It runs three DBAdapter queries through one Statement and passes
 * the daily summaries, per-day detail lists and per-day rejection lists to emailReport.
 * emailReport calls createXls and then writeXlsToFile. createXls fills the first sheet with one
 * block per day plus weekly and grand totals, and the second sheet with a grid of rejection counts
 * by error description and date. createStyles supplies the named cell styles that createXls looks
 * up for every cell.
 */
package com.zw.meltaza.factory;

import com.zw.bridge.net.SMTPClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
import zw.co.meltaza.shared.dto.StatsDTO;

/**
 * Holds no instance state; each createXls call opens its own workbook, while the static lists and
 * formatter below are shared by every instance.
 */
public class ReportFactory {
	
	/**
	 * Nine bundle prices in ascending order, parsed from decimal strings and held as Double
	 * values.
	 */
	private static final List<Double> BUNDLE_PRICES = new ArrayList<Double>();
	
	static {
		BUNDLE_PRICES.add(new Double("0.45"));
		BUNDLE_PRICES.add(new Double("1.00"));
		BUNDLE_PRICES.add(new Double("2.00"));
		BUNDLE_PRICES.add(new Double("4.00"));
		BUNDLE_PRICES.add(new Double("7.50"));
		BUNDLE_PRICES.add(new Double("35.00"));
		BUNDLE_PRICES.add(new Double("65.00"));
		BUNDLE_PRICES.add(new Double("95.00"));
		BUNDLE_PRICES.add(new Double("180.00"));
	}

	
	/**
	 * Exact narrative strings in the order the rejections sheet lists them; a rejection whose
	 * narrative differs in any character gets no row, yet still counts in that date's total.
	 */
	private static final List<String> ERROR_CODES = new ArrayList<String>();
	
	static {
		ERROR_CODES.add("Insufficient credit for selected bundle");
		ERROR_CODES.add("Invalid bundle id selected");
		ERROR_CODES.add("Invalid menu option selected");
		ERROR_CODES.add("Subscriber not active");
		ERROR_CODES.add("Subscriber is not on prepaid package");
		ERROR_CODES.add("Subscriber retrieval failure");
		ERROR_CODES.add("General error");
	}

	/**
	 * Groups thousands and forces two decimals, so 1234.5 prints as 1,234.50 and 0.45 as 0.45;
	 * callers add the dollar sign themselves.
	 */
	private static final DecimalFormat FORM = new DecimalFormat("###,###,##0.00");	
	
	/**
	 * Expects statsList in date order, because a week break is found by comparing each day's
	 * weekday with the one before. detailedStats and rejects must be keyed by the same Date
	 * values. The template needs at least two sheets, and its zero-based rows 8 to 18 are moved
	 * below the report. The returned workbook is not yet saved.
	 */
	public XSSFWorkbook createXls(List<StatsDTO> statsList, Map<Date, List<StatsDTO>> detailedStats, Map<Date, List<StatsDTO>> rejects, String template) throws FileNotFoundException, IOException {
		
		// Loading from the template keeps its headers and layout; a missing file surfaces as
		// FileNotFoundException to the caller.
		XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(template));
		Map<String, XSSFCellStyle> styles = createStyles(workbook);
		
		
		// Sheet 0 receives the daily report and sheet 1 the rejection grid, so a one-sheet
		// template fails at the second getSheetAt.
		XSSFSheet sheet 	= workbook.getSheetAt(0);
		XSSFSheet rejectionsSheet 	= workbook.getSheetAt(1);
		
		
		// Zero-based index of the first report row, the same row where the template's shifted
		// content begins.
		int rowId = 8;
		
		// Grand totals over all days, written on the TOTALS row.
		Long   rejectedSubscriptionCount 	= 0l;
		Long   successfulSubscriptionCount 	= 0l;
		BigDecimal  revenue 	= new BigDecimal(0.00);
		
		// Running totals for the current week, reset after each WEEKLY TOTALS row.
		Long   weeklyRejectedSubscriptionCount 		= 0l;
		Long   weeklySuccessfulSubscriptionCount 	= 0l;
		BigDecimal  weeklyRevenue 	= new BigDecimal(0.00);
		// Joda weekday of the last day written, from 1 for Monday to 7 for Sunday; starting at 0
		// means the first day never closes a week.
		int previousDay = 0;
		
		// the template's rows below the report move down by as many rows as the report writes
		int reportRows = 1;	// TOTALS
		int dayOfWeek = 0;
		// Pre-pass using the same week-break test as the main loop. The first day adds one row for
		// the WEEKLY TOTALS written after the loop. Each later day whose weekday is not after the
		// previous one adds one for the weekly row written before it.
		for (StatsDTO item : statsList) {
			List<StatsDTO> details = detailedStats.get(item.getTransactionDate());
			int day = new DateTime(item.getTransactionDate()).getDayOfWeek();
			// a day row, its details and its total row, and a weekly totals row for each week
			reportRows += 2 + (details == null ? 0 : details.size()) + (day <= dayOfWeek || dayOfWeek == 0 ? 1 : 0);
			dayOfWeek = day;
		}
		// Example: a Friday, the Saturday after and the following Monday, each with one detail,
		// give 1 + (2+1+1) + (2+1) + (2+1+1) = 12. The report then fills rows 8 to 19: three
		// blocks of three, a weekly row after Saturday and after Monday, then TOTALS. The template
		// rows land at 20 to 30.
		sheet.shiftRows(8, 18, reportRows);
		
			
		// Flips before each day, so the first day is true and picks the white odd styles; days
		// then alternate white and light blue, and every row of one day's block shares its colour.
		Boolean even = Boolean.FALSE;

		for (StatsDTO item : statsList) {

			even = !even;

			XSSFRow 	row 	= null;
			XSSFCell 	cell 	= null;
			
			
			// a day of week not after the previous one starts a new week
			if (new DateTime(item.getTransactionDate()).getDayOfWeek() <= previousDay) {
				
				// Closes the previous week before this day's block starts, writing the sums
				// gathered so far and then resetting them.
				row = sheet.createRow(rowId);
				cell = row.createCell(1);
				cell.setCellValue("WEEKLY TOTALS");
				cell.setCellStyle((even) ? styles.get("oddDateStyle") : styles.get("evenDateStyle"));
				// Total Attempts
				cell = row.createCell(2);
				cell.setCellValue(weeklyRejectedSubscriptionCount+weeklySuccessfulSubscriptionCount);
				cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
				// Failed
				cell = row.createCell(3);
				cell.setCellValue(weeklyRejectedSubscriptionCount);
				cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
				// Successful
				cell = row.createCell(4);
				cell.setCellValue(weeklySuccessfulSubscriptionCount);
				cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
				// Failure Ratio
				cell = row.createCell(5);
				// The long product divided by a Double gives a floating result; 3 failed of 12
				// gives 25.0000%. With no attempts this is 0/0.0, which is NaN, and the cell shows
				// NaN%.
				Double failureRatio = 100*weeklyRejectedSubscriptionCount / Double.valueOf( weeklyRejectedSubscriptionCount + weeklySuccessfulSubscriptionCount);
				cell.setCellValue(String.format("%5.4f",  failureRatio)+"%");
				cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
				// Subscription Fee
				cell = row.createCell(6);
				cell.setCellValue("");
				cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
				// User Revenue
				cell = row.createCell(7);
				// Revenue shows only when it is positive; a week that earned nothing leaves the
				// cell blank.
				if (weeklyRevenue != null && weeklyRevenue.compareTo(BigDecimal.ZERO) > 0) {
					cell.setCellValue("$"+FORM.format(weeklyRevenue));
				} else {
					cell.setCellValue("");
				}
				cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));				
				weeklyRejectedSubscriptionCount = 0l;
				weeklySuccessfulSubscriptionCount = 0l;
				weeklyRevenue = BigDecimal.ZERO;
				
				rowId = rowId +1;
			} 
			
			// Recorded after the break test so that the next day compares against this one.
			previousDay = new DateTime(item.getTransactionDate()).getDayOfWeek();
	
			row = sheet.createRow(rowId);
			// Date
			cell = row.createCell(1);
			
			// A day without revenue is counted as having no successful subscriptions: its
			// successful count is zeroed before any total uses it, while the rejected count stays
			// as it is.
			if (item.getRevenue() == null) {
				item.setRejectedSubscriptionCount(item.getRejectedSubscriptionCount());
				item.setSuccessfulSubscriptionCount(0l);
			}
			
			// Month abbreviation then two-digit day of month, in the default locale.
			cell.setCellValue(String.format("%1$tb %1$td", item.getTransactionDate()));
			cell.setCellStyle((even) ? styles.get("oddDateStyle") : styles.get("evenDateStyle"));

			// Total Attempts
			cell = row.createCell(2);
			// The day row only labels the date; its figures appear on the total row after the
			// details.
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));

			// Failed
			cell = row.createCell(3);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Added before the details are written, so the totals do not depend on what the detail
			// rows hold.
			rejectedSubscriptionCount = rejectedSubscriptionCount +  item.getRejectedSubscriptionCount();
			
			weeklyRejectedSubscriptionCount = weeklyRejectedSubscriptionCount + item.getRejectedSubscriptionCount();
			
			// Successful
			cell = row.createCell(4);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			successfulSubscriptionCount = successfulSubscriptionCount + item.getSuccessfulSubscriptionCount();
			
			weeklySuccessfulSubscriptionCount = weeklySuccessfulSubscriptionCount + item.getSuccessfulSubscriptionCount();
			// Failure Ratio
			cell = row.createCell(5);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			
			// Subscription Fee
			cell = row.createCell(6);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			
			// User Revenue
			cell = row.createCell(7);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));

			// Details are found by Date equality, which compares milliseconds, so a key that
			// differs in time of day finds nothing and the day gets no detail rows.
			List<StatsDTO> details = detailedStats.get(item.getTransactionDate());
			if (details != null) {
				for (StatsDTO detail : details) {
					// Each detail gets its own row below the day row, inside the same coloured
					// block.
					rowId++;
					
					row = sheet.createRow(rowId);
					// Date
					cell = row.createCell(1);
					cell.setCellValue("");
					cell.setCellStyle((even) ? styles.get("oddDateStyle") : styles.get("evenDateStyle"));
					// Total Attempts
					cell = row.createCell(2);
					cell.setCellValue("");
					cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
					// Failed
					cell = row.createCell(3);
					cell.setCellValue("");
					cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
					// Successful
					cell = row.createCell(4);
					// Only the successful count is shown per detail; failures appear on the day's
					// total row.
					cell.setCellValue(detail.getSuccessfulSubscriptionCount());
					cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
				
					// Failure Ratio
					cell = row.createCell(5);
					cell.setCellValue("");
					cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
					
					// Subscription Fee
					cell = row.createCell(6);
					// The fee column shows the detail's bundle id, passed through FORM with a
					// dollar sign.
					cell.setCellValue("$"+FORM.format(detail.getBundleId()));
					cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
					
					// User Revenue
					cell = row.createCell(7);
					// The check is on the summary item, not the detail, so a day without revenue
					// blanks revenue on every detail row.
					if (item.getRevenue() != null) {
						cell.setCellValue("$"+FORM.format(detail.getRevenue()));
					} else {
						cell.setCellValue("");
					}
					cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));					
				}
				
			}
			
			// The day's total row follows the last detail, or the day row when there are none,
			// giving 2 + details rows per day as the pre-pass counted.
			rowId = rowId +1;
			row = sheet.createRow(rowId);
			// Date
			cell = row.createCell(1);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddDateStyle") : styles.get("evenDateStyle"));
			// Total Attempts
			cell = row.createCell(2);
			cell.setCellValue(item.getRejectedSubscriptionCount() + item.getSuccessfulSubscriptionCount());
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Failed
			cell = row.createCell(3);
			cell.setCellValue(item.getRejectedSubscriptionCount());
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Successful
			cell = row.createCell(4);
			cell.setCellValue(item.getSuccessfulSubscriptionCount());
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Failure Ratio
			cell = row.createCell(5);
			// Worked in doubles: 2 rejected and 6 successful give 100 * 2 / 8 = 25.0000%.
			Double failureRatio = 100.00 * Double.valueOf(item.getRejectedSubscriptionCount()) / Double.valueOf( item.getRejectedSubscriptionCount() + item.getSuccessfulSubscriptionCount());
			cell.setCellValue(String.format("%5.4f",  failureRatio)+"%");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Subscription Fee
			cell = row.createCell(6);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// User Revenue
			cell = row.createCell(7);
			if (item.getRevenue() != null && item.getRevenue().compareTo(BigDecimal.ZERO) > 0) {
				cell.setCellValue("$"+FORM.format(item.getRevenue()));
				
			} else {
				cell.setCellValue("");
			}
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));

			// A null revenue adds nothing to the grand or weekly sums.
			if (item.getRevenue() != null) {
				revenue = revenue.add(item.getRevenue());
				weeklyRevenue = weeklyRevenue.add(item.getRevenue());
			}

			// Leaves rowId on the first free row, ready for the next day or a totals row.
			rowId = rowId + 1;
		}
		
		XSSFRow row = null;
		XSSFCell cell = null;
		
		// Writes the last week's totals after the loop. When that week has no attempts it is
		// skipped, and the row counted for it in the pre-pass stays empty.
		if ((weeklyRejectedSubscriptionCount+weeklySuccessfulSubscriptionCount) > 0l) {
			
			row = sheet.createRow(rowId);
			cell = row.createCell(1);
			cell = row.createCell(1);
			cell.setCellValue("WEEKLY TOTALS");
			cell.setCellStyle((even) ? styles.get("oddDateStyle") : styles.get("evenDateStyle"));
			// Total Attempts
			cell = row.createCell(2);
			cell.setCellValue(weeklyRejectedSubscriptionCount+weeklySuccessfulSubscriptionCount);
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Failed
			cell = row.createCell(3);
			cell.setCellValue(weeklyRejectedSubscriptionCount);
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Successful
			cell = row.createCell(4);
			cell.setCellValue(weeklySuccessfulSubscriptionCount);
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Failure Ratio
			cell = row.createCell(5);
			Double failureRatio = 100*weeklyRejectedSubscriptionCount / Double.valueOf( weeklyRejectedSubscriptionCount + weeklySuccessfulSubscriptionCount);
			cell.setCellValue(String.format("%5.4f",  failureRatio)+"%");
			cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// Subscription Fee
			cell = row.createCell(6);
			cell.setCellValue("");
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));
			// User Revenue
			cell = row.createCell(7);
			if (weeklyRevenue != null && weeklyRevenue.compareTo(BigDecimal.ZERO) > 0) {
				cell.setCellValue("$"+FORM.format(weeklyRevenue));
			} else {
				cell.setCellValue("");
			}
			cell.setCellStyle((even) ? styles.get("oddStyle") : styles.get("evenStyle"));				
			weeklyRejectedSubscriptionCount = 0l;
			weeklySuccessfulSubscriptionCount = 0l;
			weeklyRevenue = BigDecimal.ZERO;
			
			rowId = rowId +1;
		} 
		
		// The grand totals row takes its colour from rowId parity, not from the day flag.
		row = sheet.createRow(rowId);
		cell = row.createCell(1);
		cell.setCellValue("TOTALS");
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddDateStyle") : styles.get("evenDateStyle"));
		
		cell = row.createCell(2);
		cell.setCellValue(rejectedSubscriptionCount + successfulSubscriptionCount);
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
		
		cell = row.createCell(3);
		cell.setCellValue(rejectedSubscriptionCount);
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
		
		cell = row.createCell(4);
		cell.setCellValue(successfulSubscriptionCount);
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
		
		cell = row.createCell(5);
		// 100l keeps the product in long before the Double division; with no attempts at all the
		// cell shows NaN%.
		Double failureRatio = 100l * rejectedSubscriptionCount / Double.valueOf( rejectedSubscriptionCount + successfulSubscriptionCount);
		cell.setCellValue(String.format("%5.4f",  failureRatio)+"%");
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
		
		cell = row.createCell(6);
		cell.setCellValue("");
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
		
		cell = row.createCell(7);
		// Unlike the daily and weekly cells, grand revenue is always written, showing $0.00 when
		// nothing was earned.
		cell.setCellValue("$"+FORM.format(revenue));
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddStyle") : styles.get("evenStyle"));
		
		/*
		 * rejections sheet: a header row of dates, one row per error code
		 * with the rejected count for each date, then a totals row
		 */
		
		rowId = 7;
		
		// Header row of the rejection grid: a label column, then one column per date.
		row = rejectionsSheet.createRow(rowId);
		
		cell = row.createCell(0);
		cell.setCellValue("Error Description");
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddNarrativeStyle") : styles.get("evenNarrativeStyle"));
		
		int colId = 1;
		
		// build a tree set so that the dates are sorted
		Set<Date > items = new TreeSet<Date>();
		
		// Copying the keys into a TreeSet sorts the dates in ascending order, so the columns run
		// in date order whatever order the map iterates in.
		for (Date date : rejects.keySet()) {
			items.add(date);
		}
		
		// Columns start at 1, so column k holds the k-th earliest date; the rows below rely on
		// iterating the same set in the same order.
		for (Date date : items) {
			cell = row.createCell(colId);
			cell.setCellValue(String.format("%1$tb %1$td", date));
			cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddNarrativeStyle") : styles.get("evenNarrativeStyle"));
			colId++;
		}
		
		rowId++;
		colId = 0;
		
		// compile error codes
		for (String errorCode : ERROR_CODES) {
			
			// One row per entry of ERROR_CODES in list order, starting just below the header.
			row = rejectionsSheet.createRow(rowId);
			
			// error description
			cell = row.createCell(0);
			cell.setCellValue(errorCode);
			cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddNarrativeStyle") : styles.get("evenNarrativeStyle"));

			colId = 1;
	
			// for each date
			for (Date date : items) {	
				
				// Tracks whether any entry for this date matched, so that unmatched dates still
				// get a styled cell.
				boolean found = false;
				
				// get the rejection errors and counts
				for (StatsDTO item : rejects.get(date)) {
					
					// Exact, case-sensitive match. If a date holds two entries with the same
					// narrative, the later createCell replaces the earlier cell and only the last
					// count shows.
					if (errorCode.equals(item.getNarrative())) {
						
						cell = row.createCell(colId);
						cell.setCellValue(item.getRejectedSubscriptionCount());
						cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddNarrativeStyle") : styles.get("evenNarrativeStyle"));
						found = true;
					}
		
				}
				// A blank styled cell keeps the grid's borders and fill where a date has no
				// rejection of this kind.
				if (!found) {
					cell = row.createCell(colId);
					cell.setCellValue("");
					cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddNarrativeStyle") : styles.get("evenNarrativeStyle"));
				}
				colId++;
			}
			
			rowId++;
		}

		colId = 0;
		
		// the totals row
		
		row = rejectionsSheet.createRow(rowId);
		
		//the first column
		cell = row.createCell(colId);
		// The TOTALS label uses the date styles, unlike the rest of this sheet.
		cell.setCellValue("TOTALS");
		cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddDateStyle") : styles.get("evenDateStyle"));
		
		colId++;
		
		for (Date date : items) {	
			// Sums every entry for the date, so narratives missing from ERROR_CODES count here
			// even though they have no row, and the total can exceed the sum of the cells above
			// it.
			Long dayTotal = 0l;
			// get the rejection errors and sum
			for (StatsDTO item : rejects.get(date)) {
				dayTotal = dayTotal + item.getRejectedSubscriptionCount();
				
			}
			
			cell = row.createCell(colId);
			cell.setCellValue(dayTotal);
			cell.setCellStyle(((rowId%2 == 0)) ? styles.get("oddNarrativeStyle") : styles.get("evenNarrativeStyle"));
			colId++;
		}
		
		return workbook;
	}
	
	/**
	 * FileOutputStream truncates an existing file, so a run with the same name replaces the
	 * earlier report.
	 */
	public void writeXlsToFile(Workbook workbook, String outfilename) throws IOException {
		
		FileOutputStream out = new FileOutputStream(outfilename);
		workbook.write(out);
		out.close();
		
	}
	
	/**
	 * Builds eight styles in odd/even pairs that differ only in fill: the even ones light blue,
	 * the odd ones white. Plain styles are right-aligned for figures, date and count styles are
	 * centred, and narrative styles are left-aligned. All share one font and thin coloured
	 * borders, and they are created in wb, so they suit cells of this workbook only.
	 */
	private static Map<String, XSSFCellStyle> createStyles(XSSFWorkbook wb) {

		Map<String, XSSFCellStyle> styles = new HashMap<String, XSSFCellStyle>();

		XSSFCellStyle style;
		XSSFFont contentFont = wb.createFont();
		contentFont.setFontName("Garamond");
		contentFont.setFontHeightInPoints((short) 10);
		contentFont.setColor(new XSSFColor(new java.awt.Color(25, 25, 112)));

		style = wb.createCellStyle();

		style.setFont(contentFont);
		style.setAlignment(HorizontalAlignment.RIGHT);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		// Stored in the map before its border colours and fill are set; the map holds the same
		// object, so those later settings still apply.
		styles.put("evenStyle", style);

		style.setBottomBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(175, 238, 238))); // LIGHT BLUE
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		style = wb.createCellStyle();
	
		// cloneStyleFrom copies every setting of evenStyle, so only the fill has to change for the
		// white variant.
		style.cloneStyleFrom(styles.get("evenStyle"));
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 255, 255)));
		styles.put("oddStyle", style);

		style = wb.createCellStyle();

		style.setFont(contentFont);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 255, 255)));

		style.setBottomBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 255, 255)));
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styles.put("oddDateStyle", style);

		style = wb.createCellStyle();
		
		// Starts from the white date style and changes only the fill; the border calls repeat
		// settings the clone already has.
		style.cloneStyleFrom(styles.get("oddDateStyle"));
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(175, 238, 238)));
		styles.put("evenDateStyle", style);
		
		style = wb.createCellStyle();
		
		style.setFont(contentFont);
		style.setAlignment(HorizontalAlignment.LEFT);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 255, 255)));

		style.setBottomBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 255, 255)));
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styles.put("oddNarrativeStyle", style);
		
		style = wb.createCellStyle();
		
		// Same pattern as the date pair: a copy of the left-aligned white style with only the fill
		// changed.
		style.cloneStyleFrom(styles.get("oddNarrativeStyle"));
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(175, 238, 238)));
		styles.put("evenNarrativeStyle", style);
		
		style = wb.createCellStyle();
		
		style.setFont(contentFont);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 255, 255)));

		style.setBottomBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setTopBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setLeftBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setRightBorderColor(new XSSFColor(new java.awt.Color(0, 206, 209)));
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 255, 255))); 
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styles.put("oddCountStyle", style);
		
		style = wb.createCellStyle();
		
		// Copy of the centred white count style with the light blue fill, completing the pair.
		style.cloneStyleFrom(styles.get("oddCountStyle"));
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setFillForegroundColor(new XSSFColor(new java.awt.Color(175, 238, 238)));
		styles.put("evenCountStyle", style);

		return styles;
	}
	
	/** @return whether the report file was written */
	public boolean emailReport(List<StatsDTO> stats, Map<Date, List<StatsDTO>> detailedStats, Map<Date, List<StatsDTO>> rejects, String filename ) {
		
		// Builds the workbook and then saves it, returning true only when both steps succeed; it
		// sends no mail, which main does when this returns true.
		XSSFWorkbook workbook = null;

		try {
			// The template path is fixed. FileNotFoundException must be caught before IOException
			// because it is a subclass of it; both are printed and turned into false.
			workbook = createXls(stats, detailedStats,rejects, "/meltaza/production/vas/templates/bundle_management_service.xlsx");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			// Runs only after the workbook was built; a write failure is printed and reported as
			// false.
			this.writeXlsToFile(workbook, filename);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
/**
 * Reports from the start date to yesterday and mails the file only if it was written. Any failure,
 * including a malformed date argument or a query error, is printed and ends the run without mail.
 */
public static void main(String[] args) {
		
		SMTPClient smtpClient = new SMTPClient();
		ReportFactory factory = new ReportFactory();
		
		try {
			
			SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
			// Takes the first argument in yyyy-MM-dd form, or a built-in default when none is
			// given; text that does not match makes parse throw ParseException, which the general
			// handler below catches.
			java.sql.Date startDate = new java.sql.Date((args.length > 0) ? dformat.parse(args[0]).getTime():dformat.parse("2012-01-01").getTime());
			// The end is the current moment minus one day, so it keeps the current time of day.
			DateTime endDateTime = new DateTime().minusDays(1);
			
			// Both dates appear as two-digit day, two-digit month and four-digit year joined by
			// underscores, so each start and end pair gets its own file name.
			String filename = "/meltaza/production/vas/spool/bundle_service_report_" + String.format("%1$td_%1$tm_%1$tY", startDate) + "_to_" + String.format("%1$td_%1$tm_%1$tY", endDateTime.toDate()) + ".xlsx";
			
			// One Statement is reused by the three queries below, which run one after another.
			Statement stmt = DBAdapter.getConnection().createStatement();
			
			java.sql.Date endDate = new java.sql.Date(endDateTime.toDate().getTime());
			
			List<StatsDTO> statsList = DBAdapter.findTransactionSummary(stmt, startDate, endDate);
			
			Map<Date, List<StatsDTO>> detailedStats = DBAdapter.findTransactionDetails(stmt, startDate, endDate);
			
			Map<Date, List<StatsDTO>> rejectionList = DBAdapter.findDailyRejections(stmt, startDate, endDate);
			
			// Mail is sent only for a file that was written successfully.
			if (factory.emailReport(statsList, detailedStats,rejectionList, filename)) {
				smtpClient.send(filename);
			}
			
		} catch (SQLException e) {
			// SQLException is caught before the general Exception handler because it is a subclass
			// of it; both only print the trace.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
