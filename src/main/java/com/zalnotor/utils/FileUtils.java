/*
 * Fetches the body of a URL into memory and can write it under the app's private files directory.
 * The subfolder depends on which public getSaved*URI method is called. getBytes makes the request,
 * readAll drains a stream in 8 KB chunks, and save combines the two, turning any failure into a
 * logged null.
 */
package com.zalnotor.utils;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files; the saved ones go to the app's files folder, one subfolder per kind.
 */
public class FileUtils {

	public static byte[] getBytes(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at the end of the stream, and with a non-empty buffer it never returns
		// 0, so the loop ends only at end of stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static Uri getSavedImageURI(Context context, String url) {
		return save(context, url, "images");
	}

	public static Uri getSavedAudioURI(Context context, String url) {
		return save(context, url, "audios");
	}

	public static Uri getSavedVideoURI(Context context, String url) {
		return save(context, url, "videos");
	}

	public static Uri getSavedDocumentURI(Context context, String url) {
		return save(context, url, "documents");
	}

	/**
	 * Downloads url into filesDir/folder/last path segment; null when anything fails.
	 */
	private static Uri save(Context context, String url, String folder) {
		try {
			File dir = new File(context.getFilesDir(), folder);
			// The mkdirs result is ignored: an existing folder is fine, and a real failure shows
			// up when the file is opened.
			dir.mkdirs();
			// The file name is the URL's last path segment; a URL ending in /one.png saves as
			// folder/one.png. Two URLs with the same last segment overwrite each other.
			File file = new File(dir, Uri.parse(url).getLastPathSegment());
			// The whole body is held in memory before the file is opened, so a failed download
			// leaves no partial file.
			byte[] data = getBytes(url);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			return Uri.fromFile(file);
		} catch (Exception ex) {
			Utils.show(ex);
		}
		return null;
	}
}
