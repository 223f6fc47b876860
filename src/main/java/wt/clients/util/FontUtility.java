package wt.clients.util;

import java.awt.Font;
import java.util.Locale;

public class FontUtility {

	private static final String FALLBACK_FAMILY = "Dialog";

	public static Font getCrossLocaleFont(Font font, Locale locale) {
		if (font == null)
			font = new Font(FALLBACK_FAMILY, Font.PLAIN, 12);
		if (locale == null)
			return font;
		String sample = locale.getDisplayLanguage(locale);
		if (sample.isEmpty() || font.canDisplayUpTo(sample) == -1)
			return font;
		return new Font(FALLBACK_FAMILY, font.getStyle(), font.getSize());
	}
}
