package wt.util;

import static org.junit.Assert.assertEquals;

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
	public void softwareLocalizationLocalesAreTheShippedOnes() {
		assertEquals("[zh_CN [baseLocale=zh_CN]]", SupportedLocales.SOFTWARE_LOCALIZATION_LOCALES
				.getSupportedLocales(Arrays.asList("de_DE", "zh", "zh_CN")).toString());
	}
}
