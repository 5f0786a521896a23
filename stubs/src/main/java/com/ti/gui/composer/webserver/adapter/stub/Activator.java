/*
 * Stand-in for the host-side adapter plug-in: it starts the web server with the settings below,
 * read from the framework or system properties.
 */
package com.ti.gui.composer.webserver.adapter.stub;

import java.util.ArrayList;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.ti.gui.composer.webserver.internal.GuiComposerWebServer;
import com.ti.gui.composer.webserver.internal.StartupInfo;
import com.ti.gui.composer.webserver.internal.WebAppInfo;
import com.ti.gui.composer.webserver.internal.WebLibInfo;

/**
 * webserver.port (8080), webserver.topContext (gc), webserver.apps as contextPath=folder and
 * webserver.libs as pluginName=folder, each a comma-separated list.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		int port = Integer.parseInt(setting(context, "webserver.port", "8080"));
		String topContext = setting(context, "webserver.topContext", "gc");
		ArrayList<WebAppInfo> apps = new ArrayList<WebAppInfo>();
		for (String[] app : pairs(setting(context, "webserver.apps", "")))
			apps.add(new WebAppInfo(app[1], app[0]));
		ArrayList<WebLibInfo> libs = new ArrayList<WebLibInfo>();
		for (String[] lib : pairs(setting(context, "webserver.libs", "")))
			libs.add(new WebLibInfo(lib[0], lib[1]));
		GuiComposerWebServer.getInstance().start(new StartupInfo(port, topContext), apps, libs, new BindingRegistry());
	}

	@Override
	public void stop(BundleContext context) {
	}

	private static String setting(BundleContext context, String name, String otherwise) {
		String value = context.getProperty(name);
		return value == null ? otherwise : value.trim();
	}

	/** "a=x,b=y" as {a, x}, {b, y}. */
	private static ArrayList<String[]> pairs(String setting) {
		ArrayList<String[]> pairs = new ArrayList<String[]>();
		for (String item : setting.split(",")) {
			int equals = item.indexOf('=');
			if (equals > 0)
				pairs.add(new String[] { item.substring(0, equals).trim(), item.substring(equals + 1).trim() });
		}
		return pairs;
	}
}
