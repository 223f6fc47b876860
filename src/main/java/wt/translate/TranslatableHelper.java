package wt.translate;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import java.beans.PropertyChangeEvent;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.InstalledProperties;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * A helper for implementation of code using the {@link wt.translate.Translatable} interface
 */
public class TranslatableHelper {
   private static final Logger LOG = LogR.getLogger(TranslatableHelper.class.getName());

   public static final String AUTHORING_LANGUAGE_ATI_STR = "translationInfo.authoringLanguage";

   public static final String AUTHORING_LANGUAGE_ATTR_ID = "authoringLanguage";

   public static final AttributeTypeIdentifier AUTHORING_LANGUAGE_ATI;

   private static String SERVER_LOCALE_STR = null;
   public static String DEFAULT_AUTHORING_LANGUAGE = null;

   public static final String AUTHORING_LANGUAGE_PROPERTY = "com.ptc.core.td.localeForNullAuthoringLanguage";

   public static boolean validLanguage = true;

   public static final String errMessage = "The value of property \"com.ptc.core.td.localeForNullAuthoringLanguage\" is invalid. "
         + "It must follow BCP-47 Java language tag code syntax, e.g. en-US ([language code]-[country code]).";

   private static final String UNDERSCORE = "_";
   private static final String HYPHEN = "-";
   
   static {
      // A failure to read the server locale is only logged. SERVER_LOCALE_STR then stays null, and
      // getAuthoringLanguage() can return null when the property is unset.
      try {
         SERVER_LOCALE_STR = SessionHelper.manager.getServerLocale().toLanguageTag();
      } catch (Exception e) {
    	  LOG.debug("Unable to getServerLocale from SessionHelper ",e);
      }
      AUTHORING_LANGUAGE_ATI = TypedUtility.getAttributeTypeIdentifier(AUTHORING_LANGUAGE_ATI_STR,
            TypedUtility.getTypeIdentifier(Translatable.class.getName()));

      // Unlike the server locale, any failure while reading or checking the property aborts class
      // initialization, so every later use of this class fails.
      try {
         DEFAULT_AUTHORING_LANGUAGE = WTProperties.getLocalProperties()
               .getProperty(AUTHORING_LANGUAGE_PROPERTY, null);
         // An invalid property value does not stop initialization. It clears validLanguage, so
         // getAuthoringLanguage() logs and returns null. An absent property leaves validLanguage
         // true.
         if (DEFAULT_AUTHORING_LANGUAGE != null && !isAuthoringLanguageValidString(DEFAULT_AUTHORING_LANGUAGE)) {
            validLanguage = false;
            LOG.error(errMessage);
         }
      } catch (Throwable t) {
         LOG.error("Error initializing " + TranslatableHelper.class.getName(), t);
         throw new ExceptionInInitializerError(t);
      }
   }

   /*
    * Returns the DEFAULT_AUTHORING_LANGUAGE read from wt.properties during class initialization.
    */
   private static String getDefaultAuthoringLanguage() {
      return DEFAULT_AUTHORING_LANGUAGE;
   }

   /**
    * Returns true if Translation Driver is enabled.
    * 
    * @return true if Translation Driver is enabled.
    */
   public static boolean isEnabled() {
      // This is evaluated on every call, and either installed package is enough to enable it.
      boolean enabled = InstalledProperties.isInstalled("Windchill.SIS") || InstalledProperties.isInstalled("PTC.ServiceCenter");
      if (LOG.isDebugEnabled()) {
         LOG.debug("isEnabled: " + enabled);
      }
      return enabled;
   }

   /**
    * Determines whether a supplied translation info value is acceptable for setting on a given translatable.
    * <p>
    * <li>If the <code>translatable</code> object is NON-persisted, the translation info value
    * is accepted as is.
    * <li>If the <code>translatable</code> object is persisted, the authoring language cannot be
    * changed and the change is vetoed.
    *
    * @param translatable
    *           the translatable instance being checked.
    * @param proposedTI
    *           the translation info value presented for the translatable.
    *
    * @return the translationInfo value to apply to the instance.
    *
    * @throws WTPropertyVetoException
    *            if the translatable instance is already persisted.
    */
   public static TranslationInfo getTranslationInfoToSet(Translatable translatable, TranslationInfo proposedTI)
         throws WTPropertyVetoException {
      // Once the object is persisted, every proposal is vetoed, even one equal to the current
      // authoring language. The event carries the current value as the old value and the proposed
      // one as the new value.
      boolean persistent = isTranslationInfoPersisted(translatable);
      if (!persistent) {
         return proposedTI;
      }
      // Veto modifications after Translatable.class instance is first persisted
      String proposedAuthoringLanguage = (proposedTI == null ? null : proposedTI.authoringLanguage);
      PropertyChangeEvent event = new PropertyChangeEvent(proposedTI, AUTHORING_LANGUAGE_ATTR_ID, // propertyName
            translatable.getTranslationInfo().getAuthoringLanguage(), proposedAuthoringLanguage);
      throw new WTPropertyVetoException(fcResource.class.getName(),
            fcResource.IDENTITY_NOT_CHANGEABLE,
            new Object[] { new PropertyDisplayName(TranslationInfo.CLASSNAME, AUTHORING_LANGUAGE_ATTR_ID) }, event);
   }

   /**
    * Returns the TranslationInfo to be set on a Translatable object. If the <code>translatable</code>
    * has been persisted, an immutable TranslationInfo is returned carrying the authoring language
    * determined by {@link #getAuthoringLanguage(Persistable, TranslationInfo)}.
    * 
    * Note: when the <code>translatable</code> is a new (i.e. non-persisted object), the
    * <code>translationInfo</code> parameter object itself is returned.
    * 
    * @param translatable
    *           the translatable instance being checked in.
    * @param translationInfo
    *           the translationInfo provided for the translatable.
    * 
    * @return the TranslationInfo to be set on a Translatable object.
    * 
    * @throws WTRuntimeException if the immutable TranslationInfo cannot be created
    */
   public static TranslationInfo getTranslationInfo(Translatable translatable, TranslationInfo translationInfo) {
      // For a persisted translatable the passed object is never returned. A new
      // ImmutableTranslationInfo replaces it, so callers must use the return value. A veto from
      // its constructor surfaces as WTRuntimeException.
      boolean persistent = isTranslationInfoPersisted(translatable);
      if (persistent) {
         String authoringLanguage = getAuthoringLanguage(translatable, translationInfo);
         try {
            translationInfo = new ImmutableTranslationInfo(authoringLanguage);
         } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
         }
      }
      return translationInfo;
   }

   /**
    * Sets the authoring language on a TranslationInfo object, as long as the
    * <code>translatable</code> has not been persisted. Once persisted, the authoring
    * language is immutable and any attempt to set it is vetoed.
    *  
    * @param translatable 
	*			The translatable whose authoring language needs to be changed to {@code language}
	* @param translationInfo
	*			Translation Info of the translatable whose authoring language needs to be set
	* @param language the new authoring language
    * 
    * @throws WTPropertyVetoException if trying to modify the locale attribute for an
	*			                      already persisted translatable. 
	*				 
    */
   public static void setAuthoringLanguage(Persistable translatable, TranslationInfo translationInfo, String language) throws WTPropertyVetoException{
	      // This uses the same veto message key and arguments as getTranslationInfoToSet, so both
	      // paths report the same error to the user.
	      boolean persistent = isTranslationInfoPersisted(translatable);
	      if (!persistent) {
	         translationInfo.setAuthoringLanguage(language);
	      } else {
	         throw new WTPropertyVetoException(fcResource.class.getName(), fcResource.IDENTITY_NOT_CHANGEABLE,
	               new Object[] { new PropertyDisplayName(TranslationInfo.CLASSNAME, AUTHORING_LANGUAGE_ATTR_ID) }, new PropertyChangeEvent(translationInfo, AUTHORING_LANGUAGE_ATTR_ID, // propertyName
	        		   translationInfo.getAuthoringLanguage(), language));
	      } 
   }  

    /**
     * Returns the authoring language of a TranslationInfo object. If the
     * <code>translatable</code> has been persisted, a null authoring language is replaced
     * by the default authoring language, and a non-null one is converted to the
     * BCP-47 hyphen form. Otherwise the authoring language is returned as is.
     * 
     * @param translatable
     *           the translatable instance being checked in.
     * @param translationInfo
     *           the translationInfo provided for the translatable.
     *  
     * @return String 
     * 			the authoring language
     */
   public static String getAuthoringLanguage(Persistable translatable, TranslationInfo translationInfo){
	      // translationInfo is dereferenced before any check, so it must not be null, even for
	      // non-persisted objects.
	      String authoringLanguage = translationInfo.getAuthoringLanguage();
	      boolean persistent = isTranslationInfoPersisted(translatable);
	      if (persistent) {
	         if (authoringLanguage == null) {
	            authoringLanguage = getAuthoringLanguage();
	         }else {
	        	 // Only persisted values are normalized, e.g. "en_US" becomes "en-US". A
	        	 // non-persisted value keeps its underscores.
	        	 authoringLanguage = convertAuthoringLanguage(authoringLanguage);
	         }
	      }
	      return authoringLanguage;
   }
   
   private static boolean isTranslationInfoPersisted(Persistable translatable) {
      return PersistenceHelper.isPersistent(translatable);
   }

   /**
    * Check if the {@code authoringLanguageString} is valid or not.
    * True will be return if the {@code authoringLanguageString} is valid, otherwise false 
    * @param authoringLanguageString the authoring language string
    * @return true if {@code authoringLanguageString} is valid
    */
   public static boolean isAuthoringLanguageValidString(String authoringLanguageString) {
      boolean isValid = false;
      // Null is reported invalid without consulting LanguageSetEntry.
      if (authoringLanguageString != null) {
         isValid = LanguageSetEntry.getInstance().isValidInternalName(authoringLanguageString);
      }
      return isValid;
   }
   
   /**
    * Get the authoring language to use for new translatable instances. The default
    * value is taken from the "com.ptc.core.td.localeForNullAuthoringLanguage" property in
    * wt.properties. If that property has not been specified, the server default locale is
    * returned, or null if the server locale could not be determined. If the property value
    * is invalid, an error is logged and null is returned.
    */
   public static String getAuthoringLanguage() {
      String authoringLanguage = null;
      // A set property always wins over the server locale, even when it is invalid. In that case
      // null is returned rather than falling back to the server locale.
      if (getDefaultAuthoringLanguage() != null) {
         if (validLanguage) {
            authoringLanguage = getDefaultAuthoringLanguage();
         }else {
            LOG.error(errMessage);
         }
      } else {
         // if the wt.properties setting is not specified, fall back to using the server locale
         authoringLanguage = SERVER_LOCALE_STR;
      }
      return authoringLanguage;
   }
   
   /**
    * Returns the "_"(underscore) in authoring language replaced by "-"(hyphen)" as per BCP-47 Java language tag Code Syntax
    */
   public static String convertAuthoringLanguage(String authoringLanguage) {
	   if (authoringLanguage != null) {
		   // Every underscore is replaced, e.g. "zh_Hant_TW" becomes "zh-Hant-TW". Null and
		   // strings without underscores come back unchanged.
		   if(authoringLanguage.contains(UNDERSCORE)) {
			   authoringLanguage = authoringLanguage.replace(UNDERSCORE,HYPHEN);
		   }
	   }
	   return authoringLanguage;
}
}
