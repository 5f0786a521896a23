package com.ti.gui.composer.webserver.adapter.internal;

import java.util.Map;

/**
 * One widget property bound to a server-side bind name.
 */
public interface IBindingInfo {
	String getWidgetId();

	String getPropertyName();

	/**
	 * Null for bindings handed to enableBindings, which name only widget and property.
	 */
	String getServerBindName();

	Map<String, Object> getOptions();
}
