package wt.ixb.publicforapps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

import wt.facade.ixb.IxbCommonHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.IXFormatType;
import wt.ixb.clientAccess.IXFormatTypeHelper;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.impl.jaxb.IxbJaxbDocElement;
import wt.ixb.impl.jaxb.JAXBUtil;
import wt.ixb.impl.jaxb.Mapping;
import wt.ixb.impl.jaxb.Multiformat;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.tuner.Tuner;
import wt.session.SessionContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.version.WindchillVersion;

/**
 * Helper class for IXB. It contains methods for creating and getting IXB
 * objects. It also contains some useful constants.
 */
public class IxbHelper extends IxbCommonHelper {

    private static final String UNSUPPORTED_TAG_NAME = "UNSUPPORTED";

    /**
     * ExportImportFormatType associated with the default export of format type
     */
    public static final String DEFAULT_EXPORT_FORMART_TYPE_NAME = ExportImportFormatType.getExportImportFormatTypeDefault().toString();
    
    
    /**
     * ExportImportFormatType associated with the default export of format type
     */
    public static final ExportImportFormatType DEFAULT_EXPORT_FORMART_TYPE = ExportImportFormatType.getExportImportFormatTypeDefault();
    
    /**
     * Attribute name for exporting IxbEmlement with a format
     */
    public static final String FORMAT_ATTRIBUTE_NAME = "format";
    /**
     * Attribute name for exporting IxbEmlement with many instances
     */
    public static final String MULTIPLE_ATTRIBUTE_NAME = "multiple";

    /**
     * Attribute name for exporting IxbEmlement with a name to differentiate
     * from two attached-families.
     */
    public static final String LAST_KNOWN_REPOSITORY_ATTRIBUTE_NAME = "lastKnownRepository";

    /**
     * Windchill 6.0 identifier
     */
    private static final String VERSION_60 = "6.0";
    /**
     * Windchill 6.2 identifier
     */
    private static final String VERSION_62 = "6.2";
    /**
     * Windchill 7.0 identifier
     */
    private static final String VERSION_70 = "7.";
    private static final String WINDCHILL_SERVICE = "wnc";
    private static String WINDCHILL_VERSION = null;
    public static final String ALLOW_CROSS_RELEASE_IMPORT = "wt.ixb.import.allowCrossReleaseImport";
    /**
     * Prefix added to standard dtd
     */
    private static String STANDARD_DTD_PREFIX = "standard";

    /**
     * Session property containing the export-document's output directory for clients.
     */
    private static final String OUTPUTDIR_SESSION_KEY =
    		"IXBServerExportOutputDirectory";
    
    /**
    * Returns an Exporter object for the passed arguments. This is
    * a helper method to create an Exporter object.
    *
    * @param handler    ApplicationExportHandler for post-processing events
    * @param ref		wt.inf.container.WTContainerRef of selected product/library
    *					 and organization. This value is optional and will be ignored
    *					 if tagName corresponds to a non-supported class.
    * @param tagName    Sting containing the name of tag/object for which Exported occur.
    * @param element    IxbElement containing export meta-data required
    *                   to instantiate the utility to process data.
    *
    * @return Exporter to facilitate export
    *
    * @throws WTException
    */
   public static Exporter newExporter(
           ApplicationExportHandler handler,
           WTContainerRef ref,
           String tagName,
           IxbElement element)
   throws WTException {
      return new Exporter(handler, ref, tagName, element);
   }
   
   /**
    * This is a helper method to create an Exporter object.
    *
    * @param handler    ApplicationExportHandler for post-processing events
    * @param ref		wt.inf.container.WTContainerRef of selected product/library
    *					 and organization. This value is optional and will be ignored
    *					 if tagName corresponds to a non-supported class.
    * @param tagName    Sting containing the name of tag/object for which Exported occur.
    * @param element    IxbElement containing export meta-data required
    *                   to instantiate the utility to process data.
    * @param serverFile java.io.File containing the data to instantiate the
    *                   ApplicationExportHandler.
    * @param clientFileName String
    *
    * @return Exporter object
    *
    * @throws WTException
    */
   public static Exporter newExporter(
           ApplicationExportHandler handler,
           WTContainerRef ref,
           String tagName,
           IxbElement element,
           File serverFile,
           String clientFileName)
   throws WTException {
      return new Exporter(handler, ref, tagName, element, serverFile, clientFileName);
   }
   
   /**
   * Returns an Exporter object for the passed arguments. This is
   * a helper method to create an Exporter object. It attaches the trigger file,
   * and a file that is to be used by the handler
   *
   * @param handler    ApplicationExportHandler for post-processing events
   * @param ref		  wt.inf.container.WTContainerRef of selected product/library
   *					  and organization. This value is optional and will be ignored
   *					  if tagName corresponds to a non-supported class.
   * @param tagName    Sting containing the name of tag/object for which Exported occur.
   * @param trigger    java.io.File containing the trigger to instantiate Tuner.
   * @param serverFile java.io.File containing the data to instantiate the
   *                   ApplicationExportHandler.
   * @param clientFileName String
   *
   * @return Exporter object
   *
   * @throws WTException
   */
  public static Exporter newExporter(
          ApplicationExportHandler handler,
          WTContainerRef ref,
          String tagName,
          File trigger,
          File serverFile,
          String clientFileName)
  throws WTException {
      return new Exporter(handler, ref, tagName, trigger, serverFile, clientFileName);
  }

   /**
    * Returns an Importer object for the passed arguments. This is
    * a helper method to create an Importer object.
    *
    * @param handler    ApplicationImportHandler for Pre/post-processing events
    * @param ref		wt.inf.container.WTContainerRef of selected product/library
    *					 and organization. This value is optional and will be ignored
    *					 if tagName corresponds to a non-supported class.
    * @param tagName    Sting containing the name of tag/object for which Imported occur.
    * @param element    IxbElement containing import meta-data required
    *                   to instantiate the utility to process data.
    * @param validateXML Boolean specifying whether to validate the XML input
    * @param validateIBA Boolean specifying whether to validate the IBA data
    *
    * @return Importer to facilitate import
    *
    * @throws WTException
    */
   public static Importer newImporter(
           ApplicationImportHandler handler,
           WTContainerRef ref,
           String tagName,
           IxbElement element,
		   Boolean validateXML,
		   Boolean validateIBA)
   throws WTException {
      return new Importer(handler,ref, tagName, element, validateXML, validateIBA);
   }
   
   /**
    * Returns an Importer object for the passed arguments. This is
    * a helper method to create an Importer object.
    *
    * @param handler    ApplicationImportHandler for Pre/post-processing events
    * @param ref        wt.inf.container.WTContainerRef of selected product/library
    *					 and organization. This value is optional and will be ignored
    *					 if tagName corresponds to a non-supported class.
 	* @param tagName    Sting containing the name of tag/object for which Imported occur.
 	* @param validateXML Boolean specifying whether to validate the XML input
 	* @param validateIBA Boolean specifying whether to validate the IBA data
    *
    * @return Importer to facilitate import
    *
    * @throws WTException
    */   
   public static Importer newImporter(
		   ApplicationImportHandler handler,
		   WTContainerRef ref,
		   String tagName,
		   String trigger,
		   String uriResolver, 
		   String serverURI, 
		   String clientURI, 
		   Boolean validateXML, Boolean validateIBA)
   		throws WTException {
      return new Importer(handler, ref, tagName, trigger, uriResolver, serverURI, clientURI, validateXML, validateIBA);
   }

   /**
    * Returns an Importer object for the passed arguments. This is
    * a helper method to create an Importer object.
    *
    * @param handler    ApplicationImportHandler for Pre/post-processing events
    * @param ref        wt.inf.container.WTContainerRef of selected product/library
    *					 and organization. This value is optional and will be ignored
    *					 if tagName corresponds to a non-supported class.
    * @param tagName    Sting containing the name of tag/object for which Imported occur.
    * @param validateXML Boolean specifying whether to validate the XML input
    * @param validateIBA Boolean specifying whether to validate the IBA data
    *
    * @return Importer to facilitate import
    *
    * @throws WTException
    */
   public static Importer newImporter(
		   ApplicationImportHandler handler,
		   WTContainerRef ref,
		   String tagName,
		   String trigger,
		   String uriResolver,
		   String serverURI,
		   String clientURI,
		   Boolean validateXML, Boolean validateIBA,
		   Boolean wrongVersion)
   		throws WTException {
      return new Importer(handler, ref, tagName, trigger, uriResolver, serverURI, clientURI, validateXML, validateIBA, wrongVersion);
   }
    
   /**
   * Returns an Importer object for the passed arguments. This is
   * a helper method to create an Importer object.
   *
   * @param handler    ApplicationImportHandler for Pre/post-processing events
   * @param ref		  wt.inf.container.WTContainerRef of selected product/library
   *					  and organization. This value is optional and will be ignored
   *					  if tagName corresponds to a non-supported class.
   * @param tagName    Sting containing the name of tag/object for which Imported occur.
   * @param element    IxbElement containing import meta-data required
   *                   to instantiate the utility to process data.
   * @param validateXML Boolean specifying whether to validate the XML input
   * @param validateIBA Boolean specifying whether to validate the IBA data
   *
   * @return Importer object
   *
   * @throws WTException
   */
  public static Importer newImporter(
          ApplicationImportHandler handler,
          WTContainerRef ref,
          String tagName,
          IxbElement element,
          Boolean validateXML, Boolean validateIBA,
          Boolean wrongVersion)
		  throws WTException{
      return new Importer(handler, ref, tagName, element, validateXML, validateIBA, wrongVersion);
  }

   /***
    * Methods that are needed for development() mode validation changes
    * production() mode behavior is not changed.
    */
   
   /**
    * Returns an Exporter object for the passed arguments. This is
    * a helper method to create an Exporter object.
    *
    * @param handler    ApplicationExportHandler for post-processing events
    * @param tagName    Sting containing the name of tag/object for which Exported occur.
    * @param element    IxbElement containing export meta-data required
    *                   to instantiate the utility to process data.
    *
    * @return Exporter to facilitate export
    *
    * @throws WTException
    */
   public static Exporter newExporter(
           ApplicationExportHandler handler,
           String tagName,
           IxbElement element)
   throws WTException {
      return new Exporter(handler, getClassicContainer(), tagName, element);
   }

   /**
    * This is a helper method to create an Exporter object.
    *
    * @param handler    ApplicationExportHandler for post-processing events
    * @param tagName    Sting containing the name of tag/object for which Exported occur.
    * @param element    IxbElement containing export meta-data required
    *                   to instantiate the utility to process data.
     * @param serverFile java.io.File containing the data to instantiate the
     *                   ApplicationExportHandler.
     * @param clientFileName String
     *
     * @return Exporter object
     *
     * @throws WTException
     */
    public static Exporter newExporter(
            ApplicationExportHandler handler,
            String tagName,
            IxbElement element,
            File serverFile,
            String clientFileName)
    throws WTException {
        return new Exporter(handler, getClassicContainer(), tagName, element, serverFile, clientFileName);
    }

   /**
    * Always throws, since this variant does not allow XML validation to be controlled.
    *
    * @param handler    ApplicationImportHandler for Pre/post-processing events
    * @param tagName    Sting containing the name of tag/object for which Imported occur.
    * @param element    IxbElement containing import meta-data required
    *                   to instantiate the utility to process data.
    *
    * @throws WTException
    */
   public static Importer newImporter(
           ApplicationImportHandler handler,
           String tagName,
           IxbElement element,
           Boolean validateIBA)
   throws WTException {
      throw new WTRuntimeException("Validation should always be turned on for development and over-ridden in production, the method that you called does not allow this to be controlled!!");
   }

   /**
    * Returns an Importer object for the passed arguments. This is
    * a helper method to create an Importer object.
    *
    * @param handler    ApplicationImportHandler for Pre/post-processing events
    * @param tagName    Sting containing the name of tag/object for which Imported occur.
    * @param element    IxbElement containing import meta-data required
    *                   to instantiate the utility to process data.
    * @param validateXML Boolean specifying whether to validate the XML input
    * @param validateIBA Boolean specifying whether to validate the IBA data
    *
    * @return Importer to facilitate import
    *
    * @throws WTException
    */
   public static Importer newImporter(
           ApplicationImportHandler handler,
           String tagName,
           IxbElement element,
           Boolean validateXML,
		   Boolean validateIBA)
   throws WTException {
      return new Importer(handler, getClassicContainer(), tagName, element, validateXML, validateIBA);
   }

   /**
    * Returns an Importer object for the passed arguments. This is
    * a helper method to create an Importer object.
    *
    * @param handler    ApplicationImportHandler for Pre/post-processing events
    * @param tagName    Sting containing the name of tag/object for which Imported occur.
    * @param validateXML Boolean specifying whether to validate the XML input
    * @param validateIBA Boolean specifying whether to validate the IBA data
    *
    * @return Importer to facilitate import
    *
    * @throws WTException
    */
   public static Importer newImporter(
           ApplicationImportHandler handler,
           String tagName,
           String trigger,
		   Boolean validateXML, Boolean validateIBA)
   throws WTException {
      return new Importer(handler, getClassicContainer(), tagName, trigger, null, null, null, validateXML,validateIBA);
   }

   /**
    * Returns an Importer object for the passed arguments. This is
    * a helper method to create an Importer object.
    *
    * @param handler    ApplicationImportHandler for Pre/post-processing events
    * @param tagName    Sting containing the name of tag/object for which Imported occur.
    * @param element    IxbElement containing import meta-data required
    *                   to instantiate the utility to process data.
    * @param validateXML Boolean specifying whether to validate the XML input
    * @param validateIBA Boolean specifying whether to validate the IBA data
    *
    * @return Importer to facilitate import
    *
    * @throws WTException
    */
   public static Importer newImporter(
           ApplicationImportHandler handler,
           String tagName,
           IxbElement element,
           Boolean validateXML,
		   Boolean validateIBA,
		   Boolean wrongVersion)
   throws WTException {
      return new Importer(handler, getClassicContainer(), tagName, element, validateXML, validateIBA, wrongVersion);
   }

   /**
    * Returns the factory container context for import and export
    *
    * @return a WTContainerRef context for classic
    *
    * @throws WTException
    */
   private static WTContainerRef getClassicContainer() throws WTException{
       return WTContainerHelper.service.getClassicRef();
   }
   
    /**
    * Creates a new IxbDocument object that can attach Handlers, DTD and
    * XML source.  This is a helper method to create the IxbDocument. If
    * no DTD or XML is set before creating a IxbElement, the
    * IxbElement must be set before calling either the load() or store()
    * method. After calling load(), the Handlers, DTD and XML source cannot
    * be set again.
    *
    * @return The IxbDocument object
    *
    * @throws WTException Thrown if an exception occurred in the creation of
    *                     the objects.
    */
   public static IxbDocument newIxbDocument() throws WTException{
   	return (IxbDomDocument) new IxDocumentDelegateFactory().getDelegate(null).newIxbDocument();   	
   }

	/**
	 * Creates a new IxbDocument object with the given InputStream as its XML
	 * source. This is a helper method to create the IxbDocument. If
	 * no DTD or XML is set before creating a IxbElement, the IxbElement must be
	 * set before calling either the initialize() or store() method. After
	 * calling initialize(), the Handlers, DTD and XML source cannot be set
	 * again.
	 *
	 * @param  stream   InputStream containing the newly-created IxbDocument's
	 *                  XML or null.
	 * @return The IxbDocument object
	 * @throws WTException Thrown if an exception occurred in the creation of
	 *                     the objects.
	 * @throws WTException
	 */
	public static IxbDocument newIxbDocument(InputStream stream, boolean needSchemaCheck)
	throws WTException {
		return (IxbDomDocument) new IxDocumentDelegateFactory().getDelegate(null).newIxbDocument(stream, needSchemaCheck, false);
	}

	/**
	 * Creates a new IxbDocument object with the given InputStream as its XML
	 * source. If the Stream is null, null is returned. This is a helper method
	 * to create the IxbDocument. If no DTD or XML is set before creating a
	 * IxbElement, the IxbElement must be set before calling either the
	 * initialize() or store() method. After calling initialize(), the Handlers,
	 * DTD and XML source cannot be set again.
	 *
	 * @param  stream   InputStream containing the newly-created IxbDocument's
	 *                  XML or null.
	 * @return The IxbDocument object
	 * @throws WTException Thrown if an exception occurred in the creation of
	 *                     the objects.
	 * @throws WTException
	 */
	public static IxbDocument newIxbDocument(InputStream stream, boolean needSchemaCheck, boolean isXmlEscape) throws WTException {
		if(stream==null)
			return null;
		return (IxbDomDocument) new IxDocumentDelegateFactory().getDelegate(null).newIxbDocument(stream, needSchemaCheck, isXmlEscape);
	}

	/**
	 * Creates a new IxbDocument object with the given Element as its source. If
	 * the Element is null, the IxbDocument is initialized with the null
	 * parameter. This is a helper method to create the IxbDocument. If no DTD
	 * or Element is set before creating a IxbElement, the IxbElement must be
	 * set before calling either the initialize() or store() method. After
	 * calling initialize(), the Handlers, DTD and XML source cannot be set
	 * again.
	 *
	 * @param  element  Element containing the newly-created IxbDocument's
	 *                  source or null.
	 * @return The IxbDocument object
	 * @throws WTException Thrown if an exception occurred in the creation of
	 *                     the objects.
	 * @throws WTException
	 */
	public static IxbDocument newIxbDocument(Element element) throws WTException {
		return (IxbDomDocument) new IxDocumentDelegateFactory().getDelegate(null).newIxbDocument(element);
	}

    /**
    * Creates a new IxbDocument object with the DTD and handler set
    * from the given Exporter. Exporter contains the necessary information for
    * IxbDocument to create. In additon, Exporter helps to create the root's
    * behavior tag based on the given the tag name.
    *
    * @param exporter  Exporter containing the DTD and Handler classes to set.
    * @param tagName   String containing behavior's name in IxbDocument.
    *
    * @return The IxbDocument object
    *
    * @throws WTException Thrown if an exception occurred in the creation of
    *                     the objects.
    */
   public static IxbDocument newIxbDocument(Exporter exporter, String tagName)
   		throws WTException {
    	IXFormatType ixFormatType = exporter.getContextData().getIXFormatType(); 
    	return new IxDocumentDelegateFactory().getDelegate(ixFormatType).newIxbDocument(exporter, tagName);
   }
   
    /**
    * Creates a new IxbDocument object based on type (DOM, JAXB, etc.)
    * with the given InputStream as its XML source. This is a helper
    * method to create the IxbDocument.
    *
    * @param  exportImportType   ExportImportFormatType containing default dtd and handler info
    * @param  uuid         String containing the UUID being imported
    * @param  stream       InputStream containing the newly-created
    *                      IxbDocument's XML or null.
    * @param  needSchemaCheck   Boolean flag indicating whether or not check the schema while
    *                           processing the document
    * @param  attributeCheck   Boolean flag indicating whether or not check the attribute while
    *                           processing the document
    * @param  javaRepresentationMap      Map containing the root objects having relationships back to UUID
    * @param  lazyLoad           Boolean flag indicating whether or not child data is immediately loaded
    *
    * @return The IxbDocument object
    *
    * @throws WTException Thrown if an exception occurred in the creation of
    *                     the objects.
    */
   public static IxbDocument newIxbDocument(ExportImportFormatType exportImportType, String uuid, InputStream stream,
		   boolean needSchemaCheck, boolean attributeCheck, 
		   Map<String, Object> javaRepresentationMap, boolean lazyLoad) throws WTException {
	    
		IXFormatType ixFormatType = IXFormatTypeHelper.getIXFormatType(null, exportImportType);
		return new IxDocumentDelegateFactory().getDelegate(ixFormatType).newIxbDocument(exportImportType, uuid, stream, needSchemaCheck,
				attributeCheck, javaRepresentationMap, lazyLoad);
   }
   
   
   public static boolean needUseJAXB(ExportImportFormatType type) {
	   String packageName = null;
	   try {
		   // If the return is not null, meaning the type is supported
		   packageName = Multiformat.getJAXBPackageByType(type.toString());
	   }catch (Exception e) {}
	   return packageName != null;
   }
   
   /**
    * Check if the IxbDocument needs serve of external engine method
    * 
    * @param doc  the document instance
    * @return boolean whether external engine should be used
    */
   public static boolean canBeHandledByExternal(IxbDocument doc) {
	   return (doc instanceof IxbJaxbDocElement);
   }

   /**
    * Stores a document using the external (JAXB) engine and returns the result of the handler's storeDocument.
    * This function do the following changes:
    * 1. convert JAXB tag to DOM tag
    * 2. call tuner for xslt transformation 
    * 3. convert back to JAXB format
    * 4. call the handler's storeDocument and return its result
    * 
    * @param doc            IxbDocument instance
    * @param xslt           Tuner instance
    * @param processHandler  ApplicationExportHandler instnace
    * @throws WTException
    */
   public static String storeByExternal(IxbDocument doc, Tuner xslt, ApplicationExportHandler processHandler) throws WTException{
	   String result = null;
	   if (doc instanceof IxbJaxbDocElement) {
		   IxbJaxbDocElement jaxbDoc = (IxbJaxbDocElement)doc;
		   String packageName = ((ApplicationExportHandlerTemplate)processHandler).getFormatType().toString();
		   if (JAXBUtil.isWNCLinkCoreTag(packageName, jaxbDoc.getTag())) {
			   return processHandler.storeDocument(jaxbDoc);
		   }
		   // disable schema check to prevent warning messages
		   jaxbDoc.setNeedSchemaCheck(false);
		   // Include all objects in virtual root map and temp map
		   Map<String, Map<String, List<Object>>> immaVirtualRootMap = new HashMap<String, Map<String, List<Object>>>();
		   immaVirtualRootMap.putAll(jaxbDoc.getChildrenMap());
		   Map allJaxbObjects = new HashMap();
		   
		   for (Entry<String, Map<String, List<Object>>> entry : immaVirtualRootMap.entrySet()) {
			   Map<String, List<Object>> children = entry.getValue();
			   if (children.isEmpty()) continue;
			   for (Entry<String, List<Object>> childEntry : children.entrySet()) {
				   List<Object> objects = childEntry.getValue();
				   if (objects == null || objects.isEmpty()) continue;
				   for (Object obj : objects) {
					   
					   allJaxbObjects.put(
							   JAXBUtil.getId(packageName, obj, jaxbDoc.getTagQName().getLocalPart(), false), obj);
					   
					   for (Entry<String, String> attrEntry : Mapping.getAllSubElementType(packageName).entrySet()) {
						   String className = attrEntry.getKey();
						   QName tagQName = JAXBUtil.getXmlTagName(obj, false);
						   if (tagQName != null && tagQName.getLocalPart().equals(className)) {
							   String attrName = attrEntry.getValue();
							   if (attrName == null) continue;
							   try {
								   Object value = JAXBUtil.getObjectValue(packageName, obj, attrName);
								   if (value == null) continue;
								   if (value instanceof List<?>) {
									   for (Object o : (List<?>)value) {
										   allJaxbObjects.put(JAXBUtil.getId(packageName, o, "", false), o);	   
									   }
								   } else {
									   allJaxbObjects.put(JAXBUtil.getId(packageName, value, "", false), value);
								   }
							   } catch (Exception e) {
								   throw new WTException(e);
							   }
						   }
					   }
				   }
			   }
		   }
		   
		   Map<String, List<Object>> tempReusable = jaxbDoc.getTempReusableObjects();
		   for (List<Object> objects : tempReusable.values()) {
			   if (objects == null) continue;
			   for (Object obj : objects) {
				   allJaxbObjects.put(JAXBUtil.getId(packageName, obj, "", false), obj);
			   }
		   }
		   
		   
		   if (((ApplicationExportHandlerTemplate)processHandler).getFormatType().isPart21Format()) {
			   return processHandler.storeDocument(jaxbDoc);
		   } else {
			   // store to a byte array
			   ByteArrayOutputStream bos = new ByteArrayOutputStream();
			   jaxbDoc.setMultiple(false);
			   helperStore(jaxbDoc, bos, "");
			   // build a new DOM doc and apply tranfer
			   IxbDomDocument domDoc = new IxbDomDocument();
			   domDoc.initialize(new ByteArrayInputStream(bos.toByteArray()), false);
			   // apply xslt
			   IxbDocument tunedDoc = xslt.tuneXMLFile(domDoc);
			   if (tunedDoc != null) {
				   // build a new JAXB doc
				   bos = new ByteArrayOutputStream();
				   helperStore(tunedDoc, bos, null);
				   IxbJaxbDocElement jaxbDocNew = new IxbJaxbDocElement(packageName, jaxbDoc.getTag(), 
						new ByteArrayInputStream(bos.toByteArray()), false, false, allJaxbObjects);
				   jaxbDocNew.getChildrenMap().putAll(immaVirtualRootMap);
				   jaxbDocNew.setContextObject(jaxbDoc.getContextObject());
				   result = processHandler.storeDocument(jaxbDocNew);
			   }
		   }
	   }
	   return result;
   }
   
   private static void helperStore(IxbDocument doc, OutputStream outputStream, String dtd)
	   throws WTException {
		try {
			doc.store(outputStream, dtd);
			outputStream.close();
		} catch (IOException e) {
			throw new WTException(e);
		}
   }
   
   /**
    * tune a IxbDocument instance if the transformation is needed.
    * prepare fields to enter import processing ready
    * 
    * @param doc            IxbDocument instance
    * @param xslt           Tuner instance
    * @param processHandler  ApplicationImportHandler instnace
    * @return tuned doc
    * @throws WTException
    */
   public static IxbDocument tunerByExternal(IxbDocument doc, Tuner xslt, ApplicationImportHandler processHandler, Map<String, Object> immutableMap) throws WTException {
	   if (doc instanceof IxbJaxbDocElement) {
		   IxbJaxbDocElement jaxbDoc = (IxbJaxbDocElement)doc;
		   ApplicationImportHandlerTemplate handler = (ApplicationImportHandlerTemplate)processHandler;
		   ExportImportFormatType formatType = handler.getFormatType();
		   if (handler.getJAXBObject() == null && !JAXBUtil.isWNCLinkCoreTag(formatType.toString(), jaxbDoc.getTag())) {
			   try {
				   ByteArrayOutputStream bos = new ByteArrayOutputStream();
				   jaxbDoc.setNeedSchemaCheck(false);
				   jaxbDoc.setMultiple(false);
				   jaxbDoc.store(bos, "");
				   bos.close();
				   // create DOM doc and prepare for tuning
				   IxbDomDocument domDoc = new IxbDomDocument();
				   domDoc.initialize(new ByteArrayInputStream(bos.toByteArray()), false, handler.isRecoverFromDTDErrors());
				   IxbDocument tunedDoc = xslt.tuneXMLFile(domDoc);
				   
				   if (tunedDoc != null) {
					   // copy all original states to final object
					   bos = new ByteArrayOutputStream();
					   tunedDoc.store(bos, null);
					   bos.close();
					   IxbJaxbDocElement jaxbDocNew = new IxbJaxbDocElement(formatType.toString(), jaxbDoc.getTag(), 
							   new ByteArrayInputStream(bos.toByteArray()), false, false, immutableMap);
					   jaxbDocNew.getForeignMap().putAll(jaxbDoc.getForeignMap());
					   jaxbDocNew.getChildrenMap().putAll(jaxbDoc.getChildrenMap());
					   jaxbDocNew.setSubObjectMap(jaxbDoc.getSubObjectMap());
					   jaxbDocNew.setVirtualRootChildrenMap(jaxbDoc.getVirtualRootChildrenMap());
					   doc = jaxbDocNew;
				   }
			   } catch (IOException e) {
				   throw new WTException(e);
			   }
		   }
	   }
	   return doc;

   }
   
   /**
    * check wheither an external DTD is used, if so, use the instead.
    * here, we treat JAXB format as standard for csv and other part 21-like formats
    * 
    * @param doc the document instance
    * @return the standard DTD for JAXB documents, otherwise null
    */
   public static String getDTDFromExtenal(IxbDocument doc) {
	   if (doc instanceof IxbJaxbDocElement) {
		   return IxbHelper.STANDARD_DTD;
	   } 
	   return null;
   }
	
	/***
     * Method to get the Windchill version
     * @return String containing the release id of the installed Windchill assembly
     * @throws WTException
     */
    public static String getWindchillVersion()
    throws WTException{
        if(WINDCHILL_VERSION == null){
            if (WindchillVersion.isAssemblyInstalled(WINDCHILL_SERVICE)) {
            	WINDCHILL_VERSION = WindchillVersion.getInstalledAssemblyReleaseIdFor(WINDCHILL_SERVICE).getReleaseIdComponent();
            }
        }
        return WINDCHILL_VERSION;
    }
    
    /***
     * Method to check if there is a DTD version conflict
     * @param dtd The dtd included in the XML file
     * @return boolean.  True implies DTD version conflict exists
     */
    public static boolean checkDTDConflict(String dtd)
    throws WTException{
        boolean conflict = false;
        if(isCheckForDTDVersionEnabled() && dtd != null && dtd.startsWith(STANDARD_DTD_PREFIX)){
            if(!STANDARD_DTD.equals(dtd)){
            	conflict = !IxbHndHelper.getIxbProperty(ALLOW_CROSS_RELEASE_IMPORT, false);
            }
        }
        return conflict;
    }

    /***
     * Method to get the Jar File from the Export Parameters
     * @param exportParameters The Object Export Parameters of the Export
     * @return File object
     * @throws WTException
     */
    public static File getJarFileFromExportParams(ObjectExportParameters exportParameters) throws WTException {
        File jarFile = null;

        String clientFileName = exportParameters.getClientFileName();
		if (clientFileName == null) {
			jarFile = StandardIXBService.getSaveFileOnServer();
		} else if (clientFileName.lastIndexOf("/") <= 0 && clientFileName.lastIndexOf("\\") <= 0) {
            String outputDirectory = (String)SessionContext.getContext().get(OUTPUTDIR_SESSION_KEY);
            if (outputDirectory == null) {
                File saveDirectory = StandardIXBService.getSaveDirectoryOnServer();
                outputDirectory = saveDirectory.getAbsolutePath();
                SessionContext.getContext().put(OUTPUTDIR_SESSION_KEY, outputDirectory);
            }
            jarFile = new File(outputDirectory, clientFileName);
        } else {
            jarFile = new File(clientFileName);
        }

        return jarFile;
    }

}
