/*
 * Three update states. Nothing here defines transitions between them.
 */
package com.zaltevia.minion.model;

public enum UpdateState {

	UP_TO_DATE,
	UPDATING,
	OUT_OF_DATE
}
