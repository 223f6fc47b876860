package wt.clients.beans;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTMessage;

public class ResourceHelper {
   private static String RESOURCE = "wt.clients.beans.BeansRB";
   private static ResourceBundle resource = null;

   /**
    * Lazily loads the bundle on first use; if loading failed it stays null, so callers must handle
    * a null return.
    */
   private static ResourceBundle getLabelsRB(){
       if (resource == null) {
           initResources();
       }
       return resource;
   }   

   /**
    * Loads the bundle for the current context locale once; after a failure the stack trace is
    * printed and the next call retries.
    */
   protected static void initResources() {
       try {
           if (resource == null) {
                   resource = ResourceBundle.getBundle(RESOURCE, getContext().getLocale());    
           }
       } catch (MissingResourceException e) {
               e.printStackTrace();	    
       }
   }

   private static WTContext getContext(){
       return WTContext.getContext();
   }

   /**
       called to get a localized message from property file when
       message has parameters to be replaced runtime.
   */  
   public static String getLocalizedMessage(String key,Object[] arguments){
       // Formats from the bundle by name on every call, independent of the cached bundle.
       return WTMessage.getLocalizedMessage(RESOURCE, key, arguments, getContext().getLocale());
   }   

   /**
        called to get a localized message from property file when
        the message does not have parameters to be replaced runtime.
   */  
   
   public static String getLocalizedValue(String key){
     return WTMessage.getLocalizedMessage(RESOURCE, key, null, getContext().getLocale());
    }   
}
