package wt.clients.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.tools.ToolProvider;

import org.junit.Test;

import wt.ChildJvm;

/**
 * The applet reaches the page that holds it through JSObject.getWindow, which runs where the stand-in of
 * stubs/jdk.jsobject is patched into the JDK's jdk.jsobject module; it reads the page's form through the page's
 * script functions.
 */
public class WTDocumentAppletTest {

	@Test
	public void readsTheFormOfItsPage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File patch = new File("target/jdk.jsobject");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--patch-module",
				"jdk.jsobject=stubs/jdk.jsobject", "-d", patch.getPath(), "stubs/jdk.jsobject/netscape/javascript/JSObject.java"));
		String out = new ChildJvm(null).run("--patch-module", "jdk.jsobject=" + patch.getAbsolutePath(),
				"wt.clients.doc.WTDocumentAppletPage", "number=DOC-1", "name=Spec");
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("showing true form {"));
		assertTrue(out, out.contains("number=DOC-1") && out.contains("name=Spec"));
	}

	@Test
	public void readsTheFormFromItsParametersWithoutAPage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File patch = new File("target/jdk.jsobject");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--patch-module",
				"jdk.jsobject=stubs/jdk.jsobject", "-d", patch.getPath(), "stubs/jdk.jsobject/netscape/javascript/JSObject.java"));
		String out = new ChildJvm(null).run("--patch-module", "jdk.jsobject=" + patch.getAbsolutePath(),
				"wt.clients.doc.WTDocumentAppletPage", "applet.form=Number, Name", "applet.Number=DOC-2", "applet.Name=Plan");
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("Number=DOC-2") && out.contains("Name=Plan"));
	}

	@Test
	public void refusesToCreateFromAFormWithAnEmptyField() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File patch = new File("target/jdk.jsobject");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--patch-module",
				"jdk.jsobject=stubs/jdk.jsobject", "-d", patch.getPath(), "stubs/jdk.jsobject/netscape/javascript/JSObject.java"));
		String out = new ChildJvm(null).run("--patch-module", "jdk.jsobject=" + patch.getAbsolutePath(),
				"wt.clients.doc.WTDocumentAppletPage", "applet.docOperation=create", "applet.target=pom.xml",
				"applet.form=Number,Name", "applet.Number=DOC-3", "applet.Name=");
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("submitForm ") && out.contains("ResultsMessageParams=The%20form%20is%20not%20complete."));
		assertTrue(out, out.contains("NextContextAction=Create"));
	}

	@Test
	public void asksBeforeCheckingInWithoutItsFile() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File patch = new File("target/jdk.jsobject");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--patch-module",
				"jdk.jsobject=stubs/jdk.jsobject", "-d", patch.getPath(), "stubs/jdk.jsobject/netscape/javascript/JSObject.java"));
		String out = new ChildJvm(null).run("--patch-module", "jdk.jsobject=" + patch.getAbsolutePath(), "-Danswer=1",
				"wt.clients.doc.WTDocumentAppletPage", "applet.docOperation=checkin", "applet.target=", "applet.form=oid",
				"applet.oid=wt.doc.WTDocument:1");
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("asked The file \"\" was not found. Continue without uploading it?"));
		assertTrue(out, out.contains("changeLocation "));
	}
}
