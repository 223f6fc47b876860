/*
 * Picks, during an export, a reference-only exporter for objects that the export context lists as
 * unchanged, and the ordinary exporter for everything else. getClassExporterInstance asks
 * exportAsReference whether the current object is in the UNCHANGED collection of the DELTA_OBJECTS
 * custom parameter. If it is, initialize runs first: it reads an XML registry that maps object
 * classes to reference handler classes, then keys those handlers by the ordinary export handler
 * classes from getExportHandlersInfo. The classHandlersInfo table is built only while it is still
 * null, and it is reused afterwards. The cast in exportAsReference requires expImporter to be an
 * Exporter.
 */
package wt.ixb.publicforhandlers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTCollection;
import wt.ixb.clientAccess.ExpImpDeltaType;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;
import wt.vc.Versioned;

public class ObjectReferenceHandlersManager extends ContextSensitiveIxbHandlersManager {

    private static final String OBJECT_REFERENCE_HANDLER_DIRNAME = "reference_only" + File.separator + "classHandlers";
    private static final String TAG_OBJECT_REFERENCE_ROOT = "objectReferenceHandlersRegistry";
    private static final String TAG_OBJECT_REFERENCE_CLASS_HANDLER = "objectReferenceOnly";
    private static final String TAG_HANDLER = "handler";
    private static final String TAG_OBJECT_REFERENCE_HANDLER = "objectReferenceHandler";
    private static final String TAG_CLASS = "class";
    /**
     * Keeps registry entries in file order. When several registered classes are supertypes of one
     * handler's class, the earliest listed wins. A repeated class replaces the handler but keeps
     * its first position.
     */
    private Map<Class, Class> contextObjVsHandler = new LinkedHashMap<>();

    public ObjectReferenceHandlersManager() {
    }

    public boolean isInContext()
            throws WTException {
        // Returns true only when custom params exist and hold a DELTA_OBJECTS entry. The content
        // of that entry is not checked here.
        return expImporter.getContextData().getCustomParams() != null
                && expImporter.getContextData().getCustomParams().get("DELTA_OBJECTS") != null;
    }

    public InputStream getMapInputStream()
            throws WTException {
        try {
            // Wraps FileNotFoundException so callers see only WTException. initialize catches any
            // failure from this call and logs it.
            return IxbHndHelper.getSetupFileInputStream("handlersRegistry.Path", OBJECT_REFERENCE_HANDLER_DIRNAME, "xml");
        } catch (FileNotFoundException e) {
            throw new WTException(e);
        }
    }

    public String getRootTag() {
        return TAG_OBJECT_REFERENCE_ROOT;
    }

    public String getParentTag() {
        return TAG_OBJECT_REFERENCE_CLASS_HANDLER;
    }

    public String getOriginalHandlerTag() {
        return TAG_HANDLER;
    }

    public String getNewHandlerTag() {
        return TAG_OBJECT_REFERENCE_HANDLER;
    }

    public Class getValidHandlerType() {
        return ClassExporterImporter.class;
    }

    public Class[] getValidHandlerTypes() {
        return (new Class[]{
                ClassExporter.class
        });
    }

    public ClassExporter getClassExporterByClass(Class c)
            throws WTException {
        try {
            return getClassExporterInstance(c);
        } catch (Exception e) {
            // Any failure, including instantiation errors and WTException, is logged and turned
            // into null, so callers must handle a null exporter.
            LogHelper.devExc(e, (new StringBuilder()).append("getClassExporterByClass cl=").append(c).toString());
            return null;
        }
    }

    public ClassExporter getClassExporterInstance(Class c)
            throws WTException, InstantiationException, IllegalAccessException {
        // Example: if the table maps handler class H to reference handler R and the current object
        // is unchanged, asking for H yields a new R. A class with no entry, or any class when the
        // object changed, yields a new instance of that class itself.
        if (exportAsReference()) {
            initialize();
            Class handlerClass = (Class) classHandlersInfo.get(c);
            if (handlerClass != null)
                return (ClassExporter) handlerClass.newInstance();
        }
        return (ClassExporter) c.newInstance();
    }

    private boolean exportAsReference()
            throws WTException {
        boolean asReference = false;
        Exporter exporter = (Exporter) expImporter;
        Object currentObject = exporter.getContextData().getCurrentObject();
        // Only WNC format or a Versioned current object can be exported as a reference. Other
        // objects, or a context without custom params, always export in full.
        if (currentObject != null && exporter.getContextData().getCustomParams() != null
                && (exporter.getContextData().getFormatType() == ExportImportFormatType.WNC_FORMAT
                || (currentObject instanceof Versioned))) {
            Map map = (Map) exporter.getContextData().getCustomParams().get("DELTA_OBJECTS");
            // The UNCHANGED entry is cast to WTCollection. The decision is plain membership of the
            // current object in that collection.
            if (map != null && map.get(ExpImpDeltaType.UNCHANGED) != null
                    && ((WTCollection) map.get(ExpImpDeltaType.UNCHANGED)).contains(currentObject))
                asReference = true;
        }
        return asReference;
    }

    protected void initialize()
            throws WTException {
        // A non-null table means initialization already ran, even if it ended early and left the
        // table empty.
        if (classHandlersInfo != null) {
            return;
        }
        InputStream mapInputStream;
        try {
            mapInputStream = getMapInputStream();
        } catch (Exception e) {
            LogHelper.userError("12");
            mapInputStream = null;
            // The table stays null here, so the next call tries to open the registry again.
            return;
        }
        IxbDocument document = IxbHelper.newIxbDocument(mapInputStream, false);
        classHandlersInfo = new Hashtable();
        IxbElement rootElement = document.getRootElement();
        // A wrong root tag leaves an empty table, so every lookup falls back to the plain handler.
        if (!rootElement.getTag().equals(getRootTag())) {
            return;
        }
        Enumeration elements = rootElement.getElements();
        do {
            if (!elements.hasMoreElements()) {
                break;
            }
            IxbElement element = (IxbElement) elements.nextElement();
            String tag = element.getTag();
            try {
                if (tag.equals(getParentTag())) {
                    // Class names are loaded with Class.forName. A bad or missing name logs an
                    // error and skips only that entry.
                    String className = element.getValue("class");
                    String handlerClassName = element.getValue(getNewHandlerTag());
                    Class objectClass = Class.forName(className);
                    Class handlerClass = Class.forName(handlerClassName);
                    contextObjVsHandler.put(objectClass, handlerClass);
                }
            } catch (Exception e) {
                LogHelper.userError("9", e.getLocalizedMessage());
            }
        } while (true);
        // map each export handler to the reference handler of the first matching context class
        Hashtable exportHandlersInfo = getExportHandlersInfo();
        Iterator iterator = exportHandlersInfo.keySet().iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String key = (String) iterator.next();
            // The match uses isAssignableFrom, so a registered supertype covers all its
            // subclasses' handlers.
            Class keyClass = decodeKey(key);
            Iterator contextIterator = contextObjVsHandler.keySet().iterator();
            do {
                if (!contextIterator.hasNext()) {
                    break;
                }
                Class contextClass = (Class) contextIterator.next();
                if (contextClass.isAssignableFrom(keyClass)) {
                    classHandlersInfo.put(exportHandlersInfo.get(key), contextObjVsHandler.get(contextClass));
                    break;
                }
            } while (true);
        } while (true);
    }
}
