package com.ti.gui.composer.webserver.test;

import static org.junit.Assert.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A browser's end of the websocket at /ws; messages are written with ' for ".
 */
final class BrowserSocket implements WebSocket.Listener {
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final StringBuilder part = new StringBuilder();
	private final WebSocket socket;

	BrowserSocket(int port) throws Exception {
		socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), this).get(10, TimeUnit.SECONDS);
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		// A message may arrive in several fragments; they are joined here until last is true, then
		// queued whole.
		part.append(data);
		if (last) {
			received.add(part.toString());
			part.setLength(0);
		}
		// The JDK websocket delivers another message only after request, so without this the
		// second message would never arrive.
		webSocket.request(1);
		return null;
	}

	void send(String message) {
		socket.sendText(message.replace('\'', '"'), true).join();
	}

	/** The next message with this requestName; those before it are passed over. */
	@SuppressWarnings("unchecked")
	Map<String, Object> next(String requestName) throws Exception {
		while (true) {
			// Waits at most ten seconds for each message; a null from poll fails the test through
			// the assert below.
			String message = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + requestName + " came", message);
			Map<String, Object> json = new ObjectMapper().readValue(message, Map.class);
			if (requestName.equals(json.get("requestName")))
				return json;
		}
	}

	void close() {
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}
}
