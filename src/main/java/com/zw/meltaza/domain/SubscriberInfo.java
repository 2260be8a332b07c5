/*
 * Carries one subscriber's record: the msisdn, the accumulatorCos and bonusCos strings, and the
 * threshHold and charge amounts; the constructor sets all five and each setter replaces one.
 */
package com.zw.meltaza.domain;

import java.math.BigDecimal;

public class SubscriberInfo {

	private String msisdn;
	private String accumulatorCos;
	private String bonusCos;
	private BigDecimal threshHold;
	private BigDecimal charge;
	
	
	
	
	/**
	 * Assigns arguments unchanged with no null or range check, and nothing here compares charge
	 * against threshHold or updates one when the other changes.
	 */
	public SubscriberInfo(String msisdn, String accumulatorCos,
			String bonusCos, BigDecimal threshHold, BigDecimal charge) {
		super();
		this.msisdn = msisdn;
		this.accumulatorCos = accumulatorCos;
		this.bonusCos = bonusCos;
		this.threshHold = threshHold;
		this.charge = charge;
	}
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public String getAccumulatorCos() {
		return accumulatorCos;
	}
	public void setAccumulatorCos(String accumulatorCos) {
		this.accumulatorCos = accumulatorCos;
	}
	public String getBonusCos() {
		return bonusCos;
	}
	public void setBonusCos(String bonusCos) {
		this.bonusCos = bonusCos;
	}
	public BigDecimal getThreshHold() {
		return threshHold;
	}
	public void setThreshHold(BigDecimal threshHold) {
		this.threshHold = threshHold;
	}
	public BigDecimal getCharge() {
		return charge;
	}
	public void setCharge(BigDecimal charge) {
		this.charge = charge;
	}
	
	
	
	
	
}
