package wt.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class SupportedLocalesTest {

	@Test
	public void firstRequestedLocaleWithASupportedCandidateWins() {
		SupportedLocales supported = SupportedLocales.newSupportedLocales(Arrays.asList("en_US", "de"));
		SupportedLocales.SupportedLocale match = supported.getSupportedLocale(Arrays.asList("fr_FR", "de_DE", "en_US"));
		assertEquals(Locale.GERMANY, match.locale);
		assertEquals(Locale.GERMAN, match.baseLocale);
	}

	@Test
	public void noSupportedCandidateGivesRoot() {
		SupportedLocales supported = SupportedLocales.newSupportedLocales(Arrays.asList("de"));
		assertEquals(Locale.ROOT, supported.getSupportedLocale(Arrays.asList("fr_FR")).baseLocale);
	}

	@Test
	public void mainPrintsTheShippedLocalesOfThoseGiven() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			SupportedLocales.main(new String[] { "de_DE", "zh", "zh_CN" });
		}
		finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertEquals("[zh_CN [baseLocale=zh_CN]]", printed.trim());
	}
}
