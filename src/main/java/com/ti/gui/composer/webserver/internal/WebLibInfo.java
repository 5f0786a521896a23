package com.ti.gui.composer.webserver.internal;

/**
 * A WebLibInfo describes a disk directory that is to be statically hosted at a consistently
 * named context.
 *
 */
public class WebLibInfo {
	/**
	 * Plugin name comes first, then the directory. WebAppInfo takes the directory first.
	 */
	public WebLibInfo(String pluginName, String webLibDirectory) {
		super();
		this.pluginName = pluginName;
		this.webLibDirectory = webLibDirectory;
	}
	
	public String getPluginName() {
		return pluginName;
	}
	
	public String getWebLibDirectory() {
		return webLibDirectory;
	}
	
	private String pluginName;
	private String webLibDirectory;
}
