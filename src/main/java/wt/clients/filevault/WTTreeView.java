/*
 * Before each redraw, this tree view sets the inherited isSun1_1 flag. The flag is true when the
 * running JVM's version and vendor each start with some entry of a comma-separated list. Both
 * lists are read once from local properties when the class loads.
 */
package wt.clients.filevault;

import java.awt.Graphics;
import java.util.StringTokenizer;

import symantec.itools.awt.TreeView;

import wt.util.WTProperties;

public class WTTreeView extends TreeView {

   private static final String JAVA_SUPPORTED_VERSIONS;
   private static final String JAVA_SUPPORTED_VENDORS;

   static {

      // A failure reading the properties is printed and rethrown as an initializer error, so the
      // class cannot be loaded at all.
      try {

         WTProperties properties = WTProperties.getLocalProperties();
         // Entries are matched as prefixes, so the default "1" accepts any version string starting
         // with 1, such as 1.8.0_202.
         JAVA_SUPPORTED_VERSIONS = properties.getProperty("wt.java.allsupportedversions", "1");
         JAVA_SUPPORTED_VENDORS = properties.getProperty("wt.java.allsupportedvendors",
                  "Sun Microsystems Inc,Apple,Symantec Corporation,Microsoft Corp,Netscape,Hewlett-Packard Co,Oracle Corporation");

      } catch (Throwable t) {
         System.err.println("Error initializing " + WTTreeView.class.getName());
         t.printStackTrace(System.err);
         throw new ExceptionInInitializerError(t);
      }
   }

   public void redraw(Graphics g) {

      String jver = System.getProperty("java.version");
      String jvend = System.getProperty("java.vendor");
      boolean jverOK = false;

      StringTokenizer tokenizer = new StringTokenizer(JAVA_SUPPORTED_VERSIONS, ",");
      while (tokenizer.hasMoreTokens()) {
         if (jver.startsWith(tokenizer.nextToken())) {
            jverOK = true;
            break;
         }
      }

      boolean jvendOK = false;
      tokenizer = new StringTokenizer(JAVA_SUPPORTED_VENDORS, ",");
      while (tokenizer.hasMoreTokens()) {
         if (jvend.startsWith(tokenizer.nextToken())) {
            jvendOK = true;
            break;
         }
      }

      // Both checks must pass. With an empty list the tokenizer yields no token, so that check and
      // the flag stay false.
      isSun1_1 = (jvendOK && jverOK);

      super.redraw(g);
   }

}
