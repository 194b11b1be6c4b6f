package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Answer to a successful registration. No values are read from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationResponse {
}
