/*
 * Immutable pair of a URI and the WebAppInfo it maps to, as returned by
 * IResourceMapper.getResourceMapInfo.
 */
package com.ti.gui.composer.webserver.internal;

public class ResourceMapInfo {

    public ResourceMapInfo(String uri, WebAppInfo webAppInfo) {
        this.uri = uri;
        this.webAppInfo = webAppInfo;
    }
	
	public String getURI() {
		return uri;
	}
	
	public WebAppInfo getWebAppInfo() {
		return webAppInfo;
	}
	
	private String uri = null;
	private WebAppInfo webAppInfo = null;

}
