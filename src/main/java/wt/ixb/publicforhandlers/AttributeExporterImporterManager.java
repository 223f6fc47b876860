/*
 * Keeps one table per thread that caches attribute exporter/importer handler instances by handler
 * class, creating each by reflection on first request. Lifecycle calls (finalize export, prepare
 * and finalize import) are sent to every handler cached for the calling thread. A static set of
 * multi-object attribute handler classes is read once from a setup XML registry; those handlers
 * prepare collections for export and are reset together. The constructor's ExpImporter is cast to
 * Exporter for export calls and to Importer for import calls.
 */
package wt.ixb.publicforhandlers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTCollection;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;

public class AttributeExporterImporterManager{

	protected ExpImporter expImporter;

	/**
	 * Each thread gets its own handler table, so a handler instance is never shared between
	 * threads through this manager.
	 */
	private Hashtable<Thread, Hashtable> tablePerThread = new Hashtable<Thread, Hashtable>();
    /**
     * Stays null until initMultiObjAttrHandlersInfo runs, and is then a set that may be empty.
     */
    private static Set<Class> multiObjAttrHndInfo = null;

    private static final String TAG_MULTI_OBJ_ATTR_HANDLER = "multiObjectAttrHandler";
    private static final String TAG_HANDLER = "handler";

	private Hashtable getTableForCurrentThread(){
		Thread currentThread = Thread.currentThread();
		// The get-then-put below needs no lock because the key is the current thread, so only that
		// thread adds its own entry.
		Hashtable ht = tablePerThread.get(Thread.currentThread());
		if(ht == null){
			ht = new Hashtable();
			tablePerThread.put(currentThread, ht);
		}
		return ht;
	}

	public AttributeExporterImporterManager( ExpImporter impImer ){
		expImporter = impImer;
	}

	public AttributeExporterImporter getAttributeExporterImporter(Class clazz) throws WTException {
		try{
			Hashtable ht = getTableForCurrentThread();
			// Once cached, the same instance is returned on every later request from this thread
			// for this class.
			AttributeExporterImporter aei = (AttributeExporterImporter) ht.get(clazz);
			if(aei == null){
				try{
					aei = getAttributeExporterImporterInstance(clazz);
					ht.put(clazz, aei);
				}catch(ClassCastException cce){
                                        LogHelper.devError ("Class " + clazz.getName() + " does not support interface 'AttributeExporterImporter'");
				}
			}
			return aei;
		}catch(Exception e){
			// Any other failure, such as a class with no public no-argument constructor, is logged
			// and gives null instead of an exception.
			LogHelper.devExc( e , "Error in getAttributeExporterImporter; className=" + clazz.getName() );
			return null;
		}
	}

	public void finalizeExport() throws WTException {
		Hashtable ht = getTableForCurrentThread();
		Enumeration e = ht.elements();
		while(e.hasMoreElements()){
			AttributeExporterImporter aei = (AttributeExporterImporter) e.nextElement();
			// Each handler gets its own try, so one failing handler is logged and the rest are
			// still called.
			try{
				// A wrong expImporter type throws ClassCastException inside this try, so it is
				// only logged for each handler.
				aei.finalizeExport((Exporter) expImporter);
			}catch(Exception ex){
				LogHelper.devExc(ex, "finalizeExport handler=" + aei);
			}
		}
	}

	public void prepareForImport( List<IxbElement> elements) throws WTException {
		Hashtable ht = getTableForCurrentThread();
		Enumeration e = ht.elements();
		while(e.hasMoreElements()){
			AttributeExporterImporter aei = (AttributeExporterImporter) e.nextElement();
			try{
				aei.prepareForImport(elements, (Importer) expImporter );
			}catch(Exception ex){
				LogHelper.devExc(ex, "prepareForImport handler=" + aei);
			}
		}
	}

	public void finalizeImport() throws WTException {
		Hashtable ht = getTableForCurrentThread();
		Enumeration e = ht.elements();
		while(e.hasMoreElements()){
			AttributeExporterImporter aei = (AttributeExporterImporter) e.nextElement();
			try{
				aei.finalizeImport((Importer) expImporter);
			}catch(Exception ex){
				LogHelper.devExc(ex, "finalizeImport handler=" + aei);
			}
		}
	}

	private static void PP(String str)
	{
		LogHelper.devLog("AttributeExporterImporterManager: " + str);
	}
	
	public Enumeration getAttributeHandlers(){
		Hashtable ht = getTableForCurrentThread();
		// The enumeration reflects the live table of the calling thread.
		return ht.elements();
	}

	protected AttributeExporterImporter getAttributeExporterImporterInstance(Class clazz) throws Exception {
		return (AttributeExporterImporter) clazz.newInstance();
	}
    
    protected static synchronized void initMultiObjAttrHandlersInfo() throws WTException
    {
        // Static synchronization plus this early return means the registry file is parsed at most
        // once for the class.
        if (multiObjAttrHndInfo != null)
        {
            return;
        }

        InputStream in = null;
        IxbDocument ixbdoc = null;

        try
        {
            in = IxbHndHelper.getSetupFileInputStream("handlersRegistry.Path",
                                                      "multiObjAttrHandlers",
                                                      "xml");
            ixbdoc = IxbHelper.newIxbDocument(in, false);
        }
        catch (Exception exp)
        {
            LogHelper.userWarning("CAN_NOT_OPEN_IXB_MULTI_OBJ_ATTR_HANDLERS_REGISTRY_FILE", new Object[0]);
            // An empty set, not null, marks loading as finished, so later calls do not retry the
            // missing or unreadable file.
            multiObjAttrHndInfo = new HashSet();
            return;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException exp)
            {
            }
        }

        multiObjAttrHndInfo = new HashSet();
        
        Enumeration el = ixbdoc.getRootElement().getElements();

        while (el.hasMoreElements())
        {
            IxbElement ixbel = (IxbElement) el.nextElement();
            String tag = ixbel.getTag();

            try
            {
                if (tag.equals(TAG_MULTI_OBJ_ATTR_HANDLER))
                {
                    String handlerCN = ixbel.getValue(TAG_HANDLER);
                    Class aehc = Class.forName(handlerCN);

                    // Classes that load but do not implement AttributeExporterImporter are warned
                    // about and left out.
                    if (!AttributeExporterImporter.class.isAssignableFrom(aehc))
                    {
                        LogHelper.userWarning("CLASS_DOES_NOT_SUPPORT_INTERFACE_ATTRIBUTE_EXPORTER_IMPORTER", handlerCN);
                        continue;
                    }

                    multiObjAttrHndInfo.add(aehc);
                }
            }
            catch (Exception exp)
            {
            }
        }
    }
    
	public static Set<Class> getMultiObjAttrHndlsFromRegistry() throws WTException
	{
		initMultiObjAttrHandlersInfo();
		return multiObjAttrHndInfo;
	}
    
    public void prepareAttributeForExport(WTCollection collection) throws WTException
    {
		Set<Class> collectionAttrHandlers = getMultiObjAttrHndlsFromRegistry();
	
		if (collectionAttrHandlers != null)
		{
			Iterator iter = collectionAttrHandlers.iterator();
		 
			while (iter.hasNext())
			{
				Class aeic = (Class) iter.next();
		
				// Each handler is taken from the calling thread's cache, so a later finalizeExport
				// on the same thread also reaches it.
				AttributeExporterImporter aei = getAttributeExporterImporter(aeic);

				if (aei != null)
				{
					aei.prepareAttributeForExport(collection, (Exporter) expImporter);
				}
			}
		}
	 }

	public void resetAttrHandlers() throws WTException
	{
		Set<Class> collectionAttrHandlers = getMultiObjAttrHndlsFromRegistry();

		if (collectionAttrHandlers != null)
        {
			Iterator iter = collectionAttrHandlers.iterator();

			while (iter.hasNext())
			{
				Class aeic = (Class) iter.next();

				AttributeExporterImporter aei = getAttributeExporterImporter(aeic);

				if (aei != null)
				{
					// Only registry handlers are reset; other handlers cached for this thread keep
					// their state.
					aei.reset();
				}
			}
		}
	 }


}
