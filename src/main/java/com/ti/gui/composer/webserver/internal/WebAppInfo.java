package com.ti.gui.composer.webserver.internal;

/**
 * A WebAppInfo describes a disk directory to be statically served at a considtently 
 * named context.
 * 
 * The server passes the base directory name and a context name where the base directory will
 * be statically hosted.
 *
 */
public class WebAppInfo {
	/**
	 * Both values are stored as given. No path normalisation or existence check happens here.
	 */
	public WebAppInfo(String webAppDirectory, String contextPath) {
		super();
		this.webAppDirectory = webAppDirectory;
		this.contextPath = contextPath;
	}
	
	public String getWebAppDirectory() {
		return webAppDirectory;
	}
	
	public String getContextPath() {
		return contextPath;
	}
	
	private String webAppDirectory;
	private String contextPath;
}
