/*
 * Holds all mutable per-connection state of one GuiComposerWebSocket as public fields: connection,
 * registry, session id, bindings awaiting handoff, both listeners, open and close times, and the
 * ping-reply flag.
 */
package com.ti.gui.composer.webserver.internal;

import com.ti.gui.composer.webserver.adapter.internal.IBindingInfo;
import com.ti.gui.composer.webserver.adapter.internal.IBindingRegistry;
import com.ti.gui.composer.webserver.adapter.internal.IServerListener;

import java.util.ArrayList;

import org.eclipse.jetty.websocket.WebSocket;

public class GuiComposerWebSocketData {
    public GuiComposerWebSocketData(ArrayList<IBindingInfo> bindingInfoList , boolean pingReplyReceived) {
		this.bindingInfoList = bindingInfoList;
		this.pingReplyReceived = pingReplyReceived;
	}
	public WebSocket.Connection connection;
	public IBindingRegistry bindingRegistry;
	/**
	 * Null until a session is created, and reset to null on close.
	 */
	public String sessionId;
	public ArrayList<IBindingInfo> bindingInfoList;
	public GuiComposerClientListener guiComposerClientListener;
	public IServerListener serverListener;
	public long start;
	public long end;
	public boolean pingReplyReceived;
}
