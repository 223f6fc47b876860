package wt.clients.beans.explorer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTMessage;

public class ResourceHelper {
   private static String RESOURCE = "wt.clients.beans.explorer.ExplorerRB";
   private static ResourceBundle resource = null;

   /**
    * Lazily loads the explorer bundle on first use; if loading failed it remains null, so callers
    * get null.
    */
   private static ResourceBundle getLabelsRB(){
       if (resource == null) {
           initResources();
       }
       return resource;
   }   

   /**
    * Loads the bundle once per class for the locale of the current context; a missing bundle is
    * printed and retried on a later call.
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
       // Looks the message up by bundle name and locale on each call; the cached bundle is not
       // used.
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
