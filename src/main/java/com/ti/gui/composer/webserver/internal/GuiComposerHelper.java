/*
 * Serializes any object to JSON text with a new Jackson ObjectMapper on each call; if
 * serialization throws, the stack trace is printed and null is returned.
 */
package com.ti.gui.composer.webserver.internal;

import java.io.StringWriter;

import org.codehaus.jackson.map.ObjectMapper;

public class GuiComposerHelper {

	public static String object2Jason(Object result) {
		String jsonResult = null;
		ObjectMapper mapper = new ObjectMapper();
		StringWriter stringWriter = new StringWriter();
		try {
			mapper.writeValue(stringWriter, result);
			jsonResult = stringWriter.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return jsonResult;
	}

}
