/*
 * Carries one day's subscription figures for a bundle: the date, counts of successful and rejected
 * subscriptions, revenue and a narrative. HourlyStatsDTO extends it and adds an hour label,
 * reusing every field here.
 */
package zw.co.meltaza.shared.dto;

import java.math.BigDecimal;
import java.util.Date;

public class StatsDTO {

	/**
	 * Marks the day these figures cover; the hourly subclass adds the hour.
	 */
	private Date transactionDate;
	private BigDecimal bundleId;
	/**
	 * Boxed Long, so a count never set reads as null rather than zero.
	 */
	private Long successfulSubscriptionCount;
	private Long rejectedSubscriptionCount;
	/**
	 * BigDecimal keeps the money amount exact, with no floating-point rounding.
	 */
	private BigDecimal revenue;
	private String narrative;

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public BigDecimal getBundleId() {
		return bundleId;
	}

	public void setBundleId(BigDecimal bundleId) {
		this.bundleId = bundleId;
	}

	public Long getSuccessfulSubscriptionCount() {
		return successfulSubscriptionCount;
	}

	public void setSuccessfulSubscriptionCount(Long successfulSubscriptionCount) {
		this.successfulSubscriptionCount = successfulSubscriptionCount;
	}

	public Long getRejectedSubscriptionCount() {
		return rejectedSubscriptionCount;
	}

	public void setRejectedSubscriptionCount(Long rejectedSubscriptionCount) {
		this.rejectedSubscriptionCount = rejectedSubscriptionCount;
	}

	public BigDecimal getRevenue() {
		return revenue;
	}

	public void setRevenue(BigDecimal revenue) {
		this.revenue = revenue;
	}

	public String getNarrative() {
		return narrative;
	}

	public void setNarrative(String narrative) {
		this.narrative = narrative;
	}
}
