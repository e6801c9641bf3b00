/*
 * A mutable pair of a header string and a JSON array of rows, filled through setters; both fields
 * stay null until set.
 */
package com.zalnotor.items;

import org.json.JSONArray;

/**
 * One group of related words on the word details screen: key is the part-of-speech header, vals
 * holds one JSON array per child row.
 */
public class ListItem {
	private String key;
	private JSONArray vals;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public JSONArray getVals() {
		return vals;
	}

	public void setVals(JSONArray vals) {
		this.vals = vals;
	}
}
