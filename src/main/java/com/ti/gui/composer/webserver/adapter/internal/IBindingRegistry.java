package com.ti.gui.composer.webserver.adapter.internal;

import java.util.List;
import java.util.Map;

/**
 * The host-side registry that keeps one session per websocket client. The lists handed in are
 * reused by the caller once the call returns.
 */
public interface IBindingRegistry {
	String getUniqueSessionId();

	/**
	 * The first addWidgetBindings of a client comes here; later ones go to addBindings.
	 */
	IServerListener createSession(String sessionId, List<IBindingInfo> bindings, IClientListener clientListener);

	/**
	 * Used when a client's first request carries no bindings, such as setInitInfo.
	 */
	IServerListener createSession(String sessionId, IClientListener clientListener);

	void addBindings(String sessionId, List<IBindingInfo> bindings);

	void enableBindings(String sessionId, boolean enable, List<IBindingInfo> bindings);

	void setInitInfo(String sessionId, Map<String, Object> initInfo);

	void removeSession(String sessionId);
}
