package wt.translate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.httpgw.LanguagePreference;
import wt.inf.container.WTContainerException;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.session.SessionContext;
import wt.util.SupportedLocales;
import wt.util.WTException;

/**
 * <p>LanguageSetLocales is a class to contain methods for accessing the available source/target language locales.</p>
 * 
 */
public final class LanguageSetLocales {
	/**
	 * Per-call cache of the source-language SupportedLocales. It is kept apart from the target
	 * cache because each is built from a different selected-language list. Sharing one cache would
	 * let target lookups match against source languages.
	 */
	private final static MethodLocal<SupportedLocales> cachedSourceLangSupportedLocales =
	      new MethodLocal<SupportedLocales>();
	private final static MethodLocal<SupportedLocales> cachedTargetLangSupportedLocales =
	      new MethodLocal<SupportedLocales>();
	private static final Logger logger = LogR.getLogger(LanguageSetLocales.class.getName());
	
	/**
	 * Returns a Locale corresponding to the current source language
	 * 
	 * @return Locale
	 * @throws WTException
	 */
	public static Locale getSourceLanguageLocale() throws NotAuthorizedException, WTContainerException, WTException {
		if(logger.isDebugEnabled()) {
			logger.debug("Inside the logger.isDebugEnabled()d getSourceLanguageLocale()");
		}
		// The selected source languages come from the service, and the browser list only ranks
		// them. An empty or null selection yields the root locale whatever the browser sends.
		List<Locale> inputLocales = LanguageSetServiceHelper.getService().getSelectedSourceLanguages();
		List<Locale> preferredLocales = getBrowserPrefLocales();
		if(logger.isDebugEnabled()) {
			logger.debug(" getSourceLanguageLocale Called with  browser languages "+preferredLocales);
		}
		SupportedLocales.SupportedLocale result = getSupportedLanguageLocale(inputLocales, cachedSourceLangSupportedLocales, preferredLocales);
		if(logger.isDebugEnabled()) {
			logger.debug("Returning from getSourceLanguageLocale() with result "+result);
		}
		return result.baseLocale;
	}

	/**
	 * Retrieves the user's preferred Target Language locale, based on the browser preferences.
	 * 
	 * @return The Locale representing the user's preferred Target Language.
	 * 
	 * @exception wt.util.WTException If the selected target languages cannot be retrieved
	 * @exception wt.access.NotAuthorizedException If the caller is not authorized
	 */
	public static Locale getTargetLanguageLocale() throws NotAuthorizedException, WTContainerException, WTException {

		if(logger.isDebugEnabled()) {
			logger.debug("Inside method getTargetLanguageLocale()");
		}
		Locale result = getTargetLanguageLocale(null);
		if(logger.isDebugEnabled()) {
			logger.debug("Returning from getTargetLanguageLocale() with result "+result);
		}
		return result;
	}

	/**
	 * allow passing in of an explicitly specified language. If null or root, then the
	 * user's browser preferences are consulted.
	 * @exception WTException
	 */
	public static Locale getTargetLanguageLocale(Locale preferred) throws NotAuthorizedException, WTContainerException, WTException {
		if(logger.isDebugEnabled()) {
			logger.debug("Inside method getTargetLanguageLocale()");
		}
	    List<Locale> preferredLocales;
	    // Null and Locale.ROOT both mean no explicit choice and fall back to the browser list. Any
	    // other locale becomes the only candidate, so browser preferences are ignored.
	    if (preferred != null && !Locale.ROOT.equals(preferred)) {
	      preferredLocales = new ArrayList<Locale>();
	      preferredLocales.add(preferred);
	    } else {
	      preferredLocales = getBrowserPrefLocales();
	    }
		if(logger.isDebugEnabled()) {
			logger.debug(" getTargetLanguageLocale Called with  preferred languages "+preferredLocales);
		}
	    List<Locale> inputLocales = LanguageSetServiceHelper.getService().getSelectedTargetLanguages();
	    SupportedLocales.SupportedLocale result = getSupportedLanguageLocale(inputLocales, cachedTargetLangSupportedLocales, preferredLocales);
	    if(logger.isDebugEnabled()) {
			logger.debug("Returning from getTargetLanguageLocale() with result "+result);
		}
	    return result.baseLocale;
	  }

	  /**
	   * Retrieves the software language preference for the user. For resource bundle look up.
	   */
	  public static Locale getSoftwareLanguageLocale() throws WTException{
		  
		  if(logger.isDebugEnabled()) {
				logger.debug("Inside method getSoftwareLanguageLocale()");
			}
		List<Locale> preferred = getBrowserPrefLocales();
	   // getBrowserPrefLocales always returns a list, so in practice only the empty case reaches
	   // here. With no usable browser language the root locale is returned without consulting the
	   // software localization set.
	   if (preferred == null || preferred.isEmpty()) {
	    	 if(logger.isDebugEnabled()) {
	 			logger.debug("Returning from getSoftwareLanguageLocale() as preferences is null or Empty so returning root");
	 		}
	       return Locale.ROOT;
	    }
	   SupportedLocales.SupportedLocale localeObj =SupportedLocales.SOFTWARE_LOCALIZATION_LOCALES.getSupportedLocale(preferred);
	     if(logger.isDebugEnabled()) {
		 			logger.debug("Returning from getSoftwareLanguageLocale() with result "+localeObj);
		 		}
	    return localeObj.baseLocale;
	  }

	  /**
	   * Get the supported/currently available language.
	   * @param inputLocales The Collection of all supported locales.
	   * @param cachedSupportedLocales A method local cache for the SupportedLocales for this language call.
	   * @param preferredLocales The preferred locales to match against the supported locales.
	   * @return a SupportedLocale, or the root supported locale if no languages are available
	   * @throws WTException
	   */
	  private static SupportedLocales.SupportedLocale getSupportedLanguageLocale(List<Locale> inputLocales,
	      MethodLocal<SupportedLocales> cachedSupportedLocales, List<Locale> preferredLocales) throws WTException {
		if(logger.isDebugEnabled()) {
			logger.debug("Inside getSupportedLanguageLocale() with inputLocales"+inputLocales+" cachedSupportedLocales "+cachedSupportedLocales);
		}
	    // With nothing selected there is nothing to match against, so the root supported locale is
	    // returned and the cache is neither read nor filled.
	    if (inputLocales == null || inputLocales.isEmpty()) { 
	      SupportedLocales.SupportedLocale slDefault = SupportedLocales.ROOT_SUPPORTED_LOCALE;
	      if(logger.isDebugEnabled()) {
			logger.debug("Available Language List is Empty so returning root "+slDefault);
		}
	      return slDefault;
	    }

	    SupportedLocales supportedLocs = getSupportedLocales(inputLocales, cachedSupportedLocales);

		SupportedLocales.SupportedLocale localeMatch = supportedLocs.getSupportedLocale(preferredLocales);
	    if(logger.isDebugEnabled()) {
			logger.debug(" getSupportedLanguageLocale () returning "+localeMatch);
		}
	    return localeMatch;
	  }

	  /**
	   * Get the SupportedLocales matching the input inputLocales.
	   * @param inputLocales The currently available languages
	   * @param thrLocal A MethodLocal with the SupportedLocales of this method call.
	   * @return The SupportedLocales instance matching the input list of languages.
	   */
	  private static SupportedLocales getSupportedLocales(List<Locale> inputLocales,
	      MethodLocal<SupportedLocales> thrLocal) {
	    // Once the cache holds a value it is reused as is and inputLocales is ignored. A later
	    // call in the same scope with a different list still matches against the first list.
	    SupportedLocales supportedLocs = getFromCache(thrLocal);
	    if (null == supportedLocs) {
	      supportedLocs = SupportedLocales.newSupportedLocales(inputLocales);
	      thrLocal.set(supportedLocs);
	    }
	    return supportedLocs;
	  }

	  /**
	   * Get the SupportedLocales cached in the given MethodLocal, if any.
	   * @param thrLocal A MethodLocal of a SupportedLocales.
	   * @return The SupportedLocales cached, if any.
	   */
	  private static SupportedLocales getFromCache(MethodLocal<SupportedLocales> thrLocal) {
	    return thrLocal.get();
	  }
	  
	  /**
	   * Get the ACCEPT_LANGUAGE session context entry and return the language codes.
	   */
	  static List<Locale> getBrowserPrefLocales() {
	    // A missing ACCEPT_LANGUAGE entry is passed on to the parser as null.
	    String acceptLanguageStr =
	        (String) SessionContext.getContext().get("ACCEPT_LANGUAGE");
	    List<String> acceptLanguageList = LanguagePreference.getAcceptLanguageLanguageStrings(acceptLanguageStr);
	    List<Locale> l = new ArrayList<Locale>();    
	    // The order of the Accept-Language entries is kept, so earlier entries stay preferred.
	    // Entries whose canonical tag is null are dropped, so the result may be empty but is never
	    // null.
	    for (String lang : acceptLanguageList) { // validate and exclude non-valid
	      LanguageSetEntry lse = LanguageSetEntry.getInstance().validateInternalName(lang);
	      String clt = lse.getCanonicalLanguageTag();
	      if (null != clt) {
	        l.add(Locale.forLanguageTag(clt));
	      }
	    }
	    return l;
	  }
}
