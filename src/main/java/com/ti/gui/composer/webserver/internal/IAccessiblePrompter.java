package com.ti.gui.composer.webserver.internal;

/**
 * 
 * This class is used by an attached server to get user access to content.
 * 
 *
 */
public interface IAccessiblePrompter {
	public static enum Result {
		/** Yes, allow access, and remember the choice. */
		remember,
		/** Yes, allow access. */
		allow,
		/** No, don't allow access. */
		deny,
	}
	
	/**
	 * Asks whether the given address and port may have access. The answer is one of the Result
	 * values.
	 */
	Result prompt(String address, int port);
}
