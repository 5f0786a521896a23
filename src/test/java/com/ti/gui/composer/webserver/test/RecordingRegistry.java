/*
 * Records each IBindingRegistry call as a line such as "createSession s1 w1.value=temp" in a queue
 * that tests read with next. It keeps each session's IClientListener in clients so a test can push
 * to the browser through it. Session ids count up from s1 for each instance. Each session gets an
 * IServerListener whose calls are recorded the same way, tagged with that session's id.
 */
package com.ti.gui.composer.webserver.test;

import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.ti.gui.composer.webserver.adapter.internal.IBindingInfo;
import com.ti.gui.composer.webserver.adapter.internal.IBindingRegistry;
import com.ti.gui.composer.webserver.adapter.internal.IClientListener;
import com.ti.gui.composer.webserver.adapter.internal.IServerListener;

/**
 * The caller's registry: each call it gets becomes one line of text.
 */
final class RecordingRegistry implements IBindingRegistry {
	/**
	 * Package-visible so a test can fetch a session's client listener by id after seeing its
	 * createSession line.
	 */
	final Map<String, IClientListener> clients = new ConcurrentHashMap<String, IClientListener>();
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	private final AtomicInteger ids = new AtomicInteger();

	/** The next call that starts with prefix; those before it are passed over. */
	String next(String prefix) throws InterruptedException {
		while (true) {
			// Calls arrive on server threads, so this waits up to ten seconds for each one; lines
			// that do not match the prefix are dropped for good.
			String call = calls.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + prefix + " came", call);
			if (call.startsWith(prefix))
				return call;
		}
	}

	private static String text(List<IBindingInfo> bindings) {
		// Each binding becomes widgetId.propertyName=serverBindName, joined by commas; a missing
		// bind name prints as null, as in w1.value=null.
		return bindings.stream().map(b -> b.getWidgetId() + "." + b.getPropertyName() + "=" + b.getServerBindName())
				.collect(Collectors.joining(","));
	}

	@Override
	public String getUniqueSessionId() {
		// incrementAndGet starts at 1, so the first session is s1 and the next s2.
		return "s" + ids.incrementAndGet();
	}

	@Override
	public IServerListener createSession(String sessionId, List<IBindingInfo> bindings, IClientListener clientListener) {
		clients.put(sessionId, clientListener);
		calls.add("createSession " + sessionId + " " + text(bindings));
		return listener(sessionId);
	}

	@Override
	public IServerListener createSession(String sessionId, IClientListener clientListener) {
		clients.put(sessionId, clientListener);
		calls.add("createSession " + sessionId);
		return listener(sessionId);
	}

	@Override
	public void addBindings(String sessionId, List<IBindingInfo> bindings) {
		calls.add("addBindings " + sessionId + " " + text(bindings));
	}

	@Override
	public void enableBindings(String sessionId, boolean enable, List<IBindingInfo> bindings) {
		calls.add("enableBindings " + sessionId + " " + enable + " " + text(bindings));
	}

	@Override
	public void setInitInfo(String sessionId, Map<String, Object> initInfo) {
		// Only the info entry is recorded, so a request without it logs setInitInfo s1 null.
		calls.add("setInitInfo " + sessionId + " " + initInfo.get("info"));
	}

	@Override
	public void removeSession(String sessionId) {
		calls.add("removeSession " + sessionId);
	}

	private IServerListener listener(final String sessionId) {
		return new IServerListener() {
			@Override
			public void onValueChanged(String widgetId, String propertyName, Object newValue) {
				calls.add("onValueChanged " + sessionId + " " + widgetId + "." + propertyName + "=" + newValue);
			}

			@Override
			public void executeOperation(String operationName, Object arguments, String requestId) {
				// No space between name and arguments: read with the list [temp] prints
				// read[temp].
				calls.add("executeOperation " + sessionId + " " + operationName + arguments + " " + requestId);
			}

			@Override
			public void trace(String id, String component, String message) {
				calls.add("trace " + sessionId + " " + id + " " + component + " " + message);
			}
		};
	}
}
