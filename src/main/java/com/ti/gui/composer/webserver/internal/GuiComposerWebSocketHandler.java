/*
 * Jetty handler that answers every websocket upgrade with a new GuiComposerWebSocket, so each
 * connection gets its own state while all share one binding registry and server. The request and
 * protocol are not used.
 */
package com.ti.gui.composer.webserver.internal;

import com.ti.gui.composer.webserver.adapter.internal.IBindingRegistry;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

public class GuiComposerWebSocketHandler extends WebSocketHandler {
	
	public GuiComposerWebSocketHandler(IBindingRegistry webBindingRegistry, GuiComposerWebServer server) {
		this.webBindingRegistry = webBindingRegistry;
		this.server = server;
	}

	private IBindingRegistry webBindingRegistry;
	private GuiComposerWebServer server;

    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        return new GuiComposerWebSocket(webBindingRegistry , server);
    }
}
