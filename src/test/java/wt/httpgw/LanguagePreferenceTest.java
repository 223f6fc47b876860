package wt.httpgw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class LanguagePreferenceTest {

	@Test
	public void acceptLanguageIsOrderedByQuality() {
		List<Locale> locales = LanguagePreference.getAcceptLanguageLocales("en;q=0.5, de-DE, fr;q=0.8");
		assertEquals(Locale.GERMANY, locales.get(0));
		assertEquals(Locale.FRENCH, locales.get(1));
		assertEquals(Locale.ENGLISH, locales.get(2));
	}

	@Test
	public void mainPrintsThePreferredLocalesInOrder() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			LanguagePreference.main(new String[] { "de-DE,en;q=0.5" });
		}
		finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.contains("0:de_DE") && printed.contains("1:en") && printed.contains("Locale of highest preference = "));
	}
}
