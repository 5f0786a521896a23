/*
 * Pushes value changes, operation results and property status to one websocket client, and
 * resolves an app path for it.
 */
package com.ti.gui.composer.webserver.adapter.internal;

/**
 * Pushes events to one websocket client.
 */
public interface IClientListener {
	void onValueChanged(String widgetId, String propertyName, Object newValue);

	void onOperationCompleted(String requestId, Object result);

	void onStatusChanged(String widgetId, String propertyName, String statusType, String statusMessage);

	String resolveAppPath(String appPath);
}
