package wt.fc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EnumeratedTypeUtilTest {

	@Test
	public void enumeratedTypePrintsTheValuesOfALocale() throws Exception {
		String out = capture(() -> EnumeratedType.main(new String[] { "wt.lifecycle.State", "de" }));
		assertTrue(out, out.contains("For Locale : de"));
		assertTrue(out, out.contains("stringValue         = wt.lifecycle.State.INWORK"));
		assertTrue(out, out.contains("display             = In Work"));
		assertTrue(out, out.contains("Localized error message test"));
	}

	@Test
	public void enumeratedTypeUtilPrintsTheValueSetAndItsDefault() throws Exception {
		String out = capture(() -> EnumeratedTypeUtil.main(new String[] { "wt.lifecycle.State" }));
		assertTrue(out, out.contains("  RELEASED:"));
		assertTrue(out, out.contains("order               = 3"));
		assertTrue(out, out.contains("Default Value: "));
	}

	static String capture(Runnable program) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			program.run();
		}
		finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}
}
