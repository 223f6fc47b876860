package wt.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Resolves requested locales against a set of supported locales, caching the results.
 * <p>
 * A {@link SupportedLocales} object is obtained either from one of the predefined instances
 * ({@link #SOFTWARE_LOCALIZATION_LOCALES}, {@link #JVM_FORMATTING_LOCALES}) or from {@link #newSupportedLocales(Collection)}.
 * {@link #getSupportedLocale(Collection)} and {@link #getSupportedLocales(Collection)} then map the requested locales
 * (any objects, converted by {@link #toLocale(Object)}) to {@link SupportedLocale} results.
 * </p>
 * <p>
 * Run from the command line with locale arguments, this class prints the supported locales for
 * {@link #SOFTWARE_LOCALIZATION_LOCALES}.
 * </p>
 */
public abstract class SupportedLocales {

    private static final ClassLoader classLoader = SupportedLocales.class.getClassLoader();

    private static final Logger logger = LogR.getLogger(SupportedLocales.class.getName());

    public static final class SupportedLocale {
        /**
         * The requested locale, after conversion by {@link SupportedLocales#toLocale(Object)}
         */
        public final Locale locale;

        /**
         * The supported candidate locale that matched; {@link Locale#ROOT} for the root result
         */
        public final Locale baseLocale;
        SupportedLocale(Locale locale, Locale baseLocale) {
            this.locale = locale;
            this.baseLocale = baseLocale;
        }

        @Override
        public String toString() {
            return toString(locale) + " [baseLocale=" + toString(baseLocale) + ']';
        }

        private static String toString(Locale locale) {
            return (locale == Locale.ROOT) ? "<root>" : String.valueOf(locale);
        }
    }

    public static final SupportedLocale ROOT_SUPPORTED_LOCALE = new SupportedLocale(Locale.ROOT, Locale.ROOT);
    /**
     * This marks a cached "no match". It is never returned to callers; lookups translate it back
     * to null.
     */
    private static final SupportedLocale NULL_SUPPORTED_LOCALE = new SupportedLocale(null, null);

    /**
     * The cache is keyed both by the raw requested object and by its converted Locale, so a String
     * and the equivalent Locale share one result. A miss is stored as NULL_SUPPORTED_LOCALE,
     * because ConcurrentHashMap cannot hold null values.
     */
    private final Map<Object, SupportedLocale> supportedLocales = new ConcurrentHashMap<>(16, 0.5f, 4);

    /**
     * Locales for which a wt.portal.PortalRB class resource is found, excluding {@link Locale#CHINESE}.
     */
    public static final SupportedLocales SOFTWARE_LOCALIZATION_LOCALES = new SupportedLocales() {

        private final Collection<Locale> unsupportedLocales = new HashSet<>(Collections.singleton(Locale.CHINESE));

        private final Map<Locale, Boolean> resourceFoundForLocaleMap = new ConcurrentHashMap<>(16, 0.75f, 4);

        @Override
        protected final boolean isSupportedLocale(Locale locale) {
            final Boolean found;
            // Locale.CHINESE is rejected before the cache or class-path probe, so it never matches
            // even when a PortalRB class exists for it. Its candidate parents are still probed,
            // however.
            if (unsupportedLocales.contains(locale)) {
                found = Boolean.FALSE;
            } else {
                found = resourceFoundForLocaleMap.get(locale);
            }
            if (found != null) {
                return found;
            }

            // Look up the class resource of the PortalRB bundle for this locale
            final ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_CLASS);
            final String bundleClassName = control.toBundleName("wt.portal.PortalRB", locale);
            final String resourceFileName = control.toResourceName(bundleClassName, "class");
            // A missing resource is cached as FALSE, so each locale probes the class path at most
            // once, although concurrent first calls may each probe.
            final Boolean resourceFound = (classLoader.getResource(resourceFileName) != null);

            resourceFoundForLocaleMap.put(locale, resourceFound);
            return resourceFound.booleanValue();
        }
		};

    /**
     * The array is copied into a modifiable list because retainAll below removes elements from
     * it; the intersection is taken in the static block and not in this initializer.
     */
    private static final Collection<Locale> jvmFormattingLocales = new ArrayList<>(Arrays.asList(NumberFormat.getAvailableLocales()));

    public static final SupportedLocales JVM_FORMATTING_LOCALES;

    static {
        // This must run before JVM_FORMATTING_LOCALES is built, because newSupportedLocales copies
        // the collection as it is at that moment. getJvmFormattingLocales returns this same list
        // object.
        jvmFormattingLocales.retainAll(Arrays.asList(DateFormat.getAvailableLocales()));
        JVM_FORMATTING_LOCALES = newSupportedLocales(jvmFormattingLocales);
    }

    /**
     * Returns the locales available to both NumberFormat and DateFormat on the running JVM.
     *
     * @return the JVM formatting locales
     */
    public static Collection<Locale> getJvmFormattingLocales() {
        // == Intersection of NumberFormat.getAvailableLocales(), java.text.DateFormat.getAvailableLocales()
        return jvmFormattingLocales;
    }

    /**
     * Creates a {@link SupportedLocales} object for the given locales.
     *
     * @param supportedLocales locales the returned object supports; each element is converted by {@link #toLocale(Object)}
     * @return the new object
     * @see #SOFTWARE_LOCALIZATION_LOCALES
     * @see #JVM_FORMATTING_LOCALES
     */
    public static SupportedLocales newSupportedLocales(final Collection<?> supportedLocales) {
        return new SupportedLocales() {

            // The set holds converted Locale objects, so a String such as "en_US" in the input
            // matches a requested Locale.US.
            private final Set<Locale> supportedLocaleStrings = new HashSet(supportedLocales.size());

            {
                for (Object o : supportedLocales) {
                    supportedLocaleStrings.add(toLocale(o));
                }
            }

            @Override
            protected final boolean isSupportedLocale(Locale locale) {
                return supportedLocaleStrings.contains(locale);
            }
        };
    }

    /**
     * Returns the first supported locale from the collection.
     *
     * @param locales requested locales; elements may be any object, null is treated as {@link Locale#ROOT}.
     *                Objects are converted to a {@link java.util.Locale} by {@link #toLocale(Object)} method.
     * @return the first match, or {@link #ROOT_SUPPORTED_LOCALE} if none matches; never null
     */
    public SupportedLocale getSupportedLocale(Collection<?> locales) {
        final boolean traceEnabled = logger.isTraceEnabled();
        if (traceEnabled) {
            logger.trace("getSupportedLocale(): called with " + locales);
        }
        if (locales != null) {
            for (Object locale : locales) {
                // Null elements become Locale.ROOT, which can never match because ROOT candidates
                // are skipped. The private lookup's trace call therefore never sees null.
                SupportedLocale supportedLocale = getSupportedLocale(locale != null ? locale : Locale.ROOT, traceEnabled);
                if (supportedLocale != null) {
                    if (traceEnabled) {
                        logger.trace("getSupportedLocale(): returning: " + supportedLocale);
                    }
                    return supportedLocale;
                }
            }
        }
        if (traceEnabled) {
            logger.trace("getSupportedLocale(): returning root locale");
        }
        return ROOT_SUPPORTED_LOCALE;
    }

    /**
     * Returns all supported locales from the collection, in its order.
     *
     * @param locales requested locales; elements may be any object, null is treated as {@link Locale#ROOT}.
     *                Objects are converted to a {@link java.util.Locale} by {@link #toLocale(Object)} method.
     * @return the matches; an empty list if <code>locales</code> is null
     */
    public List<SupportedLocale> getSupportedLocales(Collection<?> locales) {
        final boolean traceEnabled = logger.isTraceEnabled();
        if (traceEnabled) {
            logger.trace("getSupportedLocales(): called with " + locales);
        }
        final List<SupportedLocale> supportedLocalesList;
        if (locales != null) {
            supportedLocalesList = new ArrayList<>(locales.size());
            for (Object locale : locales) {
                // Requested locales without a match are left out. Duplicates in the input produce
                // duplicate entries in the result.
                SupportedLocale supportedLocale = getSupportedLocale(locale != null ? locale : Locale.ROOT, traceEnabled);
                if (supportedLocale != null) {
                    supportedLocalesList.add(supportedLocale);
                }
            }
        } else {
            supportedLocalesList = Collections.emptyList();
        }
        if (traceEnabled) {
            logger.trace("getSupportedLocales(): returning " + supportedLocalesList);
        }
        return supportedLocalesList;
    }

    protected abstract boolean isSupportedLocale(Locale locale);

    /**
     * Resolves a single requested locale, using and filling the cache.
     *
     * @param incomingLocale passed through {@link #toLocale(Object)}
     * @return the matching supported locale, or null if there is none
     */
    private SupportedLocale getSupportedLocale(final Object incomingLocale, boolean traceEnabled) {
        if (traceEnabled) {
            logger.trace("getSupportedLocale() called with " + incomingLocale + " [a " + incomingLocale.getClass().getName() + ']');
        }
        SupportedLocale cachedEntry = getResultFromCache(incomingLocale, traceEnabled);
        if (cachedEntry != null) {
            return cachedEntry != NULL_SUPPORTED_LOCALE ? cachedEntry : null;
        }

        final Locale locale = toLocale(incomingLocale);
        // A reference comparison is used because toLocale returns its argument unchanged only when
        // the argument is already a Locale. Any other object is looked up again under its
        // converted Locale.
        if (locale != incomingLocale) {
            if (traceEnabled) {
                logger.trace("Using Locale object: " + locale);
            }
            cachedEntry = getResultFromCache(locale, traceEnabled);
            if (cachedEntry != null) {
                //we already have the mapping for this missing or supported locale. We need to add mapping for the incoming object
                cacheResults(incomingLocale, null, cachedEntry, traceEnabled);
                return cachedEntry != NULL_SUPPORTED_LOCALE ? cachedEntry : null;
            }
        }

        final ResourceBundle.Control rbControl = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_CLASS);
        // The base name is irrelevant here. Only the candidate list is used, running from most to
        // least specific: for example, de_CH gives de_CH, de, ROOT.
        final List<Locale> candidateLocales = rbControl.getCandidateLocales("dummy", locale);

        // The last candidate is the root locale, which is not checked
        final int len = candidateLocales.size() - 1;
        int i;
        for (i = 0; i < len; i++) {
            Locale l = candidateLocales.get(i);
            if (isSupportedLocale(l)) {
                // The result keeps the requested locale and the candidate that matched: for
                // example, de_CH resolves with baseLocale de.
                SupportedLocale supportedLocale = new SupportedLocale(locale, l);
                if (traceEnabled) {
                    logger.trace("Locale precisely matches a supported locale: " + l);
                }
                cacheResults(incomingLocale, locale, supportedLocale, traceEnabled);
                return supportedLocale;
            }
            if (traceEnabled) {
                logger.trace("Locale does not *precisely* match a supported locale: " + l);
            }
        }
        if (traceEnabled) {
            logger.trace("Locale does not match any supported locale: " + locale);
        }
        cacheResults(incomingLocale, locale, NULL_SUPPORTED_LOCALE, traceEnabled);
        return null;
    }

    private SupportedLocale getResultFromCache(Object locale, boolean traceEnabled) {
        final SupportedLocale cachedEntry = supportedLocales.get(locale);

        if (traceEnabled && cachedEntry != null) {
            logger.trace(cachedEntry != NULL_SUPPORTED_LOCALE ? "Supported locale found in cache: " + cachedEntry : "Search previously done for " + locale + " and nothing was found");
        }

        return cachedEntry;
    }

    private void cacheResults(Object incomingLocale, Locale locale, SupportedLocale supportedLocale, boolean traceEnabled) {
        if (traceEnabled) {
            logger.trace("Caching result for: " + incomingLocale);
        }

        supportedLocales.put(incomingLocale, supportedLocale);

        if (locale != null && locale != incomingLocale) {
            if (traceEnabled) {
                logger.trace("Caching result for Locale: " + locale);
            }
            supportedLocales.put(locale, supportedLocale);
        }
    }

    private static final Pattern UNDERSCORE_SEPARATOR_PATTERN = Pattern.compile("_");

    /**
     * Returns Locale for an input object.
     *
     * @param localeObject may be null or any object
     * @return the input if it is a <code>Locale</code>; {@link Locale#ROOT} if it is null. If its string form contains an
     * underscore, the part before any "_#" is split at underscores into language, country and variant. Otherwise,
     * returns {@link BaseLanguagePreference#getLegacyLocale(Locale)} of {@link Locale#forLanguageTag(String)} on the string form.
     */
    public static Locale toLocale(Object localeObject) {
        if (localeObject instanceof Locale) {
            return (Locale) localeObject;
        } else if (localeObject == null) {
            return Locale.ROOT;
        } else {
            String truncatedLanguageCountryStr = localeObject.toString();
            if (truncatedLanguageCountryStr.contains("_")) {
                // Locale.toString marks a script or extension with "_#", for example
                // "zh_CN_#Hans". That tail is cut off before splitting.
                int variantIndex = truncatedLanguageCountryStr.indexOf("_#");
                if (variantIndex >= 0) {
                    // Drop the script/extension part of Locale.toString()
                    truncatedLanguageCountryStr = truncatedLanguageCountryStr.substring(0, variantIndex);
                }
                // A string of only underscores or a leading underscore gives fields such as "" for
                // the language. More than three fields are ignored after the variant.
                String[] languageCountry = UNDERSCORE_SEPARATOR_PATTERN.split(truncatedLanguageCountryStr);
                switch (languageCountry.length) {
                    case 1:
                        // e.g. "en"
                        return new Locale(languageCountry[0]);
                    case 2:
                        return new Locale(languageCountry[0], languageCountry[1]);
                    default:
                        return new Locale(languageCountry[0], languageCountry[1], languageCountry[2]);
                }
            }
            // A string without an underscore is read as a BCP 47 tag, for example "en-US".
            return BaseLanguagePreference.getLegacyLocale(Locale.forLanguageTag(truncatedLanguageCountryStr));
        }
    }

    public static void main(String[] args) {
        System.out.println(SOFTWARE_LOCALIZATION_LOCALES.getSupportedLocales(Arrays.asList(args)));
    }
}
