/*
 * Runs the embedded Jetty server that serves web apps and libraries and accepts websocket clients,
 * admitting requests by remote address. start builds a handler collection with a servlet context
 * under the top context path and a websocket context at /ws. The servlet tries its own lookup
 * first, then the registered apps, which fall back to the registered libraries. Apps, libraries
 * and resource mappers can be added or removed at any time through the synchronized Apps and Libs
 * registries. Admitted addresses live in a static set seeded with loopback addresses and the lines
 * of a state file.
 */
package com.ti.gui.composer.webserver.internal;

import com.ti.gui.composer.webserver.adapter.internal.IBindingRegistry;
import com.ti.gui.composer.webserver.adapter.internal.IStartupInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

public class GuiComposerWebServer {
	
	
	/**
	 * Created lazily by getInstance. The constructor is public too, and every instance shares the
	 * static access list.
	 */
	private static GuiComposerWebServer instance = null;
	
	private Apps apps = new Apps();
	private Libs libs = new Libs();
	private IStartupInfo startupInfo;

	
	/**
	 * Remote addresses whose requests are passed on. The set is static and synchronized because
	 * request threads read it and prompt answers add to it.
	 */
	private static Set<String>accessibleIPs = Collections.synchronizedSet(new HashSet<String>());
	
	private static String ACCESSIBLE_FILENAME = ".accessible";
	private static String NEW_LINE = System.getProperty("line.separator"); 
	

	/**
	 * Pairs a registered web app with a resource handler rooted at the app's directory.
	 */
	private static class AppInfo {
		private WebAppInfo appInfo;
		private MyAppResourceHandler resourceHandler;

		private AppInfo(WebAppInfo appInfo) {
			this.appInfo = appInfo;
			this.resourceHandler = new MyAppResourceHandler();
			this.resourceHandler.setResourceBase(appInfo.getWebAppDirectory());
		}

		/**
		 * Returns null if the URI is outside this app's context path. Otherwise it strips that
		 * prefix, so context path "app1" turns "app1/index.html" into "/index.html", and resolves
		 * the rest in the app directory. When nothing exists there, the stripped URI goes to next
		 * with no further fallback.
		 */
		public Resource getResource(String uri, Apps apps, IResourceFinder next) throws MalformedURLException {
			if (!uri.startsWith(appInfo.getContextPath()))
				return null;
			String newUri = uri.substring(appInfo.getContextPath().length());
			Resource result = this.resourceHandler.getResource(newUri);
			if (result == null || !result.exists())
				result = next != null ? next.getResource(newUri, null) : null;
			return result;
		}

	}
	

	/**
	 * Registry of web apps keyed by context path. Its lock guards both the map and the mapper
	 * list.
	 */
	public class Apps implements IResourceFinder {
		private Map<String, AppInfo> apps = new HashMap<String, AppInfo>();

		@Override
		public synchronized Resource getResource(String uri, IResourceFinder next){
			// Only URIs under the top context are served. With top context "gc", "/gc/app1/x.js"
			// becomes "app1/x.js", while "/other/x.js" yields null. start must already have set
			// startupInfo.
			String prefix = "/"+startupInfo.getTopContext() + "/";
			if(!uri.startsWith(prefix))
				return null;
			uri = uri.substring(prefix.length());
			
			// Only the first mapper that returns map info is used. It may register an app before
			// the lookup below and may replace the URI.
			if(mappers != null){
				
				for (IResourceMapper mapper : mappers) {
					ResourceMapInfo mapInfo = mapper.getResourceMapInfo(uri);
					if(mapInfo != null){
						if(mapInfo.getWebAppInfo() != null){
							add(mapInfo.getWebAppInfo());
						}
						if(mapInfo.getURI()!= null){
							uri = mapInfo.getURI();
						}
						break;
					}
				}			
			}
			
			// Apps are tried in HashMap iteration order, and the first non-null resource is
			// returned.
			for (AppInfo info : apps.values()) {
				try {
					Resource res = info.getResource(uri, this, next);
					if (res != null)
						return res;
				} catch (MalformedURLException e) {
				}
			}
			return null;
		}

		/**
		 * A context path that is already registered keeps its first app, and later adds with the
		 * same path are ignored.
		 */
		private synchronized void add(WebAppInfo appInfo) {
			if (apps.containsKey(appInfo.getContextPath()))
				return;
			AppInfo info = new AppInfo(appInfo);
			apps.put(appInfo.getContextPath(), info);
		}

		private synchronized void remove(String contextApp) {
			apps.remove(contextApp);
		}
		
		ArrayList<IResourceMapper> mappers = null;
		/**
		 * The list is created on first use. A mapper equal to one already present is not added
		 * again.
		 */
		private synchronized void addResourceMapper(IResourceMapper resourceMapper){
			if(mappers == null ){
				mappers = new ArrayList<IResourceMapper>(2);
				mappers.add(resourceMapper);
				
			}else {
				if(!mappers.contains(resourceMapper))
					mappers.add(resourceMapper);
			}
		}
		
		private synchronized void removeResourceMapper(IResourceMapper resourceMapper){
			if(mappers == null ){
				return;
			}
			mappers.remove(resourceMapper);
		}
	
	}

	
	/**
	 * Pairs a registered library with a resource handler rooted at its directory.
	 */
	private static class LibInfo {
		private WebLibInfo webLibInfo;
		private MyLibResourceHandler resourceHandler;

		private LibInfo(WebLibInfo webLibInfo) {
			this.webLibInfo = webLibInfo;
			this.resourceHandler = new MyLibResourceHandler();
			this.resourceHandler.setResourceBase(webLibInfo.getWebLibDirectory());
		}
	}
	


	/**
	 * Registry of libraries keyed by plugin name, used as the fallback after the apps.
	 */
	private static class Libs implements IResourceFinder {
		private Map<String, LibInfo> libs = new HashMap<String, LibInfo>();

		private synchronized void add(WebLibInfo libInfo) {
			if (libs.containsKey(libInfo.getPluginName()))
				return;
			LibInfo info = new LibInfo(libInfo);
			libs.put(libInfo.getPluginName(), info);
		}

		private synchronized void remove(WebLibInfo libInfo) {
			libs.remove(libInfo.getPluginName());
		}

		@Override
		public synchronized Resource getResource(String uri, IResourceFinder next) throws MalformedURLException {
			// URIs ending in .gz are not resolved here and are not passed on to next.
			if (uri.endsWith(".gz"))
				return null;
			IPath path = new Path(uri);
			// Looks for a "lib" segment followed by a plugin name, and the loop bound leaves room
			// for that name. For "/ide/lib/foo/js/a.js" the match is at i=1 with plugin "foo", and
			// "/js/a.js" is resolved in that library's directory.
			for (int i = 0; i < path.segmentCount()-1; i++) {
				if (path.segment(i).equals("lib") ) {
					for (LibInfo info : libs.values()) {
						if (info.webLibInfo.getPluginName().equals(path.segment(i+1))) {
							try {
								String relativePath = "/" + path.removeFirstSegments(i+2).toString();
								Resource res = info.resourceHandler.getResource(relativePath);
								if (res != null && res.exists())
									return res;
							} catch (MalformedURLException e) {
							}
						}
					}
				}
			}
			// With no match, the original URI goes on to next, which is called with no further
			// fallback.
			return next == null ? null : next.getResource(uri, null);
		}
	}

	
	private static class MyLibResourceHandler extends ResourceHandler {
		MyLibResourceHandler() {

		}

		@Override
		public Resource getResource(String path) throws MalformedURLException {

			return super.getResource(path);
		}
	}

	
	
	private static class MyAppResourceHandler extends ResourceHandler {
		MyAppResourceHandler() {

		}

		@Override
		public Resource getResource(String path) throws MalformedURLException {

			return super.getResource(path);
		}
	}
	
	
	public class MyServlet extends DefaultServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			super.doGet(request, response);
		}
		
		
		/**
		 * DefaultServlet's own lookup wins. Only when it finds nothing are the apps asked, with
		 * the libraries as their fallback.
		 */
		@Override
		public Resource getResource(String pathInContext)
        {
		
            Resource ret = super.getResource(pathInContext);
            if(ret == null){
            	ret = apps.getResource(pathInContext, libs);
            }
            return ret;
        }
		
	}
	
	
	private static class MyServletHandler extends ServletContextHandler {
		private MyServletHandler() {
			// Turns on session and security handling in the servlet context.
			super(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		}

		@Override
		public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			super.doHandle(target, baseRequest, request, response);
		}

		@Override
		public Resource getResource(String path) throws MalformedURLException {
			return super.getResource(path);
		}

	}
	
	
	/**
	 * Passes a request on only if its remote address is in the access list or a prompter approves
	 * it. Rejected requests reach none of the handlers.
	 */
	private static class MyHandlerCollection extends HandlerCollection {
		@Override
		public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			
			System.out.println("TEMP_TRACE:MyHandlerCollectio.handle()"+baseRequest.toString());

			String name = baseRequest.getRemoteAddr();
			boolean handleRequest = accessibleIPs.contains(name);			
			
			if(!handleRequest){
				// The prompter comes from an extension and may be null, in which case unknown
				// addresses are rejected.
				IAccessiblePrompter prompter = GuiComposerWebServerPlugin.getAccessiblePrompter();
				if(prompter != null){
					
					IAccessiblePrompter.Result result = prompter.prompt(name, baseRequest.getLocalPort());
					
					switch (result){
					
					// remember also appends the address to the state file, so the constructor
					// reloads it later. A write failure is printed and the request still proceeds.
					case remember:{
						handleRequest = true;
						accessibleIPs.add(name);
						//write the file
						try {
							File file = getAccessibleFile();
							try (BufferedWriter write = new BufferedWriter(new FileWriter(file, true))) {
								write.write(name+NEW_LINE);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						break;
						
					}
					// allow keeps the address only in the in-memory set, and nothing is written to
					// the file.
					case allow:{
						handleRequest = true;
						accessibleIPs.add(name);
						break;
					}
					// deny leaves handleRequest false, so the address is prompted again on its
					// next request.
					case deny:{
						//don't do anything
					}
					}
				}
			}
			
			if(handleRequest)
				super.handle(target, baseRequest, request, response);
			
		}
	}



	/**
	 * Seeds the access list with loopback names and addresses, then adds each trimmed, non-blank
	 * line of the state file. A read error is printed, and the lines read before it are kept.
	 */
	public GuiComposerWebServer() {
		System.out.println("TEMP_TRACE:GuiComposerWebServer.GuiComposerWebServer()");
		
		
		accessibleIPs.add("localhost");
		accessibleIPs.add("127.0.0.1");
		accessibleIPs.add("0:0:0:0:0:0:0:0");
		accessibleIPs.add("0:0:0:0:0:0:0:1");
		
		//read .accessible file
		File file = getAccessibleFile();
		if(file.exists()){
			try (BufferedReader read = new BufferedReader(new FileReader(file))) {
				String line=null;
				while((line=read.readLine())!=null){
					line = line.trim();
					if(!line.isEmpty()){
						accessibleIPs.add(line);
					}
				}
			
			}catch(Exception e){
				e.printStackTrace();
			}
		}	
	}

	/**
	 * The file lives in the plugin state location, so the plugin must have been started for
	 * getDefault to be set.
	 */
	static File getAccessibleFile(){
		IPath location = GuiComposerWebServerPlugin.getDefault().getStateLocation();
		File file = location.append(ACCESSIBLE_FILENAME).toFile();
		return file;
	}




	/**
	 * Answers every request with a fixed HTML page and marks the request handled.
	 */
	public static class HelloWorld extends AbstractHandler {
	    public void handle(String target, Request baseRequest, HttpServletRequest request,HttpServletResponse response)
	        throws IOException, ServletException {
	        response.setContentType("text/html;charset=utf-8");
	        response.setStatus(HttpServletResponse.SC_OK);
	        baseRequest.setHandled(true);
	        
	        response.getWriter().println("<h1>Hello World</h1>");
	    }

	
	}

	public void start(IStartupInfo startupInfo, ArrayList<WebAppInfo> webAppInfoList, ArrayList<WebLibInfo> webLibInfoList, IBindingRegistry webBindingRegistry) {
		try {
			System.out.println("TEMP_TRACE:GuiComposerWebServer.start() begin port = "+startupInfo.getPort());
			// With system property helloWorld set to "true", only the fixed-page handler runs on
			// the port. No apps, libraries, access checks or websockets are set up.
			boolean helloWorld = "true".equals(System.getProperty("helloWorld"));
			if (helloWorld){
		        Server server = new Server(startupInfo.getPort());
		        server.setHandler(new HelloWorld());
		        server.start();
				return;
			}

			// Stored before the server starts, because Apps.getResource reads the top context from
			// it.
			this.startupInfo = startupInfo;

			
			Server server = new Server(startupInfo.getPort());
			
			MyHandlerCollection handlerList = new MyHandlerCollection();
			
     		if(webAppInfoList != null){
				for (WebAppInfo appInfo : webAppInfoList) {
					addApp(appInfo);
				}
     		}
     		
			if(webLibInfoList != null){
				for (WebLibInfo libInfo : webLibInfoList) {
					addLib(libInfo);
				}
     		}
			
			MyServletHandler cntx = new MyServletHandler();
			cntx.addServlet(new ServletHolder(new MyServlet()), "/"+startupInfo.getTopContext()+"/*");
			
			// Sessions expire after 60 seconds without activity.
			cntx.getSessionHandler().getSessionManager().setMaxInactiveInterval(60);
			handlerList.addHandler(cntx);
			
			GuiComposerWebSocketHandler guiComposerWebSocketHandler = new GuiComposerWebSocketHandler(webBindingRegistry, this);
			// Websocket traffic is served under /ws, and text message size is capped only at
			// Integer.MAX_VALUE.
			ContextHandler webSocketsContextHandler = new ContextHandler("/ws");			
			// Answers "/ws" itself; a browser's websocket does not follow the redirect to "/ws/".
			webSocketsContextHandler.setAllowNullPathInfo(true);
			guiComposerWebSocketHandler.getWebSocketFactory().setMaxTextMessageSize(Integer.MAX_VALUE);
			webSocketsContextHandler.setHandler(guiComposerWebSocketHandler);
			handlerList.addHandler(webSocketsContextHandler); 	
			
			server.setHandler(handlerList);
			
			server.start();
			System.out.println("TEMP_TRACE:GuiComposerWebServer.start() ended");
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IllegalStateException("The web server did not start", e);
		}
	}


	public void addApp(WebAppInfo appInfo) {
		apps.add(appInfo);
	}

	public void addLib(WebLibInfo libInfo) {
		libs.add(libInfo);
	}

	public void removeApp(WebAppInfo appInfo) {
		// Removal goes by context path, the same key that add uses.
		apps.remove(appInfo.getContextPath());
	}

	public void removeLib(WebLibInfo libInfo) {
		// Libs removes by plugin name, the same key that add uses.
		libs.remove(libInfo);
	}
	
	public void addResourceMapper(IResourceMapper mapper){
		this.apps.addResourceMapper(mapper);
	}
	
	public void removeResourceMapper(IResourceMapper mapper){
		this.apps.removeResourceMapper(mapper);
	}

	
	/**
	 * A link in the lookup chain. An implementation returns its own resource or asks next, passing
	 * null so the chain stops after one hand-off.
	 */
	private interface IResourceFinder {
		Resource getResource(String uri, IResourceFinder next) throws MalformedURLException;
	}

	
	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized GuiComposerWebServer getInstance(){
		if(instance == null){
			instance = new GuiComposerWebServer();
		}
		return instance;
	}



	
	/**
	 * Looks the path up in the apps without the library fallback and returns the folder that holds
	 * the found file. Any failure, including no match, gives null. The path must begin with the
	 * top context, as in "/gc/app1/index.html".
	 */
	public String resolveAppPath(String  appPath){
		Resource res = this.apps.getResource(appPath, null);
		try{
			String appFolder = res.getFile().getParentFile().toString();
			return appFolder;
		}catch (Throwable e){
			//do nothing
		}
		return null;			
	}
	
}
