/*
 * Abstract base whose subclasses must each supply a String uid.
 */
package com.zaltevia.minion.model;

abstract public class AddOnType {

    abstract public String getUid();

}
