package com.ti.gui.composer.webserver.test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A GET from a chosen local address, so that a loopback address other than 127.0.0.1 stands for
 * a remote client.
 */
final class Http {
	/** The body of a 200 answer, or null for any other status. */
	static String get(String from, int port, String path) throws IOException {
		try (Socket socket = new Socket()) {
			// Port 0 picks any local port; only the source address matters.
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
			socket.setSoTimeout(10000);
			// HTTP/1.0 without keep-alive, so the server closes the connection and readAllBytes
			// returns.
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The server answers with an HTTP/1.1 status line; any status other than 200 gives
			// null.
			if (!answer.startsWith("HTTP/1.1 200 "))
				return null;
			// The body starts after the first blank line; for "HTTP/1.1 200 OK\r\n...\r\n\r\nA"
			// this gives "A".
			return answer.substring(answer.indexOf("\r\n\r\n") + 4);
		}
	}

	static String get(int port, String path) throws IOException {
		return get("127.0.0.1", port, path);
	}

	private Http() {
	}
}
