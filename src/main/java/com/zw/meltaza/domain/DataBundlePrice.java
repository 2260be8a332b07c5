/*
 * Holds one data bundle's pricing record as a mutable value object: the constructor fills all
 * eight fields at once, and each field then has a plain getter and setter that read or replace it
 * with no checks or derived values.
 */
package com.zw.meltaza.domain;

import java.math.BigDecimal;

public class DataBundlePrice {
	
	private Integer bundleID;
	private String bundleNarration;
	private String bundleNarrationSMS;
	private BigDecimal bundlePrice;
	private BigDecimal bundleSize;
	/**
	 * Kept apart from bundlePrice and bundleSize; nothing in this class computes one from the
	 * others, so changing one through a setter leaves the rest as they were.
	 */
	private BigDecimal dataRate;
	private BigDecimal debit;
	private BigDecimal credit;
	
	
	
	
	/**
	 * Stores every argument as given, so null or negative amounts are accepted, and the BigDecimal
	 * references passed in are the ones held.
	 */
	public DataBundlePrice(Integer bundleID, String bundleNarration,
			String bundleNarrationSMS, BigDecimal bundlePrice,
			BigDecimal bundleSize, BigDecimal dataRate, BigDecimal debit,
			BigDecimal credit) {
		super();
		this.bundleID = bundleID;
		this.bundleNarration = bundleNarration;
		this.bundleNarrationSMS = bundleNarrationSMS;
		this.bundlePrice = bundlePrice;
		this.bundleSize = bundleSize;
		this.dataRate = dataRate;
		this.debit = debit;
		this.credit = credit;
	}
	public Integer getBundleID() {
		return bundleID;
	}
	public void setBundleID(Integer bundleID) {
		this.bundleID = bundleID;
	}
	public String getBundleNarration() {
		return bundleNarration;
	}
	public void setBundleNarration(String bundleNarration) {
		this.bundleNarration = bundleNarration;
	}
	public String getBundleNarrationSMS() {
		return bundleNarrationSMS;
	}
	public void setBundleNarrationSMS(String bundleNarrationSMS) {
		this.bundleNarrationSMS = bundleNarrationSMS;
	}
	
	public BigDecimal getBundlePrice() {
		return bundlePrice;
	}
	public void setBundlePrice(BigDecimal bundlePrice) {
		this.bundlePrice = bundlePrice;
	}
	public BigDecimal getBundleSize() {
		return bundleSize;
	}
	public void setBundleSize(BigDecimal bundleSize) {
		this.bundleSize = bundleSize;
	}
	public BigDecimal getDataRate() {
		return dataRate;
	}
	public void setDataRate(BigDecimal dataRate) {
		this.dataRate = dataRate;
	}
	public BigDecimal getDebit() {
		return debit;
	}
	public void setDebit(BigDecimal debit) {
		this.debit = debit;
	}
	public BigDecimal getCredit() {
		return credit;
	}
	public void setCredit(BigDecimal credit) {
		this.credit = credit;
	}
	
	
	
	

}
