package wt.httpgw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Level;

import wt.log4j.LogR;
import wt.util.BaseLanguagePreference;
import wt.util.SupportedLocales;
import wt.util.WTException;

/**
 * <code>LanguagePreference</code> provides utility methods to parse the HTTP Request <code>Accept-Language</code> header 
 * or other language string literal and get a <code>List</code> of <code>Locale</code> or <code>String</code>-representation of locales 
 * from the given accept language string, ordered by declared language locale preference. 
 * The Client Browser's language locale preferences are comma separated. Each language 
 * in the <code>Accept-Language</code> header can be assigned a "quality" value. 
 * The format of the header is as shown below:
 * <PRE>
 * <code>
 * Accept-Language: en, fr;q=0.7
 * </code>
 * </PRE>
 */
public final class LanguagePreference extends BaseLanguagePreference {

	/**
	 * Default constructor.
	 * 
	 * @deprecated use {@link #LanguagePreference(String, double)} instead.
	 */
	@Deprecated
	public LanguagePreference() {
		super();
	}
	
	/**
	 * Constructor 
	 * 
	 * @param language - of content/request
	 * @param qualityValue - between 0 and 1
	 */
	public LanguagePreference(String language, double qualityValue) {
		super(language, qualityValue);
	}

    /* (non-Javadoc)
     * @see wt.util.BaseLanguagePreference#getQualityValue()
     */
    @Override
    public double getQualityValue(){return super.getQualityValue();}
	
    /* (non-Javadoc)
     * @see wt.util.BaseLanguagePreference#getLanguage()
     */
    @Override
    public String getLanguage() {return super.getLanguage();}
    
    /**
     * Returns a <code>Vector</code> with the preferences of the given string, which represents the 
     * preference literal assigned to the <code>Accept-Language</code> header of the HTTP request.
     * 
     * <p>See also {@link LanguagePreference#getLocale(Vector)} for determining the highest 
     * preference of the resulting <code>Vector</code>.
     * </p>
     * 
     * @param acceptLanguageString the <code>Accept-Language</code> content
     * 
     * @deprecated use {@link #getAcceptLanguageLocales(String)} instead
     */
    @Deprecated
    static public Vector getAcceptLanguagePreferences(String acceptLanguageString)
    throws WTException {
    	// The returned Vector holds locale strings, not LanguagePreference objects, despite the
    	// method name.
    	return getAcceptLanguageLocaleStrings(acceptLanguageString);
    }
    
    /**
     * Returns the locales of the given accept language string, ordered by preference.
     */
    static public List<Locale> getAcceptLanguageLocales(String acceptLanguageString){
    	return BaseLanguagePreference.getAcceptLanguageLocaleList(acceptLanguageString);
    }
    
    /**
     * Returns the languages of the given accept language string, ordered by preference, in their {@link String}
     * representation.
     */
    static public List<String> getAcceptLanguageLanguageStrings(String acceptLanguageString){
    	// Each preference keeps its language string as parsed, so the list preserves header order
    	// by quality value rather than locale normalization.
    	List<BaseLanguagePreference> prefs = BaseLanguagePreference.getAcceptLanguageBaseLanguagePreferences(acceptLanguageString);
    	
    	List<String> locales = new ArrayList<String>(prefs.size());
    	for(BaseLanguagePreference pref : prefs) locales.add(pref.getLanguage());    	
    	
    	return locales;
    }
    
	/**
	 * Get the highest preference <code>Locale</code> from given <code>Vector</code> of 
	 * <code>LanguagePreference</code> objects.
	 * 
	 * @param languagePreferences <code>Vector</code> of {@link LanguagePreference} objects
	 * @return the highest preference <code>Locale</code>
	 * 
	 * @deprecated use {@link #getLocale(Collection)} instead.
	 */
	@Deprecated
	public static Locale getLocale (Vector<?> languagePreferences) {
		// The cast selects the Collection overload; without it this call would recurse into
		// itself.
		return getLocale((Collection<?>)languagePreferences);
	}
	
	/**
     * Get the highest preference <code>Locale</code> from given <code>Collection</code>  
     * of <code>LanguagePreference</code> objects.
     * 
     * @param languagePreferences  <code>Collection</code> of {@link LanguagePreference} objects or {@link Locale} objects
     * @return the highest preference <code>Locale</code> or the default <code>Locale</code>
     * without any known language or country code {@link Locale#ROOT}.
     */
	public static Locale getLocale(Collection<?> languagePreferences) {
		// A null or empty collection never reaches the supported-locale lookup; Locale.ROOT is
		// returned instead, so callers always get a non-null Locale.
		if(languagePreferences != null && languagePreferences.isEmpty() == false){
			// The result is narrowed to the locales the software is localized for, so the returned
			// Locale may differ from the first entry in the collection.
			return SupportedLocales.SOFTWARE_LOCALIZATION_LOCALES.getSupportedLocale(languagePreferences).locale;
		}else 
			return Locale.ROOT;
		
	}
	
	/**
	 * Get the highest preference <code>Locale</code> from given <code>HTTP</code> accept-language string request header.
	 * 
	 * @param acceptLanguageString HTTP header request Accept-Language
	 * @return the highest preference <code>Locale</code>
	 */
	public static Locale getLocale(String acceptLanguageString){
		// An unparseable or empty header yields an empty list and so falls through to Locale.ROOT.
		return getLocale(getAcceptLanguageLocales(acceptLanguageString));
	}
	
	/**
     * Runs the given form of <code>Accept-Language</code> content and prints the resulting 
     * preferences.
     * 
     * @param args <code>Accept-Language</code> content
     * @throws WTException 
     */
	public static void main(String[] args) throws WTException {
	
		// Trace logging on SupportedLocales makes the lookup inside getLocale print how it chose
		// the best match.
		LogR.getLogger(SupportedLocales.class.getName()).setLevel(Level.TRACE);
		
		if (1 == args.length) {
			List<Locale> preferences = getAcceptLanguageLocales(args[0]);
			System.out.println("Preferred locales:");
			for (int i = 0; i < preferences.size(); ++i) {
				Object locObj = preferences.get(i);
				System.out.println(i + ":" + locObj);
			}
			// With no parsed preferences the best-locale step is skipped, since it would only
			// report Locale.ROOT.
			if (preferences.size() > 0) {
				System.out.println();

				Locale best = getLocale(preferences);
				System.out.println();
				System.out.println("Locale of highest preference = " + best);
			}
		}else
			System.out.println("Usage: " + LanguagePreference.class.getSimpleName() + " " + "HTTPAcceptLanaguageString");
	}
    
}
