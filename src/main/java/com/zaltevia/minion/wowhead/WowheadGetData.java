package com.zaltevia.minion.wowhead;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Written to wowhead.json with the uploaded data. Nothing is set on it, so it is written as "{}";
 * the Jackson annotation lets the empty bean serialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WowheadGetData {
}
