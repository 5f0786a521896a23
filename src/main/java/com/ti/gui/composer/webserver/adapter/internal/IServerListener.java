package com.ti.gui.composer.webserver.adapter.internal;

/**
 * Receives what one websocket client sends for its session.
 */
public interface IServerListener {
	void onValueChanged(String widgetId, String propertyName, Object newValue);

	/**
	 * The result goes back under requestId through onOperationCompleted.
	 */
	void executeOperation(String operationName, Object arguments, String requestId);

	void trace(String id, String component, String message);
}
