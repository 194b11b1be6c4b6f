/*
 * Jackson binding that maps the platform keys win32, win64, mac and linux each to a Client object,
 * so every platform entry has the same shape. Unknown keys are skipped, and a platform missing
 * from the JSON leaves its getter returning null.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class JRE {
	/**
	 * The JSON keys are short platform tags while the fields use longer names; only the annotation
	 * values decide what is read.
	 */
	@JsonProperty("win32")
	private Client windows32Jre;

	@JsonProperty("win64")
	private Client windows64Jre;

	@JsonProperty("mac")
	private Client osxJre;

	@JsonProperty("linux")
	private Client linuxJre;


	public Client getWindows32Jre()
	{
		return windows32Jre;
	}


	public void setWindows32Jre(Client windows32Jre)
	{
		this.windows32Jre = windows32Jre;
	}


	public Client getWindows64Jre()
	{
		return windows64Jre;
	}


	public void setWindows64Jre(Client windows64Jre)
	{
		this.windows64Jre = windows64Jre;
	}


	public Client getOsxJre()
	{
		return osxJre;
	}


	public void setOsxJre(Client osxJre)
	{
		this.osxJre = osxJre;
	}


	public Client getLinuxJre()
	{
		return linuxJre;
	}


	public void setLinuxJre(Client linuxJre)
	{
		this.linuxJre = linuxJre;
	}
}
