/*
 * Holds two help-link strings that Jackson binds from JSON, and ignores any other keys in the
 * payload, so extra fields in a response don't make binding fail.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HelpUrls {

	/**
	 * Jackson reads only this exact capitalized key. A missing key leaves the field null.
	 */
	@JsonProperty("WowheadDataLearnMore")
	private String wowheadDataLearnMore;
	@JsonProperty("WowinterfaceDataLearnMore")
	private String wowinterfaceDataLearnMore;
	
	public String getWowheadDataLearnMore() {
		return wowheadDataLearnMore;
	}
	public void setWowheadDataLearnMore(String wowheadDataLearnMore) {
		this.wowheadDataLearnMore = wowheadDataLearnMore;
	}
	public String getWowinterfaceDataLearnMore() {
		return wowinterfaceDataLearnMore;
	}
	public void setWowinterfaceDataLearnMore(String wowinterfaceDataLearnMore) {
		this.wowinterfaceDataLearnMore = wowinterfaceDataLearnMore;
	}
}
