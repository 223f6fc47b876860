package wt.load;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import wt.content.Aggregate;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 Loader used when the attribute "class" is assigned the value
 LoadContent.  The expected value of "method" is one of these:

 <p>setDefaultDirectory
 <p>setDefaultURL
 <p>createPrimary
 <p>createContentURL
 <p>createContentFile
 <p>replaceContentFile
 <p>createAggregate
 <p>createAggregateFile
 <p>createAggregateURL

 */

public class LoadContent {

   /**
    * Not read anywhere in this class.
    */
   private static final String RESOURCE = "wt.load.loadResource";
   private static final String CLASSNAME = LoadContent.class.getName();

	/**
	 * Resolved once when the class loads; a failure here surfaces as ExceptionInInitializerError,
	 * so every loader method in this class is unusable until the properties can be read.
	 */
	private static final String WT_HOME;
	private static final String LOAD_FILE_DIR;
	private static final String DEFAULT_DIRECTORY;

	/**
	 * These keys name entries in the LoadServerHelper cache that carry state from one load-file
	 * row to the next, so the order of rows in the load file decides which holder, aggregate and
	 * role a call acts on.
	 */
	private static String current_ch_key = "Current ContentHolder";
	private static String current_agg_key = "Current Aggregate";
	private static String current_role_key = "Current Role";

	private static String default_dir_key = "Default Directory";
	private static String default_url_key = "Default URL";

	static {
		try {
			WTProperties prop = WTProperties.getLocalProperties();
			// Falls back to a fixed install path when wt.home is unset; LOAD_FILE_DIR and
			// DEFAULT_DIRECTORY are both built from this value.
			WT_HOME = prop.getProperty("wt.home", "c:\\Windchill");
			LOAD_FILE_DIR = prop.getProperty("wt.loadFiles", WT_HOME + File.separator + "loadFiles");
			// Used as the second place to look for relative file paths when no default directory
			// has been cached.
			DEFAULT_DIRECTORY = LOAD_FILE_DIR + File.separator + "content";
		} catch (Throwable t) {
			System.err.println("Error reading install parameters");
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

   /**
    * Set the default directory to a specified directory.
    * @param parameters hashtable of values passed in via load file
    * @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
   public static boolean setDefaultDirectory( Hashtable parameters, Hashtable hidden, Vector messages ) {
      boolean success = true;
      try {
         // remove existing value in cache
         LoadServerHelper.removeCacheValue(default_dir_key);

         // read specified directory
         String specified = (String) LoadServerHelper.getValue("defaultDirectory", parameters, hidden, 0);
         if ( specified == null ) {
            success = false;
         }
         if (!success) {
            return success;
         }

         WTProperties wtprop = WTProperties.getLocalProperties();
	      // Property references in the value are expanded before the directory check, so the error
	      // message prints both the raw and the expanded form.
	      String directory = wtprop.substitute(specified);

	      // An empty result is the way to switch the default directory off; later file lookups
	      // then go back to the substituted path and DEFAULT_DIRECTORY.
	      if  (directory.length() == 0 )  {
		      LoadServerHelper.removeCacheValue(default_dir_key);
		      return true;
	      }

         File tmp = new File(directory);
         // Only an existing directory is cached; a plain file or a missing path fails the row and
         // leaves no default.
         if (tmp.isDirectory()) {
            LoadServerHelper.setCacheValue(default_dir_key, directory);
         } else {
            LoadServerHelper.printMessage("Error - Default directory not recognized as a directory <" + specified +  "> <"+ directory +  ">.");
            return false;
         }
      } catch (WTException wte) {
         LoadServerHelper.printMessage("Error detected in setDefaultDirectory");
         wte.printStackTrace();
         return false;
      } catch (IOException ioe) {
         LoadServerHelper.printMessage("Error detected in setDefaultDirectory");
         ioe.printStackTrace();
         return false;
      }

      return true;
   }

   /**
    * Set the default URL to a specified URL.
    * @param parameters hashtable of values passed in via load file
    * @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
   public static boolean setDefaultURL( Hashtable parameters, Hashtable hidden, Vector messages ) {
      boolean success = true;
      try {
         // remove existing value in cache
         LoadServerHelper.removeCacheValue(default_url_key);
         String url = (String) LoadServerHelper.getValue("defaultURL", parameters, hidden, 0);
         if(url == null) success = false;
         if(!success) return success;
         // Cached as given; later URLs are built by plain concatenation, so any separator between
         // prefix and link must be part of one of the two strings.
         LoadServerHelper.setCacheValue(default_url_key, url);
      } catch (WTException wte) {
         LoadServerHelper.printMessage("Error detected in setDefaultURL");
         wte.printStackTrace();
         return false;
      }
      return true;
   }


   /**
    * Create the primary content for the current FormatContentHolder context.
    * The type of content (ApplicationData,  URLData or Aggregate ) is
    * specified in the parameters hashtable.
    * @param parameters hashtable of values passed in via load file
    * @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
   public static boolean createPrimary( Hashtable parameters, Hashtable hidden, Vector messages ) {
      boolean            success = true;
      try {
         // get primary content type
         String type = (String) LoadServerHelper.getValue("primarycontenttype", parameters, hidden, 1);
         if ( type == null ) {
            success = false;
         }

	      if (!success) {
		      return success;
	      }

	      // The role is set before dispatch so that the create method called next picks it up from
	      // the cache, applies it and removes it.
	      LoadServerHelper.setCacheValue(current_role_key, "PRIMARY") ;

	      // A failed content creation clears the role from the cache and fails the row before the
	      // holder format update.
	      if ( type.equals("URLData")) {
		      success = createContentURL( parameters, hidden, messages );
	      }
	      else if ( type.equals("ApplicationData")) {
		      success = createContentFile( parameters, hidden, messages );
	      }
	      else if ( type.equals("Aggregate")) {
		      success = createAggregate ( parameters, hidden, messages );
	      }
         else  throw new WTException("Undefined primary content class");
         if (!success) {
            LoadServerHelper.removeCacheValue(current_role_key);
            return false;
         }

         LoadServerHelper.printMessage("Note - added Primary content to Document");
	      FormatContentHolder fch = (FormatContentHolder) LoadServerHelper.getCacheValue(current_ch_key);
         // The holder is cast to FormatContentHolder here, so a primary can only be finished on a
         // holder of that type; the updated holder replaces the cached one.
         fch = ContentServerHelper.service.updateHolderFormat(fch);
         LoadServerHelper.setCacheValue(current_ch_key, fch);
      }  catch (PropertyVetoException e) {
         LoadServerHelper.printMessage("Error detected in createPrimary");
         e.printStackTrace();
         return false;
      }  catch (WTException wte) {
         LoadServerHelper.printMessage("Error detected in createPrimary");
         wte.printStackTrace();
         return false;
      }
      return true;
   }

    /**
    * Add a URL content to the specified content holder
    * @param parameters hashtable of values passed in via load file
    *  @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
    public static boolean createContentURL(  Hashtable parameters,
                           Hashtable hidden,
                           Vector messages
                           ) {
        boolean success = true;
        try {
            // get content holder
            ContentHolder ch = (ContentHolder) LoadServerHelper.getCacheValue(current_ch_key);
            if ( ch == null ) {
               LoadServerHelper.printMessage("createContentURL:  Error no content holder current to add URL to.");
               return false;
            }
            // get content items
            String user = (String) LoadServerHelper.getValue("user", parameters, hidden, 1);

		      // First look for parameter linkTo.  If it is not found, then
            //look for parameter path.
		      String linkTo = (String) LoadServerHelper.getValue("linkTo", parameters, hidden, 1);

		      // linkTo takes precedence; path is read only when linkTo is absent, and only path is
		      // a required parameter for getValue.
		      if( linkTo == null) linkTo = (String)LoadServerHelper.getValue("path", parameters, hidden, 0);

            String description = (String) LoadServerHelper.getValue("contdesc", parameters, hidden, 0);
            String role = (String) LoadServerHelper.getCacheValue(current_role_key);

            if (( linkTo == null)) {
               success = false;
            }
            if (!success) { return success; }

            String url = null;
				String dfu = (String)LoadServerHelper.getCacheValue(default_url_key);
            if(dfu == null)
	            url = linkTo;
	         else
	            url = dfu + linkTo;

            // The principal is switched before the content object is created and stored, so the
            // new item is written as that user.
            LoadServerHelper.changePrincipal(user);
            URLData newcontent = null;
				// For the PRIMARY role an existing URL primary is reused instead of adding a
				// second one.
				newcontent = createOrReuseURLData(ch, role);

            newcontent.setUrlLocation(url);
            newcontent.setDescription( description );
				LoadServerHelper.printMessage("Setting DisplayName as " + url +".");
            newcontent.setDisplayName( url );
            if ( role != null ) {
               newcontent.setRole( ContentRoleType.toContentRoleType(role) );
               // The role is consumed here, so it applies to this one item only and a following
               // row without a role gets the default.
               LoadServerHelper.removeCacheValue(current_role_key);
            }
            newcontent = (URLData) ContentServerHelper.service.updateContent( ch, newcontent );
            messages.addElement("Type = Content URL, Identity = " + newcontent.getUrlLocation());
            // The holder is put back in the cache so the next row works on the same holder.
            LoadServerHelper.setCacheValue(current_ch_key, ch);
            LoadServerHelper.printMessage("Note - added URL content to Document of type " + ch.getConceptualClassname());
        } catch (WTException wte) {
            LoadServerHelper.printMessage("Error detected in createContentURL");
            wte.printStackTrace();
            return false;
        }  catch (PropertyVetoException e) {
            LoadServerHelper.printMessage("Error detected in createContentURL");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the holder's current primary when the role is PRIMARY and that primary is a URLData;
     * in every other case a new URLData is created on the holder.
     */
    private static URLData createOrReuseURLData (ContentHolder ch, String role)
    throws WTException, PropertyVetoException {
    	    URLData newcontent = null;

    	    if (role != null && role.equals("PRIMARY") ) {
    	    	 ContentItem oldContent = null;
	         if (ch instanceof FormatContentHolder) {

		         // Contents are loaded on the holder before getPrimary reads the primary from it.
		         ch = ContentHelper.service.getContents (ch);
	            oldContent  = ContentHelper.getPrimary((FormatContentHolder) ch);
	         }
             // A primary of another kind, for example a file, is not reused, and a new URLData is
             // returned in its place.
             if (oldContent != null  && oldContent instanceof URLData )  {
		    	  System.out.println ("createContentURL: replace old primary content");
		          newcontent = (URLData) oldContent;
             }
    	    }
    	    if (newcontent == null) {
               	newcontent = URLData.newURLData (ch);
	    }

	    return newcontent;
    }



   /**
    * Add a content item to the current ContentHolder context.
    * @param parameters hashtable of values passed in via load file
    *  @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
   public static boolean createContentFile(  Hashtable parameters,
                                             Hashtable hidden,
                                             Vector messages
   ) {
      return createContentFile (parameters, hidden, messages, false);
   }

   /**
    * Like createContentFile, but a non-primary file whose name matches an existing ApplicationData
    * on the holder updates that item instead of adding a new one.
    */
   public static boolean replaceContentFile(  Hashtable parameters,
                                             Hashtable hidden,
                                             Vector messages
   ) {
      return createContentFile (parameters, hidden, messages, true);
   }


   private static boolean createContentFile(  Hashtable parameters,
                                               Hashtable hidden,
                                               Vector messages,
                                               boolean replace
   ) {
      boolean success = true;
      try {
         WTProperties prop = WTProperties.getLocalProperties();
         ApplicationData adata = null;

         // get content holder
         ContentHolder ch = (ContentHolder) LoadServerHelper.getCacheValue(current_ch_key);
         if ( ch == null ) {
            LoadServerHelper.printMessage("createContentFile:  Error no content holder current to add File to.");
            return false;
         }

         // get content items
         String user = (String) LoadServerHelper.getValue("user", parameters, hidden, 1);
         String path = (String) LoadServerHelper.getValue("path", parameters, hidden, 0);
         String description = (String) LoadServerHelper.getValue("contdesc", parameters, hidden, 1);
         String role = (String) LoadServerHelper.getCacheValue(current_role_key);

	      System.out.println ("createContentFile: current role = "+ role);

         if (( path == null)) {
            success = false;
         }
         if (!success) { return success; }
         LoadServerHelper.changePrincipal(user);

         String filename = null;
         String dir = null;

         // Lookup order: with a cached default directory only that directory is tried; without
         // one, the substituted path itself and then DEFAULT_DIRECTORY joined with the raw path
         // are tried.
         String dfd = (String)LoadServerHelper.getCacheValue(default_dir_key);

         if (dfd == null) {
            String path2 = prop.substitute(path);
            File TestPath2 = new File(path2);
            if (TestPath2.canRead()) {
               filename = path2;
               // Despite its name, dir holds the last name element of the file, which is the name
               // matched against existing items when replacing.
               dir = TestPath2.getName();
            } else {
               // The raw path is used here, not the substituted one, so property references are
               // not expanded in this fallback.
               String path1 = DEFAULT_DIRECTORY  + File.separator + path;
               File TestPath1 = new File(path1);
               if (TestPath1.canRead()) {
                  filename = path1;
                  dir = TestPath1.getName();
               } else {
                  LoadServerHelper.printMessage("createContentFile:  Error finding file to add.");
                  LoadServerHelper.printMessage("Looked for at following expanded path = <" + path1 + ">");
               }
            }
         } else {
            String path3 = dfd  + File.separator + path;

            File TestPath3 = new File(path3);
            if (TestPath3.canRead()) {
               filename = path3;
               dir = TestPath3.getName();
            } else {
               LoadServerHelper.printMessage("createContentFile:  Error finding file to add.");
               LoadServerHelper.printMessage("Looked for at following path default directory + path = <" + path3 + ">");
            }
         }
         // Any lookup failure has already been reported above; the row just fails here.
         if ( filename == null) {
           return false;
         }
  		//Look for old primary content
	    	ContentItem oldContent = null;

	   	// A PRIMARY role takes precedence over replace, so a primary row never runs the name
	   	// search below.
	   	if (role != null && role.equals("PRIMARY") ) {
	         if (ch instanceof FormatContentHolder) {

			 ch = ContentHelper.service.getContents (ch);
	         oldContent  = ContentHelper.getPrimary((FormatContentHolder) ch);
	         }
             if (oldContent != null  && oldContent instanceof ApplicationData )  {
		     System.out.println ("createContentFile: replace old primary content");
         	 adata = (ApplicationData) oldContent;
            }
         } else if (replace) {

	      	ch = ContentHelper.service.getContents (ch);
	      	Vector vc = ContentHelper.getContentList (ch);
	      	int size = vc.size();
	      	boolean recordEnd = false;

	      	// Stops at the first ApplicationData with the same file name; later duplicates are
	      	// left unchanged.
	      	for (int i = 0; i < size && ! recordEnd ; i++) {
	      		ContentItem ir = (ContentItem) vc.elementAt (i);
	   			if (ir instanceof ApplicationData &&
				    ((ApplicationData) ir).getFileName().equals (dir) ) {
	      			adata = (ApplicationData)ir;

	   			recordEnd = true;
	      		}
	      	}
        }
      	// A new item is added when nothing was found to reuse, including a replace with no
      	// matching name.
      	if (adata == null) {
      		System.out.println ("createContentFile: create new content");
      		adata =  ApplicationData.newApplicationData ( ch);
	    }
         System.out.println ("LoadContent: adding file ... ");

         if ( role != null ) {
            adata.setRole( ContentRoleType.toContentRoleType(role) );
            LoadServerHelper.removeCacheValue(current_role_key);
         }
         // A null description leaves a reused item's existing description as it is.
         if ( description != null )  adata.setDescription( description );
         // The file at filename is uploaded as this item's content; IO errors are caught below and
         // fail the row.
         adata = (ApplicationData) ContentServerHelper.service.updateContent( ch, adata, filename );
         LoadServerHelper.setCacheValue(current_ch_key, ch);
         messages.addElement("Type = Content Item, Identity = " + adata.getFileName());
         System.out.println ("Note - added file content to Document of type " + ch.getConceptualClassname());
      } catch (WTException wte) {
         LoadServerHelper.printMessage("Error detected in createContentFile");
         wte.printStackTrace();
         return false;
      } catch (PropertyVetoException e) {
         LoadServerHelper.printMessage("Error detected in createContentFile");
         e.printStackTrace();
         return false;
      } catch (FileNotFoundException e) {
         LoadServerHelper.printMessage("Error detected in createContentFile");
         e.printStackTrace();
         return false;
      } catch (IOException e) {
         LoadServerHelper.printMessage("Error detected in createContentFile");
         e.printStackTrace();
         return false;
      }
      return true;
   }

   /**
    * Add an aggregate to the current ContentHolder context.
    * @param parameters hashtable of values passed in via load file
    *  @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
   public static boolean createAggregate(  Hashtable parameters,
                                           Hashtable hidden,
                                           Vector messages
   ) {
      boolean success = true;
      try {
         WTProperties prop = WTProperties.getLocalProperties();
         Aggregate aggregate = null;

         // get content holder
         ContentHolder ch = (ContentHolder) LoadServerHelper.getCacheValue(current_ch_key);
         if ( ch == null ) {
            LoadServerHelper.printMessage("createAggregate:  Error no content holder current to add File to.");
            return false;
         }

         // get content items
         String user = (String) LoadServerHelper.getValue("user", parameters, hidden, 1);
         String path = (String) LoadServerHelper.getValue("path", parameters, hidden, 0);
         String format = (String) LoadServerHelper.getValue("format", parameters, hidden, 0);
         // The value is read but not kept, so no description is set on the aggregate.
         LoadServerHelper.getValue("contdesc", parameters, hidden, 1);

         if (( path == null)) {
            success = false;
         }
         if (( format == null)) {
            success = false;
         }
         if (!success) { return success; }
         LoadServerHelper.changePrincipal(user);

         String filename = null;
         String dir = null;
         String dfd = (String)LoadServerHelper.getCacheValue(default_dir_key);

         // Unlike file content, the path is not checked for readability, so filename is never null
         // and the null check below never returns.
         if (dfd == null) {
            String path2 = prop.substitute(path);
            File TestPath2 = new File(path2);
            filename = path2;
            dir = TestPath2.getName();
         } else {
            String path3 = dfd  + File.separator + path;
            File TestPath3 = new File(path3);
            filename = path3;
   	        dir = TestPath3.getName();
         }

          if (filename == null) {
            return false;}

         aggregate =  Aggregate.newAggregate ( ch);

         System.out.println ("LoadContent: adding aggregate ... ");
         aggregate.setUploadedFromPath(filename);
                  aggregate.setFileName(dir);
         aggregate.setFormatName(format);

         String role = (String) LoadServerHelper.getCacheValue(current_role_key);
         if ( role != null ) {
            aggregate.setRole( ContentRoleType.toContentRoleType(role) );
            LoadServerHelper.removeCacheValue(current_role_key);
         }
         aggregate = (Aggregate) ContentServerHelper.service.updateContent( ch, aggregate );
         LoadServerHelper.setCacheValue(current_ch_key, ch);
         // Becomes the target for following createAggregateFile and createAggregateURL rows until
         // another aggregate is created.
         LoadServerHelper.setCacheValue(current_agg_key, aggregate);
         messages.addElement("Type = Content Item, Identity = " + aggregate.getFileName());
         System.out.println ("Note - added aggregate to Document of type " + ch.getConceptualClassname());
      } catch (WTException wte) {
         LoadServerHelper.printMessage("Error detected in createAggregate");
         wte.printStackTrace();
         return false;
      } catch (PropertyVetoException e) {
         LoadServerHelper.printMessage("Error detected in createAggregate");
         e.printStackTrace();
         return false;
      } catch (FileNotFoundException e) {
         LoadServerHelper.printMessage("Error detected in createAggregate");
         e.printStackTrace();
         return false;
      } catch (IOException e) {
         LoadServerHelper.printMessage("Error detected in createAggregate");
         e.printStackTrace();
         return false;
      }
      return true;
   }

    /**
    * Add a content item to the current aggregate context.  This aggregate context
    * is set when an aggregate object is created using the createAggregate method.
    * @param parameters hashtable of values passed in via load file
    *  @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
    public static boolean createAggregateFile(  Hashtable parameters,
                           Hashtable hidden,
                           Vector messages
                           ) {
        boolean success = true;
        try {
            WTProperties prop = WTProperties.getLocalProperties();

            // get content holder
            ContentHolder ch = (ContentHolder) LoadServerHelper.getCacheValue(current_ch_key);
            if ( ch == null ) {
               LoadServerHelper.printMessage("createContentFile:  Error no content holder current to add File to.");
               return false;
            }

            // get aggregate
            Aggregate aggregate = (Aggregate) LoadServerHelper.getCacheValue(current_agg_key);
            if ( aggregate == null ) {
               LoadServerHelper.printMessage("createContentFile:  Error no aggregate current to add File to.");
               return false;
            }

            // get content items
            String user = (String) LoadServerHelper.getValue("user", parameters, hidden, 1);
            String path = (String) LoadServerHelper.getValue("path", parameters, hidden, 0);

            if (( path == null)) {
               success = false;
            }
            if (!success) { return success; }
            LoadServerHelper.changePrincipal(user);

            String filename = null;
            String dfd = (String)LoadServerHelper.getCacheValue(default_dir_key);

            // The same lookup order as createContentFile; only the message text is shared with it.
            if (dfd == null) {
               String path2 = prop.substitute(path);
               File TestPath2 = new File(path2);
               if (TestPath2.canRead()) {
                  filename = path2;
               } else {
                  String path1 = DEFAULT_DIRECTORY  + File.separator + path;
                  File TestPath1 = new File(path1);
                  if (TestPath1.canRead()) {
                     filename = path1;
                  } else {
                     LoadServerHelper.printMessage("createContentFile:  Error finding file to add.");
                     LoadServerHelper.printMessage("Looked for at following expanded path = <" + path1 + ">");
                  }
               }
            } else {
               String path3 = dfd  + File.separator + path;
               File TestPath3 = new File(path3);
               if (TestPath3.canRead()) {
                  filename = path3;
               } else {
                  LoadServerHelper.printMessage("createContentFile:  Error finding file to add.");
                  LoadServerHelper.printMessage("Looked for at following path default directory + path = <" + path3 + ">");
               }
            }
   	       if (filename == null) { return false;}

            // Always a new item; files added to an aggregate are never matched against existing
            // ones.
            ApplicationData content = ApplicationData.newApplicationData ( ch);

            System.out.println ("LoadContent: adding file ... ");
            // The cached aggregate itself is not reassigned from this call before it is cached
            // again.
            content = (ApplicationData) ContentServerHelper.service.updateAggregateFile( ch, aggregate, content, filename );
            LoadServerHelper.setCacheValue(current_ch_key, ch);
            LoadServerHelper.setCacheValue(current_agg_key, aggregate);
            messages.addElement("Type = Content Item, Identity = " + content.getFileName());
            System.out.println ("Note - added file content to Document of type " + ch.getConceptualClassname());
        } catch (WTException wte) {
            LoadServerHelper.printMessage("Error detected in createAggregateFile");
            wte.printStackTrace();
            return false;
        } catch (PropertyVetoException e) {
            LoadServerHelper.printMessage("Error detected in createAggregateFile");
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            LoadServerHelper.printMessage("Error detected in createAggregateFile");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            LoadServerHelper.printMessage("Error detected in createAggregateFile");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
    * Add a URL content to the current aggregate context.  This aggregate context
    * is set when an aggregate object is created using the createAggregate method.
    * @param parameters hashtable of values passed in via load file
    *  @param hidden hashtable of hidden values
    * @param messages Vector of messages to be passed back to user
    * @return boolean true if no error occurs, otherwise false.
    */
    public static boolean createAggregateURL(  Hashtable parameters,
                           Hashtable hidden,
                           Vector messages
                           ) {
        boolean success = true;
        try {
            // get content holder
            ContentHolder ch = (ContentHolder) LoadServerHelper.getCacheValue(current_ch_key);
            if ( ch == null ) {
               LoadServerHelper.printMessage("createAggregateURL:  Error no content holder current to add URL to.");
               return false;
            }

            // get aggregate
            Aggregate aggregate = (Aggregate) LoadServerHelper.getCacheValue(current_agg_key);
            if ( aggregate == null ) {
               LoadServerHelper.printMessage("createAggregateURL:  Error no aggregate current to add File to.");
               return false;
            }

            // get content items
            String user = (String) LoadServerHelper.getValue("user", parameters, hidden, 1);
            // Unlike createContentURL, only linkTo is accepted here; there is no fallback to path.
            String linkTo = (String) LoadServerHelper.getValue("linkTo", parameters, hidden, 0);
            String description = (String) LoadServerHelper.getValue("contdesc", parameters, hidden, 0);
            if (( linkTo == null)) {
               success = false;
            }
            if (!success) { return success; }

            String url = null;
				String dfu = (String)LoadServerHelper.getCacheValue(default_url_key);
            if (dfu == null) {
	            url = linkTo;
            }  else {
	            url = dfu + linkTo;
            }
            LoadServerHelper.changePrincipal(user);
            // No role or display name is set on URLs added to an aggregate.
            URLData content = URLData.newURLData ( ch);
            content.setUrlLocation( url );
            content.setDescription( description );
            // The aggregate returned by the service replaces the cached one, so later rows add to
            // the updated aggregate.
            aggregate = (Aggregate) ContentServerHelper.service.updateAggregateURL( ch, aggregate, content );
            messages.addElement("Type = Content URL, Identity = " + content.getUrlLocation());
            LoadServerHelper.setCacheValue( current_ch_key, ch );
            LoadServerHelper.setCacheValue( current_agg_key, aggregate );
            LoadServerHelper.printMessage("Note - added URL content to Document of type " + ch.getConceptualClassname());
        } catch (WTException wte) {
            LoadServerHelper.printMessage("Error detected in createAggregateURL");
            wte.printStackTrace();
            return false;
        } catch (PropertyVetoException e) {
            LoadServerHelper.printMessage("Error detected in createAggregateURL");
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
