package wt.ixb.objectset;

import java.util.Locale;

import wt.facade.ixb.IxbElement;
import wt.session.SessionContext;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Provides a template implementation. In particular, it keeps the XML description
 * of the handler. It also provides some convenient methods for subclasses.
 */
public abstract class ObjectSetHandlerTemplate implements ObjectSetHandler {
   private static final String RESOURCE  = "wt.ixb.objectset.objectsetResource";
   private static final String CLASSNAME = ObjectSetHandlerTemplate.class.getName();

   /**
    * Stays null until initialize() is called; getId, getLocalizedName and getAppletClassName all
    * dereference it, so calling them earlier throws NullPointerException.
    */
   private IxbElement xmlDescription = null;

   ////////////////////////////////////////////////////////////////////////////
   //
   //  Interface/Abstract class open to implementation
   //
   ////////////////////////////////////////////////////////////////////////////
   
   /**
    * Sets the parameters values for this handler.
    */
   public abstract void setParametersAsString(String param) throws WTException;
   
   /**
    * Returns the list of this handler's parameters values, encoded as a String.
    */
   public abstract String getParametersAsString() throws WTException;
   
   /**
    * Returns a localized description of this handler.
    */
   public abstract String getLocalizedDescription() throws WTException;
      
   ////////////////////////////////////////////////////////////////////////////
   //
   //  Initializes the handler
   //
   ////////////////////////////////////////////////////////////////////////////
   
   /**
    * Init of handler.
    */
   public void initialize(IxbElement xmlDef) throws WTException {
      // The element is kept by reference rather than copied, so later changes to it are seen by
      // the getters.
      xmlDescription = xmlDef;
   }

   /**
    * Id of handler.
    */
   public String getId() throws WTException {
      // The values read here come straight from the handler's XML definition, such as its "id"
      // child.
      return xmlDescription.getValue("id");
   }

   /**
    * Returns the localized name without a specific locale.
    */
   public String getLocalizedName() throws WTException {
      // A null locale is passed on to WTMessage, which then picks its own default; the client
      // locale is not used here.
      return getLocalizedName((Locale)null);
   }

   /**
    * Returns the normal localized name for the given locale.
    * Note: the given locale could be null.
    */
   public String getLocalizedName(Locale locale) throws WTException {
      // If there is no "localizedName" element, the null result makes both the resource class and
      // the key null.
      return getLocalizedMessageWithoutParams(xmlDescription.getElement("localizedName"), locale);
   }

   /**
    * Returns the name of the dialog class from the handler description.
    */
   public String getAppletClassName() throws WTException {
      return xmlDescription.getValue("dialogClassName");
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   //  Various methods
   //
   ////////////////////////////////////////////////////////////////////////////

   //
   // I18N functions
   //

   /**
    * Returns a localized message for the given resource message and the client locale; parameters are
    * not allowed.
    */
   public String getLocalizedMessageWithoutParams(IxbElement resourceMsg) throws WTException {
      return getLocalizedMessageWithoutParams(resourceMsg, getClientLocale());
   }
   
   /**
    * Returns a localized message for the given resource message and the given locale; parameters are
    * not allowed.
    */
   public String getLocalizedMessageWithoutParams(IxbElement resourceMsg, Locale locale) throws WTException {
      // An empty parameter array means any placeholders in the message are not filled in.
      return WTMessage.getLocalizedMessage(getLocalizedMessageClass(resourceMsg),
                                           getLocalizedMessageKey  (resourceMsg),
                                           new String[]{}, locale);
   }

   /**
    * Returns a localized message for the given resource message, the given parameters, and the 
    * client locale.
    */
   public String getLocalizedMessageWithParams(IxbElement resourceMsg, String[] params) throws WTException {
      // Uses the client locale, which can be null when the session lookup fails.
      return WTMessage.getLocalizedMessage(getLocalizedMessageClass(resourceMsg),
                                           getLocalizedMessageKey  (resourceMsg),
                                           params, getClientLocale());
   }

   /**
    * Access to the client locale. The client locale is looked up in the session context under
    * "wt.ixb.locale-" followed by the session id; returns null if it cannot be read.
    */
   protected Locale getClientLocale() {
      // Any exception, such as a missing session context, gives null instead of failing the
      // message lookup.
      try {
         SessionContext sessionContext = SessionContext.getContext();
         // Each session has its own locale entry under the key "wt.ixb.locale-" followed by the
         // session id; if the entry is missing, the result is null.
         return (Locale) sessionContext.get("wt.ixb.locale-" + sessionContext.getSessionId());
      }
      catch (Exception e) {
         return null;
      }
   }

   /**
    * Support function. Gets the message key
    */
   private String getLocalizedMessageKey(IxbElement resourceMsg) throws WTException {
      // A null message element gives a null key rather than an exception; the null is passed on to
      // WTMessage.
      if (resourceMsg != null) {
         return resourceMsg.getValue("localizedString/key");
      }
      return null;
   }

   /**
    * Support function. Gets the message class
    */
   private String getLocalizedMessageClass(IxbElement resourceMsg) throws WTException {
      // The class must be read from the same element as the key, so that the key is looked up in
      // the matching resource bundle.
      if (resourceMsg != null) {
         return resourceMsg.getValue("localizedString/class");
      }
      return null;
   }
}
