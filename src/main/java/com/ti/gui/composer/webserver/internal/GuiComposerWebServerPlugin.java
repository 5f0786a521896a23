/*
 * Eclipse plug-in activator that records its shared instance, reads two trace flags from the
 * platform debug options on start, and supplies the access prompter declared through an extension
 * point. The web server uses getDefault for its state location, and the client listener reads
 * CLIENT_LISTENER_TRACE.
 */
package com.ti.gui.composer.webserver.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class GuiComposerWebServerPlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ti.gui.composer.webserver";

	/**
	 * False until start runs, then true only when the debug option is exactly "true".
	 */
	public static boolean CLIENT_LISTENER_TRACE;

	public static boolean WEB_SOCKET_TRACE; 
	
	// The shared instance
	private static GuiComposerWebServerPlugin plugin;
	

	/**
	 * The constructor
	 */
	public GuiComposerWebServerPlugin() {
	}

	

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null until this assignment runs.
		plugin = this;
		
		CLIENT_LISTENER_TRACE =  "true".equals(Platform.getDebugOption("com.ti.gui.composer.webserver/client_listener_trace"));
		
		WEB_SOCKET_TRACE = "true".equals(Platform.getDebugOption("com.ti.gui.composer.webserver/web_socket_trace")); 
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static GuiComposerWebServerPlugin getDefault() {
		return plugin;
	}

	private static IAccessiblePrompter accessiblePrompter;

	/**
	 * Creates the prompter from the first extension, trying its elements in order until one
	 * instantiates, and prints each failure. A prompter once found is cached. When none is found
	 * the field stays null, so the registry is searched again on the next call.
	 */
	static synchronized IAccessiblePrompter getAccessiblePrompter(){
		if(accessiblePrompter == null){
			IExtensionRegistry registry =  Platform.getExtensionRegistry();
			IExtensionPoint ep = registry.getExtensionPoint("com.ti.gui.composer.webserver.accessiblePrompter");
			if(ep != null){
				IExtension[] es = ep.getExtensions();
				//just get the first delegate
				if(es.length > 0){
					IConfigurationElement[] elements = es[0].getConfigurationElements();
					for(int extentionElement=0; extentionElement<elements.length; extentionElement++){
						IConfigurationElement delegateElement = elements[extentionElement];
						try {
							accessiblePrompter = (IAccessiblePrompter) delegateElement.createExecutableExtension("class");
							break;
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				}//else no extentions found
			}//else no ep
		}
		return accessiblePrompter;
	}
}
