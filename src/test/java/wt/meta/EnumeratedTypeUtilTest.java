package wt.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

import wt.util.WTInvalidParameterException;

public class EnumeratedTypeUtilTest {

	@Test
	public void mainPrintsTheValuesAndTheLocalizedMessage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			EnumeratedTypeUtil.main(new String[] { "wt.lifecycle.State", "de" });
		}
		finally {
			System.setOut(out);
		}
		String text = buffer.toString("UTF-8");
		assertTrue(text, text.contains("  UNDERREVIEW:\n    display             = Under Review\n"));
		assertTrue(text, text.contains("    stringValue         = wt.lifecycle.State.UNDERREVIEW\n    enumValue           = UNDERREVIEW\n"));
		assertTrue(text, text.contains("       The value \"Under Review\" is not allowed here.\n"));
		assertTrue(text, text.contains("  Default Value: "));
	}

	@Test
	public void badValuesAreRejectedWithALocalizedMessage() throws Exception {
		try {
			EnumeratedTypeUtil.toEnumeratedType("wt.lifecycle.State.NOSUCHSTATE");
			fail();
		}
		catch (WTInvalidParameterException e) {
			assertEquals("\"wt.lifecycle.State.NOSUCHSTATE\" is not a value of the enumerated type.", e.getLocalizedMessage(Locale.ENGLISH, false));
		}
		try {
			EnumeratedTypeUtil.toEnumeratedTypeConstant("wt.lifecycle.State", "");
			fail();
		}
		catch (WTInvalidParameterException e) {
			assertEquals("\"wt.lifecycle.State.\" does not name a constant of the enumerated type.", e.getLocalizedMessage(Locale.ENGLISH, false));
		}
	}

	@Test
	public void aStringNamingNoClassIsReportedWhole() throws Exception {
		try {
			EnumeratedTypeUtil.toEnumeratedType("no.such.Kind.value");
			fail();
		}
		catch (WTInvalidParameterException e) {
			assertEquals("\"no.such.Kind.value\" is not a value of the enumerated type.", e.getLocalizedMessage(Locale.ENGLISH, false));
		}
	}
}
