package wt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 *  This class represents a preference for a language in the HTTP <code>Accept-Language</code>
 *  header.  It encapsulates a language and a quality value
 *  and offers methods to parse the Accept-Language header.
 *  
 *  <p>The HTTP RFC
 *  defines Accept-Language as a comma-separated list of language preferences,
 *  like this:</p><blockquote><pre>
 *  Accept-Language: en; q=0.7, en-us; q=0.6
 *  </pre></blockquote>
 *  
 *  <p>Instances of this class can be used as an intermediary step in converting the HTTP
 *  Accept-Language header up into a <code>java.util.Locale</code> object for use elsewhere
 *  in the application.
 */
public class BaseLanguagePreference {
	
	/**
	 *  @deprecated This does not represent a usable instance of this class so no one
	 *  				should call this constructor.
	 */
	@Deprecated
	public BaseLanguagePreference() {
		lang = null;
		qualityValue = 0.0;
	}

	/**
	 *  Creates a language preference with the specified language code and quality value.
	 *  
	 *  @param lang			language code of this preference
	 *  @param qualityValue	quality value for the preference
	 */
	public BaseLanguagePreference(final String lang, final double qualityValue) {
		this.lang = lang;
		this.qualityValue = qualityValue;
	}

	/**
	 *  Returns the quality assigned to this language preference
	 *  
	 *  @return the quality assigned to this language preference
	 */
	public double getQualityValue() {
		return qualityValue;
	}

	/**
	 *  Returns the language assigned to this language preference
	 *  
	 *  @return the language assigned to this language preference
	 */
	public String getLanguage() {
		return lang;
	}
	
	@Override
	public String toString() {
		// Produces, for example, "en;q=0.7".
		return lang + ";q=" + qualityValue;
	}
	
    /**
     *  Parses the specified Accept-Language header value into a list of
     *  legacy locale strings, ordered by descending quality value.
     *  
     *  Deprecated - use getAcceptLanguageLocaleList()
     *  
     *  @param acceptLanguage		HTTP Accept-Language header
     *  @return list of legacy locale strings.  If there are no
     *  			languages listed in the header value, an empty Vector is
     *  			returned.
     */
	@SuppressWarnings("boxing")
	@Deprecated
	protected static Vector getAcceptLanguageLocaleStrings(final String acceptLanguage) {
		final List<BaseLanguagePreference> lprefs = getAcceptLanguageBaseLanguagePreferences(acceptLanguage);
		Vector lCodes = new Vector(lprefs.size());
		for(BaseLanguagePreference lpref : lprefs) {
			// Strings come from Locale.toString after the legacy mapping, so "en-us" becomes
			// "en_US".
			lCodes.add(getLegacyLocaleString(lpref.lang));
		}
		return lCodes;
	}

    /**
     *  Parses the specified Accept-Language header value into a list of Locale
     *  It will be in order of quality value from first to last.
     *
     *  @param acceptLanguage		HTTP Accept-Language header
     *  @return list of Locale.  If there are no
     *  			languages listed in the header value, an empty List is
     *  			returned.
     */
	protected static List<Locale> getAcceptLanguageLocaleList(final String acceptLanguage) {
		final List<BaseLanguagePreference> lprefs = getAcceptLanguageBaseLanguagePreferences(acceptLanguage);
		List lCodes = new ArrayList<Locale>(lprefs.size());
		for(BaseLanguagePreference lpref : lprefs) {
			// Each tag goes through forLanguageTag, so "zh-Hant" becomes zh with a Hant script
			// before the legacy mapping turns it into zh_TW.
			lCodes.add(getLegacyLocale(Locale.forLanguageTag(lpref.lang)));
		}
		return lCodes;
	}
	
	private static final java.util.regex.Pattern acceptLanguageTopSeparator = java.util.regex.Pattern.compile("\\s*,\\s*");

	private static final java.util.regex.Pattern acceptLanguageQualitySeparator = java.util.regex.Pattern.compile("\\s*;\\s*q\\s*=\\s*");
	
    /**
     *  Parses the specified Accept-Language header value into a list of
     *  language preferences, each holding a language code and its quality value,
     *  ordered by descending quality value.  A missing quality value counts as 1.0,
     *  an unparsable one as 0.0.
     *  
     *  @param acceptLanguage		HTTP Accept-Language header
     *  @return list of language preferences.  If there are no
     *  			languages listed in the header value, an empty list is
     *  			returned.
     */
	protected static List<BaseLanguagePreference> getAcceptLanguageBaseLanguagePreferences(final String acceptLanguage) {
		// Null and empty input yield an immutable empty list, so callers must not add to the
		// result.
		if (acceptLanguage == null || acceptLanguage.length() == 0) {
			return Collections.emptyList();
		}
		
		// A header of only whitespace trims to empty and also yields the immutable empty list.
		final String trimmedAcceptLanguage = acceptLanguage.trim();
		if (trimmedAcceptLanguage.length() == 0) {
			return Collections.emptyList();
		}
		
		// Splitting on commas swallows the spaces around them, so "en , fr" gives "en" and "fr".
		// String.split drops trailing empty pieces, so a trailing comma adds no entry.
		final String languageTags[] = acceptLanguageTopSeparator.split( trimmedAcceptLanguage );

		final List<BaseLanguagePreference> result = new ArrayList<BaseLanguagePreference>(languageTags.length);
		for (String languageTag : languageTags) {
			// Anything before the first ";q=" (spaces allowed around each token) is the language
			// tag. For "en; q=0.7" this gives "en" and "0.7"; with no q part the whole piece is
			// the tag.
			final String langAndQuality[] = acceptLanguageQualitySeparator.split(languageTag);
			final String lang = langAndQuality[0];
			// A tag without a quality value, or with an empty one after "q=", ranks as 1.0, the
			// highest usual value.
			double q = 1.0;
			if(langAndQuality.length > 1 && langAndQuality[1].length() > 0) {
				try {
					q = Double.parseDouble(langAndQuality[1]);
				} catch(final NumberFormatException ex) {
					// A quality that does not parse ranks as 0.0, after every parsable preference,
					// but the tag is still kept.
					q = 0.0;
				}
			}
			
			result.add(new BaseLanguagePreference(lang, q));
		}
		
		// Collections.sort is stable, so tags with equal quality keep the order they had in the
		// header.
		Collections.sort(result, new Comparator<BaseLanguagePreference>() {
			
			public final int compare(final BaseLanguagePreference lang1, final BaseLanguagePreference lang2) {
				// The sign is negated so that higher quality sorts first. For 0.7 against 0.6 the
				// difference is 0.1, its signum is 1, and the result is -1. Taking the signum also
				// avoids the (int) cast truncating small differences to 0.
				return -(int) Math.signum(lang1.qualityValue - lang2.qualityValue);
			}
			
		});
		
		return result;
	}	

	private final String lang;
	private final double qualityValue;
	
	// Legacy locale conversions follow
	
	public static String getLegacyLocaleString(String lang) {
		return getLegacyLocale(Locale.forLanguageTag(lang)).toString();
	}
	
	/**
	 *  Maps a Chinese locale without region to one with a region derived from its
	 *  script (Hant to TW, Hans to CN) and drops the script.
	 */
	public static Locale getLegacyLocale(Locale locale) {
		if (locale == null) {
			return null;
		}
		final String language = locale.getLanguage();
		String region = locale.getCountry();
		
		// Only a Chinese locale without a region is rewritten. Other locales, and zh with any
		// region, are returned unchanged.
		if ("zh".equals(language) && "".equals(region)) {
			// The script is lowercased so "Hant", "HANT" and "hant" all match. Any other script
			// leaves the region empty.
			switch (locale.getScript().toLowerCase()) {
			case "hant":
				region = "TW";
				break;
			case "hans":
				region = "CN";
				break;
			}
			
			// The builder starts from the full locale, so variant and extensions carry over. Only
			// the region is set and the script removed; for an unknown script the result is plain
			// "zh".
			Locale.Builder lob = new Locale.Builder();
			lob.setLocale(locale);
			lob.setRegion(region);
			lob.setScript("");
			
			return lob.build();
		}
		
		return locale;
	}

} // BaseLanguagePreference
