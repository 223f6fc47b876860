package wt.effectivity.ixb.handlers.forclasses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.eff.EffRecord;
import wt.effectivity.ixb.handlers.forclasses.attr.ExpImpForEffRecordAttr;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ufid.Federatable;
import wt.util.WTException;

/**
 * This is class is the main Effectivity's exporter/importer handler.
 * All attributes and ufids are exported/imported in this class. Specific effectivity types exporting/importing is handled in the child classes (i.e. Serial, Date, ...).
 *
 */
public abstract class ExpImpForEffectivity extends ClassExporterImporterTemplate {

    protected ClientRegistryHandler clientRegistryHandler = new ClientRegistryHandler();
	
    /**
     * Maps source-system ufid strings to local objects for targets and contexts. It is filled by
     * prepareForImport and read by the EffRecord attribute import.
     */
    protected HashMap<String,Federatable> objectFromUfidCache = new HashMap<String,Federatable>();
    protected HashMap<String,Federatable> targetObjectFromUfidCache = new HashMap<String,Federatable>();
    protected WTKeyedHashMap ufidFromObjectCache = new WTKeyedHashMap();

    /**
     * These timers are static, so they add up across every handler instance and subclass until
     * they are reset. Updates are not synchronized.
     */
    protected static long performanceExportTime = 0;
    protected static long performanceImportTime = 0;
    protected static boolean isPerformanceEnabled = false;
	
    /**
     * Import Effectivity's attributes in batch.
     * The subclass specific attributes are imported by importAttributesBatch, the EffRecord specific attributes use the
     * cache of Federated objects (i.e. Target, Context) prepared in prepareForImport.
     *
     * @param elementObjectPairs All exported Effectivity and its element
     * @param importer primary logic importer entry point
     * @return List of imported effectivity's value
     * @throws WTException on any error
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
        long stime = 0; //performance stopwatch. Non-zero value means the stopwatch is turn on.
        if(isPerformanceEnabled){
            stime = System.currentTimeMillis();
        }

        // The base attributes are imported before the subclass and EffRecord attributes, which are
        // applied on top of them.
        super.importObjectsAttributes(elementObjectPairs, importer);

        //import Effectivity's attributes
        importAttributesBatch(elementObjectPairs, importer);

        //import Effectivity specific attributes (i.e. EffRecord's effCriteria and role values)
        ExpImpForEffRecordAttr attr = new ExpImpForEffRecordAttr();
        // Hands over the cache that prepareForImport filled. Calling this without prepareForImport
        // first leaves target and context lookups with an empty cache.
        attr.setObjectFromUfidCache(objectFromUfidCache);
        attr.importAttributeBatch(elementObjectPairs, importer);

        IxbHndHelper.importAttributeBatch(ExpImpForUfidAttr.class, elementObjectPairs, importer);

        if(isPerformanceEnabled){
            performanceImportTime += System.currentTimeMillis() - stime;
        }
        return elementObjectPairs;
    }

    /**
     * Imports local attributes after the imported objects have been stored.
     * Usually used when local attribute value of imported objects depend on other imported objects and therefore, must
     * be set in a second step.
     *
     * @param elementObjectPairs List of exported EffRecord and its element
     * @param importer primary logic importer entry point
     * @return List of imported effectivity's value
     * @throws WTException on any error
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
        long stime = 0; //performance stopwatch. Non-zero value means the stopwatch is turn on.
        if(isPerformanceEnabled){
            stime = System.currentTimeMillis();
        }

        super.importObjectsAttributesAfterStore(elementObjectPairs, importer);
        // Local ids are set only after the store, on the objects as they were persisted.
        IxbHndHelper.importAttributeBatch(ExpImpForLocalIdAttr.class, elementObjectPairs, importer);

        if(isPerformanceEnabled){
            performanceImportTime += System.currentTimeMillis() - stime;
        }
        return elementObjectPairs;
    }

    /**
     * Exports Effectivity's attributes.
     * For performance reasons, implemented a cache mechanism for Federated objects (i.e. Target, Context) related to exported EffRecord.
     * Each subclass implements exportAttribute method.
     * @param object exported object
     * @param element exported element
     * @param exporter primary logic exporter entry point
     * @throws WTException on any error
     */
    @Override
    public void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
        long stime = 0; //performance stopwatch. Non-zero value means the stopwatch is turned on.
        if(isPerformanceEnabled){
            stime = System.currentTimeMillis();
        }

        super.exportAttributes(object, element, exporter);

        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, object, element, exporter);
        IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, object, element, exporter);

        ExpImpForEffRecordAttr attr = new ExpImpForEffRecordAttr();
        // Uses the ufid map that setCacheForExport built. Before that runs, the map starts empty.
        attr.setUfidFromObjectCache(ufidFromObjectCache);
        attr.exportAttribute(object, element, exporter);

        exportAttribute(object, element, exporter);

        if(isPerformanceEnabled){
            performanceExportTime += System.currentTimeMillis() - stime;
        }
    }

    /**
     * Check conflict in batch for each attribute of imported Effectivities.
     * @param elements List of effectivity IxbElements
     * @param importer primary logic importer entry point
     * @throws WTException on any error
     */
    @Override
    public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
        long stime = 0; //performance stopwatch. Non-zero value means the stopwatch is turn on.
        if(isPerformanceEnabled){
            stime = System.currentTimeMillis();
        }

        // Pairs incoming elements with matching existing objects, which each attribute batch then
        // checks for conflicts.
        List exportImportRecordPairs = _findAmongExistingObjects(elements, importer);

        // EffRecord's effCriteria and role values
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForEffRecordAttr.class, exportImportRecordPairs, importer, this);
        // Base attributes
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForUfidAttr.class, exportImportRecordPairs, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLocalIdAttr.class, exportImportRecordPairs, importer, this);

        if(isPerformanceEnabled){
            performanceImportTime += System.currentTimeMillis() - stime;
        }
    }

    /**
     * @return the import priority
     * @throws WTException on any error
     */
    @Override
    public int getImportPriority() throws WTException {
        // Import priority value that the importer uses to order this handler among the others.
        return 95;
    }

    public abstract IxLoggingIfc getLogger();

    @Override
    public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(List<IxbHndHelper.ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
        // Marked effectivities are deleted and removed from the list before the base update runs,
        // so they are never updated.
        elementObjectPairs = EffectivityIxbHelper.removeDeletedEffectivities(elementObjectPairs, getLogger());
        return super.updateObjectsAttributes(elementObjectPairs, importer);
    }

    /**
     * Each subclass should implement specific importing functionality (in batch)
     * @param elementObjectPairs List of Effectivity and its elements
     * @param importer Importer
     * @throws WTException
     */
    public void importAttributesBatch(List<IxbHndHelper.ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
    }

    /**
     * Each subclass should implement specific exporting functionality
     * @param theObject Object
     * @param ixbElement IxbElement
     * @param exporter Exporter
     * @throws WTException
     */
    public void exportAttribute(Object theObject, IxbElement ixbElement, Exporter exporter) throws WTException {
    }

    /**
     * Sets up a cache mechanism of Federated objects related to the exported EffRecord objects.
     * This mechanism increases performance in case of large amount of exported Effectivity objects.
     * Related Federated objects (i.e. Targets, Contexts) are stored in a cache. The objects are retrieved from it
     * for each EffRecord during export.
     *
     * @param table - the collection of effectivities to export
     * @param exporter - the Exporter
     */
    protected void setCacheForExport(WTCollection table,Exporter exporter) throws WTException{
        long stime = 0; //performance stopwatch. Non-zero value means the stopwatch is turn on.
        if(isPerformanceEnabled){
            stime = System.currentTimeMillis();
        }

        WTArrayList objectsWithoutUfids = new WTArrayList();
        for (Iterator i = table.persistableIterator(); i.hasNext(); ) {
            EffRecord effRecord = (EffRecord) i.next();

            Federatable target = (Federatable) effRecord.getTarget();
            Federatable context = (Federatable) effRecord.getEffContext();

            // Only objects without federation info need a computed ufid. A null target throws
            // NullPointerException here.
            if (target.getFederatableInfo() == null) {
                objectsWithoutUfids.add(target);
            }

            if (context != null && context.getFederatableInfo() == null) {
                objectsWithoutUfids.add(context);
            }
        }

        ufidFromObjectCache = IxbHndHelper.getUfidsOfObjectsMap(objectsWithoutUfids);

        if(isPerformanceEnabled){
            performanceExportTime += System.currentTimeMillis() - stime;
        }
    }


    /**
     * Prepare cache for objects which are related to each imported EffRecord.
     * @param theObjects list of IxbElements for EffRecord
     * @param importer primary logic importer entry point
     * @throws WTException on any error
     */
    @Override
    public void prepareForImport(List<IxbElement> theObjects, Importer importer) throws WTException {
        long stime = 0; //performance stopwatch. Non-zero value means the stopwatch is turn on.
        if(isPerformanceEnabled){
            stime = System.currentTimeMillis();
        }

        super.prepareForImport(theObjects, importer);

        Set targetUfidStrings = new HashSet();
        Set contextUfidStrings = new HashSet();
        for (Iterator i = theObjects.iterator(); i.hasNext(); ) {
            IxbElement ixEffRecord = (IxbElement) i.next();

            // A missing effTarget adds null to the set, which is then passed to the lookup along
            // with the other ufids.
            String ufid = ixEffRecord.getValue("effTarget");
            targetUfidStrings.add(ufid);

            ufid = ixEffRecord.getValue("effContext");
            if (ufid != null) {
                contextUfidStrings.add(ufid);
            }
        }

        targetObjectFromUfidCache = getObjectsOfUfidStrings(targetUfidStrings, importer);
        // Targets are kept in their own cache and are also merged into the shared cache together
        // with contexts.
        objectFromUfidCache.putAll(targetObjectFromUfidCache);
        if (contextUfidStrings != null && !contextUfidStrings.isEmpty()) {
            objectFromUfidCache.putAll(getObjectsOfUfidStrings(contextUfidStrings, importer));
        }

        if(isPerformanceEnabled){
            performanceImportTime += System.currentTimeMillis() - stime;
        }
    }

    /**
     * Get local objects related to the given Ufids.
     * First finds through regular (standard) way. If not found and the import is not a package import, tries to find
     * the objects the importer maps to the old object ids (whole ufid string or its part before the first "|").
     * @param ufidStrings the ufid strings of the source system
     * @throws WTException on any error
     */
    private HashMap<String, Federatable> getObjectsOfUfidStrings(Set<String> ufidStrings, Importer importer) throws WTException {
        if (ufidStrings != null && !ufidStrings.isEmpty()) {
            HashMap<String, Federatable> hmap = IxbHndCommonHelper.getObjectsOfUfidStrings(ufidStrings);
            // Package imports, and imports where every ufid was already found, stop after the
            // standard lookup.
            if (IxbHndHelper.isPackageIX(importer) || hmap.size() == ufidStrings.size()) {
                return hmap;
            } else {
                Set<String> remainingUfids = new HashSet<String>(ufidStrings);
                remainingUfids.removeAll(hmap.keySet());
                Iterator<String> i = remainingUfids.iterator();
                while (i.hasNext()) {
                    String ufidString = i.next();
                    Persistable object = IxbHndHelper.getNewObjectByOldObjectId(ufidString, importer);
                    if (object == null) {
                        // If the whole ufid has no mapping, retries with the part before the first
                        // "|". For example, "a|b|c" is retried as "a".
                        int pos = ufidString.indexOf("|");
                        if (pos >= 0) {
                            object = IxbHndHelper.getNewObjectByOldObjectId(ufidString.substring(0, pos), importer);
                        }
                    }
                    // Ufids that still cannot be resolved are left out of the map, so callers see
                    // null for them.
                    if (object instanceof Federatable) {
                        hmap.put(ufidString, (Federatable) object);
                    }
                }
                return hmap;
            }
        } else {
            // Null or empty input returns an empty, modifiable map.
            return new HashMap<String, Federatable>(0);
        }
    }

    /**
     * Returns export performance time in milliseconds.
     *
     * @return the export time
     */
    public static long getPerformanceExportTime() {
        return performanceExportTime;
    }

    /**
     * Returns import performance time in milliseconds.
     *
     * @return the import time
     */
    public static long getPerformanceImportTime() {
        return performanceImportTime;
    }

    /**
     * Set performance time to zero.
     */
    public static void resetPerformanceImportTime(){
        performanceImportTime = 0;
    }

    /**
     * Set performance time to zero.
     */
    public static void resetPerformanceExportTime(){
        performanceExportTime = 0;
    }

    /**
     * Setter for performance mode.
     * @param isEnable boolean
     */
    public static void setIsPerformanceEnable(boolean isEnable){
        isPerformanceEnabled = isEnable;
    }
}
