package com.ti.gui.composer.webserver.test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ti.gui.composer.webserver.internal.IAccessiblePrompter;

/**
 * The prompter that the test probe contributes through its plugin.xml; it answers what the test
 * sets and keeps each address it was asked about.
 */
public class TestPrompter implements IAccessiblePrompter {
	/**
	 * Static because the registry, not the test, makes the instance; volatile because a server
	 * thread reads it.
	 */
	static volatile Result answer = Result.deny;
	static final List<String> asked = new CopyOnWriteArrayList<String>();

	@Override
	public Result prompt(String address, int port) {
		// Kept in asking order, which WebServerTest asserts.
		asked.add(address);
		return answer;
	}
}
