/*
 * Holds login strings that Jackson binds from JSON: a lost-password URL and two CAS values. Keys
 * not mapped here are ignored rather than rejected.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginConfig {

	/**
	 * Only the exact key names in these annotations are read. Any absent key leaves its field
	 * null.
	 */
	@JsonProperty("LostPasswordURL")
	private String lostPassword;
	@JsonProperty("CASToken")
	private String casToken;
	@JsonProperty("CASRegistration")
	private String casRegistration;
	
	public String getLostPassword() {
		return lostPassword;
	}
	public void setLostPassword(String lostPassword) {
		this.lostPassword = lostPassword;
	}
	public String getCasToken() {
		return casToken;
	}
	public void setCasToken(String casToken) {
		this.casToken = casToken;
	}
	public String getCasRegistration() {
		return casRegistration;
	}
	public void setCasRegistration(String casRegistration) {
		this.casRegistration = casRegistration;
	}
}
