/*
 * Maps XML element tags and Java class names to import and export handler classes, builds handler
 * instances on demand, and runs their prepare, reset and finalize steps around an import or export
 * run. A static registry is loaded once, from a setup file merged over the tables supplied by
 * ClientRegistryHandler, and a static cache holds the resolved classes. Handler instances are kept
 * per thread, keyed by handler class, so each thread reuses its own instances. The finalize and
 * prepare methods use the ExpImporter given to the constructor or setExpImporter, cast to Exporter
 * or Importer, so it must be set before they are called.
 */
package wt.ixb.publicforhandlers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.collections.WTCollection;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;

public class IxbHandlersManager {

  protected ExpImporter expImporter;

  /**
   * Static cache of resolved handler classes shared by all instances; import keys have two parts
   * and export keys three, so the two kinds sit in one table.
   */
  private static Hashtable registryTable = new Hashtable();
  /**
   * Per thread, a table from handler class to the handler instance built for that thread;
   * exporters and importers share one table, so a class registered as both gets one instance.
   */
  private Hashtable<Thread,Hashtable> handlersTablePerThread = new Hashtable<Thread,Hashtable>();
    
  private static final String TAG_IMPORT_HANDLER = "elementImporter";
  private static final String TAG_EXPORT_HANDLER = "classExporter";
  private static final String TAG_EXPORT_IMPORT_HANDLER = "ExporterImporter";
  private static final String TAG_TAG = "tag";
  private static final String TAG_DTD = "dtd";
  private static final String TAG_HANDLER = "handler";
  private static final String TAG_CLASS = "class";
  private static final String TAG_TARGET_TAG = "targetTag";
  private static Hashtable exportHandlersInfo = null;
  private static Hashtable importHandlersInfo = null;
  private static ClientRegistryHandler clientRegistryHandler;

  /**
   * Import registry key, e.g. tag "T" and dtd "D" give "T--D".
   */
  public static String makeKey(String className, String dtdName) {
    return className + "--" + dtdName;
  }

  /**
   * Export registry key, e.g. class "A", dtd "D", tag "T" give "A--D--T"; decodeKey reads back the
   * first part.
   */
  public static String makeKey(String className, String dtdName,
      String tagName) {
    return className + "--" + dtdName + "--" + tagName;
  }

  /**
   * Runs its body once per JVM: the non-null exportHandlersInfo guard plus static synchronization
   * keep concurrent first callers from loading twice.
   */
  protected static synchronized void initIxbHandlersInfo() throws WTException {
    if (exportHandlersInfo != null) {
      return;
    }
    InputStream fis = null;
    try {
      fis = IxbHndHelper.getSetupFileInputStream(
          "handlersRegistry.Path",
          "handlers", "xml");
    } catch (Exception e) {
      LogHelper.userError("12"); // Файл не  обнаружен.
    }

    // Parsing happens outside the try, so a stream that could not be opened reaches the parser as
    // null.
    IxbDocument doc = IxbHelper.newIxbDocument(fis, false);

    Hashtable importHandlersTable = new Hashtable();
    Hashtable exportHandlersTable = new Hashtable();

    Enumeration en = doc.getRootElement().getElements();
    while (en.hasMoreElements()) {
      IxbElement elt = (IxbElement) en.nextElement();
      String tag = elt.getTag();
      // Any exception for one element, such as an unknown handler class or a missing value, skips
      // only that element; the rest of the file is still read.
      try {
        if (tag.equals(TAG_IMPORT_HANDLER)) {
          // elementImporter
          String ixbTag = elt.getValue(TAG_TAG);
          String dtd = elt.getValue(TAG_DTD);
          String handler = elt.getValue(TAG_HANDLER);
          String key = makeKey(ixbTag, dtd);
          // The class is still registered after the type check logs its error, unless
          // LogHelper.userError itself throws.
          Class cl = Class.forName(handler);
          if (!ElementImporter.class.isAssignableFrom(cl)) {
            LogHelper.userError("6", handler)
                ; // Handler=%1 не является ElementImporter.
          }
          importHandlersTable.put(key, cl);
        } else if (tag.equals(TAG_EXPORT_HANDLER)) {
          // classExporter
          String dtd = elt.getValue(TAG_DTD);
          String targetTag = elt.getValue(TAG_TARGET_TAG);
          String handler = elt.getValue(TAG_HANDLER);
          Class cl = Class.forName(handler);
          if (!ClassExporter.class.isAssignableFrom(cl)) {
            LogHelper.userError("5", handler)
                ; // Handler=%1 не является ClassExporter.
          }
          // One classExporter element may list several classes; each gets its own three-part key
          // pointing to the same handler class.
          for (Enumeration cen = elt.getValues(TAG_CLASS); cen
              .hasMoreElements();) {
            String className = (String) cen.nextElement();
            String key = makeKey(className, dtd, targetTag);
            exportHandlersTable.put(key, cl);
          }
        } else if (tag.equals(TAG_EXPORT_IMPORT_HANDLER)) {
          // ExporterImporter
          String ixbTag = elt.getValue(TAG_TAG);
          // An ExporterImporter without a tag is registered for import under tag "default".
          if (ixbTag == null) {
            ixbTag = "default";
          }
          String dtd = elt.getValue(TAG_DTD);
          String targetTag = elt.getValue(TAG_TARGET_TAG);
          String handler = elt.getValue(TAG_HANDLER);
          Class cl = Class.forName(handler);
          if (!ClassExporterImporter.class.isAssignableFrom(cl)) {
            LogHelper.userError("7", handler)
                ; // Handler=%1 не является ClassExporterImporter.
          }
          // The same class goes into both tables, so it answers both import lookups by tag and
          // export lookups by class name.
          importHandlersTable.put(makeKey(ixbTag, dtd), cl);
          for (Enumeration cen = elt.getValues(TAG_CLASS); cen
              .hasMoreElements();) {
            String className = (String) cen.nextElement();
            String key = makeKey(className, dtd, targetTag);
            exportHandlersTable.put(key, cl);
          }
        }
      } catch (Exception e) {
        // Не удалось прочитать/понять фрагмент. Он пропускается.
      }
    }

    importHandlersInfo = new Hashtable();
    exportHandlersInfo = new Hashtable();
    
    //Start client based handlers reading
    clientRegistryHandler = new ClientRegistryHandler();
    // File entries are added after the client tables, so on a key clash the file's handler
    // replaces the client one.
    exportHandlersInfo = clientRegistryHandler.getHashTableForExport();
    exportHandlersInfo.putAll(exportHandlersTable);
    importHandlersInfo = clientRegistryHandler.getHashTableForImport();
    importHandlersInfo.putAll(importHandlersTable);
  }

  public IxbHandlersManager(ExpImporter aExpImporter) {
    expImporter = aExpImporter;
  }

  public IxbHandlersManager() {
  }

  public ClassExporter getClassExporter(String className, String dtdName,
      String targetTag) throws WTException {
    // Resolution checks the static registryTable first, then the loaded registry; only a found
    // class is cached, so misses are looked up and logged again each call.
    String key = makeKey(className, dtdName, targetTag);
    Class cl = (Class) registryTable.get(key);
    if (cl == null) {
      try {
        cl = getClassExporterFromRegistry(key);

        if (cl != null) {
          registryTable.put(key, cl);
        }
      } catch (Exception e) {
        LogHelper.devExc(e, "getClassExporter:" + "name=" + className
            + ", dtd=" + dtdName + ", tag=" + targetTag + ".");
        // A registry failure is logged and turns into a null result rather than an exception.
        return null;
      }
    }

    ClassExporter handler = null;
    // Если getClassExporterFromRegistry не нашел, то не будет
    // кешировать и просто теоретически  вернет null. 
    if (cl != null) {
      handler = getClassExporterByClass(cl);
    }
    PP("getClassExporter res=" + cl);
    return handler;
  }

  private Hashtable getHandlersTableForCurrentThread(){
    Hashtable hashtable=null;
    Thread currentThread = Thread.currentThread();
    // The map is keyed by Thread objects, so tables stay until this manager is dropped;
    // finalizeExport and finalizeImport rely on that to reach handlers from every thread.
    hashtable = handlersTablePerThread.get(Thread.currentThread());
    if(null == hashtable){
      hashtable = new Hashtable();
      handlersTablePerThread.put(currentThread,hashtable);
    }
    return hashtable;
  }
  
  public ClassExporter getClassExporterByClass(Class cl)
      throws WTException {
    try {
      Hashtable handlersTable = getHandlersTableForCurrentThread();
      // Reuses this thread's instance if present; otherwise builds one through the overridable
      // getClassExporterInstance and caches it only when non-null.
      ClassExporter handler = (ClassExporter) handlersTable
          .get(cl);
      if (handler == null) {
        handler = getClassExporterInstance(cl);
        if (handler != null) {
          handlersTable.put(cl, handler);
        }
      }
      return handler;
    } catch (Exception e) {
      LogHelper.devExc(e, "getClassExporterByClass cl=" + cl);
      return null;
    }
  }

  /**
   * Reads the registry directly, skipping registryTable, and loads it on first use since it is
   * static.
   */
  public static boolean hasClassExporter(Class clazz, String dtdName,
      String targetTag) throws WTException {
    String key = makeKey(clazz.getName(), dtdName, targetTag);
    Class cl = getClassExporterFromRegistry(key);
    if (cl != null) {
      return true;
    }
    return false;
  }

  private static Class getClassExporterFromRegistry(String key)
      throws WTException {
    initIxbHandlersInfo();
    Class cl = (Class) exportHandlersInfo.get(key);
    if (cl == null) {
      // Export handler not found
      LogHelper.devLog("Export handler not found: key=" + key);
    }
    return cl;
  }

  public ElementImporter getElementImporter(String tag,
      String dtdName) throws WTException {
    // Unlike getClassExporter, a class found in the registry is not stored in registryTable here;
    // registryTable only helps when an export lookup already put the same key.
    String key = makeKey(tag, dtdName);
    Class cl = (Class) registryTable.get(key);
    if (cl == null) {
      try {
        cl = getElementImporterFromRegistry(key);
      } catch (Exception e) {
        LogHelper.devExc(e, "getElementImporter:" + "tag=" + tag + ", dtd="
            + dtdName + ".");
        return null;
      }
    }
    
    ElementImporter handler = null;
    // Если getElementImporterFromRegistry не нашел, то не будет
    // кешировать и просто теоретически  вернет null. 
    if (cl != null) {
      handler = getElementImporterByClass(cl);
    }

    return handler;
  }

  public ElementImporter getElementImporterByClass(Class cl)
      throws WTException {
    try {
      Hashtable handlersTable = getHandlersTableForCurrentThread();
      ElementImporter handler = (ElementImporter) handlersTable
          .get(cl);
      if (handler == null) {
        handler = getElementImporterInstance(cl);
        // Hashtable rejects null values, so a null instance would throw here and be reported
        // through the catch as a null result.
        handlersTable.put(cl, handler);
      }

      return handler;
    } catch (Exception e) {
      LogHelper.devExc(e, "getElementImporterByClass cl=" + cl);
      return null;
    }
  }

  private Class getElementImporterFromRegistry(String key)
      throws WTException {
    initIxbHandlersInfo();
    Class cl = (Class) importHandlersInfo.get(key);
    if (cl == null) {
      LogHelper.devLog("Import handler not found: key=" + key);
    }
    return cl;
  }

  public void finalizeExport() throws WTException {
    // Remembered so that thread tables created while finalizing can be noticed afterwards.
    int initialCount = handlersTablePerThread.size();

    // list to keep track of finalized handlers
    List<ClassExporter> finalizedHandlers = new ArrayList<ClassExporter>();

    // Let us finalize the handlers of all threads.
    Enumeration handlers = handlersTablePerThread.elements();
    while (handlers.hasMoreElements()) {
      Hashtable table = (Hashtable) handlers.nextElement();
      if (table != null) {
        // Size before finalizing; a handler's finalizeExport may call back into this manager and
        // add new handlers to the same table.
        int initialCountPerThread = table.size();

        // Lets finalize all handlers of this table
        finalizeExportForAllHandlers(finalizedHandlers, table, false);

        // we may have new handers added during the finalizing. Lets finalize those too.
        if (table.size() > initialCountPerThread) {
          // Second pass over the same table, finalizing only handlers not yet in
          // finalizedHandlers, i.e. those added during the first pass.
          finalizeExportForAllHandlers(finalizedHandlers, table, true);
        }
      }
    }

    // Finalize anyone else who may have been created
    if (initialCount < handlersTablePerThread.size()) {
      // New thread tables appearing during finalization can only be handled for the calling
      // thread, whose table is rechecked for unfinalized handlers.
      finalizeExportForAllHandlers(finalizedHandlers,
          getHandlersTableForCurrentThread(), true);
    }
  }

  /**
   * With onlyNewHandlers false every handler in the table is finalized; with true, handlers
   * already in the list (compared by equals) are skipped. Every value must be a ClassExporter.
   */
  private void finalizeExportForAllHandlers(List<ClassExporter> finalizedHandlers, Hashtable table,
      boolean onlyNewHandlers) throws WTException {

    // finalize the handlers of the given table.
    Enumeration handlers = table.elements();
    while (handlers.hasMoreElements()) {
      ClassExporter handler = (ClassExporter) handlers.nextElement();
      boolean doFinalize = true; // default we definitely need to finalize
      // we may need to finalize this only if onlyNewHandlers == true
      if (onlyNewHandlers && finalizedHandlers.contains(handler)) { // so the handler has already been done, and we do not need to re-finalize
        doFinalize = false;
      }

      if (doFinalize) {
        handler.finalizeExport((Exporter) expImporter);
        finalizedHandlers.add(handler); // add to the done list
      }
    }
  }

  public void prepareForImport(List<IxbElement> elements) throws WTException {
    if (elements == null || elements.isEmpty()) {
      return;
    }

    // Duplicate tags collapse, so each tag's importer is prepared once; two tags resolving to the
    // same importer class reach the same per-thread instance twice.
    Set<String> tags = new HashSet<String>();
    for (IxbElement elt : elements) {
      String tag = elt.getTag();
      tags.add(tag);
    }

    for (String tag : tags) {
      ElementImporter elementImporter = getElementImporter(tag,
          expImporter.getDTD());
      if (elementImporter == null) {
        continue;
      }
      // Each importer receives the whole element list, not only the elements with its own tag.
      elementImporter.prepareForImport(elements, (Importer) expImporter);
    }
  }

  public void prepareForCheckConflicts(List<IxbElement> elements) throws WTException {
    if (elements == null || elements.isEmpty()) {
      return;
    }

    Set<String> tags = new HashSet<String>();
    // Groups elements by tag in input order so each importer sees only the elements of its own
    // tag, unlike prepareForImport.
    Map<String, List<IxbElement>> tagsToEltsMap = new HashMap<String, List<IxbElement>>();

    for (IxbElement elt : elements) {
      String tag = elt.getTag();
      tags.add(tag);
      List<IxbElement> elementList = tagsToEltsMap.get(tag);
      if (elementList == null) {
        elementList = new ArrayList<IxbElement>();
        elementList.add(elt);
        tagsToEltsMap.put(tag, elementList);
      } else {
        elementList.add(elt);
      }
    }

    for (String tag : tags) {
      ElementImporter elementImporter = getElementImporter(tag,
          expImporter.getDTD());
      if (elementImporter == null) {
        continue;
      }
      String className = elementImporter.getClass().getName();

      List<IxbElement> elementList = tagsToEltsMap.get(tag);

      if (elementList != null) {
        // profiler support
        try (ProfilePoint p = ProfilePoint.profileAction("ProfAction_" + className
            + "_IxbHandlersManager_prepareForCheckConflicts")) {
          elementImporter.prepareForCheckConflicts(elementList, (Importer) expImporter);
        }
      }
    }
  }

  public void finalizeImport() throws WTException {
    // Finalize the handlers of all threads in order of import priority.
    Enumeration tableEnums = handlersTablePerThread.elements();

    // Collects every ElementImporter from all thread tables, skipping exporters, into one list
    // sorted by ascending import priority.
    List<ElementImporter> impHandlersOrderedList = new ArrayList<ElementImporter>();
    while (tableEnums.hasMoreElements()) {
      Hashtable table = (Hashtable) tableEnums.nextElement();
      Enumeration handlers = table.elements();
      while (handlers.hasMoreElements()) {
        Object handler = handlers.nextElement();
        if (handler instanceof ElementImporter) {
          addToHandlersListAsPerPriority(impHandlersOrderedList, (ElementImporter) handler);
        }
      }
    }

    int length = impHandlersOrderedList.size();
    // Runs in list order, so lower priority numbers finalize first.
    for (int i = 0; i < length; i++) {
      ElementImporter handler = (ElementImporter) impHandlersOrderedList.get(i);
      handler.finalizeImport((Importer) expImporter);
    }
  }

  /**
   * In the List object passed in, this method adds the ElementImporter object passed in , in the order of priority specified by
   * ElementImporter.getImportPriority(). A handler with lesser priority number get added before the one with higher priority number
   * Eg :
   * If A,B and C are the handler objects with priority 8,5 , and -6 respectivel then after addToHandlersListAsPerPriority(list,A);
   * addToHandlersListAsPerPriority(list,B) ; and addToHandlersListAsPerPriority(list,C) the order of the objects in the list will
   * be C,B,A
   *
   */
  private void addToHandlersListAsPerPriority(List<ElementImporter> listObj,
      ElementImporter incomingHandler) throws WTException {
    int orderedListSize = listObj.size();

    if (orderedListSize == 0) {
      listObj.add(incomingHandler);
      return;
    }

    int newHandlerPriority = incomingHandler.getImportPriority();

    ElementImporter tempHandler;
    int tempIdx, tempHandlerPriority;

    // Insertion sort step: the handler goes before the first entry whose priority is not smaller.
    // E.g. list priorities [2,7] and incoming 4: idx 0 fails 4<=2, idx 1 passes 4<=7, giving
    // [2,4,7]; incoming 9 reaches the last index and is appended. An equal priority goes before
    // the existing one.
    for (int idx = 0; idx < orderedListSize; idx++) {
      tempIdx = idx;
      tempHandler = (ElementImporter) listObj.get(idx);
      tempHandlerPriority = tempHandler.getImportPriority();

      // Add when the priority of the incoming handler object is
      // less than or equal to that of the handler object at an index.
      // The above mentioned priority comparison is done from the idx=0 through idx=last
      if (newHandlerPriority <= tempHandlerPriority) {
        listObj.add(tempIdx, incomingHandler);
        break;
      } else { // newHandlerPriority > tempHandlerPriority - ie , when incoming
        // handler's priority is the greatest found thus far
        if (idx == orderedListSize - 1) { // last element
          listObj.add(incomingHandler);
          break;
        }
      }
    }
  }

  private static void PP(String s) {
    LogHelper.devLog("IxbHandlersManager: " + s);
  }

  public Enumeration getClassHandlers() {
    // Only the calling thread's handlers are listed, not those of other threads.
    return getHandlersTableForCurrentThread().elements();
  }

  /**
   * Создает новый экземпляр обработчика classExporter'ного класса
   */
  public ClassExporter getClassExporterInstance(Class cl) throws Exception {
    // Uses Class.newInstance, so the handler class needs an accessible no-argument constructor;
    // subclasses can override this to build handlers another way.
    return (ClassExporter) cl.newInstance();
  }

  /**
   * Создает новый экземпляр обработчика IXB элемента
   */
  public ElementImporter getElementImporterInstance(Class cl)
      throws Exception {
    return (ElementImporter) cl.newInstance();
  }

  public void setExpImporter(ExpImporter aExpImporter) {
    expImporter = aExpImporter;
  }

  protected static Hashtable getExportHandlersInfo() {
    return exportHandlersInfo;
  }

  protected Class decodeKey(String key) throws WTException {
    // Returns the class named by the first key segment, the class name in an export key; a class
    // that cannot be loaded becomes a WTException.
    String[] s = key.split("--");

    Class cl = null;
    try {
      cl = Class.forName(s[0]);
    } catch (ClassNotFoundException e) {
      throw new WTException(e);
    }
    return cl;
  }

  public void prepareForExport(WTCollection objects, String dtdName) throws WTException {
    // Handlers are found for target tag "default" and collected in a set, so an exporter serving
    // several classes is called once, always with the whole collection.
    Set<ClassExporter> classExporters = getClassExporters(objects,
        dtdName, "default");
    for (ClassExporter classExporter : classExporters) {
      classExporter.prepareForExport(objects, (Exporter) expImporter);
    }
  }

  public void resetHandlers(WTCollection objects, String dtdName) throws WTException {
    Set<ClassExporter> classExporters = getClassExporters(objects,
        dtdName, "default");
    for (ClassExporter classExporter : classExporters) {
      // Same lookup as prepareForExport, but the found exporters are reset instead of prepared.
      classExporter.reset();
    }
  }

  public Set<ClassExporter> getClassExporters(WTCollection objects,
      String dtdName, String targetTag) throws WTException {
    Set<ClassExporter> handlers = new HashSet<ClassExporter>();
    // One lookup per class in the collection; classes with no exporter are skipped, so the set can
    // be empty.
    for (Iterator iter = objects.classIterator(); iter.hasNext();) {
      Class cl = (Class) iter.next();
      ClassExporter handler = this.getClassExporter(cl
          .getName(), dtdName, targetTag);
      if (handler != null) {
        handlers.add(handler);
      }
    }
    return handlers;
  }
}
