/*
 * Builds the Pax Exam options for an Equinox framework. Each class-path entry whose path holds a
 * RUNTIME group is installed as a bundle, and the plug-in is installed by reference from
 * target/classes. JUnit bundles, a log level, a fresh temporary instance area and, if given, a
 * debug options file are added too.
 */
package com.ti.gui.composer.webserver.test;

import static org.ops4j.pax.exam.CoreOptions.bundle;
import static org.ops4j.pax.exam.CoreOptions.frameworkProperty;
import static org.ops4j.pax.exam.CoreOptions.junitBundles;
import static org.ops4j.pax.exam.CoreOptions.systemProperty;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.ops4j.pax.exam.Option;

/**
 * The framework the tests run in: Equinox with the runtime, Jetty and Jackson bundles taken from
 * the test class path, and the plug-in from target/classes.
 */
final class Equinox {
	private static final String[] RUNTIME = { "/org/eclipse/platform/", "/org/eclipse/jetty/", "/org/codehaus/jackson/",
			"/org/osgi/org.osgi.service.prefs/" };

	static Option[] options(String debugOptions) throws IOException {
		List<Option> options = new ArrayList<Option>();
		String classPath = System.getProperty("java.class.path");
		for (String entry : classPath.split(File.pathSeparator)) {
			// Windows separators become / so the RUNTIME patterns, written with /, match on every
			// platform.
			String path = entry.replace(File.separatorChar, '/');
			for (String group : RUNTIME) {
				if (path.contains(group) && !path.contains("/org.eclipse.osgi/"))
					options.add(bundle(new File(entry).toURI().toString()));
			}
		}
		// reference: makes the framework use the folder in place, so freshly compiled classes are
		// run without building a jar.
		options.add(bundle("reference:" + new File("target/classes").toURI()));
		options.add(junitBundles());
		options.add(systemProperty("org.ops4j.pax.logging.DefaultServiceLog.level").value("WARN"));
		options.add(frameworkProperty("osgi.instance.area").value(Files.createTempDirectory("instance").toUri().toString()));
		if (debugOptions != null)
			options.add(frameworkProperty("osgi.debug").value(new File(debugOptions).getAbsolutePath()));
		return options.toArray(new Option[0]);
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed on return so the server can
	 * bind that port.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private Equinox() {
	}
}
