/*
 * One-call contract: upload takes no arguments, so an implementation holds what it sends.
 */
package com.zaltevia.minion.module.uploader;

public interface Uploader {

	public void upload();
}
