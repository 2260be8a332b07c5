/*
 * Pairs an hour-of-day label with its hour-range text, both fixed at construction.
 */
package zw.co.meltaza.shared.dto;

public class HourOfDayDTO {

	private String hourOfDay;
	private String hourRange;

	public HourOfDayDTO(String hourOfDay, String hourRange) {
		this.hourOfDay = hourOfDay;
		this.hourRange = hourRange;
	}

	public String getHourOfDay() {
		return hourOfDay;
	}

	public String getHourRange() {
		return hourRange;
	}
}
