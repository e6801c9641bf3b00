/*
 * Sends one word submission as an HTTP POST with a form-urlencoded body, reading only the status
 * code and discarding the response.
 */
package com.zalnotor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the word server.
 */
public class HttpUtils {
	private static final String ADD_WORD_URL = "https://downloads.example/words/add";

	/**
	 * Submits a word added by the user and its translation, form-urlencoded, to the word server.
	 */
	public static void submitWord(String language, String word, String translation) throws IOException {
		// Each value is URL-encoded as UTF-8, so a translation "a&b c" is sent as a%26b+c and
		// cannot break the field split.
		String body = "language=" + URLEncoder.encode(language, "UTF-8") + "&word=" + URLEncoder.encode(word, "UTF-8")
				+ "&translation=" + URLEncoder.encode(translation, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(ADD_WORD_URL).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Reading the response code completes the request.
			connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
