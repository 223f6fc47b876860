package wt.ixb.publicforhandlers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;

/**
 * The ContentOnlyHandlersManager class reads a class registry (.xml) file which maps classes
 * to their ContentOnly export handlers. Classes without an own entry use the handler of their
 * nearest registered superclass or interface.
 * 
 * Instances of the handlers are created using reflection.
 * Import is not supported in the content only context.
 */
public class ContentOnlyHandlersManager extends ContextSensitiveIxbHandlersManager
{
   /**
    * File.separator makes the registry directory path platform-specific.
    */
   private static final String CONTENT_ONLY_HANDLER_DIRNAME = "content_only" + File.separator + "classHandlers";
   
   private static final String TAG_CONTENT_ONLY_ROOT = "contentOnlyHandlersRegistry";
   private static final String TAG_CONTENT_ONLY_CLASS_HANDLER = "classContentOnly";
   private static final String TAG_HANDLER = "handler";
   private static final String TAG_CONTENT_ONLY_HANDLER = "contentOnlyHandler";
   private static final String TAG_CLASS = "class";
   
   /*
    * Maps the classes listed in the registry to their ContentOnly handler classes.
    */
   private HashMap<Class, Class> contextObjVsHandler = new HashMap<>();

   /**
    * Creates a context sensitive IXB handler manager
    *
    * @param imported ExpImporter
    */
   public ContentOnlyHandlersManager(ExpImporter imported) throws WTException
   {
      super(imported);
      // Loads the inherited handler info; the content-only mapping itself is built lazily in
      // initialize().
      initIxbHandlersInfo();
   }

   /**
    * Creates a context sensitive IXB handler manager
    *
    */
   public ContentOnlyHandlersManager() throws WTException
   {
      initIxbHandlersInfo();
   }

   /**
    * Returns the <code>InputStream</code> for the content only ixb registry file.
    *
    * @return <code>InputStream</code> of the registry file.
    * @exception <code>WTException</code> wrapping java.io.FileNotFoundException.
    */
   @Override
   public InputStream getMapInputStream() throws WTException
   {
      try
      {
         return IxbHndHelper.getSetupFileInputStream("handlersRegistry.Path",
               CONTENT_ONLY_HANDLER_DIRNAME, "xml");
      }
      catch (FileNotFoundException e)
      {
         throw new WTException(e);
      }
   }

   /**
    * Returns new Handler Tag
    *
    * @return String  new Handler Tag
    */
   @Override
   public String getNewHandlerTag()
   {
      return TAG_CONTENT_ONLY_HANDLER;
   }

   /**
    * Returns original Handler Tag
    *
    * @return String   original Handler Tag
    */
   @Override
   public String getOriginalHandlerTag()
   {
      return TAG_HANDLER;
   }

   /**
    * Returns Parent Tag (with context information)
    *
    * @return String tag the parent tag
    */
   @Override
   public String getParentTag()
   {
      return TAG_CONTENT_ONLY_CLASS_HANDLER;
   }

   /**
    * Returns Root Tag
    *
    * @return String tag the root tag
    */
   @Override
   public String getRootTag()
   {
      return TAG_CONTENT_ONLY_ROOT;
   }

   /**
    * Returns the valid handler type
    *
    * @return Class valid handler type
    */
   @Override
   public Class getValidHandlerType()
   {
      return ClassExporterImporter.class;
   }
   
   /**
    * Returns the valid handler types
    *
    * @return Class Valid Handler Types
    */
   @Override
   public Class[] getValidHandlerTypes()
   {
      return new Class[] {ClassExporter.class};
   }
   
   /**
    * Checks if in context
    *
    * @return true is context is content only
    */
   @Override
   public boolean isInContext() throws WTException
   {
      return IxbHndHelper.isContentOnlyContext(expImporter);
   }
   
   /**
    * Creates the ClassExporter's instance basing on the ClassExporterImporter caller
    *
    * @param caller the caller object provided to getClassExporterInstance
    */
   @Override
   public ClassExporter getClassExporterInstance(Class caller) throws Exception
   {
      // initialize() does its work only while classHandlersInfo is null, so after the first
      // successful load this is just a lookup.
      initialize();
      // Keys are the handler classes taken from getExportHandlersInfo() values, not the exported
      // object classes.
      Class handlerClass = (Class)classHandlersInfo.get(caller);
      if(handlerClass != null)
         return (ClassExporter)handlerClass.newInstance();
      else
         return null;
   }
   
   /**
    * Import is not supported in the content only context; always throws.
    *
    * @param caller the caller object provided to getElementImporterInstance
    */
   @Override
   public ElementImporter getElementImporterInstance(Class caller) throws Exception
   {
      throw new WTException("content_only_import_not_supported");
   }

   /**
    * Reads the content only registry and maps each export handler to the ContentOnly handler
    * of its class or of the nearest registered superclass or interface.
    *
    * @exception <code>WTException</code>
    */
   @Override
   protected void initialize() throws WTException
   {
      // classHandlersInfo is assigned only after the registry stream opened. A failed open leaves
      // it null, so the load is retried on the next call.
      if (classHandlersInfo != null)
         return;

      InputStream in = null;
      
      try
      {
         in = getMapInputStream();
      }
      catch (Exception ex)
      {
         LogHelper.userError("12");
         return;
      }

      IxbDocument map;
      try
      {
         map = IxbHelper.newIxbDocument(in, false);
      }
      finally
      {
         try
         {
            in.close();
         }
         catch (IOException ioe)
         {
         }
      }
      classHandlersInfo = new Hashtable<>();
      IxbElement root = map.getRootElement();

      // With a wrong root tag the table stays empty but non-null. Every later lookup returns null,
      // and the registry is not read again.
      if(!root.getTag().equals(getRootTag()))
         return;

      for (Enumeration rel = root.getElements(); rel.hasMoreElements();)
      {
         String callerName = null;
         String handlerName = null;

         IxbElement ele = (IxbElement)rel.nextElement();
         String tag = ele.getTag();

         // A registry entry whose class or handler cannot be loaded is logged and skipped; the
         // remaining entries still load.
         try
         {
            // Elements with any other tag are ignored.
            if (tag.equals(getParentTag()))
            {
              callerName = ele.getValue(TAG_CLASS);
              handlerName = ele.getValue(getNewHandlerTag());
              
              Class clazz = Class.forName(callerName);
              Class handler = Class.forName(handlerName); 
              // If a class is listed twice, the later entry replaces the earlier one.
              contextObjVsHandler.put(clazz, handler);
            }
         }
         catch (Exception e)
         {
            LogHelper.userError("9",e.getLocalizedMessage());
         }
      }
      
      Hashtable classExportersInfo = getExportHandlersInfo();
      
      for(Object caller : classExportersInfo.keySet())
      {
            // Export handler keys are encoded strings. Keys that do not decode to a class get no
            // content-only handler.
            Class callerClass = decodeKey((String) caller);
            
            if(callerClass == null)
              continue;
          
            // The list starts with the class itself, then walks ancestors breadth-first, so the
            // break below picks the closest registered entry. The class's own entry wins over
            // those of its supertypes.
            Vector classList = getAllClasses(callerClass);
            
            //Use the handler registered for the nearest matching class or interface
            for(Object classCaller : classList)
            {
               if(contextObjVsHandler.containsKey(classCaller))
               {
                  classHandlersInfo.put(classExportersInfo.get(caller),contextObjVsHandler.get(classCaller));
                  break;
               }
            }
      }
   }
   
   
   /**
    * Get the list of the provided class (obj) with all its superclasses and interfaces.
    * 
    * @param obj
    * @return list with the superclasses and interfaces.
    */
   private Vector getAllClasses(Object obj)
   {
      Vector allClasses = new Vector();

      // With no object, only java.lang.Object is looked up.
      if(obj == null)
      {
         try
         {
            String str = "java.lang.Object";
            Class clazz = Class.forName(str);
            allClasses.addElement(clazz);
         }
         catch(ClassNotFoundException cnfx)
         {
         }
      }
      else
      {
         // A Class argument is walked as given; any other object is walked from its runtime class.
         if(obj instanceof Class)
            getAllSuperClasses((Class)obj, allClasses);
         else
            getAllSuperClasses(obj.getClass(), allClasses);
      }
      return allClasses;
   }

   private void getAllSuperClasses(Class clazz,  Vector superClasses)
   {
      Class child;
      Class parent;
      
      superClasses.addElement(clazz);
      
      // The list grows during the loop, which makes this a breadth-first walk that ends when no
      // new types are added. Example: C extends B implements I, and B implements J, gives [C, B,
      // I, Object, J]. A handler registered for Object is therefore found before one registered
      // for J.
      for(int i = 0; i < superClasses.size(); i++)
      {
         child = (Class)superClasses.elementAt(i);
         parent = child.getSuperclass();

         if(parent != null)
            superClasses.addElement(parent);
         
         Class[] interfaces = child.getInterfaces();

         for(int j = 0; j < interfaces.length; j++)
         {
            // Interfaces can be reached through several paths, so duplicates are skipped.
            // Superclasses come only from the single superclass chain and need no check.
            if(false == superClasses.contains(interfaces[j]))
               superClasses.addElement(interfaces[j]);
         }         
      }
   }   
}
