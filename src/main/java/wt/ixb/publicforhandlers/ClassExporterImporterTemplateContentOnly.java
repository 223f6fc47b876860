package wt.ixb.publicforhandlers;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.content.ContentHolder;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;

/**
    The ClassExporterImporterTemplateContentOnly provides skeletal implementation that has an additional
    support for the ContentOnly export. The content holders are collected in a shared manifest document,
    which is stored when the export is finalized. Import operations are not supported and always throw.
 */
public abstract class ClassExporterImporterTemplateContentOnly extends ClassExporterImporterTemplate
{
  private static final String CLASSNAME = ClassExporterImporterTemplateContentOnly.class.getName();
  private static final String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";
  public static final String CONTENT_ONLY_MANIFEST_ROOT_XML = "CONTENT_ONLY_MANIFEST_ROOT_XML";
  public static final String OBJID_CH_DOM_ELE_TABLE = "OBJID_CH_DOM_ELE_TABLE";
  public static final String CONTENT_ONLY_DTD = "contentonly.dtd";
  
  /**
   * Static, so one lock is shared by every handler instance and every exporter in the JVM. It
   * guards the manifest and oid-table entries in exp.generalContext, which several handlers of one
   * export reach concurrently.
   */
  private static final Lock generalContextLock = new ReentrantLock();

  
//============================================================================
// Export methods for exporting the ClassExporter
//============================================================================
  /**
   * Returns the content-only manifest document from the general context, creating and caching it if missing.
   */
  @Override
  protected IxbDocument createFileXMLOnExport(Exporter exp) throws WTException
  { IxbDocument fileXML = null; 
     
    try {
        generalContextLock.lock();
        
        // All content-only handlers of one export share this single manifest. The first caller
        // creates it and later callers get the same instance.
        fileXML = (IxbDocument)exp.generalContext.get(CONTENT_ONLY_MANIFEST_ROOT_XML);
      
        if (fileXML == null)
        { fileXML = IxbHelper.newIxbDocument(exp, "ContentInformation");
          fileXML.createRootElement("ContentInformation");
        }
        // When the document was already cached, this re-puts the same instance, so every handler
        // keeps adding to one manifest.
        exp.generalContext.put(CONTENT_ONLY_MANIFEST_ROOT_XML, fileXML);
    }
    finally {
        generalContextLock.unlock();
    }

      return fileXML;
  }

  /**
   * Returns the manifest element of the given content holder, adding it to the manifest on first use.
   */
  protected IxbElement getContentHolderXMLFromCache(ContentHolder ch, Exporter exp) throws WTException
  { IxbElement contentHolderXML = null; 
    Hashtable<String, IxbElement> oidVsDoc=null;
    // The object identifier string is the cache key. Repeated calls for the same content holder
    // return the same manifest element instead of adding a duplicate ContentHolder entry.
    String oid = ch.getPersistInfo().getObjectIdentifier().toString();
      
    try {
        generalContextLock.lock();
      
        oidVsDoc = (Hashtable<String, IxbElement> )exp.generalContext.get(OBJID_CH_DOM_ELE_TABLE);
        
        // The oid table is created lazily with the manifest. storeManifest removes both together,
        // so a new export in this context starts empty.
        if (oidVsDoc==null)
        { 
            oidVsDoc = new Hashtable<String, IxbElement>();
            exp.generalContext.put(OBJID_CH_DOM_ELE_TABLE, oidVsDoc);
        }
      
        contentHolderXML = (IxbElement)oidVsDoc.get(oid);
          
        if (contentHolderXML == null)
        { 
          // Precondition: createFileXMLOnExport must already have put the manifest into the
          // general context; otherwise fileXML is null here.
          IxbDocument fileXML = (IxbDocument)exp.generalContext.get(CONTENT_ONLY_MANIFEST_ROOT_XML);
          contentHolderXML = fileXML.addElement("ContentHolder");
          contentHolderXML.addValue("ObjectID/localId", oid);
          contentHolderXML.addValue("displayId", IxbHndHelper.getDisplayIdentityForIxb(ch));
          oidVsDoc.put(oid, contentHolderXML);
         }
    }
    finally {
        generalContextLock.unlock();
    }

    return contentHolderXML;
  }
  
  /**
   * Performs the actual IXB document generation stuff.
   * 
   * @param obj the object to export
   * @param ixbModel the Ixb model for this object
   * @param exp the Exporter, which handles the export process in detail
   * @throws WTException
   */
  @Override
  protected void storeElement(Object obj, IxbDocument ixbModel, Exporter exp) throws WTException
  {
     // Nothing is stored per object; the shared manifest is written once, in finalizeExport.
     execExportObjectContents(obj, ixbModel, exp);
  }
  
  @Override
  public void finalizeExport(Exporter exp) throws WTException
  {
    // When the manifest is skipped, the cached manifest and oid table are neither stored nor
    // removed from the general context.
    if(!exp.getContextData().skipManifest())
       storeManifest(exp);
  }

  private void storeManifest(Exporter exp) throws WTException
  { 
    try {
        generalContextLock.lock();
        
        IxbDocument contentOnlyManifest = (IxbDocument)exp.generalContext.get(ClassExporterImporterTemplateContentOnly.CONTENT_ONLY_MANIFEST_ROOT_XML);
        // Null when no content holder reached createFileXMLOnExport, or when an earlier
        // finalizeExport already stored and removed it. Either way nothing is written, so repeated
        // calls store the manifest at most once.
        if (contentOnlyManifest!=null)
        { exp.getApplicationExportHandler().storeDocument(contentOnlyManifest, ClassExporterImporterTemplateContentOnly.CONTENT_ONLY_DTD);
          // Both entries are dropped together, so the oid table never points into a manifest that
          // has already been stored.
          exp.generalContext.remove(ClassExporterImporterTemplateContentOnly.CONTENT_ONLY_MANIFEST_ROOT_XML);
          exp.generalContext.remove(ClassExporterImporterTemplateContentOnly.OBJID_CH_DOM_ELE_TABLE);
        }
    }
    finally {
        generalContextLock.unlock();
    }
   
  }
//============================================================================
// Import methods for importing the ClassExporter
//============================================================================  
  /**
   * Returns the priority number for this IxbImporter.
   * Not supported here; always throws.
   * @throws WTException
   */
  @Override
  public int getImportPriority() throws WTException
  {
    // Every import entry point below throws this same unsupported-operation message, naming this
    // class.
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

  /**
   * Returns a new import priority based on the given IxbElement.
   * Not supported here; always throws.
   * 
   * @param ixbModel an Ixb model of some object
   */
  @Override
  public int getAdditionalImportPriority(IxbElement ixbModel) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

  /**
   * Invoked by IXB prior to the creation of objects within the Windchill database to determine if any conflicts exist with respect to this object and the existing one.
   * Not supported here; always throws.
   * 
   * @param ixbModel the Ixb document of the object
   * @param importer the Importer, which handles the import process in detail
   * @throws WTException
   */
  @Override
  public void _checkConflicts(IxbElement ixbModel, Importer importer) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

  /**
   * Invoked by IXB prior to the creation of objects within the Windchill database to determine if any conflicts exist with respect to this object and the existing one.
   * Not supported here; always throws.
   * 
   * @param ixbModel the Ixb document of the object
   * @param importer the Importer, which handles the import process in detail
   * @throws WTException
   */
  @Override
  public void checkConflicts(IxbElement ixbModel, Importer importer) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

  /**
   * Invoked by IXB prior to the creation of objects within the Windchill database to determine if any conflicts exist with respect to the given group of objects and the existing objects in the database.
   * Not supported here; always throws.
   *
   * @param importer contains IXB document and additional information about the import process
   * @throws WTException
   */
  @Override
  public void finalizeCheckConflicts(Importer importer) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

  /**
   * Determines the identity information to return for the given object.
   * Not supported here; always throws.
   * 
   * @param ixbModel the Ixb model for this object
   * @param imp the Importer, which handles the import process in detail
   */
  @Override
  public String getObjectDisplayID(IxbElement ixbModel, Importer imp) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

  /**
   * Prepares the given list of IxbElements for the {@link #checkConflicts} method.
   * Not supported here; always throws.
   * 
   * @param objectsInfo the list of objects to be prepared
   * @param importer the Importer, which handles the import process in detail
   * @throws WTException
   */
  @Override
  public void prepareForCheckConflicts(List<IxbElement> objectsInfo, Importer importer) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }
  
  /**
   * Prepares the given list of IxbElements for the import.
   * Not supported here; always throws.
   *
   * @param objectsInfo the list of objects to be prepared
   * @param importer the Importer, which handles the import process in detail
   * @throws WTException
   */
  @Override
  public void prepareForImport(List<IxbElement> objectsInfo, Importer importer) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

  /**
   * Previews the object represented by the given model without creating it.
   * Not supported here; always throws.
   * 
   * @param ixbModel an Ixb model of some object
   * @param imp an Importer, which handles the import process in detail
   */
  @Override
  public void previewElement(IxbElement ixbModel, Importer imp) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }
  
  /**
   * Creates or retrieves the object represented by the given model.
   * Not supported here; always throws.
   * 
   * @param ixbModel an Ixb model of some object
   * @param importer an Importer, which handles the import process in detail
   * @throws WTException
   */
  @Override
  public Object createObject(IxbElement ixbModel, Importer importer) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }
  
  /**
   * Invoked by IXB to finalize the import of the given objects.
   * Not supported here; always throws.
   * 
   * @param importer an Importer, which handles the import process in detail
   */
  @Override
  public void finalizeImport(Importer importer) throws WTException
  {
    Object[] msgParams = {CLASSNAME};
    throw new WTException(IXB_RESOURCE, "unsupported_operation_exception", msgParams);
  }

}
