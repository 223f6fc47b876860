package wt.util;

import java.io.InvalidClassException;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The message is held as bundle name, key and inserts, and is only localized when asked for, so
 * one instance can render in any locale. Equality and ordering both use the text rendered in the
 * current context locale.
 */
public class WTMessage implements LocalizableMessage, Evolvable, java.io.Serializable, Comparable {
   
   /** The path to the resource bundle. **/
   private static final String RESOURCE = "wt.util.utilResource";
   private static final String CLASSNAME =  wt.util.WTMessage.class.getName();
   
   private static Cache cache = null;
   private static Integer cacheSummaryInterval = 0;
   private static int cacheHits = 0;
   
   private java.lang.String resourceBundle;
   private java.lang.String messageKey;
   private java.lang.Object[] textInserts;
   
   private transient java.lang.Object[] modifiedTextInserts;

   static final long serialVersionUID = 1;
   
   public static final long EXTERNALIZATION_VERSION_UID = -3798435170914473931L;
   
   protected static final long OLD_FORMAT_VERSION_UID = -5121064115453067903L;

   private static final char SUBSTITUTION_CHAR = '\uffff';

/**
 * @serialData externalizationVersionUID The value of EXTERNALIZATION_VERSION_UID
 * @serialData messageKey The key of the message
 * @serialData resourceBundle The resource bundle of the message
 * @serialData textInserts The evolvable form of the text inserts
 */
   public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
      //create evolvable form of textInserts
      
      out.writeLong(EXTERNALIZATION_VERSION_UID);
      // The fields are written in the order key, bundle, inserts, and every read path below reads
      // them in that order.
      out.writeObject(this.messageKey);
      out.writeObject(this.resourceBundle);
      // The evolvable copy is built once and reused on later writes. setLocalizedMessage clears
      // it, so new inserts are converted again.
      if (this.modifiedTextInserts == null) {
          this.modifiedTextInserts = makeTextInsertsEvolvable(this.textInserts);        
      }
      out.writeObject(this.modifiedTextInserts);
   }

   public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
      long versionUID = in.readLong();
      readVersion(this, in, versionUID, false, false);
   }
   
   /**
    * Dispatches on the leading long. It is either the current UID, the old-format UID, or anything
    * else, which is taken as a stream that carries no version header.
    */
   protected boolean readVersion(WTMessage instance, java.io.ObjectInput in, long versionUID, boolean isInProcess, boolean isCheckedInSandbox) throws java.io.IOException, java.lang.ClassNotFoundException{
      boolean localizedMessageDeserialized = true;
      if (versionUID == EXTERNALIZATION_VERSION_UID) {
         localizedMessageDeserialized=  readVersion_3798435170914473931L(in, versionUID, isCheckedInSandbox);
      } else {
         localizedMessageDeserialized = readOldVersion(in, versionUID, isInProcess, isCheckedInSandbox);
      }
      return localizedMessageDeserialized;
   }
   
   private boolean readOldVersion(java.io.ObjectInput in, long versionUID, boolean isInProcess, boolean isCheckedInSandbox) throws java.io.IOException, java.lang.ClassNotFoundException {
      boolean localizedMessageDeserialized = true;
      if (versionUID == OLD_FORMAT_VERSION_UID) {
         this.messageKey = (java.lang.String)in.readObject();
         this.resourceBundle = (java.lang.String)in.readObject();
         this.textInserts = (java.lang.Object[])(java.lang.Object[])in.readObject();
      } else {
         // stream without a version header: push the value read as version back
         // onto the stream and read the fields directly
         Throwable nestedThrowable = null;
         try {
 			// With no header, the long just read is really the first eight bytes of the key
 			// object. The stream must expose a public getPushbackInputStream method so those bytes
 			// can be put back. Otherwise the read fails as an incompatible class.
 			java.io.PushbackInputStream pbIn = (java.io.PushbackInputStream)in.getClass().getMethod("getPushbackInputStream").invoke(in);
 			// Puts back exactly the eight bytes that readLong consumed, in the same order.
 			pbIn.unread(longToByteArray(versionUID));
 			this.messageKey = (String)in.readObject();
         	this.resourceBundle = (String)in.readObject();
         	this.textInserts = (Object[])(Object[])in.readObject();
         } catch (java.lang.reflect.InvocationTargetException |java.lang.IllegalAccessException|java.io.IOException|java.lang.NoSuchMethodException e) {
        	 // VM errors are rethrown. Any other failure becomes the cause of the
        	 // InvalidClassException below.
        	 nestedThrowable = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
         }
         if (nestedThrowable != null) {
        	InvalidClassException ice = new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        	ice.initCause(nestedThrowable);
 			throw ice;
         }
      }
      return localizedMessageDeserialized;
   }
   
   /**
    * Produces eight bytes, big-endian, the layout readLong consumed. For example, 1L gives 00 00
    * 00 00 00 00 00 01.
    */
   static byte[] longToByteArray(long v) throws java.io.IOException{
		java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
		try (java.io.DataOutputStream ddout = new java.io.DataOutputStream(bout)) {
			ddout.writeLong(v);
		}
		return bout.toByteArray();
	}

   public String getLocalizedMessage(Locale locale) {
      String localizedMessage = getLocalizedMessage(this.resourceBundle, this.messageKey,this.textInserts, locale);        
      return localizedMessage;
   }
   
   private boolean readVersion_3798435170914473931L(java.io.ObjectInput in, long versionUID, boolean isInProcess) throws java.io.IOException, java.lang.ClassNotFoundException {
      boolean localizedMessageDeserialized = true;
      this.messageKey = (java.lang.String)in.readObject();

      this.resourceBundle = (java.lang.String)in.readObject();

      this.textInserts = (java.lang.Object[])(java.lang.Object[])in.readObject();
      return localizedMessageDeserialized;
   }



   public WTMessage(String resourceBundle, String messageKey, Object[] textInserts) {
      setLocalizedMessage(resourceBundle, messageKey, textInserts); 
   }   
   
   
   /**
    * Creates the messages for the given resource bundle, key and text inserts.
    *
    * @param resourceBundle The resource bundle from which the message should be
    * retrieved
    *     @param messageKey The key for the message
    *     @param textInserts The objects to be inserted into messageKey
    * @return an array containing one WTMessage object if textInserts contains non-array objects or multiple
    *     objects (one for each array element in textInserts) if textInserts contains one or more array object instances
    */
    public static WTMessage[] getMessages(String resourceBundle, String messageKey, Object[] textInserts) {
      // Every array insert must have the same length, and that length becomes the message count.
      // For example, {"a", {"x","y"}} yields two messages with inserts {"a","x"} and {"a","y"}.
      // Array lengths 2 and 3 throw ArrayIndexOutOfBoundsException(2). Null inserts, or inserts
      // with no arrays, give one message.
      int nMessages = 0;
      if ( textInserts != null ) {
          for ( int i = 0; i < textInserts.length; i++ ) {
              Object obj = textInserts[i];
              if ( obj instanceof Object[] ) {
                  if ( nMessages == 0 )
                      nMessages = ((Object[])obj).length;
                  else if ( nMessages != ( (Object[])obj).length ) {
                      throw new ArrayIndexOutOfBoundsException(Math.min(nMessages,((Object[])obj).length));
                  }
              }
          }
      }
      WTMessage[] messages = null;
      if ( nMessages == 0 ) {
          messages = new WTMessage[1];
          messages[0] = new WTMessage(resourceBundle, messageKey, textInserts);
      }
      else {
          messages = new WTMessage[nMessages];
          for ( int mCount = 0; mCount < nMessages; mCount++ ) {
              Object[] currentObjects = new Object[textInserts.length];
              for ( int j = 0; j < textInserts.length; j++ ) {
                  Object objj = textInserts[j];
                  // Non-array inserts are shared by every message. Array inserts contribute their
                  // mCount-th element.
                  currentObjects[j] = ( objj instanceof Object[] ) ? ((Object[])objj)[mCount] : objj;
              }
              messages[mCount] = new WTMessage(resourceBundle, messageKey, currentObjects);
          }
      }
      return messages;
  }

   public WTMessage() {
   }

   
   /**
    * Returns the localized message.
    *
    * @return The localized message according to the current Locale returned by WTContext.getContext().getLocale()
    *     @see wt.util.WTContext
    *     @see java.util.Locale
    */
   public String getLocalizedMessage() {
      return getLocalizedMessage(this.resourceBundle, this.messageKey, this.textInserts);
   }



   public static String getLocalizedMessage(String resourceBundle, String messageKey) {
      return getLocalizedMessage(resourceBundle, messageKey, null, null);
   }

   public static String getLocalizedMessage(String resourceBundle,
                                             String messageKey,
                                             Object[] textInserts) {

      return getLocalizedMessage(resourceBundle, messageKey, textInserts, null);
   }


   /**
    * With null inserts the text comes back untouched, quotes and braces included. Inserts are used
    * as given, without the localization done by preProcessArgs.
    */
   public static String formatLocalizedMessage(String localizedMessage,
                                             Object[] textInserts) {
   
       
      if (textInserts != null) {
          localizedMessage = preFormatMessage(localizedMessage);

          return postFormatMessage(MessageFormat.format( localizedMessage, textInserts ));
          
      } else {
          return localizedMessage;
      }
      
   }
   
   
   /**
    * Gets the localized message.
    */
   public static String getLocalizedMessage(String resourceBundle,
                                             String messageKey,
                                             Object[] textInserts,
                                             Locale locale) {

      // A null bundle name yields the empty string.
      String retMsg = "";

      if (resourceBundle != null) {

	     // A null locale falls back to the locale of the current WTContext.
	     if (locale == null)
            locale = WTContext.getContext().getLocale();

	 	 // This call is outside the try, so a missing bundle or key propagates as
	 	 // MissingResourceException rather than falling back.
	 	 String unformattedString = ResourceBundle.getBundle(resourceBundle, locale).getString(messageKey);
          
         // Any failure from here on, including linkage and VM errors, returns the raw pattern
         // instead.
         try {
        	
            Object[] argCopy = null;
            if (textInserts != null) {
               int argCount = textInserts.length;
               argCopy = new Object[argCount];
               // create a copy of the textInserts so that
               // preProcessArgs will not modify the real thing
               System.arraycopy(textInserts, 0, argCopy, 0, argCount);
               // All textInserts are localized before they can be inserted
               WTMessage.preProcessArgs(argCopy, locale);
            }

            //--- Check for cached message
            Cache cache = getCache();
            if (cache != null)
            {
                // Uses the unformattedString and the (resolved) textInserts as the key.
            	CacheKey key = new CacheKey(unformattedString, argCopy);
            	retMsg = (String) cache.get(key);
                if (retMsg == null)
                {
                	// Quote conditioning runs only when the pattern contains an apostrophe.
                	// Otherwise MessageFormat gets the pattern unchanged.
                	if ( unformattedString.indexOf('\'') >= 0 )
                	{
	                	unformattedString = preFormatMessage(unformattedString);
	                	retMsg = postFormatMessage( MessageFormat.format( unformattedString, argCopy ));
	                }
	                else
	                	retMsg = MessageFormat.format( unformattedString, argCopy);
	
	                cache.put(key, retMsg);
                }
                
            // dump cache summary to std output
                if (cacheSummaryInterval.intValue() > 0)
                {
                    // Counts every lookup through the cache, hits and misses alike. A summary is
                    // printed whenever the count reaches a multiple of the interval.
                    cacheHits++;
                    if ((cacheHits % cacheSummaryInterval.intValue()) == 0)
                    {
                        System.out.println("WTMessage " + cache);
                    }
                }
            }
            else
            {
            	if ( unformattedString.indexOf('\'') >= 0 )
                {
                	unformattedString = preFormatMessage(unformattedString);
                	retMsg = postFormatMessage( MessageFormat.format( unformattedString, argCopy ));
                }
                else
                	retMsg = MessageFormat.format( unformattedString, argCopy);
            }
         }
         catch (LinkageError | VirtualMachineError | Exception e) {
            // The fallback is the unformatted pattern, with placeholders such as {0} left in.
            retMsg = unformattedString;
         }
      }
      return retMsg;
   }



//--- Methods used to handle single quotes, used as insert text
                               
/**
 * Conditions a message key for use in a pattern for MessageFormat.format().
 *
 *     <BR>
 *     Internal use only
 *
 *     @param message
 * @return String
 */
   private static final String preFormatMessage(String message)
   {
    
        // Every apostrophe is swapped for U+FFFF so MessageFormat does not treat it as a quote.
        // The exceptions are the sequences '{' and '}', which stay quoted so the brace prints
        // literally. For example, "Can't open '{'{0}'}'" with insert x formats and restores to
        // "Can't open {x}".
        StringBuffer buffer = new StringBuffer(64);
        boolean done = false;
        while (!done)
        {
            if (message.indexOf("'{'") >= 0 && (message.indexOf("'}'") < 0 || message.indexOf("'{'") < message.indexOf("'}'")))
            {
                int i = message.indexOf("'{'");
                buffer.append(message.substring(0,i).replace('\'',(char)0xFFFF));
                buffer.append("'{'");
                message = message.substring(i+3); 
            }
            else if (message.indexOf("'}'") >= 0)
            {
                int i = message.indexOf("'}'");
                buffer.append(message.substring(0,i).replace('\'',(char)0xFFFF));
                buffer.append("'}'");
                message = message.substring(i+3); 
            }
            else 
            {
                buffer.append(message.replace('\'',(char)0xFFFF));
                done = true;
            }
        }                              
        
        return buffer.toString();
        
   }

/**
 * Returns the previously formatted message to its original contents.
 *
 *     <BR>
 *     Internal use only
 *
 *     @param message
 * @return String
 */
   private static final String postFormatMessage(String message)
   {
      // This also turns any U+FFFF that arrived through the inserts into an apostrophe.
      return message.replace((char)0xFFFF,'\'');
   }

/**
 * A user friendly way of getting the resource bundle and  message key information about a message.
 *
 * @return String
 */
   public String getMessageIdentifier ()
    {
    return (this.resourceBundle+"/"+this.messageKey);
    }

/**
 * This method is used to pre-process args and replace
 * objects that need to be converted to a String. arg[i] objects
 * which aren't Strings or one of the known Objects
 * that MessageFormat.format can handle, must be converted to a String
 * before formatting.
 *
 * @param args
 * @param locale
 */
protected static void preProcessArgs(Object[] args, Locale locale) {
	// Works in place, so callers pass a copy. LocalizableMessage inserts are localized in the same
	// locale. Nulls and the types MessageFormat formats itself are kept as they are. Everything
	// else becomes its toString.
	if (args != null) {
		for (int i = 0; i < args.length; i++) {
         
			if (args[i] != null) {
				if (args[i] instanceof LocalizableMessage){
					args[i] = ((LocalizableMessage) args[i]).getLocalizedMessage(locale);
				}
				else if (    (!(args[i] instanceof String)) &&
							 (!(args[i] instanceof ChoiceFormat))  &&
							 (!(args[i] instanceof Number))  &&
							 (!(args[i] instanceof Date))      ) {
	                  
						 args[i] = args[i].toString();
				}
			}
		}
	}
}

   protected void setLocalizedMessage(String resourceBundle, String messageKey, Object[] textInserts) {
      this.resourceBundle = resourceBundle;
      this.messageKey = messageKey;
      this.textInserts = textInserts;
      // Clears the cached evolvable inserts so the next writeExternal rebuilds them from the new
      // inserts.
      this.modifiedTextInserts = null;
   }

   
   /** 
    * This method will return the value of the String representation of the localized message.
    */
   public String toString(){
      return getLocalizedMessage();
   }
   
   private static Cache getCache()
   {
       // Properties are reread on every call until a cache exists, which also refreshes the
       // summary interval. A size of zero or less therefore means no caching and a property read
       // for each message. If the properties cannot be read, the size defaults to 50.
       if (cache == null)
       {
           int cacheSize = 0;
           try {
        	   WTProperties localProps = WTProperties.getLocalProperties();
               cacheSize = localProps.getProperty( "wt.message.cache.size", 25 );
               cacheSummaryInterval = localProps.getProperty( "wt.message.cache.summaryInterval", 0 );
           }
           catch (Exception ignore) {
        	   cacheSize = 50;
           }
   
           if (cacheSize > 0)
           {
               // the cache is created only once
               synchronized(WTMessage.class) {
                   // Rechecked under the lock so that concurrent first calls create only one
                   // Cache.
                   if (cache == null) {
                       cache = new Cache( cacheSize );
                   }
               }
           }
       }
   
       return cache;
   }
   
   /**
    * Cache key made of the message pattern (compared by identity) and the
    * resolved text inserts (compared by equality).
    */
   static class CacheKey
   {
       private String msg;
       private Object[] args;
       
   
       CacheKey(String msg, Object[] args)
       {
           this.msg = msg;
           this.args = args;
       }
   
       public int hashCode()
       {
           // Only the pattern's identity is hashed. Keys with equal inserts but different pattern
           // instances never match.
           return System.identityHashCode(msg);
       }
   
       public boolean equals(Object obj)
       {
           if( obj instanceof CacheKey )
           {
               CacheKey ckn = (CacheKey)obj;
               if( this.msg == ckn.msg )
               {
                   // Two null insert arrays match, and a null array never matches a non-null one.
                   // Otherwise elements are compared with equals, and a null element matches only
                   // a null.
                   if( this.args == null && ckn.args == null )
                   {
                       return true;
                   }

				   if( this.args == null || ckn.args == null )
				   {
					   return false;
				   }
            
				   if( this.args.length == ckn.args.length )
				   {
					   for( int i = this.args.length-1;i >= 0; i-- )
					   {
						   Object checka = this.args[i];
						   if( checka != null )
						   {
							   if( checka.equals( ckn.args[i] ) == false )
							   {
								   return false;
							   }
						   }
						   else if( ckn.args[i] != null )
						   {
							   return false;
						   }
					   }
	
					   // The two arrays are equivalent, we have a match !
					   return true;
				   }
				   
			   }
           }
   
           return false;
       }
   
   }
   
   /**
    * Two WTMessages are considered equal if their toString() values are the same.
    */
   public boolean equals(Object obj)
   {
	    if (obj instanceof WTMessage){
	         // Renders both messages in the current context locale, so messages with different
	         // keys are equal when their texts coincide.
	         return ((WTMessage)this).toString().equals(((WTMessage)obj).toString());
	    }
	    else{
	         return false;
	    }
   }

   /**
    * Hashes the toString() value, consistent with equals.
    */
   public int hashCode()
   {
        return toString().hashCode();
   }
   
   /**
    * If entries of the textInserts array are Windchill versions of EnumeratedType or EvolvableAdaptable,
    * then substitute the  evolvable equivalent.    
    */
   private Object[] makeTextInsertsEvolvable(Object[] textInserts) {
       Object[] modifiedTextInserts = null;
       if (textInserts != null) {
           // Works on a copy so the caller's textInserts never hold wrapper objects.
           modifiedTextInserts = Arrays.copyOf(textInserts, textInserts.length);
           for (int i=0; i<textInserts.length; i++) {
               if (textInserts[i] instanceof wt.meta.EnumeratedType) {
                   modifiedTextInserts[i] = new EvolvableEnumTypeWrapper((wt.meta.EnumeratedType)textInserts[i]);
               } else if (textInserts[i] instanceof EvolvableAdaptable) {
                   modifiedTextInserts[i] = ((EvolvableAdaptable)textInserts[i]).toEvolvable();
               }
           }
           
       }    
       return modifiedTextInserts;
   }
   
   
   /**
    * Throws ClassCastException for anything other than a WTMessage. A null rendering sorts as the
    * empty string.
    */
   public int compareTo(Object obj){
        String objStr = "";
        if (((WTMessage)obj).getLocalizedMessage() != null){
            objStr = ((WTMessage)obj).getLocalizedMessage().toString();
        }
        String thisStr = "";
        if(getLocalizedMessage() != null){
           thisStr = getLocalizedMessage().toString(); 
        }
       return thisStr.compareTo(objStr);
   }
}
