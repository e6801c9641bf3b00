/*
 * Stand-in for the app's content server and word server at https://downloads.example/ (tests
 * point that host at 127.0.0.1 through -Djdk.net.hosts.file). It serves the files of a folder
 * under /downloadable/ and records the words posted to /words/add. Its certificate is made at run
 * time, and while it runs HttpsURLConnection trusts it.
 */
package com.eltefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class DownloadsServer implements AutoCloseable {

	public static final String HOST = "downloads.example";

	private final File downloadsDir;
	private final HttpsServer server;
	private final SSLSocketFactory previousFactory;
	private final List<Map<String, String>> addedWords = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/**
	 * Starts listening on 127.0.0.1:443 at once; GET /downloadable/NAME answers the file NAME of
	 * downloadsDir, or 404 when there is none.
	 */
	public DownloadsServer(File downloadsDir) throws IOException {
		this.downloadsDir = downloadsDir;
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST)
				.addSubjectAlternativeName("localhost").build();
		HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
		HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
				.addTrustedCertificate(certificate.certificate()).build();

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverCertificates.sslContext()));
		server.createContext("/downloadable/", this::download);
		server.createContext("/words/add", this::addWord);
		server.start();

		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
	}

	/**
	 * One map per POST to /words/add, with the decoded form fields (language, word, translation),
	 * in the order they came.
	 */
	public List<Map<String, String>> getAddedWords() {
		synchronized (addedWords) {
			return new ArrayList<Map<String, String>>(addedWords);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/downloadable/".length());
		File file = new File(downloadsDir, name);
		if ("GET".equals(exchange.getRequestMethod()) && !name.isEmpty() && file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, null);
		}
	}

	private void addWord(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, null);
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] keyValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		addedWords.add(fields);
		send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** Stops the server and gives HttpsURLConnection back its previous socket factory. */
	@Override
	public void close() {
		server.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
	}
}
