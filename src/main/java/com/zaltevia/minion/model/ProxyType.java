package com.zaltevia.minion.model;

/**
 * Proxy type that Minion should use.
 */
public enum ProxyType
{
	/**
	 * Reordering these constants changes ordinal() and compareTo for any code that depends on
	 * them.
	 */
	DEFAULT, CUSTOM, NONE;
}
