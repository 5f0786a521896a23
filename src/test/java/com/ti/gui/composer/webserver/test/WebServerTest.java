/*
 * Starts GuiComposerWebServer inside Equinox and checks it over plain HTTP and a websocket. Each
 * test builds apps from temporary folders and starts a server on a free port with top context gc.
 * It then checks what Http.get returns, what RecordingRegistry records or what BrowserSocket
 * receives. The .accessible file and TestPrompter's static fields are shared between tests, so the
 * tests that depend on them reset them first.
 */
package com.ti.gui.composer.webserver.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ops4j.pax.exam.Configuration;
import org.ops4j.pax.exam.Option;
import org.ops4j.pax.exam.ProbeBuilder;
import org.ops4j.pax.exam.TestProbeBuilder;
import org.ops4j.pax.exam.junit.PaxExam;
import org.ops4j.pax.exam.spi.reactors.ExamReactorStrategy;
import org.ops4j.pax.exam.spi.reactors.PerClass;
import org.osgi.framework.Constants;

import com.ti.gui.composer.webserver.adapter.internal.IClientListener;
import com.ti.gui.composer.webserver.internal.GuiComposerWebServer;
import com.ti.gui.composer.webserver.internal.GuiComposerWebServerPlugin;
import com.ti.gui.composer.webserver.internal.IAccessiblePrompter.Result;
import com.ti.gui.composer.webserver.internal.IResourceMapper;
import com.ti.gui.composer.webserver.internal.ResourceMapInfo;
import com.ti.gui.composer.webserver.internal.StartupInfo;
import com.ti.gui.composer.webserver.internal.WebAppInfo;
import com.ti.gui.composer.webserver.internal.WebLibInfo;

@RunWith(PaxExam.class)
@ExamReactorStrategy(PerClass.class)
public class WebServerTest {

	@Configuration
	public Option[] config() throws IOException {
		// The first test relies on this trace options file to see both trace flags set to true.
		return Equinox.options("src/test/resources/trace.options");
	}

	/** A singleton probe, so that the registry reads its plugin.xml and TestPrompter is asked. */
	@ProbeBuilder
	public TestProbeBuilder probe(TestProbeBuilder probe) {
		return probe.setHeader(Constants.BUNDLE_SYMBOLICNAME, "com.ti.gui.composer.webserver.test;singleton:=true");
	}

	/**
	 * A fresh registry for each test instance, which is why several tests can each expect their
	 * first session to be s1.
	 */
	private final RecordingRegistry registry = new RecordingRegistry();

	/** A new folder holding each named file with its text. */
	static String folder(String... namesAndTexts) throws IOException {
		Path folder = Files.createTempDirectory("web");
		// Arguments come in name, text pairs; a name with folders, such as js/x.js, has those
		// folders created first.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			Path file = folder.resolve(namesAndTexts[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, namesAndTexts[i + 1]);
		}
		return folder.toString();
	}

	@SafeVarargs
	static <T> ArrayList<T> list(T... items) {
		// start takes an ArrayList, and Arrays.asList alone gives a fixed-size list, so the items
		// are copied into a new ArrayList.
		return new ArrayList<T>(Arrays.asList(items));
	}

	/** Starts the server on a free port with top context "gc", and gives the port. */
	int start(GuiComposerWebServer server, ArrayList<WebAppInfo> apps, ArrayList<WebLibInfo> libs) throws IOException {
		int port = Equinox.freePort();
		server.start(new StartupInfo(port, "gc"), apps, libs, registry);
		return port;
	}

	int startWithApp(String... namesAndTexts) throws IOException {
		return start(new GuiComposerWebServer(), list(new WebAppInfo(folder(namesAndTexts), "app")), list());
	}

	@Test
	public void pluginStartsWithItsStateLocationAndDebugOptions() {
		GuiComposerWebServerPlugin plugin = GuiComposerWebServerPlugin.getDefault();
		assertNotNull(plugin);
		assertTrue(plugin.getStateLocation().toFile().isDirectory());
		assertTrue(GuiComposerWebServerPlugin.CLIENT_LISTENER_TRACE);
		assertTrue(GuiComposerWebServerPlugin.WEB_SOCKET_TRACE);
	}

	@Test
	public void startServesTheTopContextAndTheWebSocket() throws Exception {
		WebAppInfo app = new WebAppInfo(folder("index.html", "A"), "app");
		// Uses the shared instance, unlike the other tests, which create servers of their own.
		int port = start(GuiComposerWebServer.getInstance(), list(app), null);
		assertEquals("A", Http.get(port, "/gc/app/index.html"));
		assertNull(Http.get(port, "/other/app/index.html"));
		// The server is expected to greet a new websocket with a ping message.
		new BrowserSocket(port).next("ping");
	}

	@Test
	public void appsAreAddedAndRemovedAtRunTimeAndTheFirstForAPathWins() throws Exception {
		GuiComposerWebServer server = new GuiComposerWebServer();
		int port = start(server, list(), list());
		WebAppInfo first = new WebAppInfo(folder("index.html", "first"), "app");
		server.addApp(first);
		// A second app for the same context path is expected to be ignored while the first is
		// registered.
		server.addApp(new WebAppInfo(folder("index.html", "second"), "app"));
		assertEquals("first", Http.get(port, "/gc/app/index.html"));
		server.removeApp(first);
		// Removing the first app is expected not to let the second take over the path.
		assertNull(Http.get(port, "/gc/app/index.html"));
	}

	@Test
	public void librariesServeWhatAnAppLacksButNeverGz() throws Exception {
		GuiComposerWebServer server = new GuiComposerWebServer();
		WebLibInfo lib = new WebLibInfo("core", folder("js/x.js", "X", "x.js.gz", "Z"));
		int port = start(server, list(new WebAppInfo(folder("index.html", "A"), "app")), list(lib));
		// Library files are served under /lib/<name>/ inside an app's path.
		assertEquals("X", Http.get(port, "/gc/app/lib/core/js/x.js"));
		// A .gz file exists in the library but is expected to get no 200 answer.
		assertNull(Http.get(port, "/gc/app/lib/core/x.js.gz"));
		server.removeLib(lib);
		assertNull(Http.get(port, "/gc/app/lib/core/js/x.js"));
		server.addLib(lib);
		assertEquals("X", Http.get(port, "/gc/app/lib/core/js/x.js"));
	}

	@Test
	public void aResourceMapperRegistersAnAppAndRewritesTheUri() throws Exception {
		GuiComposerWebServer server = new GuiComposerWebServer();
		int port = start(server, list(), list());
		String mapped = folder("index.html", "M");
		// Claims any URI starting with project/ and answers the page mapped/index.html of a new
		// app at context mapped; any other URI gets null.
		IResourceMapper mapper = uri -> uri.startsWith("project/")
				? new ResourceMapInfo("mapped/index.html", new WebAppInfo(mapped, "mapped"))
				: null;
		server.addResourceMapper(mapper);
		// The mapper is handed the path after /gc/, so /gc/project/any matches the project/
		// prefix.
		assertEquals("M", Http.get(port, "/gc/project/any"));
		server.removeResourceMapper(mapper);
		assertNull(Http.get(port, "/gc/project/any"));
		// The app the mapper registered stays served after the mapper itself is removed.
		assertEquals("M", Http.get(port, "/gc/mapped/index.html"));
	}

	@Test
	public void resolveAppPathGivesTheFolderOfTheFileOrNull() throws Exception {
		GuiComposerWebServer server = new GuiComposerWebServer();
		String app = folder("pages/index.html", "A");
		int port = start(server, list(new WebAppInfo(app, "app")), list());
		// The expected result is the folder holding the file, <temp>/pages, not the file itself.
		String pages = new File(app, "pages").getPath();
		assertEquals(pages, server.resolveAppPath("/gc/app/pages/index.html"));
		assertNull(server.resolveAppPath("/gc/app/pages/missing.html"));

		// A first request other than addWidgetBindings is expected to create a session without
		// bindings, s1 here.
		new BrowserSocket(port).send("{'requestName':'setInitInfo'}");
		registry.next("createSession s1");
		// The client listener handed to the registry resolves paths the same way as the server.
		assertEquals(pages, registry.clients.get("s1").resolveAppPath("/gc/app/pages/index.html"));
	}

	@Test
	public void remoteAddressesAreServedAsThePrompterAnswers() throws Exception {
		int port = startWithApp("index.html", "A");
		// TestPrompter's fields are static and shared with other tests, so its record and answer
		// are reset here.
		TestPrompter.asked.clear();
		TestPrompter.answer = Result.deny;
		assertEquals("A", Http.get(port, "/gc/app/index.html"));
		assertNull(Http.get("127.0.0.2", port, "/gc/app/index.html"));
		TestPrompter.answer = Result.allow;
		assertEquals("A", Http.get("127.0.0.3", port, "/gc/app/index.html"));
		TestPrompter.answer = Result.remember;
		assertEquals("A", Http.get("127.0.0.4", port, "/gc/app/index.html"));
		TestPrompter.answer = Result.deny;
		assertEquals("A", Http.get("127.0.0.3", port, "/gc/app/index.html"));
		assertNull(Http.get("127.0.0.2", port, "/gc/app/index.html"));
		// Four prompts in order: .2 denied, .3 allowed, .4 remembered, .2 denied again.
		assertEquals(list("127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.2"), TestPrompter.asked);

		// Only remember is expected to write to the .accessible file; allow is kept in memory.
		List<String> remembered = Files.readAllLines(accessibleFile());
		assertTrue(remembered.contains("127.0.0.4"));
		assertFalse(remembered.contains("127.0.0.3"));
	}

	@Test
	public void aNewServerAllowsTheAddressesInTheAccessibleFile() throws Exception {
		// Spaces and a blank line are added so that the file must be read line by line and
		// trimmed. APPEND keeps what an earlier test remembered.
		Files.writeString(accessibleFile(), "  127.0.0.5 \n\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		// The file is written before start, because the addresses are expected to be read when the
		// server starts.
		int port = startWithApp("index.html", "A");
		TestPrompter.asked.clear();
		TestPrompter.answer = Result.deny;
		assertEquals("A", Http.get("127.0.0.5", port, "/gc/app/index.html"));
		assertTrue(TestPrompter.asked.isEmpty());
	}

	static Path accessibleFile() {
		return GuiComposerWebServerPlugin.getDefault().getStateLocation().append(".accessible").toFile().toPath();
	}

	@Test
	public void helloWorldModeServesOnlyTheHelloPage() throws Exception {
		int port;
		// The property is read during start, so it is cleared in finally, even if start throws,
		// leaving other tests unaffected.
		System.setProperty("helloWorld", "true");
		try {
			port = startWithApp("index.html", "A");
		} finally {
			System.clearProperty("helloWorld");
		}
		assertEquals("<h1>Hello World</h1>", Http.get(port, "/gc/app/index.html").trim());
	}

	@Test
	public void webSocketRequestsReachTheRegistryAndTheSession() throws Exception {
		BrowserSocket browser = new BrowserSocket(start(new GuiComposerWebServer(), list(), list()));
		browser.next("ping");
		browser.send("{'requestName':'pingReply'}");
		// The first addWidgetBindings creates session s1 and hands over its bindings in a single
		// call.
		browser.send("{'requestName':'addWidgetBindings','widgetBindings':[{'widgetId':'w1','propertyName':'value','serverBindName':'temp'}]}");
		assertEquals("createSession s1 w1.value=temp", registry.next("createSession"));
		browser.send("{'requestName':'propertyChange','widgetId':'w1','propertyName':'value','newValue':5}");
		assertEquals("onValueChanged s1 w1.value=5", registry.next("onValueChanged"));
		browser.send("{'requestName':'executeOperation','operationName':'read','arguments':['temp'],'requestId':'r1'}");
		assertEquals("executeOperation s1 read[temp] r1", registry.next("executeOperation"));
		browser.send("{'requestName':'trace','logId':'log','component':'widget','message':'hi'}");
		// The longer prefix passes over any other trace line recorded before this one.
		assertEquals("trace s1 log widget hi", registry.next("trace s1 log"));
		browser.send("{'requestName':'enableWidgetBindings','enable':false,'widgetBindings':[{'widgetId':'w1','propertyName':'value'}]}");
		// Enable requests carry no serverBindName, so the recorded binding shows null.
		assertEquals("enableBindings s1 false w1.value=null", registry.next("enableBindings"));
		browser.send("{'requestName':'setInitInfo','info':'x'}");
		assertEquals("setInitInfo s1 x", registry.next("setInitInfo"));
		browser.close();
		assertEquals("removeSession s1", registry.next("removeSession"));
	}

	@Test
	public void laterBindingsAreAddedAndBadEnableRequestsIgnored() throws Exception {
		int port = start(new GuiComposerWebServer(), list(), list());
		BrowserSocket browser = new BrowserSocket(port);
		browser.send("{'requestName':'addWidgetBindings','widgetBindings':[{'widgetId':'w1','propertyName':'value','serverBindName':'a'}]}");
		browser.send("{'requestName':'addWidgetBindings','widgetBindings':[{'widgetId':'w2','propertyName':'value','serverBindName':'b'}]}");
		// A second addWidgetBindings on the same socket is expected to arrive as addBindings, not
		// as a new session.
		assertEquals("createSession s1 w1.value=a", registry.next("createSession"));
		assertEquals("addBindings s1 w2.value=b", registry.next("addBindings"));
		// Of the three enable requests, the first gives a string for enable and the second an
		// object instead of a list; only the third is expected to reach the registry.
		browser.send("{'requestName':'enableWidgetBindings','enable':'yes','widgetBindings':[{'widgetId':'w1','propertyName':'value'}]}");
		browser.send("{'requestName':'enableWidgetBindings','enable':true,'widgetBindings':{'widgetId':'w1'}}");
		browser.send("{'requestName':'enableWidgetBindings','enable':true,'widgetBindings':[{'widgetId':'w2','propertyName':'value'}]}");
		// If either bad request had been recorded, its line would start with enableBindings too,
		// so next would return it and this assert would fail.
		assertEquals("enableBindings s1 true w2.value=null", registry.next("enableBindings"));

		// A second browser gets its own session, s2, created without bindings before setInitInfo
		// arrives.
		new BrowserSocket(port).send("{'requestName':'setInitInfo','info':'y'}");
		assertEquals("createSession s2", registry.next("createSession"));
		assertEquals("setInitInfo s2 y", registry.next("setInitInfo"));
	}

	@Test
	public void theClientListenerPushesToTheBrowser() throws Exception {
		BrowserSocket browser = new BrowserSocket(start(new GuiComposerWebServer(), list(), list()));
		browser.send("{'requestName':'setInitInfo'}");
		registry.next("createSession s1");
		IClientListener client = registry.clients.get("s1");

		client.onValueChanged("w1", "value", Map.of("a", 1));
		Map<String, Object> change = browser.next("propertyChange");
		assertEquals(list("w1", "value", Map.of("a", 1)),
				list(change.get("widgetId"), change.get("propertyName"), change.get("newValue")));
		// Jackson gives Integer for numbers that fit in an int and Long for larger ones, so this
		// expects a value beyond the int range.
		assertTrue(change.get("timeSent") instanceof Long);

		client.onOperationCompleted("r1", list(1, 2));
		Map<String, Object> done = browser.next("operationCompleted");
		assertEquals(list("r1", list(1, 2)), list(done.get("requestId"), done.get("result")));

		client.onStatusChanged("w1", "value", "error", "out of range");
		Map<String, Object> status = browser.next("propertyStatusChange");
		// The message is expected to carry the property name and a colon in front of the status
		// text.
		assertEquals(list("w1", "value", "error", "value: out of range"),
				list(status.get("widgetId"), status.get("propertyName"), status.get("statusType"), status.get("message")));
	}
}
