/*
 * Turns widget property changes, status changes and operation results into JSON text messages and
 * pushes them over one websocket connection. It also forwards app path lookups to the web server
 * it was given. Each callback concatenates fixed keys with values serialized by GuiComposerHelper,
 * then hands the text to sendMessage.
 */
package com.ti.gui.composer.webserver.internal;

import com.ti.gui.composer.webserver.adapter.internal.IClientListener;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jetty.websocket.WebSocket;

public class GuiComposerClientListener implements IClientListener {
	
	public GuiComposerClientListener(WebSocket.Connection connection, GuiComposerWebServer server) {
		this.connection = connection;
		this.server = server;
	}

	public void onValueChanged(String widgetId, String propertyName,Object newValue) {
		// Milliseconds since the epoch, written into the message as a bare JSON number.
		String timeSent = Long.toString(new Date().getTime());
		String newValue2Json = GuiComposerHelper.object2Jason(newValue);
		String jsonMessage = "{\"requestName\" : \"propertyChange\" , \"widgetId\" : " + jsonString(widgetId) + " , \"propertyName\" : " + jsonString(propertyName) + " ,\"timeSent\" : "+ timeSent+" ,\"newValue\" : " + newValue2Json + "}";
		sendMessage(jsonMessage);
	}

	public void onOperationCompleted(String requestId, Object result) {
		String jsonResult = GuiComposerHelper.object2Jason(result);
		String jsonMessage = "{\"requestName\" : \"operationCompleted\" , \"requestId\" : "+jsonString(requestId)+" , \"result\" : "+jsonResult+"}";
		sendMessage(jsonMessage);		
	}

	public void onStatusChanged(String widgetId, String propertyName,
			String statusType, String statusMessage) {
		String typeString = GuiComposerHelper.object2Jason(statusType);
		// The property name is prefixed, so property "x" with status message "bad" sends the
		// message "x: bad".
		String newStatusMsg = propertyName + ": "+statusMessage;
		String messageString = GuiComposerHelper.object2Jason(newStatusMsg);
		String jsonMessage = "{\"requestName\" : \"propertyStatusChange\" , \"widgetId\" : " + jsonString(widgetId) + " , \"propertyName\" : " + jsonString(propertyName) + " ,\"statusType\" : "+typeString+" ,\"message\" : " + messageString + "}";
		sendMessage(jsonMessage);
	}

	/**
	 * String.valueOf turns a null argument into the text "null", so a null id is sent as the JSON
	 * string "null" rather than as JSON null.
	 */
	private static String jsonString(String value) {
		return GuiComposerHelper.object2Jason(String.valueOf(value));
	}

	private void sendMessage(String jsonMessage){
		try {
			if(isTraceEnabled()){
				System.out.println("Sending to client:"+jsonMessage);
			}
			// On a closed connection the message is dropped. A send failure is printed and not
			// passed to the caller.
			if (connection.isOpen()){
				connection.sendMessage(jsonMessage);
			}else{
				if(isTraceEnabled()){
					System.out.println("Connection is Closed");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isTraceEnabled(){
		return GuiComposerWebServerPlugin.CLIENT_LISTENER_TRACE;
	}

	private WebSocket.Connection connection;

	private GuiComposerWebServer server;
	
	public String resolveAppPath(String appPath){
		return server.resolveAppPath(appPath);
	}
}
