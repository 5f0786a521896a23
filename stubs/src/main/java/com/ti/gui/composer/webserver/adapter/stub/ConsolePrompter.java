/*
 * Stand-in for the host-side adapter plug-in: asks on the console whether a remote address may
 * connect.
 */
package com.ti.gui.composer.webserver.adapter.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.ti.gui.composer.webserver.internal.IAccessiblePrompter;

public class ConsolePrompter implements IAccessiblePrompter {
	private static final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

	@Override
	public synchronized Result prompt(String address, int port) {
		System.out.println(address + " asks for port " + port + ": remember, allow or deny?");
		String answer;
		try {
			answer = console.readLine();
		} catch (IOException e) {
			answer = null;
		}
		answer = answer == null ? "" : answer.trim();
		if (answer.equals(Result.remember.name()))
			return Result.remember;
		if (answer.equals(Result.allow.name()))
			return Result.allow;
		return Result.deny;
	}
}
