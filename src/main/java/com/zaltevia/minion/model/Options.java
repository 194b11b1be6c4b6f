/*
 * Holds options bound from JSON by Jackson 1.x: a cloud name, a default pane config, a snapshot
 * and a list of share data, each mapped from a lowercase JSON key through an annotated private
 * field, with unrecognised keys skipped.
 */
package com.zaltevia.minion.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Options {

	public String getCloud() {
		return cloud;
	}

	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	@JsonProperty("cloud")
	private String cloud;
	
	public DefaultPaneConfig getDefaultPane() {
		return defaultPane;
	}

	public void setDefaultPane(DefaultPaneConfig defaultPane) {
		this.defaultPane = defaultPane;
	}

	@JsonProperty("defaultpane")
	private DefaultPaneConfig defaultPane;
	

	public Snapshot getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	@JsonProperty("snapshot")
	private Snapshot snapshot;

	public List<ShareData> getShareData() {
		return shareData;
	}

	/**
	 * Jackson can fill this list without a setter because the annotated private field gives it a
	 * field to set directly.
	 */
	@JsonProperty("sharedata")
	private List<ShareData> shareData;
	
}
