/*
 * Command-line checker that loads model classes named in registry files and reports problems
 * through UserMessage. main sets up properties and calls executeApp, which fills primaryModel from
 * every package in modelRegistry, from one package, or from a comma-separated class list, keeping
 * only names that pass Rule.hasInfoObject. Whole-registry runs set entireModel and cross-check the
 * descendent and association registries against modelRegistry. Other runs pull the descendents and
 * associates of the primary classes into secondaryModel. verifyModel then introspects each primary
 * class, and then loads and introspects each secondary one.
 */
package wt.introspection;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.MappedRegistry;
import wt.util.NestedProperties;
import wt.util.UserMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

public class VerifyEnvironment
{
   private static final Logger logger = LogR.getLogger(AliasDescriptor.class.getName());
   /**
    * Set only by processRegistry; it makes verifyClass report missing parents instead of
    * collecting them, and makes executeApp call verifySecondary instead of accumulateSecondary.
    */
   private boolean entireModel;
   /**
    * TreeSets keep class names sorted and drop duplicates, so a class reached twice is verified
    * once per set.
    */
   private TreeSet primaryModel = new TreeSet();
   private TreeSet secondaryModel = new TreeSet();
   private static MappedRegistry modelRegistry;

   static
   {
      try
      {
         // Loaded once, when the class is loaded, from the directory named by the
         // wt.generation.bin.dir system property; a failure only sends a message.
         modelRegistry = MappedRegistry.get("modelRegistry.properties", System.getProperty("wt.generation.bin.dir"));
      }
      catch (WTException e)
      {
         UserMessage.send("modelRegistry initialization error: " + e);
      }
   }


   public void accumulatePrimary(String classes)
   {
      // Splits on commas, e.g. "a.B,a.C" gives two candidates; each one is added only if
      // Rule.hasInfoObject accepts it.
      StringTokenizer st = new StringTokenizer(classes, ",");
      while (st.hasMoreTokens())
      {
         String classname = st.nextToken();
         if (Rule.hasInfoObject( classname , true))
         {
            primaryModel.add(classname);
         }
      }
   }

   protected void accumulateSecondary()
   {
      Iterator iterator = primaryModel.iterator();
      String classname;
      Iterator it;
      MappedRegistry descendentRegistry = null;
      MappedRegistry associationRegistry = null;
      try
      {
         descendentRegistry = MappedRegistry.get("descendentRegistry.properties");
      }
      catch (WTException wte)
      {
         UserMessage.send("*** Cannot load descendentRegistry.properties");
      }
      try
      {
         associationRegistry = MappedRegistry.get("associationRegistry.properties");
      }
      catch (WTException wte)
      {
         UserMessage.send("*** Cannot load associationRegistry.properties");
      }
      // Both registries are needed; if either failed to load, secondaryModel is left unchanged and
      // only the load message appears.
      if (descendentRegistry != null && associationRegistry != null)
      {
         while (iterator.hasNext())
         {
            classname = (String) iterator.next();
            // Every descendent and associated class name registered under a primary class joins
            // secondaryModel.
            it = descendentRegistry.values(classname);
            while (it.hasNext())
            {
               String descendent = (String) it.next();
               secondaryModel.add(descendent);
            }
            it = associationRegistry.values(classname);
            while (it.hasNext())
            {
               String associate = (String) it.next();
               secondaryModel.add(associate);
            }
         }
      }
   }

    /**
     * @param arg
     * @throws Exception
     */
   public  void executeApp(String arg) throws Exception
   {
      long b = System.currentTimeMillis();

      // No argument, "registry" in any case, or "*" selects the whole registry; a trailing "*"
      // selects one package; anything else is treated as a class list.
      if (arg == null || arg.length() == 0 || "registry".equalsIgnoreCase(arg) ||
          "*".equals(arg))
      {
         processRegistry();
      }
      else if (arg.endsWith("*"))
      {
         // The package key is whatever WTStringUtilities.trimTail leaves of the argument at '.'.
         processPackage(WTStringUtilities.trimTail(arg, '.'));
      }
      else
      {
         accumulatePrimary(arg);
      }
      // Runs after the primary set is built, because accumulateSecondary walks primaryModel.
      if (entireModel)
      {
         verifySecondary();
      }
      else
      {
         accumulateSecondary();
      }
      verifyModel();
      long e = System.currentTimeMillis();
      // Whole seconds, truncated: 2999 ms reports 2.
      long time = (e - b) / 1000;
      UserMessage.send("Execution Time = " + time + " Seconds");

   }


    /**
     * @param args
     */
   public static void main(String[] args)
   {
      // With no arguments nothing runs and the process exits with status 0.
      if (args.length > 0)
      {
         try
         {
            propertySetup(args);
            VerifyEnvironment view = new VerifyEnvironment();
            view.executeApp((args.length > 0) ? args[0] : ".");

         }
         catch (WTException exc)
         {
            UserMessage.send("VerifyEnvironment exception: " + exc);
            UserMessage.send(" ------");
            UserMessage.send(exc.getLocalizedMessage());
            UserMessage.send(" ------");
            UserMessage.send(WTException.getNestedExceptionString("XXX"));
            UserMessage.send(" ------");
            exc.printStackTrace();
            // Any failure ends the process with status 1; success falls through to the exit with
            // status 0.
            System.exit(1);
         }
         catch (Throwable exc)
         {
            UserMessage.send("VerifyEnvironment exception: " + exc);
            UserMessage.send(" ------");
            exc.printStackTrace();
            System.exit(1);
         }
      }
      System.exit(0);
   }

    protected void processPackage(String packageString)
    {
        String value;
        Iterator<String> values = modelRegistry.values(packageString);
        while (values.hasNext())
        {
            value = values.next();
            // Each value is joined to its key with '.': key "a.b" and value "C" give "a.b.C".
            accumulatePrimary(packageString + '.' + value);
        }

    }
   protected void processRegistry()
   {
      UserMessage.send("Processing all registered packages...");
      entireModel = true;
      String key, previousKey = null;
      Iterator<String> keys = modelRegistry.keys();
      while (keys.hasNext())
      {
         key = keys.next();
         // Skips a key equal to the one just handled, so a key repeated back to back is processed
         // once; repeats further apart are processed again, though the TreeSet absorbs the
         // duplicate names.
         if (!key.equals(previousKey))
         {
            processPackage(key);
            previousKey = key;
         }
      }
   }


   public static void propertySetup(String[] args) throws Exception
   {
      // Pass command line args to WTContext
      WTContext.init(args, true);

      // Set system properties from local props
      WTProperties props = NestedProperties.getLocalProperties();
      NestedProperties.addProperties("wt.tools.properties");

      System.setProperties(props);
   }

    /**
     * @param className
     * @param hasParent if true, missing parents are added to the secondary model
     */
   protected void verifyClass(String className, boolean hasParent)
   {
      try
      {
         ClassInfo info = WTIntrospector.getClassInfo(className);
         String parentClassname = info.getParentClassname();
         // A parent already in primaryModel is verified in its own right, so only parents outside
         // it are reported or collected.
         if (parentClassname != null && parentClassname.length() > 0 && !primaryModel.contains(parentClassname))
         {
            if (entireModel)
            {
               UserMessage.send("*** " + parentClassname + " is a superclass of " +
                                className + ", but is not in the modelRegistry.");
            }
            else
            {
               // Only the primary pass calls with hasParent true; whole-registry runs report the
               // parent instead of adding it.
               if (hasParent && parentClassname != null && parentClassname.length() > 0)
               {
                  secondaryModel.add(parentClassname);
               }
            }
         }
         String[] interfaces = info.getInterfaces();
         for (int i = 0; i < interfaces.length; i++)
         {
            if (!primaryModel.contains(interfaces[i]))
            {
               if (entireModel)
               {
                  UserMessage.send("*** " + interfaces[i] + " is a parent interface of " +
                                   className + ", but is not in the modelRegistry.");
               }
               else if (hasParent)
               {
                  secondaryModel.add(interfaces[i]);
               }
            }
         }
         try
         {
            // Bean introspection exposes property problems; a null or unloadable business class is
            // only logged at info level, while an IntrospectionException is reported to the user.
            Introspector.getBeanInfo(info.getBusinessClass());
         }
         catch (NullPointerException | NoClassDefFoundError exc)
         {
            logger.info("*** Unknown class missing for PropertyDescriptor of " + className);
         }
         catch (IntrospectionException exc)
         {
            UserMessage.send("*** " + (exc.getLocalizedMessage()));
         }
      }
      catch (WTIntrospectionException exc)
      {
         UserMessage.send("*** " + (exc.getLocalizedMessage()));
      }
   }

   protected void verifyModel()
   {
      String classname;
      for (Iterator it = primaryModel.iterator(); it.hasNext(); )
      {
         classname = (String) it.next();
         UserMessage.send("  Verifying " + classname);
         verifyClass(classname, true);
      }
      for (Iterator it = secondaryModel.iterator(); it.hasNext(); )
      {
         classname = (String) it.next();
         UserMessage.send("  Verifying " + classname);
         try
         {
            // Loading first reports a missing or unlinkable class file; verifyClass still runs
            // afterwards for its own checks.
            Class.forName(classname);
         }
         catch (ClassNotFoundException exc)
         {
            UserMessage.send("*** " + classname + " .class file not found");
         }
         catch (LinkageError exc)
         {
            UserMessage.send("*** " + classname + " cannot be loaded");
         }
         // hasParent is false here so that verifyClass never adds to secondaryModel while this
         // loop iterates it, which would make the TreeSet iterator throw.
         verifyClass(classname, false);
      }
   }

   protected void verifySecondary()
   {
      String registryItem;
      MappedRegistry descendentRegistry = null;
      MappedRegistry associationRegistry = null;
      try
      {
         descendentRegistry = MappedRegistry.get("descendentRegistry.properties");
      }
      catch (WTException wte)
      {
         UserMessage.send("*** Cannot load descendentRegistry.properties");
      }
      try
      {
         associationRegistry = MappedRegistry.get("associationRegistry.properties");
      }
      catch (WTException wte)
      {
         UserMessage.send("*** Cannot load associationRegistry.properties");
      }
      if (descendentRegistry != null && associationRegistry != null)
      {
         for (Iterator it = descendentRegistry.elements(); it.hasNext(); )
         {
            registryItem = (String) it.next();
            // The entry is split by trimTail and tail at '.' into the key and value checked with
            // countPair; a count of zero means the pair is absent from modelRegistry.
            if (modelRegistry.countPair(WTStringUtilities.trimTail(registryItem, '.'),
                                        WTStringUtilities.tail(registryItem, '.')) == 0)
            {
               UserMessage.send("*** " + registryItem + " is a descendent, but is not in the modelRegistry.");
            }
         }
         for (Iterator it = associationRegistry.elements(); it.hasNext(); )
         {
            registryItem = (String) it.next();
            if (modelRegistry.countPair(WTStringUtilities.trimTail(registryItem, '.'),
                                        WTStringUtilities.tail(registryItem, '.')) == 0)
            {
               UserMessage.send("*** " + registryItem + " is in an association, but is not in the modelRegistry.");
            }
         }
      }
   }
}
