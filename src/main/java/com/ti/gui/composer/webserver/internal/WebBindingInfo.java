/*
 * Describes one binding of a widget property to a server-side name, with the client's optional
 * options map. The websocket builds these from JSON; for enable requests only widget id and
 * property name are set.
 */
package com.ti.gui.composer.webserver.internal;

import com.ti.gui.composer.webserver.adapter.internal.IBindingInfo;

import java.util.Map;

public class WebBindingInfo implements IBindingInfo {

	public WebBindingInfo(String fwidgetId, String fpropertyName,	String fserverBindName, Map<String, Object> options) {
		super();
		this.fWidgetId = fwidgetId;
		this.fPropertyName = fpropertyName;
		this.fServerBindName = fserverBindName;
		this.fOptions = options;
	}
	void addAttribute(String attributeId, Object defaultAttributeValue)
	{
		// Throws NullPointerException when options were null, as in bindings built for enable
		// requests.
		fOptions.put(attributeId, defaultAttributeValue);
	}
	
	public String getWidgetId() {
		return fWidgetId;
	}
	public String getPropertyName() {
		return fPropertyName;
	}
	public String getServerBindName() {
		return fServerBindName;
	}
	public Map<String, Object> getOptions() {
		return fOptions;
	}
 
	String fWidgetId;
	String fPropertyName;
	String fServerBindName;
	Map<String, Object> fOptions;
}
