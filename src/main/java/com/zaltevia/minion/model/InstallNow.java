/*
 * Carries two independent install flags. Both start false, and nothing here ties one flag to the
 * other.
 */
package com.zaltevia.minion.model;

public class InstallNow {

	private boolean installNow = false;
	private boolean autoInstall = false;
	public boolean isInstallNow() {
		return installNow;
	}
	public void setInstallNow(boolean installNow) {
		this.installNow = installNow;
	}
	public boolean isAutoInstall() {
		return autoInstall;
	}
	public void setAutoInstall(boolean autoInstall) {
		this.autoInstall = autoInstall;
	}
}
