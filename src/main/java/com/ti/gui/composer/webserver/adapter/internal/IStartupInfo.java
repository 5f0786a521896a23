package com.ti.gui.composer.webserver.adapter.internal;

/**
 * Where the web server listens: the port, and the top context under which apps are served.
 */
public interface IStartupInfo {
	int getPort();

	/**
	 * A path whose first segment is not this context is not served.
	 */
	String getTopContext();
}
