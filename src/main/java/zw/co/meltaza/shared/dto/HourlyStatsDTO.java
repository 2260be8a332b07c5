package zw.co.meltaza.shared.dto;

/**
 * Hourly statistics: the same figures as a day's, for an hour written yyyy-MM-dd HH.
 */
public class HourlyStatsDTO extends StatsDTO {

	private String hourOfDay;

	public String getHourOfDay() {
		return hourOfDay;
	}

	public void setHourOfDay(String hourOfDay) {
		this.hourOfDay = hourOfDay;
	}
}
