package wt.ixb.objectset;

import java.util.Iterator;

import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.Persistable;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.part.WTPart;
import wt.util.WTException;

/**
 * The result produced when an object set is "computed" from its generators and filters.
 */
public class ExportPackage {
   protected WTHashSet m_objects = null;
   private static String LINE_SEPARATOR = System.getProperty("line.separator");

   /**
    * Creates a package around the given set of objects.
    */
   public ExportPackage(WTHashSet result) {
      m_objects = result;
   }

   /**
    * Public factory method.
    * Creates an ExportPackage from generator and filter informations.
    */
   public static ExportPackage createExportPackage(String[] generatorNames,
                                                   String[] generatorParams,
                                                   String[] filterNames,
                                                   String[] filterParams) throws WTException {
      checkParameters(generatorNames, generatorParams, filterNames, filterParams);

      // The cast assumes the helper returns a WTHashSet; any other collection type fails here with
      // ClassCastException.
      WTHashSet result = (WTHashSet)
         ObjectSetHelper.computeObjectSetForGivenGeneratorsAndFilters(generatorNames, generatorParams,
                                                                      filterNames, filterParams);

      return new ExportPackage(result);
   }

   /**
    * Public factory method.
    * Creates an ExportPackage from generator only (no filter)
    */
   public static ExportPackage createExportPackage(String[] generatorNames, String[] generatorParams)
      throws WTException {
      // Empty filter arrays pass checkParameters, since both lengths are zero, and mean no
      // filtering.
      return createExportPackage(generatorNames, generatorParams,
                                 new String[]{}, new String[]{});
   }

   /**
    * Checks that names and parameters come in matching numbers.
    */
   protected static void checkParameters(String[] generatorNames,
                                         String[] generatorParams,
                                         String[] filterNames,
                                         String[] filterParams) throws WTException {
      // Only the array lengths are compared; null arrays throw NullPointerException before this
      // check can report anything.
      if ((generatorNames.length != generatorParams.length) ||
          (filterNames. length != filterParams.length)) {
         throw new WTException("Invalid parameters passed to computeObjectSetForGivenGeneratorsAndFilters()!!!");
      }
   }

   /**
    * Adds a persistable to the export package. Returns true if successful.
    */
   public boolean addObject(Persistable o) {
      // The package wraps the caller's set rather than a copy, so additions are visible through
      // getObjects() and to whoever built the set.
      return m_objects.add(o);
   }

   /**
    * Removes a persistable from the export package. Returns true if successful.
    */
   public boolean removeObject(Persistable o) {
      boolean oStatus = m_objects.remove(o);
      // Logs every removal to standard output, including objects that were not present and so were
      // not removed.
      PP("Removing " + o.getIdentity());
      return oStatus;
   }

   /**
    * Adds a full collection of persistables to the export package.
    * Returns true if at least one was added.
    */
   public boolean addAll(WTHashSet c) {
      boolean returnValue = false;
      // Every element is processed even after one succeeds; the flag only records whether any call
      // returned true.
      for (Iterator it=c.iterator(); it.hasNext(); ) {
         boolean status = addObject((Persistable)it.next());
         // Once the flag is true it stays true. For example, add results of false, true, false
         // give true.
         if (!returnValue) {
            returnValue = status;
         }
      }
      return returnValue;
   }

   /**
    * Removes a full collection of persistables from the export package.
    * Returns true if at least one was removed.
    */
   public boolean removeAll(WTHashSet c) {
      boolean returnValue = false;
      // Like addAll, this removes every element, and the result is true if at least one removal
      // succeeded.
      for (Iterator it=c.iterator(); it.hasNext(); ) {
         boolean status = removeObject((Persistable)it.next());
         if (!returnValue) {
            returnValue = status;
         }
      }
      return returnValue;
   }

   /**
    * Returns the number of objects contained in this export package.
    * @return The size of this export package.
    */
   public int size() {
      return m_objects.size();
   }

   /**
    * Returns the object set contained in this export package.
    * The set is a set of persistable objects.
    */
   public WTHashSet getObjects() {
      // Returns the live internal set rather than a copy; changes made through it affect this
      // package.
      return m_objects;
   }

   /**
    * Returns the manifest of this export package: the display identities of the
    * included objects, one per line.
    */
   public String getManifest() throws WTException {
      StringBuffer toReturn = new StringBuffer();
      // The output order follows the set's iteration order and is not sorted.
      for (Iterator it=m_objects.iterator(); it.hasNext(); ) {
         Object o = it.next();
         if (includeInManifest(o)) {
            toReturn.append(IxbHndHelper.getDisplayIdentityForIxb(o));
            // Each entry, including the last, ends with the platform line separator. An empty
            // package, or one with no included types, gives "".
            toReturn.append(LINE_SEPARATOR);
        }
      }
      return toReturn.toString();
   }

   /**
    * This criterion determines if an object should be included in the manifest or not.
    * The following types are included in the manifest:
    * - EPMDocument
    * - WTDocument
    * - WTPart
    *
    * This returns true if the given object should be included.
    */
   private boolean includeInManifest(Object o) {
      // Objects of other types are still exported; they are only left out of the manifest text.
      return (o instanceof WTPart) ||
             (o instanceof WTDocument) ||
             (o instanceof EPMDocument);
   }

   protected void PP(String s) {
      System.out.println(s);
   }
}
