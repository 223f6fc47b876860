/*
 * Turns association keys of the form CAK-<id>|<link reference> into display text for one locale,
 * using a custom resource bundle. A bundle entry may hold the text itself, redirect to an entry in
 * another bundle, or ask for a model class's introspected display name. getDisplayValue rewrites
 * the link reference to its class name, then tries the whole key, the link class alone and the CAK
 * part alone, in that order. Hits and misses are kept in two lazily created transient collections,
 * so repeated lookups skip the bundle. Static helpers build keys and split them into id and link
 * parts.
 */
package wt.facade.persistedcollection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

public class AssociationDisplayAssistant implements Serializable {
    private static final long serialVersionUID = 1L;

    protected static final Logger logger = LogR.getLogger(AssociationDisplayAssistant.class.getName());

    /* association keys
       ----------------
       Collected as key = CAK-##
       Association key  = CAK-##|link object reference
       The link object reference is reduced to its link class name before lookup in the custom bundle.
    */
    protected static final String COLLECTED_AS_KEY_PREFIX = "CAK-";
    protected static final String KEY_LINK_SEPARATOR = "|";


    /*
       custom bundle keys
       ------------------
       keytype                          bundle key
       -------                          ----------
       collected as key + link class    CAK-##|XXX.YYY.ZZZ
       link className                   XXX.YYY.ZZZ
       collected as key                 CAK-##

       values: the display value itself, USE_OTHER_ENTRY-<bundle name>|<key>, or USE_MODEL_CLASS
    */
    private static final String BUNDLE_TYPE_PREFIX_USE_ANOTHER_BUNDLE = "USE_OTHER_ENTRY-";
    private static final String BUNDLE_TYPE_USE_MODEL_CLASS = "USE_MODEL_CLASS";

    /**
     * Separates bundle name from key inside a USE_OTHER_ENTRY- value, and only its first
     * occurrence is used.
     */
    private static final String BUNDLE_TYPE_SEPARATOR_USE_ANOTHER_BUNDLE = "|";

    /**
     * Maps a stripped association key, link class name or CAK key to its resolved text. Being
     * transient, it comes back empty after deserialization through getDisplayCache.
     */
    private transient Map<String, String> mapDisplayCache = null;

    private final Locale locale;
    private final String customBundleName;
    /**
     * Loaded on first use by getCustomResourceBundle. Being transient, it is loaded again after
     * deserialization.
     */
    private transient ResourceBundle customResourceBundle = null;

    /**
     * Holds keys already looked up without result, so later lookups of them return at once without
     * touching the bundle.
     */
    private transient Set<String> setInvalidOrMissingKeys = null;


    public AssociationDisplayAssistant(final Locale locale, final String customBundleName) {
        // A null locale is rejected immediately because every lookup uses it. A null or blank
        // bundle name falls back to the default relation bundle, and any other name is trimmed.
        if (locale == null) {
            throw new NullPointerException();
        }
        this.locale = locale;
        if (customBundleName == null || customBundleName.trim().isEmpty()) {
            this.customBundleName = "wt.facade.persistedcollection.relationResource";
        } else {
            this.customBundleName = customBundleName.trim();
        }
    }


    public final Locale getLocale() {
        return locale;
    }


    public final String getCustomBundleName() {
        return customBundleName;
    }


    protected final ResourceBundle getCustomResourceBundle() {
        try {
            // The bundle is loaded only once. A missing bundle is logged and rethrown as
            // WTRuntimeException, so display lookups can fail with an unchecked exception.
            if (customResourceBundle == null) {
                customResourceBundle = ResourceBundle.getBundle(getCustomBundleName(), getLocale());
                if (logger.isDebugEnabled()) {
                    logger.debug("Custom bundle loaded: " + customBundleName);
                }
            }
            return customResourceBundle;
        } catch (MissingResourceException e) {
            logger.error("Unable to load custom resource bundle: " + customBundleName + "; locale: " + locale.getDisplayName());
            throw new WTRuntimeException(e);
        }
    }


    protected final Map<String, String> getDisplayCache() {
        if (mapDisplayCache == null) {
            mapDisplayCache = new HashMap<String, String>();
        }
        return mapDisplayCache;
    }


    protected final Set<String> getInvalidOrMissingKeys() {
        if (setInvalidOrMissingKeys == null) {
            setInvalidOrMissingKeys = new HashSet<String>();
        }
        return setInvalidOrMissingKeys;
    }


    protected static final String getLinkName(final String linkId) {
        assert linkId != null;

        try {
            // Parses the link reference into an object identifier and keeps only its class name.
            // An unparsable reference yields null rather than an exception.
            return ObjectIdentifier.newObjectIdentifier(linkId).getClassname();
        } catch (WTException wte) {
            return null;
        }
    }


    public String getDisplayValue(final String bundleKey) {
        if (bundleKey == null) {
            return null;
        }

        // Only the first separator matters. A key without one is logged and returned unchanged.
        int sepLoc = bundleKey.indexOf(KEY_LINK_SEPARATOR);
        if (sepLoc == -1) {
            logger.warn("Association key entry not in correct format: " + bundleKey);
            return bundleKey;
        }

        // stripOffID keeps everything up to and including the first separator, so sepLoc still
        // points at the separator within key. For example, CAK-3|<link reference> becomes
        // CAK-3|<link class name>, which lets all links of one class share a cache entry.
        final String key = stripOffID(bundleKey);

        // check display cache
        String sDisplayName = getDisplayCache().get(key);
        if (sDisplayName != null) {
            return sDisplayName;
        }

        // short-circuit check to the list of invalid or missing keys
        if (getInvalidOrMissingKeys().contains(key)) {
            // Returns the original key, link reference included, the same as the final not-found
            // return.
            return bundleKey;
        }


        // check for CAK-##|linkName
        sDisplayName = getDisplayValueForCollectedAsKeyAndLinkClass(key);
        if (sDisplayName != null) {
            getDisplayCache().put(key, sDisplayName);
            return sDisplayName;
        }

        // check for just linkName
        if (sepLoc < (key.length() - 1)) {
            sDisplayName = getDisplayValueForLinkClassName(key.substring(sepLoc + 1));
            if (sDisplayName != null) {
                getDisplayCache().put(key, sDisplayName);
                return sDisplayName;
            }
        }

        // check for just CAK-##
        if (sepLoc > 0) {
            sDisplayName = getDisplayValueForCollectedAsKey(key.substring(0, sepLoc));
            if (sDisplayName != null) {
                getDisplayCache().put(key, sDisplayName);
                return sDisplayName;
            }
        }

        // The miss is recorded under the stripped key, so any later key that strips to the same
        // text returns at once.
        getInvalidOrMissingKeys().add(key);
        return bundleKey;  // no entry found; return as originally received
    }


    protected static final String stripOffID(final String key) {
        assert key != null;

        StringBuilder sbKey = new StringBuilder(key);
        int sepLoc = sbKey.indexOf(KEY_LINK_SEPARATOR);
        // Rewrites only when a separator exists and text follows it. CAK-5| and keys with an
        // unparsable reference come back unchanged.
        if (sepLoc > -1 && sepLoc < (sbKey.length() - 1)) {
            String linkClass = getLinkName(sbKey.substring(sepLoc + 1));
            if (linkClass != null) {
                // reformat
                return sbKey.substring(0, sepLoc + 1) + linkClass;
            } else {
                // not a corba id; return incoming string as-is
                return key;
            }
        } else {
            return key;
        }
    }


    private String getDisplayValueForCollectedAsKeyAndLinkClass(final String param) {
        assert param != null;

        // Unlike the other two lookups, this one neither reads nor updates the caches;
        // getDisplayValue does that for the whole key.
        final ResourceBundle rb = getCustomResourceBundle();
        final Set<String> keys = rb.keySet();
        // ResourceBundle.keySet includes the keys of parent bundles, so entries in a base bundle
        // count as found.
        if (!keys.contains(param)) {
            if (logger.isDebugEnabled()) { logger.debug("No entry found in custom bundle: " + param); }
            return null;
        }
        final String sBundleValue = rb.getString(param);
        if (sBundleValue == null) {
            if (logger.isDebugEnabled()) { logger.debug("Entry found in custom bundle, but value returned is null: " + param); }
            return null;
        }

        final String sDisplay = getDisplayValueFromRawEntryValue(param, sBundleValue);
        if (sDisplay != null) {
            return sDisplay;
        }

        return null;
    }


    private String getDisplayValueForLinkClassName(final String className) {
        assert className != null;
        assert className.length() > 0;

        // check display cache
        String sDisplayName = getDisplayCache().get(className);
        if (sDisplayName != null) {
            return sDisplayName;
        }

        // short-circuit check to the list of invalid or missing keys
        if (getInvalidOrMissingKeys().contains(className)) {
            return null;
        }

        final ResourceBundle rb = getCustomResourceBundle();
        final Set<String> keys = rb.keySet();
        if (!keys.contains(className)) {
            if (logger.isDebugEnabled()) { logger.debug("No entry found in custom bundle: " + className); }
            getInvalidOrMissingKeys().add(className);
            return null;
        }
        final String sBundleValue = rb.getString(className);
        if (sBundleValue == null) {
            if (logger.isDebugEnabled()) { logger.debug("Entry found in custom bundle, but value returned is null: " + className); }
            getInvalidOrMissingKeys().add(className);
            return null;
        }

        final String sDisplay = getDisplayValueFromRawEntryValue(className, sBundleValue);
        if (sDisplay != null) {
            getDisplayCache().put(className, sDisplay);
            return sDisplay;
        } else {
            getInvalidOrMissingKeys().add(className);
            return null;
        }
    }


    private String getDisplayValueForCollectedAsKey(final String param) {
        // Reads mapDisplayCache directly rather than through getDisplayCache, so it relies on
        // getDisplayValue having created the cache earlier in the same call.
        String sDisplayValue = mapDisplayCache.get(param);
        if (sDisplayValue != null) {
            return sDisplayValue;
        }

        // short-circuit check to the list of invalid or missing keys
        if (getInvalidOrMissingKeys().contains(param)) {
            return null;
        }

        // confirm key has correct prefix
        if (!param.startsWith(COLLECTED_AS_KEY_PREFIX)) {
            logger.warn("Collected as key portion in association key does not contain correct prefix: " + param);
            getInvalidOrMissingKeys().add(param);
            return null;
        }

        final ResourceBundle rb = getCustomResourceBundle();
        final Set<String> keys = rb.keySet();
        if (!keys.contains(param)) {
            if (logger.isDebugEnabled()) { logger.debug("No entry found in custom bundle for collected as key: " + param); }
            getInvalidOrMissingKeys().add(param);
            return null;
        }
        final String sBundleValue = rb.getString(param);
        if (sBundleValue == null) {
            logger.warn("Entry found in custom bundle, but value returned is null: " + param);
            getInvalidOrMissingKeys().add(param);
            return null;
        }

        final String sDisplay = getDisplayValueFromRawEntryValue(param, sBundleValue);
        if (sDisplay != null) {
            return sDisplay;
        } else {
            getInvalidOrMissingKeys().add(param);
            return null;
        }
    }


    protected String getDisplayValueFromRawEntryValue(final String key, final String bundleEntryValue) {
        // The redirect prefix is tested before the model marker, and both tests are prefix
        // matches. Any value starting with USE_MODEL_CLASS therefore selects introspection, and
        // any other value is the display text itself.
        if (isUseAnotherBundleEntry(bundleEntryValue)) {
            return getOtherBundleValue(bundleEntryValue);
        }

        if (isUseModelEntry(bundleEntryValue)) {
            // The bundle key itself is passed as the class name to introspect, so this resolves a
            // name only when the key names a model class, as link class entries do.
            return getModelValue(key);
        }

        return bundleEntryValue;
    }


    protected final String getModelValue(final String className) {
        try {
            // An introspection failure or a null display name is logged and gives null, which
            // callers treat as a miss.
            final ClassInfo cinf = WTIntrospector.getClassInfo(className);
            final String displayName = cinf.getDisplayName(this.getLocale());
            if (displayName != null) {
                return displayName;
            } else {
                logger.error("Introspection information obtained, but display value returned was null (returning association key as is): " + className);
                return null;
            }
        } catch (WTIntrospectionException wtie) {
            logger.error("Unable to obtain instrospection information (returning association key as is): " + className);
            return null;
        }
    }


    protected final static boolean isUseModelEntry(final String s) {
        return s.startsWith(BUNDLE_TYPE_USE_MODEL_CLASS);
    }


    protected final String getOtherBundleValue(final String entryValue) {
        assert isUseAnotherBundleEntry(entryValue);

        // Drops the prefix and splits on the first separator. For example,
        // USE_OTHER_ENTRY-a.b.Res|label gives bundle a.b.Res and key label. A missing separator or
        // an empty bundle name makes sep below 1 and gives null.
        String s = entryValue.substring(BUNDLE_TYPE_PREFIX_USE_ANOTHER_BUNDLE.length());
        int sep = s.indexOf(BUNDLE_TYPE_SEPARATOR_USE_ANOTHER_BUNDLE);
        if (sep < 1 || sep >= s.length()) {
            logger.error("Unable to obtain value specified bundle name|key (returning association key as is): " + s);
            return null;
        }

        final String bundleName = s.substring(0, sep);
        final String key = s.substring(sep + 1);
        try {
            // Every exception here, including a missing bundle or key, is logged and turned into
            // null, so a bad redirect counts as a miss.
            final String val = WTMessage.getLocalizedMessage(bundleName, key, null, this.getLocale());
            if (val != null) {
                return val;
            } else {
                logger.error("Alternate bundle and key were locaetd, but null value was returned (returning association key as is): " + s);
                return null;
            }
        } catch (MissingResourceException mre) {
            logger.error(mre.getMessage());
            return null;
        } catch (Exception e) {
            logger.error("Exception occurred attempting to obtain bundle entry (name='" + bundleName + "'; key='" + key + "'); returning association key as is: " + e.getMessage());
            return null;
        }
    }


    protected final static boolean isUseAnotherBundleEntry(final String s) {
        return s.startsWith(BUNDLE_TYPE_PREFIX_USE_ANOTHER_BUNDLE);
    }


    public static final String buildRelationKey(final int colAsKeyId) {
        // Builds a key with nothing after the separator; for example, id 5 gives CAK-5|.
        return buildRelationKey(colAsKeyId, null);
    }


    public static final String buildRelationKey(final int colAsKeyId, final ObjectReference objRef) {
        final StringBuilder sb = new StringBuilder();

        sb.append(COLLECTED_AS_KEY_PREFIX);
        sb.append(colAsKeyId);
        sb.append(KEY_LINK_SEPARATOR);
        // The reference's toString text becomes the link part that stripOffID later parses. A null
        // reference leaves that part empty.
        if (objRef != null) {
            sb.append(objRef.toString());
        }

        return sb.toString();
    }


    public static final Integer getCollectedAsKeyId(final String key) {
        if (key == null) {
            return null;
        }

        // Parses the text between the prefix and the first separator. For example, CAK-12|ref
        // gives 12, while a missing separator, another prefix or non-numeric text gives null.
        final int sep = key.indexOf(KEY_LINK_SEPARATOR);
        if (sep > -1) {
            final String s = key.substring(0, sep);
            if (s.startsWith(COLLECTED_AS_KEY_PREFIX)) {
                final String ids = s.substring(COLLECTED_AS_KEY_PREFIX.length());
                try {
                    return Integer.parseInt(ids);
                } catch (NumberFormatException nfe) {
                    logger.warn("Invalid 'Collected As Key' id: " + ids);
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    public static final String getLinkId(final String key) {
        if (key == null) {
            return null;
        }

        // Returns everything after the first separator, so CAK-5| gives an empty string, and a key
        // with no separator gives null.
        final int sep = key.indexOf(KEY_LINK_SEPARATOR);
        if (sep > -1) {
            return key.substring(sep + 1);
        } else {
            return null;
        }
    }


}
