/*
 * A single static method that passes text straight to the Apache Commons Text escapeJava.
 */
package com.zalnotor.utils;

/**
 * Escapes text for submission to the word server; hands on to Apache Commons Text.
 */
public class StringEscapeUtils {

	public static String escapeJava(String text) {
		return org.apache.commons.text.StringEscapeUtils.escapeJava(text);
	}
}
