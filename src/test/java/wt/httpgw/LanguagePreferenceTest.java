package wt.httpgw;

import static org.junit.Assert.assertEquals;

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
}
