/*
 * Serves one browser websocket connection: each JSON text message is parsed into a map and
 * dispatched by its "requestName" to a handler that registers widget bindings, forwards property
 * changes and operations, enables or disables bindings, or passes init info. A session with the
 * binding registry is created lazily by the first addWidgetBindings or setInitInfo request, and
 * its server listener then receives value changes, operations and traces until the session is
 * removed on close. onOpen stores the connection, builds the client listener later handed to
 * createSession, and starts a background ping thread. All per-connection state is kept in one
 * GuiComposerWebSocketData owned by this instance.
 */
package com.ti.gui.composer.webserver.internal;

import com.ti.gui.composer.webserver.adapter.internal.IBindingInfo;
import com.ti.gui.composer.webserver.adapter.internal.IBindingRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.websocket.WebSocket;

public class GuiComposerWebSocket implements WebSocket.OnTextMessage {

	/**
	 * Only the registry and server are known here; connection-dependent state is filled in by
	 * onOpen.
	 */
	public GuiComposerWebSocket(IBindingRegistry bindingRegistry,  GuiComposerWebServer server ) {
		webSocketData.bindingRegistry = bindingRegistry;
		this.server = server;
	}

	@Override
	public void onOpen(Connection connection) {
		// Start time is kept so onClose can report how long the connection lasted.
		webSocketData.start = System.currentTimeMillis();
		
		trace("---new connection=" + connection.toString());
		webSocketData.connection = connection;
		// The client listener wraps this connection and is passed to the registry when the session
		// is created.
		webSocketData.guiComposerClientListener = new GuiComposerClientListener(webSocketData.connection, server);
		keepAlive();
	}

	@Override
	public void onMessage(String data) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Parses the message as a generic JSON object; text that is not a JSON object throws
			// and is caught below, dropping the message.
			Map<String, Object> rootNode = mapper.readValue(data, Map.class);
			Object widgetRequestNameNode = rootNode.get("requestName");

			// Trace requests are not logged on receipt, so each client trace line is logged once,
			// by process_trace_request. A non-string requestName throws ClassCastException here.
			if (!(widgetRequestNameNode != null && ((String) widgetRequestNameNode).equals("trace")))
				trace("---Received from Client=" + data);
			if (widgetRequestNameNode != null) {
				String requestName = (String) widgetRequestNameNode;

				// Unknown request names fall through every branch and are ignored.
				if ("addWidgetBindings".equals(requestName))
					processRequest_addWidgetBindings(rootNode);
				else if ("propertyChange".equals(requestName))
					processRequest_propertyChanged(rootNode);
				else if ("pingReply".equals(requestName))
					processRequest_pingReply();
				else if ("executeOperation".equals(requestName))
					processRequest_executeOperation(rootNode);
				else if ("trace".equals(requestName)) {
					process_trace_request(rootNode);
				}
				else if ("enableWidgetBindings".equals(requestName)){
					processRequest_enableWidgetBindings(rootNode);
				}
				else if ("setInitInfo".equals(requestName)){
					processRequest_setInitInfo(rootNode);
				}
 			}
		}
		catch (Exception x) {
			// Any parse or cast failure is only printed; the connection stays open.
			x.printStackTrace();
		}
	}	

	private void process_trace_request(Map<String, Object> rootNode) {
		// Missing fields arrive as null and are passed on unchanged.
		String logId = (String)rootNode.get("logId");
		String message = (String)rootNode.get("message");
		String component = (String)rootNode.get("component");
		
		trace(logId, component, message);
		
	}

	private void processRequest_propertyChanged(Map<String, Object> rootNode) {
		String widgetId = (String) rootNode.get("widgetId");
		String propertyName = (String) rootNode.get("propertyName");
		Object newValue = rootNode.get("newValue");
		
		// Property changes that arrive before a session exists are dropped.
		if (webSocketData.serverListener != null)
			webSocketData.serverListener.onValueChanged(widgetId, propertyName, newValue);
	}

	private void processRequest_executeOperation(Map<String, Object> rootNode) {
		
		// Operations sent before a session exists are dropped; requestId is passed along unchanged
		// with the name and raw arguments.
		if (webSocketData.serverListener != null){
			String operationName = (String) rootNode.get("operationName");
			String requestId = (String) rootNode.get("requestId");
			Object arguments = rootNode.get("arguments");
			
			webSocketData.serverListener.executeOperation(operationName, arguments, requestId);
		}
	}	

	private void processRequest_addWidgetBindings(Map<String, Object> rootNode) {
		Object widgetBindingsNode = rootNode.get("widgetBindings");
		ArrayList<?> widgetBindingArrayNode;

		// A missing or non-array widgetBindings leaves the session untouched.
		if (widgetBindingsNode != null && widgetBindingsNode instanceof ArrayList<?>) {
			widgetBindingArrayNode = (ArrayList<?>) widgetBindingsNode;
			for (Object widgetBindingNode1 : widgetBindingArrayNode) {
				// Each element must be a JSON object; otherwise the cast throws, and entries
				// already added stay in bindingInfoList and are sent with the next
				// addWidgetBindings request.
				Map<?, ?> widgetBindingNode = (Map<?, ?>) widgetBindingNode1;

				String widgetId = (String) widgetBindingNode.get("widgetId");
				String propertyName = (String) widgetBindingNode.get("propertyName");
				String serverBindName = (String) widgetBindingNode
						.get("serverBindName");
				
				@SuppressWarnings("unchecked")
				Map<String, Object> options = (Map<String, Object>) widgetBindingNode.get("options");
				
				trace("---Received bindings for widgetId =" + widgetId + " propertyName=" + propertyName
						+ " serverBindName=" + serverBindName);

				WebBindingInfo bindingInfo = new WebBindingInfo(widgetId, propertyName, serverBindName, options);
				webSocketData.bindingInfoList.add(bindingInfo);
			}

			// The first batch creates the session with all its bindings; later batches are added
			// to the existing session. The shared list is cleared after each handoff so a binding
			// is sent once.
			if (webSocketData.sessionId == null) {
				webSocketData.sessionId = webSocketData.bindingRegistry.getUniqueSessionId();
				webSocketData.serverListener = webSocketData.bindingRegistry.createSession(webSocketData.sessionId,webSocketData.bindingInfoList, webSocketData.guiComposerClientListener );
				webSocketData.bindingInfoList.clear();
			} else {
				webSocketData.bindingRegistry.addBindings(webSocketData.sessionId, webSocketData.bindingInfoList);
				webSocketData.bindingInfoList.clear();
			}
		}
		
	}
	
	private void processRequest_enableWidgetBindings(Map<String, Object> rootNode){
		Object enableValue = rootNode.get("enable");
		
		// instanceof is also false for null, so a missing flag is rejected here.
		if (!(enableValue instanceof Boolean)){
			trace("enableWidgetBindings error: enable is not boolean.");
			return;
		}
		boolean enable = ((Boolean)enableValue).booleanValue();
		
		Object widgetBindingsNode = rootNode.get("widgetBindings");
		
		if (!(widgetBindingsNode instanceof ArrayList<?>)){
			trace("enableWidgetBindings error: widgetBindings is not an array.");
			return;
		}
		
		ArrayList<?> widgetBindingArrayNode = (ArrayList<?>) widgetBindingsNode;
		
		ArrayList<IBindingInfo> bindInfoList = new ArrayList<IBindingInfo>();
		
		for (Object widgetBindingNode1 : widgetBindingArrayNode) {
			Map<?, ?> widgetBindingNode = (Map<?, ?>) widgetBindingNode1;
			
			String widgetId = (String) widgetBindingNode.get("widgetId");
			String propertyName = (String) widgetBindingNode.get("propertyName");
			
			
			trace("Received enable bindings for widgetId =" + widgetId + " propertyName=" + propertyName + " enable=" + enable);
		
			// Only widget id and property name identify the binding here; bind name and options
			// are left null.
			WebBindingInfo bindingInfo = new WebBindingInfo(widgetId, propertyName, null, null);

			bindInfoList.add(bindingInfo);
		}
		// Without a session the request is parsed and traced but has no effect.
		if (webSocketData.sessionId != null) {
			webSocketData.bindingRegistry.enableBindings(webSocketData.sessionId, enable, bindInfoList);
		}
		
	}	
	private void processRequest_setInitInfo(Map<String, Object> rootNode) {
		
		// Creates a session with no bindings; a later addWidgetBindings then finds a sessionId and
		// calls addBindings instead of createSession.
		if (webSocketData.sessionId == null) {
			webSocketData.sessionId = webSocketData.bindingRegistry.getUniqueSessionId();
			webSocketData.serverListener = webSocketData.bindingRegistry.createSession(webSocketData.sessionId, webSocketData.guiComposerClientListener);
		}

		// The whole message map, including requestName, is passed to the registry.
		webSocketData.bindingRegistry.setInitInfo(webSocketData.sessionId, rootNode);
	}	


	@Override
	public void onClose(int closeCode, String message) {
		webSocketData.end = System.currentTimeMillis();
		// Integer division truncates: 125400 ms open gives 125 seconds.
		long duration = (webSocketData.end - webSocketData.start) / 1000;
		trace("---connection " + webSocketData.connection + " closed after " + duration + " seconds  ");

		if (webSocketData.sessionId != null)
		{
			webSocketData.bindingRegistry.removeSession(webSocketData.sessionId);
			// serverListener is left set, so later traces from this socket still go to it.
			webSocketData.sessionId = null;

		}
	}
	
	GuiComposerWebServer server;
	/**
	 * The pending list starts empty and pingReplyReceived starts true so the ping loop's first
	 * check passes.
	 */
	private GuiComposerWebSocketData webSocketData = new GuiComposerWebSocketData(new ArrayList<IBindingInfo>(), true);

	private void keepAlive() {
		Thread periodicPing = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends when the connection closes or the previous ping is still
				// unanswered after the sleep: a ping at t=0 clears the flag, and if no pingReply
				// arrives by t=60s, no further pings are sent.
				while (webSocketData.connection.isOpen() && webSocketData.pingReplyReceived) {
					try {
						GuiComposerWebSocket.this.trace("---sending ping");
						String jsonMessage = "{\"requestName\" : \"ping\"}";
						webSocketData.pingReplyReceived = false;
						webSocketData.connection.sendMessage(jsonMessage);

						Thread.sleep(60000 );
					} 
					catch (InterruptedException | IOException e) {
					}
				}
				System.err.println("exiting keepAlive for connection=" + GuiComposerWebSocket.this.webSocketData.connection);
			}
		});
		periodicPing.start();
	}

	private void processRequest_pingReply() {
		// Re-arms the ping loop for its next iteration.
		webSocketData.pingReplyReceived = true;
	}

	private void trace(String message) {
	   trace("com.ti.gui.composer.webserver","GuiComposerWebSocket", message);
	}

	/**
	 * Traces go to the session listener once one exists; before that, they reach stdout only when
	 * the plugin's WEB_SOCKET_TRACE flag is set.
	 */
	private void trace(String id, String component, String message) {
		if (webSocketData.serverListener != null)
			webSocketData.serverListener.trace(id, component, message);
		
		else if ( GuiComposerWebServerPlugin.WEB_SOCKET_TRACE )
			System.out.println(message);
	}

}
