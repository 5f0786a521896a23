/*
 * Immutable IStartupInfo holding the port and top context given at construction; each getter
 * returns its value unchanged.
 */
package com.ti.gui.composer.webserver.internal;

import com.ti.gui.composer.webserver.adapter.internal.IStartupInfo;

public class StartupInfo implements IStartupInfo {
	public StartupInfo(int port, String topContext) {
		this.port = port;
		this.topContext = topContext;
	}
	
	@Override
	public int getPort() {
		return port;
	}
	
	@Override
	public String getTopContext() {
		return topContext;
	}
	
	private int port;
	private String topContext;
}
