/*
 * Holds the answer to one USSD request: the subscriber's mobile number, the short code, the
 * session it belongs to and the payload text, all set and read through plain accessors.
 */
package com.zw.meltaza.vas.prototype.dto;

public class USSDResponse {

	private String mobileNumber;
	private String shortCode;
	private String sessionId;
	/**
	 * Text shown to the subscriber; the gateway example prints only this field.
	 */
	private String payload;

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getShortCode() {
		return shortCode;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
