package com.ti.gui.composer.webserver.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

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

import com.ti.gui.composer.webserver.internal.GuiComposerWebServer;
import com.ti.gui.composer.webserver.internal.IAccessiblePrompter.Result;
import com.ti.gui.composer.webserver.internal.StartupInfo;
import com.ti.gui.composer.webserver.internal.WebAppInfo;

/**
 * A framework in which no bundle contributes a prompter.
 */
@RunWith(PaxExam.class)
@ExamReactorStrategy(PerClass.class)
public class NoPrompterTest {

	@Configuration
	public Option[] config() throws IOException {
		// null leaves osgi.debug unset, so no trace options are loaded in this framework.
		return Equinox.options(null);
	}

	/** A probe that is no singleton: the registry passes over its plugin.xml. */
	@ProbeBuilder
	public TestProbeBuilder probe(TestProbeBuilder probe) {
		return probe.setHeader(Constants.BUNDLE_SYMBOLICNAME, "com.ti.gui.composer.webserver.test");
	}

	@Test
	public void withoutAPrompterOnlyLoopbackIsServed() throws Exception {
		int port = Equinox.freePort();
		WebAppInfo app = new WebAppInfo(WebServerTest.folder("index.html", "A"), "app");
		// Passes null for the libraries and a RecordingRegistry that no websocket in this test
		// uses.
		new GuiComposerWebServer().start(new StartupInfo(port, "gc"), WebServerTest.list(app), null, new RecordingRegistry());
		TestPrompter.answer = Result.allow;
		assertEquals("A", Http.get(port, "/gc/app/index.html"));
		assertNull(Http.get("127.0.0.2", port, "/gc/app/index.html"));
		assertTrue(TestPrompter.asked.isEmpty());
	}
}
