package com.ti.gui.composer.webserver.internal;

/**
 * Interface that allows an attached server to take authority of certain URLs for their own resolution.
 *
 */
public interface IResourceMapper {
	/**
	 * Returns the resource mapping information.
	 * 
	 * @param target the target URI
	 * @return the mapping information
	 */
	ResourceMapInfo getResourceMapInfo(String target);
};
