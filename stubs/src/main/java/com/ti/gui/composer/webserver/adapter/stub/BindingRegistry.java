/*
 * Stand-in for the host-side adapter plug-in: keeps the websocket sessions, their bindings and
 * the value of each serverBindName in memory.
 */
package com.ti.gui.composer.webserver.adapter.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import com.ti.gui.composer.webserver.adapter.internal.IBindingInfo;
import com.ti.gui.composer.webserver.adapter.internal.IBindingRegistry;
import com.ti.gui.composer.webserver.adapter.internal.IClientListener;
import com.ti.gui.composer.webserver.adapter.internal.IServerListener;

public class BindingRegistry implements IBindingRegistry {
	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Object> values = new HashMap<String, Object>();

	private static class Binding {
		private final String widgetId;
		private final String propertyName;
		private final String serverBindName;
		private boolean enabled = true;

		private Binding(IBindingInfo info) {
			widgetId = info.getWidgetId();
			propertyName = info.getPropertyName();
			serverBindName = info.getServerBindName();
		}
	}

	/** One browser: what it bound, and where its changes and operations come in. */
	private class Session implements IServerListener {
		private final IClientListener client;
		private final List<Binding> bindings = new ArrayList<Binding>();
		private Map<String, Object> initInfo;

		private Session(IClientListener client) {
			this.client = client;
		}

		private Binding find(String widgetId, String propertyName) {
			for (Binding binding : bindings)
				if (binding.widgetId.equals(widgetId) && binding.propertyName.equals(propertyName))
					return binding;
			return null;
		}

		@Override
		public void onValueChanged(String widgetId, String propertyName, Object newValue) {
			synchronized (BindingRegistry.this) {
				Binding from = find(widgetId, propertyName);
				if (from == null) {
					client.onStatusChanged(widgetId, propertyName, "error", "not bound");
					return;
				}
				values.put(from.serverBindName, newValue);
				for (Session session : sessions.values())
					for (Binding binding : session.bindings)
						if (binding != from && binding.enabled && Objects.equals(binding.serverBindName, from.serverBindName))
							session.client.onValueChanged(binding.widgetId, binding.propertyName, newValue);
			}
		}

		/** "read" gives the stored value of the bind name it is handed; any other operation null. */
		@Override
		public void executeOperation(String operationName, Object arguments, String requestId) {
			Object bindName = arguments instanceof List ? ((List<?>) arguments).get(0) : arguments;
			Object result = null;
			synchronized (BindingRegistry.this) {
				if ("read".equals(operationName))
					result = values.get(bindName);
			}
			client.onOperationCompleted(requestId, result);
		}

		@Override
		public void trace(String id, String component, String message) {
			System.out.println("[" + id + " " + component + "] " + message);
		}
	}

	@Override
	public String getUniqueSessionId() {
		return "session" + lastId.incrementAndGet();
	}

	@Override
	public synchronized IServerListener createSession(String sessionId, List<IBindingInfo> bindings, IClientListener clientListener) {
		IServerListener session = createSession(sessionId, clientListener);
		addBindings(sessionId, bindings);
		return session;
	}

	@Override
	public synchronized IServerListener createSession(String sessionId, IClientListener clientListener) {
		Session session = new Session(clientListener);
		sessions.put(sessionId, session);
		return session;
	}

	/** A newly bound widget is sent the value its bind name holds. */
	@Override
	public synchronized void addBindings(String sessionId, List<IBindingInfo> bindings) {
		Session session = sessions.get(sessionId);
		for (IBindingInfo info : bindings) {
			Binding binding = new Binding(info);
			session.bindings.add(binding);
			if (values.containsKey(binding.serverBindName))
				session.client.onValueChanged(binding.widgetId, binding.propertyName, values.get(binding.serverBindName));
		}
	}

	@Override
	public synchronized void enableBindings(String sessionId, boolean enable, List<IBindingInfo> bindings) {
		Session session = sessions.get(sessionId);
		for (IBindingInfo info : bindings) {
			Binding binding = session.find(info.getWidgetId(), info.getPropertyName());
			if (binding != null)
				binding.enabled = enable;
		}
	}

	@Override
	public synchronized void setInitInfo(String sessionId, Map<String, Object> initInfo) {
		sessions.get(sessionId).initInfo = initInfo;
	}

	@Override
	public synchronized void removeSession(String sessionId) {
		sessions.remove(sessionId);
	}
}
