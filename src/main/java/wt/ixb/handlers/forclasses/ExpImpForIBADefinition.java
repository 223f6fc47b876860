package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeHierarchyParent;
import wt.iba.definition.AttributeOrganizer;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerDefaultView;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerNodeView;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeDefNodeView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.definition.service.IBADomainHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.publicforapps.ApplicationExportHandler;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplateGeneral;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.units.display.QuantityOfMeasure;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.units.service.UnitsHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/** ToolExporterImporter handler for exporting and importing IBA definitions
*/
@ExportableType(
                generateCode = false,
                isOnlyImport = true, 
                superClass = ClassExporterImporterTemplateGeneral.class,
                rootTag = "ibaDefinitions",
                handlerType = "Class"
                )

public class ExpImpForIBADefinition extends _ExpImpForIBADefinition {
  /**
   * Marker values stored in the export path cache. finalizeExport compares them with ==, which
   * works because every put stores one of these same constant instances.
   */
  private static final String NOT_EXPORTED_DEFINITION = "NOT_EXPORTED_DEFINITION";
  private static final String NOT_EXPORTED_ORGANIZER = "NOT_EXPORTED_ORGANIZER";
  private static final String ALREADY_EXPORTED = "ALREADY_EXPORTED";
  /**
   * Prefix for importer.generalContext keys that hold a definition view created during this
   * import. The prefix is joined with the view name or with the path stripped of organizers, so
   * later lookups can find a parent that the service lookup did not return.
   */
  public static final String NEW_IBA_DEFINITION_VIEW = "NEW_IBA_DEFINITION_VIEW";
  /**
   * These locks are static, so they are shared by all handler instances and by every exporter and
   * importer in the same JVM. generalContextLock guards creation of the path cache,
   * definitionCacheLock guards its put-if-absent updates, and the two import locks serialize the
   * re-check and creation of organizers and definitions.
   */
  private static final Lock generalContextLock = new ReentrantLock();
  private static final Lock definitionCacheLock = new ReentrantLock();
  private static final Lock attributeOrganizerImportLock = new ReentrantLock();
  private static final Lock ibaDefinitionsImportLock = new ReentrantLock();


  public static final String LITE_IBA_REFERENCEABLE = "LITE_IBA_REFERENCEABLE";

  /**
   * Keys into generalContext: the path cache (path to marker), the export root document, the lists
   * of "Type: path" strings for new and existing imported objects, and a HashMap from XML paths to
   * the real full paths of organizers on the target.
   */
  private static final String IBA_DEFINITIONS_PATH_CACHE = "IBA_DEFINITIONS_PATH_CACHE";
  private static final String IBA_DEFINITIONS_ROOT_XML = "IBA_DEFINITIONS_ROOT_XML";
  private static final String IMPORTED_NEW_IBA_DEFINITIONS = "IMPORTED_NEW_IBA_DEFINITIONS";
  private static final String IMPORTED_EXISTING_IBA_DEFINITIONS = "IMPORTED_EXISTING_IBA_DEFINITIONS";  
  private static final String DISCOVERED_DEFINITIONS = "DISCOVERED_DEFINITIONS";

  /** maximum levels to resolve for IBA attribute definition or organizer name. Used to prevent this handler from hanging...*/
  private static final int MAX_RECURSION_LEVEL = 20;
  
 /**the ExpImpForUnits handler
 */
  private ExpImpForUnits unitsHandler=null;

  /** specifies if non flat IBA definition are allowed. */
  private static boolean IS_HIERARCHICAL_DEFINITION_ALLOWED=false;

  static{
    try{
    // The property is read once, when the class is loaded, and defaults to false; while it is
    // false, checkConflicts reports definitions nested under other definitions. Any failure
    // becomes an ExceptionInInitializerError, so the class cannot be used after it.
    IS_HIERARCHICAL_DEFINITION_ALLOWED=wt.util.WTProperties.getServerProperties().getProperty("wt.iba.definition.hierachicaldefinition.enabled", false);
    }
    catch(Throwable t){
      System.err.println("Error initializing wt.ixb.handlers.forclasses.ExpImpForIBADefinition");
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }

  /**
   * Same tag as the annotation's rootTag; finalizeExport uses it to create the root element of the
   * exported document.
   */
  protected  String getRootTag(){
    return "ibaDefinitions";
    
  }

  /**
   * Put-if-absent: a path that already carries any mark, including ALREADY_EXPORTED or an
   * organizer mark, keeps it, so each path is written at most once per exporter. The cache is
   * created on first use through getIBADefinitionCache.
   */
  public void addIBADefinitionForExport(String path, Exporter exporter) throws WTException{
   Hashtable ibaCache= (Hashtable) exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE);
   if(ibaCache==null) ibaCache=getIBADefinitionCache(exporter);
   try{
   // The read and the put happen under one lock, so a concurrent add cannot overwrite an
   // ALREADY_EXPORTED mark set in between.
   definitionCacheLock.lock();

    if(((String) ibaCache.get(path)) == null){
      ibaCache.put(path, NOT_EXPORTED_DEFINITION);
    }
   }
   finally{
   definitionCacheLock.unlock();  
  }
 }

  /**
   * Organizer paths share one key space with definition paths, so if the same string is queued as
   * both, whichever mark arrives first decides how it is exported.
   */
  public void addIBAOrganizerForExport(String path, Exporter exporter)  throws WTException{
   Hashtable ibaCache= (Hashtable) exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE);
   if(ibaCache==null) ibaCache=getIBADefinitionCache(exporter);
   try{
   definitionCacheLock.lock();

    if(((String) ibaCache.get(path)) == null){
      ibaCache.put(path, NOT_EXPORTED_ORGANIZER);
    }
   }
   finally{
   definitionCacheLock.unlock();  
  }
  }

  /**
   * Re-reads the context entry under the lock and creates the Hashtable only if it is still
   * absent, so concurrent first callers end up sharing one cache.
   */
  private Hashtable getIBADefinitionCache(Exporter exportImporter){
   try{
   generalContextLock.lock();

    // The caller's earlier unlocked read may have seen null while another thread created the cache
    // since then.
    Hashtable ibaCache= (Hashtable) exportImporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE);
    if(ibaCache==null){
      ibaCache= new Hashtable();
      exportImporter.generalContext.put(IBA_DEFINITIONS_PATH_CACHE, ibaCache);
    }
    return ibaCache;
   }
   finally{
   generalContextLock.unlock();  
  }
  }

  /**
   * Only queues paths; nothing is written until finalizeExport. Objects that are neither
   * definitions nor organizers are ignored.
   */
  public void exportObject(Object object, Exporter exportImporter) throws WTException{
    if(object instanceof AbstractAttributeDefinition){
      // Definitions are keyed by their path without organizers, the same form later looked up with
      // getAttributeDefDefaultViewByPath.
      addIBADefinitionForExport(ExpImpForIBAAttr.getPathOfAttributeDefinition_WithoutOrganizer((AbstractAttributeDefinition) object), exportImporter);
      return;
    }
  if(object instanceof AttributeOrganizer){
       // Organizers are keyed by their full slash-separated path from the root organizer down.
       addIBAOrganizerForExport(getFullPathForOrganizer((AttributeOrganizer) object), exportImporter);
      return;
    }
  }

  /**
   * Turns the queued paths into XML. Because writing one object can queue its parent, the scan
   * repeats until a full pass writes nothing.
   */
  public void finalizeExport(Exporter exporter) throws WTException{
    
    // With no cache or an empty cache, no document is created or stored.
    if(exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE) == null) {
      return;
    }
    if(((Hashtable) exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE)).size() <=0){
      return;
    }

    try {
      // One root document per exporter, created on the first call and reused by later calls, so
      // all definitions end up under one root element.
      if(exporter.generalContext.get(IBA_DEFINITIONS_ROOT_XML) == null) {
        IxbDocument ixbDoc = IxbHelper.newIxbDocument();
        ixbDoc.createRootElement(getRootTag());
        exporter.generalContext.put(IBA_DEFINITIONS_ROOT_XML, ixbDoc);
      }

      boolean hasExported=false;
      boolean needReview=true;

      // Each pass takes a fresh key enumeration, writes at most one object and breaks, because the
      // export may add parent paths to the Hashtable. Example: the cache holds only "P/C" as a
      // pending definition; pass 1 writes it and queues "P"; pass 2 writes "P"; pass 3 finds
      // everything exported and ends the loop.
      while(needReview){
        java.util.Enumeration enu = ((Hashtable) exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE)).keys();;
        needReview=false;

        /** this is just used in writing the manifest file **/
        String objectStringWithHint=null;

        while (enu.hasMoreElements()) {
          String path= (String) enu.nextElement();
          String markedAs=(String) ((Hashtable) exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE)).get(path);
          // Identity comparison against the marker constants, since only those instances are ever
          // stored as values.
          if(markedAs==ALREADY_EXPORTED) continue;

          if(markedAs==NOT_EXPORTED_DEFINITION){
            wt.iba.definition.litedefinition.AttributeDefDefaultView ibaDefView = wt.iba.definition.service.IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(path);
            wt.iba.definition.AbstractAttributeDefinition ibaDef = ExpImpForIBAAttr.getIBADefFromDefaultView(ibaDefView);
            // A definition that cannot be resolved is skipped without being marked, so it stays
            // pending and is checked again on later passes without anything being written.
            if((ibaDef == null) || (ibaDefView == null)) continue;
            exportAttributeDefinition(ibaDef, ibaDefView, exporter);
            ((Hashtable) exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE)).put(path, ALREADY_EXPORTED);
            // Setting needReview forces the break below and a new pass that will see any parent
            // paths just queued.
            needReview=true;
            hasExported=true;
            objectStringWithHint=ibaDef.getClass().getName() + ": " + ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(ibaDef, true);
          }
          else if(markedAs==NOT_EXPORTED_ORGANIZER){
            // Organizers are looked up by full name in the container derived from the path's last
            // segment.
            AttributeOrganizer ibaOrganizer = getAttributeOrganizerOfFullName(path, getContainerRef(path, exporter));
            exportAttributeOrganizer(ibaOrganizer, exporter);
            ((Hashtable) exporter.generalContext.get(IBA_DEFINITIONS_PATH_CACHE)).put(path, ALREADY_EXPORTED);
            needReview=true;
            hasExported=true;
            objectStringWithHint=ibaOrganizer.getClass().getName() + ": " + ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(ibaOrganizer, true);
          }
         // The manifest entry is added only after an object has been written, because skipped and
         // already-exported entries leave the iteration through continue.
         ApplicationExportHandler expImpManager = exporter.getApplicationExportHandler();
         if(expImpManager instanceof wt.ixb.publicforapps.ApplicationExportHandlerTemplate){
           ((ApplicationExportHandlerTemplate) expImpManager).addObjectToManifest(objectStringWithHint);
          } 
          // Stops the current enumeration after one write so the next pass enumerates the updated
          // key set.
          if(needReview) break;
        } 
      } 
      // The document is stored only if this call wrote at least one element.
      if(hasExported){
        exporter.storeDocument((IxbDocument) exporter.generalContext.get(IBA_DEFINITIONS_ROOT_XML));
      }

    } catch (Exception e) {
      // Failures are logged and rethrown, with non-WTException causes wrapped in a WTException.
      LogHelper.devExc(e, "finalizeExport: error");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /**
   * Appends one element named after the definition's short class name, with name, parent path,
   * descriptive fields and logical identifier, then type-specific data, and queues the parent so
   * it is written as well.
   */
  private void exportAttributeDefinition(AbstractAttributeDefinition ibaDefinition, AttributeDefDefaultView ibaDefView, Exporter exporter) throws WTException{
    try {
      String className = getClassNameWithoutPath(ibaDefinition.getClass().getName());
      IxbDocument ixbDocument = (IxbDocument) exporter.generalContext.get(IBA_DEFINITIONS_ROOT_XML);
      IxbElement ixbElement = ixbDocument.addElement(className);

      ixbElement.addValue("ibaName", ibaDefinition.getName());
      // The parent of the path that includes organizers; for a top-level definition this is null
      // and no "path" value is written.
      String path = getParentPath(getPathOfAttributeDefinition_WithOrganizer(ibaDefinition));
      if(path != null) ixbElement.addValue("path", path);
      // Hook for subclasses; it adds nothing here.
      addIBAObjIDtoXML(ibaDefinition, ixbElement);
      ixbElement.addValue("displayName", ibaDefinition.getDisplayName());
      ixbElement.addValue("description", ibaDefinition.getDescription());
      ixbElement.addValue("hierachyDisplayName", ibaDefinition.getHierarchyDisplayName());
      ixbElement.addValue("ibaLogicalIdentifier",ibaDefView.getLogicalIdentifier());


      // add path
      String backupPath=getParentPath(ExpImpForIBAAttr.getPathOfAttributeDefinition_WithoutOrganizer(ibaDefinition));
      // A definition nested under another definition queues that parent definition; otherwise the
      // organizer path is queued. Example: with organizers the path is "Org/P/C" and without them
      // "P/C", so "P" is queued as a definition; for "Org/C" and "C" the backup path is null and
      // "Org" is queued as an organizer.
      if(backupPath != null)
        addIBADefinitionForExport(backupPath, exporter);
      else if(path != null)
        addIBAOrganizerForExport(path, exporter);

      // Unit definitions also carry their quantity of measure and per-measurement-system display
      // units, and they register these with the units handler so the referenced quantities and
      // systems are exported too.
      if(ibaDefinition instanceof wt.iba.definition.UnitDefinition){
        UnitDefinition unitDefinition = (UnitDefinition) ibaDefinition;
        QuantityOfMeasure qom = unitDefinition.getQuantityOfMeasure();
        // The definition's quantity of measure is looked up again by name; when no view is found,
        // no quantity-of-measure value is written.
        QuantityOfMeasureDefaultView meaDef=wt.units.service.UnitsHelper.service.getQuantityOfMeasureDefaultView(qom.getName());
        if(meaDef!=null){
         ixbElement.addValue("quantityOfMeasure/name", meaDef.getName());

         // The units handler is fetched lazily from the handler manager and then kept in the
         // instance field.
         if(unitsHandler==null){ unitsHandler=(ExpImpForUnits) exporter.ixbHandlersManager.getClassExporterByClass(ExpImpForUnits.class);}
         unitsHandler.addQuantityOfMeasureForExport(meaDef.getName());
        }

        String attribOrgPath = ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(unitDefinition, false);
        AttributeDefDefaultView ibaDefDefaultView=null;
        // Without an organizer path there is no view, and both display-unit blocks below are
        // skipped.
        if(attribOrgPath != null){
          ibaDefDefaultView=getAttributeDefDefaultView(attribOrgPath, getContainerRef(attribOrgPath, exporter));
        }
        if(ibaDefDefaultView!=null){
          if(ibaDefDefaultView instanceof wt.iba.definition.litedefinition.UnitDefView){
            UnitDefView unitDefView = (UnitDefView) ibaDefDefaultView;
            java.util.Enumeration enu = unitDefView.displayUnitsKeys();
            if(enu!=null){
              while(enu.hasMoreElements()){
                String msKey = (String) enu.nextElement();
                String displayUnitString=unitDefView.getDisplayUnitString(msKey);
                // Empty or null unit strings are written as " ((null))" so every value keeps the
                // "key,label" shape; importUnitDefinitionObject turns that text back into null.
                // Example: key MS1 with no label becomes "MS1, ((null))".
                if(displayUnitString==null || displayUnitString.trim().length()<1) displayUnitString=" ((null))";
                ixbElement.addValue("ms-name-value", msKey+","+displayUnitString);
                if(unitsHandler==null){ unitsHandler=(ExpImpForUnits) exporter.ixbHandlersManager.getClassExporterByClass(ExpImpForUnits.class);}
                unitsHandler.addMeasurementSystemForExport(msKey);
              } 
            }
          }
        }
        // The same pass over the default display units, written under "ms-default-name-value".
        if(ibaDefDefaultView!=null){
          if(ibaDefDefaultView instanceof wt.iba.definition.litedefinition.UnitDefView){
            UnitDefView unitDefView = (UnitDefView) ibaDefDefaultView;
            java.util.Enumeration enu = unitDefView.defaultDisplayUnitsKeys();
            if(enu!=null){
              while(enu.hasMoreElements()){
                String msKey = (String) enu.nextElement();
                String defaultDisplayUnitString=unitDefView.getDefaultDisplayUnitString(msKey);
                if(defaultDisplayUnitString==null || defaultDisplayUnitString.trim().length()<1) defaultDisplayUnitString=" ((null))";
                ixbElement.addValue("ms-default-name-value", msKey+","+defaultDisplayUnitString);
                if(unitsHandler==null){ unitsHandler=(ExpImpForUnits) exporter.ixbHandlersManager.getClassExporterByClass(ExpImpForUnits.class);}
                unitsHandler.addMeasurementSystemForExport(msKey);
              }
            }
          }
        }
      }
      // Reference definitions also record the class name they refer to.
      if(ibaDefinition instanceof ReferenceDefinition){
        ReferenceDefinition rDef= (ReferenceDefinition) ibaDefinition;
        ixbElement.addValue("ibaReferenceClass", rDef.getReferencedClassname());
      }

    } catch (Exception e) {
      LogHelper.devExc(e, "exportAttributeDefinition: could not export=<" + ibaDefinition + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /** template method to add the object id of an IBA definition.
  */
  protected void  addIBAObjIDtoXML(AbstractAttributeDefinition ibaDefinition, IxbElement ixbElement) throws WTException{}

  /**
   * Appends one element for an organizer and queues its parent organizer, so the whole chain up to
   * the root ends up in the document.
   */
  private void exportAttributeOrganizer(AttributeOrganizer ibaOrganizer, Exporter exporter) throws WTException{
    try {
      String className = getClassNameWithoutPath(ibaOrganizer.getClass().getName());
      IxbDocument ixbDocument = (IxbDocument) exporter.generalContext.get(IBA_DEFINITIONS_ROOT_XML);
      IxbElement ixbElement = ixbDocument.addElement(className);

      ixbElement.addValue("ibaName", ibaOrganizer.getName());
      ixbElement.addValue("description", ibaOrganizer.getDescription());
      ixbElement.addValue("hierachyDisplayName", ibaOrganizer.getHierarchyDisplayName());
      // The full path is built by walking parents up to the root. Example: Leaf under Sub under
      // Root gives "Root/Sub/Leaf".
      String path = ibaOrganizer.getName();
      AttributeOrganizer ibaOrganizerParent = (AttributeOrganizer)ibaOrganizer.getParent();

      while(ibaOrganizerParent != null) {
        path = ibaOrganizerParent.getName() + "/" + path;
        ibaOrganizerParent = (AttributeOrganizer)ibaOrganizerParent.getParent();
      }
      // The parent path, "Root/Sub" in the example; a root organizer has none, so no "path" value
      // is written and nothing is queued.
      path = getParentPath(path);
      if(path != null) {
        ixbElement.addValue("path", path);
        addIBAOrganizerForExport(path, exporter);
      }

    } catch (Exception e) {
      LogHelper.devExc(e, "exportAttributeOrganizer: could not export=<" + ibaOrganizer + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }


  /**
   * Checks every definition element against the target without creating anything. It resets the
   * new-definitions list and the discovered-paths map, then fills the map with the organizers it
   * finds.
   */
  public void checkConflicts(IxbElement element, Importer importer) throws WTException{
   PP("==== entering ExpImpForIBADefinition/checkConflicts...."+element.getTag());
   // These context entries are replaced on each call, so any state from an earlier call is
   // dropped.
   importer.generalContext.put(IMPORTED_NEW_IBA_DEFINITIONS, new java.util.Vector());
   importer.generalContext.put(DISCOVERED_DEFINITIONS, new HashMap());
   java.util.Vector tmoCheckedConflicts = new java.util.Vector();

   try {
      int nbLines = 0;

      // Pass ii handles the elements whose path depth is ii, and nbLines grows to the deepest
      // depth seen, so the loop runs until that level is done. Example: elements with no path
      // (depth 0), path "A" (depth 1) and path "A/B" (depth 2) take three passes, parents first.
      for(int ii = 0; ii <= nbLines; ii++) {
        for (java.util.Enumeration e = element.getElements(); e.hasMoreElements(); ) {
          IxbElement currentElement = (IxbElement)e.nextElement();
          // These children of the root are framework entries, not definitions.
          if(currentElement.getTag().equals("action") || currentElement.getTag().equals("actionInfo") || currentElement.getTag().equals("dtd"))
            continue;

          String path = currentElement.getValue("path");
          int pathLevel = getPathLevel(path);
          // Depth is taken from the "path" value, which holds the parent path, so a top-level
          // element has depth 0.
          if(pathLevel > nbLines) nbLines = pathLevel;

          if(pathLevel == ii)
            checkConflictsForIBADefinition(currentElement, importer, tmoCheckedConflicts);
        }
      }
   } catch (Exception e) {
      LogHelper.devExc(e, "importElement: could not checkConflicts " + element + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    } finally {
      // The current object ID is cleared even on failure, so later conflicts are not attributed to
      // the last element handled.
      importer.generalConflictSet.setCurrentObjectID("");
    }
  }
  /** check if there is an IBA definition already present and creates a IXBImpConflict if necessary
  */
  private void checkConflictsForIBADefinition(
    IxbElement element, Importer importer, java.util.Vector tmoCheckedConflicts) throws WTException{
    // Compares one XML element with what already exists on the target and records a conflict for
    // each difference or for a missing object.
    String path = element.getValue("path");
    String className = element.getTag();
    String name = element.getValue("ibaName");
    // Prefixing with "" turns a missing value into the text "null"; the target's values get the
    // same treatment, so two missing values compare equal.
    String displayName = "" + element.getValue("displayName");
    String description = "" + element.getValue("description");
    String hierachyDisplayName = "" + element.getValue("hierachyDisplayName");
    String logicalIdentifier = "" + element.getValue("ibaLogicalIdentifier");

    PP("Entering checkConflictsForIBADefinition for " + name + " and type "+className);
    IxbHndHelper.checkIntegrityAttributeXml(name, "ibaName");
    
    // The full XML path of the element: its parent path plus its own name, or the bare name at the
    // top level.
    String fullPath = (path == null ? name : path + "/" + name);
	//change Ratio type to float type
    if("RatioDefinition".equals(className)){
    	// Ratio definitions are checked as Float definitions, and a user log entry records the
    	// change.
    	className = "FloatDefinition";
    	LogHelper.userLog("def_changed_ratio_to_float",fullPath);
    }
    // The display ID labels every conflict added for this element.
    String objectDisplayIDFront = getObjectDisplayID(element, importer);
    importer.generalConflictSet.setCurrentObjectID(objectDisplayIDFront);


   // The container comes from the last segment of the full path; see getContainerRef.
   WTContainerRef oidWCRef=getContainerRef(fullPath, importer);

    // XML paths of organizers are remembered so that getPathWithoutOrgFromCache can later strip
    // them from the paths of their children.
    if(className.equals("AttributeOrganizer")){
     if(!tmoCheckedConflicts.contains(fullPath)) tmoCheckedConflicts.addElement(fullPath);
   
      // The lookup runs in organizer mode, so it only matches organizers at each level.
      AttributeOrgDefaultView tmo = (AttributeOrgDefaultView) getAttributeOrgOrIBADefinitionDefView(fullPath,
        oidWCRef, true);
        
      if(tmo != null) {
        String tmoDescription = "" + tmo.getDescription();
        String tmoHDisplayName = "" + tmo.getHierarchyDisplayName();
  
        // check that properties of element matchs those of tmo
        if(!description.equals(tmoDescription))
          importer.generalConflictSet.addConflict(IXBConflictType.GENERAL_ATTR_DIFF,
            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
              "general_attr_diff", new Object[]{objectDisplayIDFront, description, tmoDescription, "description"},
                objectDisplayIDFront, true), element, importer, null);
        if(!hierachyDisplayName.equals(tmoHDisplayName))
          importer.generalConflictSet.addConflict(IXBConflictType.GENERAL_ATTR_DIFF,
            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
              "general_attr_diff", new Object[]{objectDisplayIDFront,
                hierachyDisplayName, tmoHDisplayName, "hierachyDisplayName"}, objectDisplayIDFront, true),
                element, importer, null);
        // The XML path is mapped to the real full path of the organizer found on the target;
        // queryIBADefinition and the import step translate children's "path" values through this
        // map.
        ObjectIdentifier oid = (ObjectIdentifier) tmo.getObjectID();
        AttributeOrganizer tmoReal = (AttributeOrganizer) PersistenceHelper.manager.refresh(oid);
        ((HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS)).put((path == null ? name : path + "/" + name), getFullPathForOrganizer(tmoReal));
      }
      else{
        // A missing organizer is reported as a conflict, not created at this stage.
        importer.generalConflictSet.addConflict(IXBConflictType.ATTRIBUTE_ORGANIZATION_NOT_FOUND,
          new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "attr_org_not_found", new Object[]{objectDisplayIDFront}, objectDisplayIDFront, true), element, importer, null);
      }
    }
  else{

  // Only when hierarchical definitions are disabled: the path is stripped of its leading
  // organizers, and any remainder that still contains "/" means a definition nested under another
  // definition, which is reported.
  if(!IS_HIERARCHICAL_DEFINITION_ALLOWED){

    getPathWithoutOrg(fullPath, oidWCRef);

    // Organizers from this XML are stripped first. Example: with "Org" already checked, "Org/P/C"
    // becomes "P/C", which contains "/", so it is reported.
    String pathWithoutOrg_CACHE=getPathWithoutOrgFromCache(tmoCheckedConflicts, fullPath);

    // Nothing was stripped through the XML organizers, so the leading organizers are looked up on
    // the target instead.
    if( fullPath.equals(pathWithoutOrg_CACHE)){
        pathWithoutOrg_CACHE=getPathWithoutOrg(fullPath, oidWCRef);
    }
     if( pathWithoutOrg_CACHE!=null && pathWithoutOrg_CACHE.indexOf("/")>0) {
      String msg=pathWithoutOrg_CACHE;
      IXBImpConflict iIc= new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB","nested_iba_not_allowed", 
        new Object[] {objectDisplayIDFront, msg}, objectDisplayIDFront, false);

      importer.generalConflictSet.addConflictDesc(iIc);
    }
  }

      // An existing definition is compared field by field; a different class and, for unit
      // definitions, different units are recorded through addConflictDesc.
      AbstractAttributeDefinition tmo = queryIBADefinition(element, importer);
   if(tmo != null) {
        String tmoDescription = "" + tmo.getDescription();
        String tmoDisplayName = "" + tmo.getDisplayName();
        String tmoHDisplayName = "" + tmo.getHierarchyDisplayName();
        String tmoLogicalIdentifier="";
        wt.iba.definition.litedefinition.AttributeDefDefaultView ibaDefView = null;
        try{
          // The logical identifier is read from the definition's view, found by its name.
          ibaDefView = wt.iba.definition.service.IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(tmo.getName());
        }
        catch(java.rmi.RemoteException re){
          throw new WTException(re);
        }
        // With no view, the target's identifier compares as the empty string.
        if(ibaDefView==null) tmoLogicalIdentifier="";
        else tmoLogicalIdentifier="" + ibaDefView.getLogicalIdentifier();
  
        // check that properties of element matchs those of tmo
        if(!description.equals(tmoDescription))
          importer.generalConflictSet.addConflict(IXBConflictType.GENERAL_ATTR_DIFF,
            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
              "general_attr_diff", new Object[]{objectDisplayIDFront, description, tmoDescription, "description"},
                objectDisplayIDFront, true), element, importer, null);
        if(!displayName.equals(tmoDisplayName))
          importer.generalConflictSet.addConflict(IXBConflictType.GENERAL_ATTR_DIFF,
            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
              "general_attr_diff", new Object[]{objectDisplayIDFront,
                displayName, tmoDisplayName, "displayName"}, objectDisplayIDFront, true),
                element, importer, null);
        if(!hierachyDisplayName.equals(tmoHDisplayName))
          importer.generalConflictSet.addConflict(IXBConflictType.GENERAL_ATTR_DIFF,
            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
              "general_attr_diff", new Object[]{objectDisplayIDFront,
                hierachyDisplayName, tmoHDisplayName, "hierachyDisplayName"}, objectDisplayIDFront, true),
                element, importer, null);
        if(!logicalIdentifier.equals(tmoLogicalIdentifier))
          importer.generalConflictSet.addConflict(IXBConflictType.GENERAL_ATTR_DIFF,
            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
              "general_attr_diff", new Object[]{objectDisplayIDFront,
                logicalIdentifier, tmoLogicalIdentifier, "ibaLogicalIdentifier"}, objectDisplayIDFront, true),
                element, importer, null);
          // The target's class is compared with "wt.iba.definition." plus the tag; a Ratio tag has
          // already been changed to FloatDefinition.
          if(!tmo.getClass().getName().equals("wt.iba.definition." + className)) {
            String tmoClassName = getClassNameWithoutPath(tmo.getClass().getName());
            IXBImpConflict iIc= new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",IXBImpConflictRB.IBA_DEFINITION_INCONSISTENT,
              new Object[] {objectDisplayIDFront, tmoClassName, className}, objectDisplayIDFront, false);
            importer.generalConflictSet.addConflictDesc(iIc);
          }
          // Only unit definitions get the extra check of quantity of measure and display units.
          if(tmo.getClass().getName().equals("wt.iba.definition.UnitDefinition")){
          checkQuantityOfMeasureConflictsForUnitDefinition(element, tmo, importer);
        }
      }
      else{
        // A definition missing on the target is reported as a conflict here; importElement creates
        // it later.
        importer.generalConflictSet.addConflict(IXBConflictType.IBA_DEFINITION_NOT_FOUND,
          new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.IBA_DEFINITION_NOT_FOUND, new Object[]{objectDisplayIDFront}, objectDisplayIDFront, true), element, importer, null);
      }
    }
  }


  /** queries the target Windchill server for the AbstractAttributeDefinition described by the given element.
  
  @param element - the element from the imported XML describing the IBA definition
  @param importer - the current Importer instance
  @return the corresponding AbstractAttributeDefinition or <code>null</code>
  @exception WTException
  */

 public static AbstractAttributeDefinition queryIBADefinition(IxbElement element, Importer importer) throws WTException{
    // The XML parent path is first translated through the discovered-paths map, which must already
    // be in the context, so this may only be called after checkConflicts or importElement has set
    // it up. Example: XML path "OldOrg" mapped to "Root/OldOrg" gives full path
    // "Root/OldOrg/Color".
    String path = element.getValue("path");
    if(((HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS)).get(path) != null)
      path = (String)((HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS)).get(path);
    String name = element.getValue("ibaName");
    // Top-level definitions have no parent path and use their bare name.
    String fullpath = (path == null ? name : path + "/" + name);

    WTContainerRef oidWCRef=getContainerRef(fullpath, importer);

   return (AbstractAttributeDefinition) queryIBADefinitionFromFullPath(AbstractAttributeDefinition.class, fullpath, importer,oidWCRef); 
  }


  /**
   * Reports a missing quantity of measure and stops; otherwise it compares the XML display units
   * and default display units with those stored on the target's unit view.
   */
  private void checkQuantityOfMeasureConflictsForUnitDefinition(IxbElement element,
    AbstractAttributeDefinition tmo, Importer importer) throws WTException{
    String name = element.getValue("ibaName");
    String qom = element.getValue("quantityOfMeasure/name");
    String attribOrgPath = ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(tmo, false);
    UnitDefView ibaDefDefaultView=null;
    // The container here comes from the bare attribute name, not from the full path.
    WTContainerRef oidWCRef=getContainerRef(name, importer);

    QuantityOfMeasureDefaultView tmoQOM=null;
    try{
      ibaDefDefaultView = (UnitDefView) getAttributeDefDefaultView(attribOrgPath, oidWCRef);
      tmoQOM = getQuantityOfMeasureDefaultView(qom, importer);
    }
    catch(java.rmi.RemoteException re){
      throw new WTException(re);
    }

    // Without the quantity of measure, the unit comparisons below are skipped.
    if(tmoQOM == null){
      IXBImpConflict iIc= new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
        "qom_not_exist", new Object[] {qom}, "UnitDefinition: " + name, false);
        importer.generalConflictSet.addConflictDesc(iIc);
      return;
    }


    // XML values have the form "key,label"; they are compared with a table built from the target
    // view.
    java.util.Enumeration displayUnitEnum=element.getValues("ms-name-value");

    java.util.Enumeration enuInDb=ibaDefDefaultView.displayUnitsKeys();
    // Measurement systems whose unit string is null on the target are left out of the table.
    Hashtable mstHt=new Hashtable();
    while(enuInDb.hasMoreElements()){
      String ms=(String) enuInDb.nextElement();
      String dunit=ibaDefDefaultView.getDisplayUnitString(ms);
      if(dunit !=null) mstHt.put(ms, dunit);
    }

    // The last argument is false for display units and true for default display units; its effect
    // lies in ExpImpForUnits.
    if(!ExpImpForUnits.checkIdenticalAttributes(displayUnitEnum, mstHt, false)){
      IXBImpConflict iIc= new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
        "unit_def_conflicts", new Object[] {qom, name}, "UnitDefinition: " + name, false);
        importer.generalConflictSet.addConflictDesc(iIc);
    }

    // The same comparison for default display units, with a fresh table.
    displayUnitEnum=element.getValues("ms-default-name-value");

    enuInDb=ibaDefDefaultView.defaultDisplayUnitsKeys();
    mstHt=new Hashtable();
    while(enuInDb.hasMoreElements()){
      String ms=(String) enuInDb.nextElement();
      String dunit=ibaDefDefaultView.getDefaultDisplayUnitString(ms);
      if(dunit !=null) mstHt.put(ms, dunit);
    }

    if(!ExpImpForUnits.checkIdenticalAttributes(displayUnitEnum, mstHt, true)){

      IXBImpConflict iIc= new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
        "unit_def_conflicts", new Object[] {qom, name}, "UnitDefinition: " + name, false);
        importer.generalConflictSet.addConflictDesc(iIc);
    }


  }

  /**
   * import the element into the Windchill server
   * 
   */
  public Object importElement(IxbElement element, Importer importer) throws WTException {
    // Imports every definition element. The new and existing lists are reset on each call, while
    // the discovered-paths map from checkConflicts is kept when present so organizer translations
    // carry over.
    importer.generalContext.put(IMPORTED_NEW_IBA_DEFINITIONS, new java.util.Vector());
    importer.generalContext.put(IMPORTED_EXISTING_IBA_DEFINITIONS, new java.util.Vector());
    // Creates the map when checkConflicts did not run first.
    if(importer.generalContext.get(DISCOVERED_DEFINITIONS) == null)  importer.generalContext.put(DISCOVERED_DEFINITIONS, new HashMap());

    try {

      int nbLines = 0;

      // The same depth-ordered passes as in checkConflicts, so a parent is created before any
      // element whose path names it.
      for(int ii = 0; ii <= nbLines; ii++) {
        for (java.util.Enumeration e = element.getElements(); e.hasMoreElements(); ) {
          IxbElement currentElement = (IxbElement)e.nextElement();
          if(currentElement.getTag().equals("action") || currentElement.getTag().equals("actionInfo") || currentElement.getTag().equals("dtd"))
            continue;

          String path = currentElement.getValue("path");
          int pathLevel = getPathLevel(path);
          if(pathLevel > nbLines) nbLines = pathLevel;

          if(pathLevel == ii) {
            PP("+++++Calling reallyImportIBADefinition...ii (pathLevel) is " + ii + "; tag is " +currentElement.getTag());
	    reallyImportIBADefinition(currentElement, importer);
          }
         }
       }
      return null;
   } catch (Exception e) {
      LogHelper.devExc(e, "importElement: could not import element" + element + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /**
   * really import the element
   */
  private void reallyImportIBADefinition(
    IxbElement element, Importer importer) throws WTException {

    // Imports one element: it records an existing object as already present, or creates it, and
    // shares the result through the importer context.
    PP("reallyImportIBADefinition 01");

    String parentPath = element.getValue("path");
    String fullClassName = element.getTag();
    String className = getClassNameWithoutPath(fullClassName);
    String name = element.getValue("ibaName");
    String displayName = element.getValue("displayName");
    String description = element.getValue("description");
    String hierachyDispname = element.getValue("hierachyDisplayName");
    String logicalIdentifier = element.getValue("ibaLogicalIdentifier");

    PP("   parentPath: "+parentPath+"; fullClassName: "+fullClassName+"; className: "+className);
    PP("   name: "+name+"; displayName: "+displayName+"; description: "+description+"; hierachyDispname: "+hierachyDispname+"; logicalIdentifier: "+logicalIdentifier);

    IxbHndHelper.checkIntegrityAttributeXml(name, "ibaName");
    // The container comes from the bare name only.
    WTContainerRef oidWCRef=getContainerRef(name, importer);
    // Existing objects are recorded as "AttributeOrganizer - path" or "IBADefinition - path", at
    // most once each.
    java.util.Vector alreadyImportedObjects =(java.util.Vector)importer.generalContext.get(IMPORTED_EXISTING_IBA_DEFINITIONS);
       
    // Organizers use double-checked creation: a lookup without the lock, then a second lookup
    // under attributeOrganizerImportLock before creating, so two concurrent imports do not both
    // create the same organizer.
    if(className.equals("AttributeOrganizer")){
       // The organizer is looked up by name under its XML parent path in the chosen container.
       AttributeOrganizer tmoExisting = getAttributeOrganizerOfNameAndPath(name, parentPath, oidWCRef);
       if(tmoExisting != null) {
         PP("    AttributeOrganizer EXISTS with name: "+name+"; parentPath: "+parentPath);
         String currentKey= ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(tmoExisting, true);
         String fullPathKey="AttributeOrganizer - "+currentKey;
         if(!alreadyImportedObjects.contains(fullPathKey)){
           alreadyImportedObjects.addElement(fullPathKey);
         }
       }
       else{
         try{
           attributeOrganizerImportLock.lock();
           
           // Re-check under the lock, since another import may have created the organizer after
           // the first lookup.
           tmoExisting = getAttributeOrganizerOfNameAndPath(name, parentPath, oidWCRef);
           if(tmoExisting != null) {
           PP("    AttributeOrganizer EXISTS with name: "+name+"; parentPath: "+parentPath);
           String currentKey= ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(tmoExisting, true);
           String fullPathKey="AttributeOrganizer - "+currentKey;
           if(!alreadyImportedObjects.contains(fullPathKey)){
             alreadyImportedObjects.addElement(fullPathKey);
           }
         }
         else{
         // The name is reduced with IBADomainHelper before creation.
         String curElement = IBADomainHelper.getNameFromFullyQualifiedAttributeName(name);

         // The XML parent path is replaced by the real path of the parent recorded in the
         // discovered-paths map, when one exists.
         String curPath = parentPath; // resolve curPath to fullPath
         if(parentPath != null && ((HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS)).get(parentPath) != null)
           curPath = (String)((HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS)).get(parentPath);
         
           AttributeOrgDefaultView tmoAttributeOrganizerDefView = (AttributeOrgDefaultView)importAttributeOrganizerObject(
          curElement, description, displayName, hierachyDispname, curPath, oidWCRef, importer);

          // The created organizer is refreshed from persistence so its full path can be computed
          // for the map below.
          if(tmoAttributeOrganizerDefView != null) {
           ObjectIdentifier oid = (ObjectIdentifier) tmoAttributeOrganizerDefView.getObjectID();
           tmoExisting = (AttributeOrganizer) PersistenceHelper.manager.refresh(oid);
        }
      }
    }
          finally{
            attributeOrganizerImportLock.unlock();
          }
      }
      // add it to the map
      HashMap discoveredObjects = (HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS);
      // The XML path is mapped to the organizer's real full path, so children in later passes
      // resolve to it.
      String path = (parentPath == null ? name : parentPath + "/" + name);
      // The first mapping for a path is kept; checkConflicts may already have added it.
      if(!discoveredObjects.containsKey(path))
        discoveredObjects.put(path, getFullPathForOrganizer(tmoExisting));
      return;
    }
  else{
    // Ratio elements are imported as Float definitions.
    if(className.equals("RatioDefinition"))
      className = "FloatDefinition";


    // An existing definition of the same class counts as already imported and nothing is created.
    // One of another class gets user error "81", and the code goes on to the creation attempt.
    AbstractAttributeDefinition tmoExisting = queryIBADefinition(element, importer);

    if(tmoExisting != null) {
      if(tmoExisting.getClass().getName().equals("wt.iba.definition." + className)){
       String currentKey= ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(tmoExisting, true);
         String fullPathKey="IBADefinition - "+currentKey;
         if(!alreadyImportedObjects.contains(fullPathKey)){
           alreadyImportedObjects.addElement(fullPathKey);
         }
       return;
      }
      // A mismatched class is only logged here, and processing continues.
      LogHelper.userError("81", new Object[] {"wt.iba.definition." + className, name, tmoExisting.getClass().getName()});
    }
    try{
     // Definition creation is serialized by a lock shared by all importers.
     ibaDefinitionsImportLock.lock();
     
	// Re-query under the lock so a definition created meanwhile by another import is treated as
	// existing.
	tmoExisting = queryIBADefinition(element, importer);
	
    if(tmoExisting != null) {
      if(tmoExisting.getClass().getName().equals("wt.iba.definition." + className)){
       String currentKey= ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(tmoExisting, true);
         String fullPathKey="IBADefinition - "+currentKey;
         if(!alreadyImportedObjects.contains(fullPathKey)){
           alreadyImportedObjects.addElement(fullPathKey);
         }
       return;
      }
      LogHelper.userError("81", new Object[] {"wt.iba.definition." + className, name, tmoExisting.getClass().getName()});
    }

  Object obj = null;

    // The name is reduced with IBADomainHelper before creation.
    String curElement = IBADomainHelper.getNameFromFullyQualifiedAttributeName(name);

    // The parent path is translated through the discovered-paths map; a null parent path is looked
    // up as a null key and stays null.
    String path = parentPath; // resolve path to fullPath
    if(((HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS)).get(parentPath) != null)
      path = (String)((HashMap)importer.generalContext.get(DISCOVERED_DEFINITIONS)).get(parentPath);

    // Dispatch by short class name; each creator resolves the parent and returns the created view,
    // or null when the parent cannot be found.
    if(className.equals("StringDefinition")){
      obj = importStringDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, oidWCRef, importer);
    }
    else if(className.equals("BooleanDefinition")){
      obj = importBooleanDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, oidWCRef, importer);
    }
    else if(className.equals("IntegerDefinition")){
      obj = importIntegerDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, oidWCRef, importer);
    }
    else if(className.equals("FloatDefinition")){
      obj = importFloatDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, oidWCRef, importer);
    }
    else if(className.equals("RatioDefinition")){
      obj = importRatioDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, oidWCRef, importer);
    }
    else if(className.equals("URLDefinition")){
      obj = importURLDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, oidWCRef, importer);
    }
    else if(className.equals("TimestampDefinition")){
      obj = importTimestampDefinitionObject(curElement,  description, displayName, hierachyDispname, logicalIdentifier, path, oidWCRef, importer);
    }
    else if(className.equals("UnitDefinition")){
      // Unit definitions also take the quantity-of-measure name and both lists of "key,label" unit
      // values from the element.
      String qomName=element.getValue("quantityOfMeasure/name");
      obj = importUnitDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, 
  	      qomName, element.getValues("ms-default-name-value"),
  	      element.getValues("ms-name-value"), oidWCRef, importer);
  	      PP(" @@reallyImportIBADefinition, className is UnitDefinition, ... info for measure: name: "+qomName);
     }
    else if(className.equals("ReferenceDefinition")){
      String referencedClass=element.getValue("ibaReferenceClass");
      obj = importReferenceDefinitionObject(curElement, description, displayName, hierachyDispname, logicalIdentifier, path, referencedClass, oidWCRef, importer);
    }
    else if(!className.equals("AttributeOrganizer")){
       // An unknown class is only logged, leaving obj null so nothing is cached.
       LogHelper.devError("Unknown attribute definition class: " + className);
       }
	// add it to the map
       if(obj != null){
	 // The created view is cached under NEW_IBA_DEFINITION_VIEW plus a key, so
	 // getAttributeDefinizerView and queryIBADefinitionFromFullPath can find it when the service
	 // lookup returns nothing.
	 String def_keyForDiscoveredObjectsAndViews = null;

	 // A definition view is keyed by its name; any other result is keyed by its full path with the
	 // leading organizers stripped.
	 if(obj instanceof AttributeDefDefaultView)
	   def_keyForDiscoveredObjectsAndViews=((AttributeDefDefaultView) obj).getName();
	 else
	   def_keyForDiscoveredObjectsAndViews = getPathWithoutOrg((path == null ? name : path + "/" + name), oidWCRef);

	  // A null key, for a path made only of organizers, leaves nothing cached.
	  if(def_keyForDiscoveredObjectsAndViews!=null){ 
	   importer.generalContext.put(NEW_IBA_DEFINITION_VIEW+def_keyForDiscoveredObjectsAndViews,  obj);
	    PP("++++ Add temporary IBA View to cache....path: "+def_keyForDiscoveredObjectsAndViews+"; view: "+obj);
 	    }
	}
    }
    finally{
     ibaDefinitionsImportLock.unlock();
  }
 }// other than Organizer
}

  /**
   * Creates a String definition under the parent given by path. When that parent is missing and
   * path has a "/" after its first character, the parent is created first as a String definition
   * named after the last segment, recursively down the path.
   */
  private Object importStringDefinitionObject(String name, String description, String displayName,
   String hierachyDispname, String logicalIdentifier, String path, WTContainerRef oidWCRef , Importer importer) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path, oidWCRef, importer, true);
      if(tmoParent == null){
        // With no "/" beyond position 0 there is nothing to split off, so creation fails with a
        // logged error and null.
        int idx = path.lastIndexOf("/");
        if(idx <= 0){
          LogHelper.devError("importObject: could not create StringDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
         return null;
        }
        // recursively import parent
        String parentName = path.substring(idx+1);

	  // Example: path "Org/P" with "P" missing gives idx 3 and parentName "P", so "P" is created
	  // under "Org" with that name as display and hierarchy names and no description or logical
	  // identifier, and the child is created under it.
	  tmoParent = (AbstractAttributeDefinizerDefaultView) importStringDefinitionObject(parentName,
	  null, parentName, parentName, null, path.substring(0, idx), oidWCRef, importer);
       }

      // The view links the new definition to its parent view; the display name and logical
      // identifier are set before creation.
      StringDefView ibaStringDef = new StringDefView(name, hierachyDispname, description, tmoParent);
      ibaStringDef.setDisplayName(displayName);
      ibaStringDef.setLogicalIdentifier( logicalIdentifier);
      // The definition is created in the IBA domain of the target container.
      AttributeDefDefaultView newIBADefinitionDefaultView= IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaStringDef);

      // The created object's full path, organizers included, is recorded in the new-definitions
      // list for outputLog.
      String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
      ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("StringDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create StringDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }
 
  /**
   * Same parent resolution and recursive parent creation as importStringDefinitionObject; missing
   * parents are created as Boolean definitions.
   */
  private Object importBooleanDefinitionObject(String name, String description, String displayName,
    String hierachyDispname, String logicalIdentifier,
    String path, WTContainerRef oidWCRef , Importer importer) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(path, oidWCRef, importer, true);
      if(tmoParent == null){
        int idx = path.lastIndexOf("/");
        if(idx <= 0){
          LogHelper.devError("importObject: could not create BooleanDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
          return null;
        }
        // recursively import parent
        String parentName = path.substring(idx+1);
        // Example: path "Org/P" with "P" missing creates Boolean definition "P" under "Org" first.
        tmoParent = (AbstractAttributeDefinizerDefaultView) importBooleanDefinitionObject(parentName, null, parentName, parentName, null, path.substring(0, idx), oidWCRef, importer);
      }

      BooleanDefView ibaBoolDef = new BooleanDefView(name, hierachyDispname, description, tmoParent);
      ibaBoolDef.setDisplayName(displayName);
      ibaBoolDef.setLogicalIdentifier(logicalIdentifier);
      AttributeDefDefaultView newIBADefinitionDefaultView = IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaBoolDef);
       String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
       ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("BooleanDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create BooleanDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  private Object importIntegerDefinitionObject(String name, String description, String displayName,
    String hierachyDispname, String logicalIdentifier,
    String path, WTContainerRef oidWCRef ,  Importer importer) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path, oidWCRef, importer, true);
      if(tmoParent == null){
        int idx = path.lastIndexOf("/");
        if(idx <= 0){
          LogHelper.devError("importObject: could not create IntegerDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
          return null;
        }
        // recursively import parent
        String parentName = path.substring(idx+1);
        tmoParent = (AbstractAttributeDefinizerDefaultView) importIntegerDefinitionObject(parentName,
          null, parentName, parentName, null, path.substring(0, idx), oidWCRef, importer);
      }

      IntegerDefView ibaIntDef = new IntegerDefView(name, hierachyDispname, description, tmoParent);
      ibaIntDef.setDisplayName(displayName);
      ibaIntDef.setLogicalIdentifier(logicalIdentifier);
	AttributeDefDefaultView newIBADefinitionDefaultView = IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaIntDef);
	 String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
       ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("IntegerDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create IntegerDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /**
   * Reference definitions never create their parent: a missing parent gives a logged error and
   * null.
   */
  private Object importReferenceDefinitionObject(String name, String description, String displayName,
   String hierachyDispname, String logicalIdentifier, String path,String referencedClassname, WTContainerRef oidWCRef , Importer importer ) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path,  oidWCRef, importer, true);
      // Parent resolution follows getAttributeDefinizerView in organizer mode, with no recursive
      // fallback.
      if(tmoParent == null){
          LogHelper.devError("importObject: could not create ReferenceDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
         return null;
	 }
        
      ReferenceDefView ibaRefDef = new ReferenceDefView (name,hierachyDispname, description, tmoParent, referencedClassname);
      ibaRefDef.setDisplayName(displayName);
      ibaRefDef.setLogicalIdentifier(logicalIdentifier);
      AttributeDefDefaultView newIBADefinitionDefaultView =IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaRefDef);
        String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
      ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("ReferenceDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
      }
     catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create ReferenceDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }
  
 

  /**
   * Same parent resolution and recursive parent creation as importStringDefinitionObject; missing
   * parents are created as Float definitions.
   */
  private Object importFloatDefinitionObject(String name, String description, String displayName,
    String hierachyDispname, String logicalIdentifier,
    String path, WTContainerRef oidWCRef,  Importer importer) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path, oidWCRef, importer, true);
      if(tmoParent == null){
        int idx = path.lastIndexOf("/");
        if(idx <= 0){
          LogHelper.devError("importObject: could not create FloatDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
          return null;
        }
        // recursively import parent
        String parentName = path.substring(idx+1);
        tmoParent = (AbstractAttributeDefinizerDefaultView) importFloatDefinitionObject(parentName, 
          null, parentName, parentName, null, path.substring(0, idx), oidWCRef, importer);
      }

      FloatDefView ibaFloatDef = new FloatDefView(name, hierachyDispname, description, tmoParent);
      ibaFloatDef.setDisplayName(displayName);
      ibaFloatDef.setLogicalIdentifier(logicalIdentifier);
      AttributeDefDefaultView newIBADefinitionDefaultView = IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaFloatDef);
        String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
       ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("FloatDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create FloatDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /**
   * Same pattern for Ratio definitions; reallyImportIBADefinition turns Ratio tags into Float
   * before dispatch.
   */
  private Object importRatioDefinitionObject(String name, String description, String displayName,
    String hierachyDispname, String logicalIdentifier,
    String path, WTContainerRef oidWCRef, Importer importer) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path, oidWCRef, importer, true);
      if(tmoParent == null){
        int idx = path.lastIndexOf("/");
        if(idx <= 0){
          LogHelper.devError("importObject: could not create RatioDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
          return null;
        }
        // recursively import parent
        String parentName = path.substring(idx+1);
        tmoParent = (AbstractAttributeDefinizerDefaultView) importRatioDefinitionObject(parentName, null, parentName, parentName, null, path.substring(0, idx), oidWCRef, importer);
      }

      RatioDefView ibaRatioDef = new RatioDefView(name, hierachyDispname, description, tmoParent);
      ibaRatioDef.setDisplayName(displayName);
      ibaRatioDef.setLogicalIdentifier(logicalIdentifier);
      AttributeDefDefaultView newIBADefinitionDefaultView = IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaRatioDef);
       String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
       ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("RatioDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create RatioDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /**
   * Same parent resolution and recursive parent creation as importStringDefinitionObject; missing
   * parents are created as URL definitions.
   */
  private Object importURLDefinitionObject(String name, String description, String displayName,
    String hierachyDispname, String logicalIdentifier,
    String path, WTContainerRef oidWCRef , Importer importer ) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path, oidWCRef, importer, true);
      if(tmoParent == null){
        int idx = path.lastIndexOf("/");
        if(idx <= 0){
          LogHelper.devError("importObject: could not create URLDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
          return null;
        }
        // recursively import parent
        String parentName = path.substring(idx+1);
        tmoParent = (AbstractAttributeDefinizerDefaultView) importURLDefinitionObject(parentName, null, parentName, parentName, null, path.substring(0, idx), oidWCRef,importer);
      }

      URLDefView ibaURLDef = new URLDefView(name, hierachyDispname, description, tmoParent);
      ibaURLDef.setDisplayName(displayName);
      ibaURLDef.setLogicalIdentifier(logicalIdentifier);
 AttributeDefDefaultView newIBADefinitionDefaultView = IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaURLDef);
       String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
       ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("URLDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create URLDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /**
   * Same parent resolution and recursive parent creation as importStringDefinitionObject; missing
   * parents are created as Timestamp definitions.
   */
  private Object importTimestampDefinitionObject(String name, String description, String displayName,
   String hierachyDispname, String logicalIdentifier,
   String path, WTContainerRef oidWCRef,  Importer importer) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path, oidWCRef, importer, true);
      if(tmoParent == null){
        int idx = path.lastIndexOf("/");
        if(idx <= 0){
          LogHelper.devError("importObject: could not create TimestampDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
          return null;
        }
        // recursively import parent
        String parentName = path.substring(idx+1);
        tmoParent = (AbstractAttributeDefinizerDefaultView) importTimestampDefinitionObject(parentName, 
          null, parentName, parentName, null, path.substring(0, idx), oidWCRef,importer);
      }

      TimestampDefView ibaTimeDef = new TimestampDefView(name, hierachyDispname, description, tmoParent);
      ibaTimeDef.setDisplayName(displayName);
      ibaTimeDef.setLogicalIdentifier(logicalIdentifier);
      AttributeDefDefaultView newIBADefinitionDefaultView = IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef),ibaTimeDef);
       String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
       ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("TimestampDefinitio: " + finalPath);
      return newIBADefinitionDefaultView;
    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create TimestampDefinition; name=<" +
        name + ">; parentPath=<" + path + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }

  /**
   * Resolves a parent path to a view. The leading organizers are stripped; a remainder names a
   * parent definition, while a path made only of organizers resolves to the last organizer.
   * Example: "Org/P" looks up definition "P"; "Org/Sub" returns organizer "Sub".
   */
  private AbstractAttributeDefinizerDefaultView getAttributeDefinizerView(String path, WTContainerRef oidWCRef, Importer importer,boolean isOrg) throws WTException{
  String pathWithOutOrganisation=getPathWithoutOrg(path,  oidWCRef);
  
   Object objRealParentTMO = null;
   try{
     // getPathWithoutOrg returns null both for a null or blank path and for a path made only of
     // organizers; both cases go to the organizer-tree lookup.
     if(pathWithOutOrganisation != null) {
       objRealParentTMO = getAttributeDefDefaultView(pathWithOutOrganisation, oidWCRef);
       // A definition created earlier in this import is found through the NEW_IBA_DEFINITION_VIEW
       // cache when the service lookup returns nothing.
       if(objRealParentTMO == null){

          objRealParentTMO = importer.generalContext.get(NEW_IBA_DEFINITION_VIEW+pathWithOutOrganisation);
       }
     }
     else objRealParentTMO = getAttributeOrgOrIBADefinitionDefView(path, oidWCRef, isOrg);
     return (AbstractAttributeDefinizerDefaultView) objRealParentTMO;
    }
   catch(Exception e){
    if (e instanceof WTException) throw (WTException) e;
    else throw new WTException(e);
   }
  }

  /**
   * Looks up an organizer by name under its parent path; a null container, no match, or a
   * definition found in its place gives null, otherwise the persisted organizer is refreshed.
   */
  private AttributeOrganizer getAttributeOrganizerOfNameAndPath(String name, String path, WTContainerRef oidWCRef) throws WTException{
    String fullpath = (path == null ? name : path + "/" + name);
    Object obj = null;
    AttributeOrgDefaultView ibaOrganizerDefView = null;
        // With a null container no lookup happens and the method returns null.
        if(oidWCRef!=null){
        AbstractAttributeDefinizerDefaultView aVal=getAttributeOrgOrIBADefinitionDefView(fullpath, oidWCRef, true);
        if (aVal==null) return null;
	if (aVal instanceof AttributeOrgDefaultView) ibaOrganizerDefView=(AttributeOrgDefaultView) aVal;
	else return null;
      }

    // The view's object ID is used to load the persisted organizer.
    return (ibaOrganizerDefView != null ? (AttributeOrganizer) PersistenceHelper.manager.refresh(((ObjectIdentifier) ibaOrganizerDefView.getObjectID())) : null);
  }

 
  /**
   * Walks a slash path from a root organizer of the container's domain down through children. The
   * first segment must be a root organizer; later segments must match isOrg, and the last node is
   * returned as an organizer or definition view.
   */
  private static AbstractAttributeDefinizerDefaultView getAttributeOrgOrIBADefinitionDefView(String fullPath, WTContainerRef oidWCRef, boolean isOrg) throws WTException{
   // A null or blank path yields null.
   if(fullPath == null || fullPath.trim().length() < 1) return null;

   AbstractAttributeDefinizerDefaultView retval = null;

     AbstractAttributeDefinizerNodeView retval2 = null;
    // Empty segments from doubled slashes are skipped by the tokenizer.
    java.util.StringTokenizer st = new java.util.StringTokenizer(fullPath, "/");

    if(st.countTokens() > 0){
      String curElement = (String) st.nextElement();
      // The first segment is always searched among root organizers in organizer mode, whatever
      // isOrg says.
      retval2 =  findOrganizerOrIBADefinition(curElement, oidWCRef, true);
     }

      // An unknown first segment yields null.
      if(retval2 == null) return null;

     try{
      // Each further segment is searched among the children of the node matched so far, within the
      // container's domain.
      while(st.hasMoreElements()){
        String curElement = (String) st.nextElement();
	AbstractAttributeDefinizerNodeView[] ibasOrganizers=IBADefinitionHelper.service.getAttributeChildren(IBADomainHelper.getDomain(oidWCRef), retval2);
	retval2 =   findOrganizerOrIBADefinition(curElement, oidWCRef, ibasOrganizers, isOrg, 1);
       }

	// The last node is converted to the default view matching its kind; any other kind leaves the
	// result null.
	if(retval2 != null){
	   if(retval2 instanceof AttributeOrgNodeView) retval= IBADefinitionHelper.service.getAttributeOrgDefaultView((AttributeOrgNodeView) retval2);
	   else
	if (retval2 instanceof AttributeDefNodeView) retval= IBADefinitionHelper.service.getAttributeDefDefaultView((AttributeDefNodeView) retval2);
	  }
      }
  catch(java.rmi.RemoteException e){
      throw new WTException(e);
    }

    return retval;
  }

  /** Search the root organizers of the given container for a specified element

  @param name: name of the element to search after
  @param oidWCRef: the container whose domain is searched
  @param isOrg: search for an organizer rather than an iba definition?
  @return the element with the specified name or <code>null</code>
  @exception WTException
  @see wt.iba.definition.service.IBADefinitionHelper
  */
  public static AbstractAttributeDefinizerNodeView findOrganizerOrIBADefinition(String name, WTContainerRef oidWCRef, boolean isOrg) throws WTException{
    // An empty root list is searched normally; a null list gives null.
    AttributeOrgNodeView[] tmo= getEffectiveOrganizers(oidWCRef);
    AbstractAttributeDefinizerNodeView retval=null;
    if(tmo != null){
      retval = findOrganizerOrIBADefinition(name,
       oidWCRef, tmo, isOrg, 1);
    }
    return retval;
  }


  /**
   * A node matches only when its name is equal and its kind fits: organizers only when isOrg is
   * true, non-organizers only when it is false. Without a match the same array is searched again
   * with the name converted by IBADomainHelper for the current domain and the parent container
   * passed on, until no parent is left or the depth cap is hit.
   */
  private static AbstractAttributeDefinizerNodeView findOrganizerOrIBADefinition(String name, WTContainerRef oidWCRef, AbstractAttributeDefinizerNodeView[] tmo, boolean isOrg , int recursionLevel) throws WTException{
   

   AbstractAttributeDefinizerNodeView retval = null;

    // Callers start at level 1, so the cap of 20 allows at most 18 searches before null is
    // returned.
    recursionLevel++;
    if(recursionLevel >= MAX_RECURSION_LEVEL) {
      return null;
    }


    if(tmo != null){
       for(int ii = 0; ii < tmo.length; ii++){
       AbstractAttributeDefinizerNodeView ao=tmo[ii];
        // A name match of the wrong kind is passed over and the loop keeps looking.
        if(name.equals(ao.getName())){
           if((!isOrg ||(ao instanceof AttributeOrgNodeView)) && (isOrg || !(ao instanceof AttributeOrgNodeView)))    return ao;
        }
       }

      // With a null container the retry is skipped; the retry passes the parent container, so the
      // walk stops after the top container.
      if(oidWCRef != null){
       WTContainerRef oidParentWCRef=getParentContainerRef(oidWCRef);

        // Use IBAName instead of name which might have product prefix [i.e name = "prod_abc", ibaName= "abc"]

        String ibaName=IBADomainHelper.getIBANameForCreate(IBADomainHelper.getNameFromFullyQualifiedAttributeName(name),
	IBADomainHelper.getDomain(oidWCRef));

	// Only the name is converted for the retry; the candidate array stays the same.
	retval = findOrganizerOrIBADefinition(ibaName, oidParentWCRef, tmo, isOrg, recursionLevel);
       }
    }

    return retval;
  }

  /**
   * The root organizers of the container's IBA domain; a RemoteException is wrapped in a
   * WTException.
   */
  private static AttributeOrgNodeView[] getEffectiveOrganizers(WTContainerRef oidWCRef)throws WTException{
   AttributeOrgNodeView[] retval=null;
   try{
   String domain = IBADomainHelper.getDomain(oidWCRef);

    retval = IBADefinitionHelper.service.getAttributeOrganizerRoots(domain);
   }
    catch(java.rmi.RemoteException e){
   throw new WTException(e);
    }
    return retval;
  }

 /**
  * Returns the parent container, or null for a null input or when the parent reference equals the
  * container itself; that null ends the upward walks.
  */
 private static WTContainerRef  getParentContainerRef(WTContainerRef oidWCRef) throws WTException{
   WTContainerRef oidParentWCRef=null;

    if(oidWCRef!=null){
      oidParentWCRef= (WTContainerRef) oidWCRef.getParentRef();
      // A container that is its own parent is treated as the top, so the recursive lookups stop.
      if(oidWCRef.equals(oidParentWCRef)){
        oidParentWCRef= null;
      }
    }

      return oidParentWCRef;
  }
  
  /**
   * Path with organizers, as given by ExpImpForIBAAttr.
   */
  private String getPathOfAttributeDefinition_WithOrganizer(AttributeHierarchyParent ibaDefinition) throws WTException{
    return ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(ibaDefinition, true);
  } 
  
  /**
   * Text before the last "/". Example: "A/B/C" gives "A/B"; "C" and "/C" give null because the
   * index must be positive.
   */
  private  String getParentPath(String name){
    String ss = null;
    int idx = name.lastIndexOf('/');
    if(idx > 0)
      ss = name.substring(0, idx);
    return ss;
  }

  /**
   * Counts the segments of a slash path: null gives 0, "A" gives 1 and "A/B" gives 2. A leading
   * "/" is not counted, because the search starts after position 0.
   */
  private static int getPathLevel(String structurePath) {
    int index = 0;
    int nbSeparator = 0;
    if(structurePath != null) {
 		// Each round counts one segment and then looks for the next "/" after the current one; the
 		// loop ends when indexOf returns -1.
 		while (index >= 0) {
 			++nbSeparator; ++index;
 			index = structurePath.indexOf('/', index);
 		}
    }
    return nbSeparator;
  }
  
  /**
   * Text after the last ".", or the whole string when there is none or the dot is the first
   * character.
   */
  private String getClassNameWithoutPath(String fullClassName){
    int idx = fullClassName.lastIndexOf('.');
    String className = fullClassName;
    if(idx > 0){
      className = fullClassName.substring(idx + 1);
    }
    return className;
  }
  

	
  /**
   * Splits a full organizer path at its last "/" into parent path and name. Example: "Org/Sub"
   * gives name "Sub" under path "Org"; "Org" gives name "Org" with no path.
   */
  private AttributeOrganizer getAttributeOrganizerOfFullName(String fullName, WTContainerRef oidWCRef) throws WTException{
  
    int idx = fullName.lastIndexOf('/');
    // A null path means a root organizer.
    String path=(idx<0) ? (String) null : fullName.substring(0,idx);
    if(idx<0){
    return getAttributeOrganizerOfNameAndPath(fullName, path, oidWCRef);
    }
    else{
    return getAttributeOrganizerOfNameAndPath(fullName.substring(idx+1), path, oidWCRef);
    }
   }

	
  /**
   * Creates a unit definition. The quantity of measure and the parent must exist, and a parent is
   * never created here. Default display units go into the view before creation, while display
   * units are set on the created view and saved with an update.
   */
  private Object importUnitDefinitionObject(String name, String description, String displayName,
      String hierachyDispname, String logicalIdentifier, String path, String qomName,
	java.util.Enumeration defaDisplayUnitEnum,   
	java.util.Enumeration displayUnitEnum,  
      WTContainerRef oidWCRef, Importer importer) throws WTException{
      
      try{
       // Quantities of measure are matched by exact name among all views on the server.
       QuantityOfMeasureDefaultView measureDefaultView = getQuantityOfMeasureDefaultView(qomName, importer);
       if (measureDefaultView==null){
	       LogHelper.devError("The QuantityOfMeasureDefaultView does not exist!! "+qomName);
	       return null;
       	} 
      // Parent resolution follows getAttributeDefinizerView in organizer mode.
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        		path, oidWCRef, importer, true);
      if(tmoParent == null){
	LogHelper.devError("importObject: could not create UnitDefinition because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
        return null;
        }

      // The view is built with the quantity-of-measure view found above.
      UnitDefView ibaUnitDef = new UnitDefView(name, hierachyDispname, description, tmoParent, measureDefaultView);
      ibaUnitDef.setDisplayName(displayName);
      ibaUnitDef.setLogicalIdentifier(logicalIdentifier);

	// Default display units have to be on the view when it is created.
	while(defaDisplayUnitEnum.hasMoreElements()){
		String  nameValue=(String)defaDisplayUnitEnum.nextElement();


		// Each value is "key,label": the text before the first comma is the measurement system and
		// the rest is the label. Example: "MS1,mm" gives key "MS1" and label "mm"; with no comma,
		// or a comma first, the whole text is the key and the label is null.
		int indx=nameValue.indexOf(",");
		String msKey=  (indx>0)  ? nameValue.substring(0,indx) :nameValue;
		String unitLabel=  (indx>0)  ? nameValue.substring(indx+1) :null;		
		// The " ((null))" marker written on export stands for a missing label.
		if(unitLabel!=null && unitLabel.equals(" ((null))"))unitLabel=null;
			// Every measurement system must exist on the target; otherwise a logged error is
			// written and the method returns null.
			if (wt.units.service.UnitsHelper.service.getMeasurementSystemDefaultView(msKey)==null){
				LogHelper.devError("The MeasurementSystemDefaultView does not exist!! "+msKey);
			        return null;
	  		} 
		        ibaUnitDef.setDefaultDisplayUnitString(msKey, unitLabel);
			}



      // Creation returns the persisted view, which receives the display units below.
      UnitDefView uDefView=(UnitDefView) IBADefinitionHelper.service.createAttributeDefinition(IBADomainHelper.getDomain(oidWCRef), ibaUnitDef);



	// Display units are set on the created view and saved by the update after the loop.
	while(displayUnitEnum.hasMoreElements()){
		String  nameValue=(String)displayUnitEnum.nextElement();


		int indx=nameValue.indexOf(",");
		String msKey=  (indx>0)  ? nameValue.substring(0,indx) :nameValue;
		String unitLabel=  (indx>0)  ? nameValue.substring(indx+1) :null;		
		if(unitLabel!=null && unitLabel.equals(" ((null))"))unitLabel=null;


			if (wt.units.service.UnitsHelper.service.getMeasurementSystemDefaultView(msKey)==null){
				LogHelper.devError("The MeasurementSystemDefaultView does not exist!! "+msKey);
			        return null;
	  		} 

		        // The measurement system has been verified to exist on the target before its label
		        // is set.
		        uDefView.setDisplayUnitString(msKey, unitLabel);
		}

	
	// The updated view becomes the result, and its full path is logged as new.
	UnitDefView newIBADefinitionDefaultView= (UnitDefView) IBADefinitionHelper.service.updateAttributeDefinition(IBADomainHelper.getDomain(oidWCRef), uDefView);
	 String finalPath=getFullPathOfIBAs(newIBADefinitionDefaultView);
       ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("UnitDefinition: " + finalPath);
      return newIBADefinitionDefaultView;
    } 
    
    
    catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create UnitDefinition; name=<" +
        name + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }


 
  
   /**
    * Creates an organizer under the parent resolved from path. A null or blank path creates a root
    * organizer, while a non-empty path whose parent cannot be found yields a logged error and
    * null.
    */
   private Object importAttributeOrganizerObject(String name, String description,
    String displayName, String hierachyDispname,String path,   WTContainerRef oidWCRef, Importer importer ) throws WTException{
    try{
      AbstractAttributeDefinizerDefaultView tmoParent = getAttributeDefinizerView(
        path, oidWCRef, importer, true);
      // A null parent is accepted only when there is no parent path.
      if(tmoParent == null && path != null && path.trim().length() > 0){
 	LogHelper.devError("importObject: could not create AttributeOrganizer because its parent AbstractAttributeDefinizerDefaultView does not exist. \n\t\tname=<" + name + ">; parent path=<" + path + ">");
         return null;
        }

      // Organizers take name, hierarchy display name, description and parent; the display name is
      // not stored.
      AttributeOrgDefaultView ibaOrganizer = new AttributeOrgDefaultView(name,  hierachyDispname, description, tmoParent);
      AttributeOrgDefaultView newIBAOrganizerDefaultView= IBADefinitionHelper.service.createAttributeOrganizer(IBADomainHelper.getDomain(oidWCRef), ibaOrganizer);
      String finalPath=getFullPathOfIBAs(newIBAOrganizerDefaultView);
      ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).addElement("AttributeOrganizer: " + finalPath);
      
      return newIBAOrganizerDefaultView;

    } catch (Exception e) {
      LogHelper.devExc(e, "importObject: could not create AttributeOrganizer; name=<" +
        name + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }
  
  /**
   * Fixed priority value reported to the import framework.
   */
  public int getImportPriority() throws WTException{
  return 25;
  }




/**
 * Finds the persisted definition for a full XML path. The leading organizers are stripped, the
 * definition is looked up in the container hierarchy, and a view created earlier in this import is
 * used when that lookup returns nothing.
 */
public static AbstractAttributeDefinition queryIBADefinitionFromFullPath(Class type, String fullpath, Importer importer,WTContainerRef oidWCRef) throws WTException {
     try {
      AbstractAttributeDefinition result=null;
      PP("----- entering queryIBADefinitionFromFullPath, fullPath: "+fullpath);

      // Example: "Org/Color" becomes "Color" when "Org" is an organizer on the target.
      String pathWithoutOrg=getPathWithoutOrg(fullpath,  oidWCRef);
      if(pathWithoutOrg==null){
      	// A path made only of organizers falls back to its last segment.
      	pathWithoutOrg=getAttributeNameFromFullPath(fullpath);
      	}
      // The lookup accepts only a definition tied to the container's domain, or one found through
      // the parent containers.
      AttributeDefDefaultView ibaDefView = getAttributeDefDefaultView(pathWithoutOrg, oidWCRef);

      PP("   AttributeDefDefaultView is "+ibaDefView);
      // Definitions created in this import are found through the NEW_IBA_DEFINITION_VIEW cache
      // under the same stripped key.
      if(ibaDefView==null){
	ibaDefView = (AttributeDefDefaultView)importer.generalContext.get(NEW_IBA_DEFINITION_VIEW+pathWithoutOrg);
        if(ibaDefView==null)return null;
      	}
         // The persisted object is loaded through an ObjectReference built from the view's object
         // ID.
         result =(AbstractAttributeDefinition) ObjectReference.newObjectReference(((ObjectIdentifier)ibaDefView.getObjectID())).getObject();
      return result;
    } catch (Exception e) {
      LogHelper.devExc(e, "Can not find AbstractAttributeDefinition for fullPath=<" + fullpath + ">");
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
    }
  }


  /**
   * Looks the path up and drops a hit that is not associated with the container's domain. When
   * nothing is kept, it retries with the name converted for that domain in the parent container,
   * recursively until a match is found or no container is left.
   */
  public static AttributeDefDefaultView getAttributeDefDefaultView(String path, WTContainerRef oidWCRef) throws WTException {
    Object obj = null;
    try  
      {
	// The first lookup is a plain lookup by path.
	AttributeDefDefaultView ibaDefDefaultViewBis=  IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(path);
	if(ibaDefDefaultViewBis!=null){
	// A hit counts only when it is associated with the domain of the given container.
	if(!IBADomainHelper.isAssociatedWith(path, IBADomainHelper.getDomain(oidWCRef), true, true)){
	 ibaDefDefaultViewBis=null;
	 }
	}
	// With a null container the recursion stops, and getParentContainerRef returns null at the
	// top.
	if ((ibaDefDefaultViewBis==null) && (path!=null) && oidWCRef!=null){

	   String ibaName=IBADomainHelper.getIBANameForCreate(path, IBADomainHelper.getDomain(oidWCRef));

	   ibaDefDefaultViewBis=getAttributeDefDefaultView(ibaName, getParentContainerRef(oidWCRef));
	   }
      return (AttributeDefDefaultView) ibaDefDefaultViewBis;
    }
  catch(java.rmi.RemoteException e){
	    throw new WTException(e);
    }
  }

   /**
    * Same lookup as the two-argument overload, but capped at MAX_RECURSION_LEVEL levels.
    */
   public static AttributeDefDefaultView getAttributeDefDefaultView(String path, WTContainerRef oidWCRef , int recursionLevel) throws WTException {

     Object obj = null;

    try  
      {
       // Counting starts from the value the caller passes in; at 20 or more after the increment,
       // null is returned.
       recursionLevel++;
       if(recursionLevel >= MAX_RECURSION_LEVEL) {
      	return null;
      	}
	AttributeDefDefaultView ibaDefDefaultViewBis=  IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(path);
	if(ibaDefDefaultViewBis!=null){
	if(!IBADomainHelper.isAssociatedWith(path, IBADomainHelper.getDomain(oidWCRef), true, true)){
	 ibaDefDefaultViewBis=null;
	 }
	}
	if ((ibaDefDefaultViewBis==null) && oidWCRef!=null){
	   String ibaName=IBADomainHelper.getIBANameForCreate(path, IBADomainHelper.getDomain(oidWCRef));

	   ibaDefDefaultViewBis = getAttributeDefDefaultView(ibaName, getParentContainerRef(oidWCRef), recursionLevel);
	   }

      return (AttributeDefDefaultView) ibaDefDefaultViewBis;
    }
     catch(java.rmi.RemoteException e){
	    throw new WTException(e);
    }
  }

  /**
   * Strips leading segments whose accumulated prefix is in nodeCache, which holds the XML paths of
   * organizers seen in checkConflicts, and returns the rest. Example: with "Org" and "Org/Sub"
   * cached, "Org/Sub/Color" gives "Color".
   */
  private String getPathWithoutOrgFromCache(java.util.Vector nodeCache, String ibaPath){
   if (ibaPath==null) return null;
   String theResult=null;

    java.util.StringTokenizer st = new java.util.StringTokenizer(ibaPath, "/");

    // Prefixes are extended one segment at a time, stopping at the first one not cached.
    while(st.hasMoreElements()){
     String curElement = (String) st.nextElement();
     String tempPath= 	(theResult==null) ? curElement : theResult+"/"+curElement;

     if(nodeCache.contains(tempPath)){
          theResult=tempPath;
	}
	else break;
       }

    // No cached prefix returns the whole path, and a fully cached path returns null. The remainder
    // starts just after the matched prefix, which sits at index 0.
    if (theResult==null) return ibaPath;
    else if (theResult.equals(ibaPath)) return null;
    else return ibaPath.substring(ibaPath.indexOf(theResult)+theResult.length()+1);
  }

   /**
    * Strips leading organizers found on the target. The first segment must be a root organizer and
    * each later one a child organizer of the previous one. The result is the remaining path, the
    * whole path when the first segment is not an organizer, or null when every segment is an
    * organizer or the path is null or blank.
    */
   private static String getPathWithoutOrg(String ibaPath, WTContainerRef oidWCRef) throws WTException{
     if(ibaPath == null || ibaPath.trim().length() < 1) return null;
     String theResult=null;
   try{
     AttributeOrgNodeView  tmo=null;
 
    java.util.StringTokenizer st = new java.util.StringTokenizer(ibaPath, "/");


    // The first segment is searched in organizer mode, so only organizers match.
    if(st.countTokens() > 0){
      String curElement = (String) st.nextElement();
      tmo = (AttributeOrgNodeView) findOrganizerOrIBADefinition(curElement, oidWCRef, true);
      if(tmo != null) theResult=curElement;
     }

      // The walk stops at the first segment that is not a child organizer.
      while(st.hasMoreElements() && tmo != null){
        String curElement = (String) st.nextElement();
        tmo= findChildOrganizer(curElement, tmo, oidWCRef);
	if (tmo==null) break;
	else theResult=theResult+"/"+curElement;
       }

    // Example: with organizers "Org/Sub", "Org/Sub/Color" gives "Color" and "Org/Sub" gives null.
    if (theResult==null) return ibaPath;
    else if (theResult.equals(ibaPath)) return null;
    else return ibaPath.substring(ibaPath.indexOf(theResult)+theResult.length()+1);
    }
	  catch(Exception e){
	    if (e instanceof WTException) throw (WTException) e;
	    else throw new WTException(e);
	    }
   }

 
 /**
  * Searches the children of parentOrg in the container's domain for an organizer with the given
  * name.
  */
 private static AttributeOrgNodeView findChildOrganizer(String name, AttributeOrgNodeView parentOrg, WTContainerRef oidWCRef)
    throws WTException{
    try{

      String domain = IBADomainHelper.getDomain(oidWCRef);
      AbstractAttributeDefinizerNodeView[] tmo = IBADefinitionHelper.service.getAttributeChildren(domain, parentOrg);
      return (AttributeOrgNodeView) findOrganizer(name, oidWCRef, tmo, 1);
    }
    catch(java.rmi.RemoteException e){
      throw new WTException(e);
    }
  }


 /**
  * Unlike findOrganizerOrIBADefinition, the first name match decides the result: it is returned
  * when it is an organizer, and null is returned when it is a definition. Without a match, the
  * same array is searched again with a converted name against the parent container, capped by
  * MAX_RECURSION_LEVEL.
  */
 private static AttributeOrgNodeView findOrganizer(String name, WTContainerRef oidWCRef, AbstractAttributeDefinizerNodeView[] tmo, int recursionLevel) throws WTException{
     AttributeOrgNodeView retval=null;
     recursionLevel++;
     if(recursionLevel >= MAX_RECURSION_LEVEL) {
      return null;
      }
    if(tmo != null){
      for(int ii = 0; ii < tmo.length; ii++){
      AbstractAttributeDefinizerNodeView ao=tmo[ii];
        // A definition with the searched name ends the search with null, without looking for an
        // organizer further on.
        if(name.equals(ao.getName())){
          if(ao instanceof AttributeOrgNodeView) retval= (AttributeOrgNodeView) ao;
          return retval;
	}
      }

      // The retry passes the parent container, so the search ends after the top container.
      if(oidWCRef != null){
       WTContainerRef oidParentWCRef=getParentContainerRef(oidWCRef);

        // Use IBAName instead of name which might have product prefix [i.e name = "prod_abc", ibaName= "abc"]
        String ibaName=IBADomainHelper.getIBANameForCreate(IBADomainHelper.getNameFromFullyQualifiedAttributeName(name),
	IBADomainHelper.getDomain(oidWCRef));

	retval = findOrganizer(ibaName, oidParentWCRef, tmo,recursionLevel);

    }
  }
  return retval;
}

  /**
   * Returns the full path of a created definition or organizer by reloading it from persistence. A
   * null view gives null, and an object of any other type is logged and gives null.
   */
  private static String  getFullPathOfIBAs(AbstractAttributeDefinizerDefaultView ibasByParent) throws WTException{
    if(ibasByParent == null) return null;
    ObjectIdentifier oid = (ObjectIdentifier) ibasByParent.getObjectID();
    Persistable obj = PersistenceHelper.manager.refresh(oid);
    String fullNameOfIBAs = null;
    // Definition paths include organizers, as given by ExpImpForIBAAttr.
    if (obj instanceof AbstractAttributeDefinition) {
      AbstractAttributeDefinition iADef = (AbstractAttributeDefinition) obj;
      fullNameOfIBAs = "";	
      return ExpImpForIBAAttr.getPathOfAttribute_DefinitionOrOrganizer(iADef, true);
      } 
    else if (obj instanceof AttributeOrganizer) {
      // Organizer paths are built by walking parents, the same way as in getFullPathForOrganizer.
      AttributeOrganizer attrOrganizer = (AttributeOrganizer) obj;
      fullNameOfIBAs = attrOrganizer.getName();
      AttributeOrganizer ibaOrganizerParent = (AttributeOrganizer)attrOrganizer.getParent();

      while(ibaOrganizerParent != null) {
        fullNameOfIBAs = ibaOrganizerParent.getName() + "/" + fullNameOfIBAs;
        ibaOrganizerParent = (AttributeOrganizer)ibaOrganizerParent.getParent();
        }
      }
    else {
      // Unexpected types are only logged, and null is returned.
      LogHelper.devError("IBADefinitionNavigator: incorrect object type, wt.iba.definition.AbstractAttributeDefinition or wt.iba.definition.AttributeOrganizer expected: " + obj);
    }
    return fullNameOfIBAs;
  }





  /**
   * Counts and logs each new object with message "54" and each existing one with "55". Both lists
   * must be in the context, and importElement sets both of them.
   */
  public void outputLog(Object object, Importer importer) throws WTException{
    for(int ii = 0; ii < ((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).size(); ii++) {
      String objString = (String)((java.util.Vector)importer.generalContext.get(IMPORTED_NEW_IBA_DEFINITIONS)).elementAt(ii);
      importer.increaseCountOfNewObjects();
      LogHelper.userLog("54", objString, 10);
    } 
    // The existing list is created by importElement only, so this loop depends on that call.
    for(int ii = 0; ii < ((java.util.Vector)importer.generalContext.get(IMPORTED_EXISTING_IBA_DEFINITIONS)).size(); ii++) {
      String objString = (String)((java.util.Vector)importer.generalContext.get(IMPORTED_EXISTING_IBA_DEFINITIONS)).elementAt(ii);
      importer.increaseCountOfOldObjects();
      LogHelper.userLog("55", objString, 10);
    }
  }
  
  
      /**
       * Builds the "Class : path" label used for conflicts. Ratio is shown as Float. Example: tag
       * StringDefinition, path "Org" and name "Color" give "StringDefinition : Org/Color".
       */
      public String getObjectDisplayID(IxbElement xmlElement, Importer importer) throws WTException{
        String className=xmlElement.getTag();
        // looks for match in RatioDef
        if(className.equals("RatioDefinition")) className="FloatDefinition";


        // The name may be missing, which leaves only the class in the label.
        String name=xmlElement.getValue("ibaName");

        // Prefixing with "" turns a missing path into the text "null", which the next line treats
        // as absent.
        String parentPath="" + xmlElement.getValue("path");
        // The export marker, a blank path and the text "null" all mean a top-level element.
        if(" ((null))".equals(parentPath) || parentPath.trim().equals("") || parentPath.trim().equals("null")) parentPath=null;
        String fullpath = (parentPath == null ? name : parentPath + "/" + name);
        // The path part is left out when the full path is null or the text "null".
        String displID=className+((fullpath !=null && !fullpath.equals("null")) ? " : "+fullpath : "");
        return displID;
      }

  /**
   * Preview produces no output for these elements.
   */
  public void previewElement(IxbElement xmlElement, Importer importer) throws WTException{

  }
	  
  /**
   * Linear search by exact name over every quantity-of-measure view on the server; null when none
   * matches or the service returns no array.
   */
  private QuantityOfMeasureDefaultView getQuantityOfMeasureDefaultView(String qomName, Importer importer) throws java.rmi.RemoteException, WTException{
	  QuantityOfMeasureDefaultView []pte=UnitsHelper.service.getQuantityOfMeasureDefaultViews();

	  if (pte==null) return null;

	  for(int jj=0;jj<pte.length; jj++){
		  if(pte[jj].getName().equals(qomName)) return pte[jj];
	  }
	  return null;
  }
  
  /**
   * Joins organizer names root first. Example: Leaf under Sub under Root gives "Root/Sub/Leaf".
   */
  private static String getFullPathForOrganizer(AttributeOrganizer attrOrganizer) {
    String fullNameOfIBAs = attrOrganizer.getName();
    AttributeOrganizer ibaOrganizerParent = (AttributeOrganizer)attrOrganizer.getParent();

    while(ibaOrganizerParent != null) {
      fullNameOfIBAs = ibaOrganizerParent.getName() + "/" + fullNameOfIBAs;
      ibaOrganizerParent = (AttributeOrganizer)ibaOrganizerParent.getParent();
      }
    return fullNameOfIBAs;
  }

  /**
   * Developer log line prefixed with the handler name.
   */
  protected static void PP(String s) {
    LogHelper.devLog("ExpImpForIBADefinition: " + s);
  }
   
  /** template method for overwriting the container from which IBA definition will be exported.
  Returns the container derived from the attribute name in path, else exporter.getSourceContainerRef(), else the exchange container.
  */
  public static WTContainerRef getContainerRef(String path, Exporter exporter) throws WTException{
    WTContainerRef wcRef=null;

    //  navigate supplied <path>
     if(path!=null){
       // Only the last path segment, the attribute name itself, is used to find the container.
       // Example: "Org/Color" is resolved from "Color".
       wcRef=IBADomainHelper.getContainerRefFromAttributeName(getAttributeNameFromFullPath(path));
     }

    // The source container and then the exchange container are used only when the name gives no
    // container.
    if (wcRef != null) return wcRef;
   //  get sourceContainer of exporter
    wcRef=exporter.getSourceContainerRef();
    if (wcRef != null) return wcRef;
    //  get exchange container
    return wt.inf.container.WTContainerHelper.service.getExchangeRef();

  }	

  /** template method for overwriting the container to which IBA definition will be imported.
  Within an archive restore the container is derived from the attribute name in path; otherwise
  importer.getTargetContainerRef() is used, remapped through the importer's container mapping.
  Falls back to the exchange container.
  */

  public static WTContainerRef getContainerRef(String path, Importer importer) throws WTException{

     WTContainerRef wcRef=null;

    // With a null path, neither the target container nor the mapping is consulted, and the
    // exchange container is returned.
    if(path!=null){
    // If within archive restore
    if(wt.ixb.archive.ArchiveHelper.isArchiveRestoreContext(importer)){
      // During archive restore the container comes only from the attribute name.
      wcRef= IBADomainHelper.getContainerRefFromAttributeName(getAttributeNameFromFullPath(path));
    }
    else{
      // Outside archive restore, the importer's target container is the default.
      wcRef=importer.getTargetContainerRef();
       
     // remap sourceContainer with target import container
        java.util.Hashtable containerMapping=importer.getContainerMapping();

           // A non-empty container mapping can redirect the import: the source container is
           // derived from the attribute name, and its path is looked up in the mapping.
           if(containerMapping!=null && containerMapping.size()>0){
             WTContainerRef newSrcContainer =IBADomainHelper.getContainerRefFromAttributeName(getAttributeNameFromFullPath(path));

         	  if (newSrcContainer!=null){
            		// Mapping keys are container paths; without an entry the target container
            		// stays in use.
            		WTContainerRef contIntoImport= (WTContainerRef) containerMapping.get(IxbHndHelper.getPathOfContainer(newSrcContainer));
            			if(contIntoImport!=null) wcRef=contIntoImport;
                      }
              }
          }
    }

       // The exchange container is the last fallback when no container has been found.
       if (wcRef != null) return wcRef;

     //  get exchange container
     return WTContainerHelper.service.getExchangeRef();

  }	

  /**
   * Returns the last segment of a slash path, or the path unchanged when it has no "/". Example:
   * "Org/Sub/Color" gives "Color".
   */
  private static String  getAttributeNameFromFullPath(String path){
  String name=path;


        // The tokenizer skips empty segments, so "A/" gives "A".
        if(path.indexOf("/")>-1){
      	    StringTokenizer stk= new StringTokenizer(path, "/");
      	    while(stk.hasMoreTokens())
      	    name=stk.nextToken();
       }

    return name;
  }  
}
