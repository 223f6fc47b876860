/*
 * Reads an import jar whose content is XML in a mapping format, parses it once into a JAXB-backed
 * document element, and serves single objects from it by content key. The constructor opens the
 * jar reader and repository, may open a log file, and may dispatch a pre-load event before the jar
 * is read. parseRootElement builds the shared doc lazily, either from a preset JAXB object or from
 * the jar stream, which is schema-validated when staging is requested. getAllObjectsId,
 * getContentAsElement and getContentAsInputStream all go through it, and the last two copy maps
 * from doc into each returned element. Log messages are sent to listeners, the client or the
 * result, and the optional log file, which cleanUpAfterImport closes.
 */
package wt.ixb.publicforapps;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import wt.events.KeyedEvent;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IXLogMessageListener;
import wt.ixb.impl.jaxb.IxbJaxbDocElement;
import wt.ixb.impl.jaxb.IxbJaxbElement;
import wt.ixb.impl.jaxb.JAXBUtil;
import wt.ixb.impl.jaxb.Mapping;
import wt.ixb.impl.jaxb.Multiformat;
import wt.ixb.ixevents.IXPreJarLoadEvent;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.schema.ixbmapping.jaxb.AttributeType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTProperties;

public class ApplicationImportHandlerForXml extends ApplicationImportHandlerTemplate {

	/**
	 * Returned by getImportResult, and collects log messages in storeLogMessage when there is no
	 * GUI and saving to the result vector is on.
	 */
	IXBExpImpStatus importResult;

	IXBJarReader jar;

	IxbReadRepository jarRepository;

	/**
	 * Locale used to localize log messages; when the constructor gets null it is read from the
	 * session under a key that includes the session id.
	 */
	Locale userLocale = null;

	/**
	 * Set, together with bwLog, only when the import.log.logonthefly property is true; both are
	 * reset to null whenever the writer is closed.
	 */
	File fLogFile = null;

	BufferedWriter bwLog = null;

	/**
	 * Captured at construction so progress messages reach the client through the context of the
	 * thread that created the handler.
	 */
	MethodContext cntx = null;

	/**
	 * Passed to IxbJaxbDocElement only when doc is parsed from the jar stream, so it has to be set
	 * before the first parse to have any effect.
	 */
	protected Map<String, Object> table;

	//use to before/after upgrade event
	private static boolean bUpgradeEnabled;

	private static final String UPGRADE_ENABLED = "com.ptc.windchill.ixupgrade.upgradeEnabled";

	static {
		// The property is read once per class load; an IOException stops the class from
		// initializing rather than defaulting the flag.
		try {
			bUpgradeEnabled = WTProperties.getLocalProperties().getProperty(UPGRADE_ENABLED, false);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final String CLASSNAME = ApplicationImportHandlerForXml.class.getName();

	private static final String JAXB_RESOURCE = "wt.ixb.impl.jaxb.jaxbResource";

	public static final String NAME_IS_TAG = "TAG";

	/**
	 * Only one jarDoc will be parsed for the import content.
	 */
	protected IxbJaxbDocElement doc;

	/**
	 * Created on the first validate call and reused afterwards, so the schema and the error
	 * handler are set up only once per handler.
	 */
	protected Validator validator;

	/**
	 * Generic JAXB object which is passed as an input instead File
	 */
	protected Object jaxbObject;

	/**
	 * Any object could be set for the import context; defaults to this handler.
	 */
	private Object importContext;

	/**
	 * Falls back to this handler and stores it, so later reads of the field see the same object.
	 */
	public Object getImportContext() {
		if (null == importContext)
			importContext = this;
		return importContext;
	}

	public void setImportContext(Object importContext) {
		this.importContext = importContext;
	}

	/**
	 * Opens the log file before the jar, so the finally block below must close the file when
	 * opening the jar fails. A failure while creating the log file is only logged and the import
	 * goes on without a file; userLogLevel defaults to 200.
	 */
	ApplicationImportHandlerForXml(IXBExpImpStatus importResult, String jarName, Locale locale) throws WTException {
		super();
		this.cntx = MethodContext.getContext();
		this.importResult = importResult;
		this.userLocale = (null == locale ) ? (Locale) SessionContext
				.getContext().get("wt.ixb.locale-" + SessionContext.getContext().getSessionId()) : locale;
		userLogLevel = IxbHndHelper.getIxbProperty(
				"client.log.level", 200);
		try {
			if (IxbHndHelper.getIxbProperty(
					"import.log.logonthefly", false)) {
				fLogFile = retriveService().getUniqueLogFileName();
				bwLog = new BufferedWriter(new FileWriter(fLogFile));
			}
		} catch (Exception e) {
			LogHelper.devExc(e, "ImportHandler");
		}

		// The flag lets the finally block detect any failure, including a WTException from
		// jarPreUpgrade or a runtime exception, without catching each type.
		boolean opened = false;
		try {
			// The pre-load event fires before either reader is created, and only when the upgrade
			// property was true at class load.
			if (bUpgradeEnabled)
				jarPreUpgrade(jarName);

			this.jar = IxbHndHelper.getIXBJarReaderInstance(jarName);
			this.jarRepository = IxbHndHelper.getIxbJarRepositoryReaderInstance(jarName);
			opened = true;
		} catch (IOException e) {
			throw new WTException(e);
		} finally {
			// The writer is closed and the fields cleared only on failure; on success the file
			// stays open until cleanUpAfterImport.
			if (!opened && null != bwLog) {
				try {
					bwLog.close();
				} catch (IOException ignore) {
					// the failure that closes the log is the one thrown
				}
				bwLog = null;
				fLogFile = null;
			}
		}
	}

	/**
	 * Always returns true and the constructor ignores the result; a WTPropertyVetoException raised
	 * while setting up or dispatching the event is wrapped in a WTException.
	 */
	private boolean jarPreUpgrade(String jarName) throws WTException {
		try {
			IXPreJarLoadEvent event = new IXPreJarLoadEvent(null);
			event.setJarfile(jarName);
			dispatchEvent(event);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return true;
	}

	private void dispatchEvent(KeyedEvent event) throws WTException {
		// Dispatches through the manager service as a vetoable event under the event's own key.
		retriveService().getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Builds the element with getElement, then attaches data shared across the whole doc. An
	 * IOException is logged and null is returned instead of throwing.
	 */
	public IxbDocument getContentAsElement(String contentKey, boolean useStaging)
			throws WTException {
		try {
			IxbJaxbDocElement el = getElement(contentKey, useStaging);
			if (el == null) {
				return null;
			}
			// The foreign data for this content sits in doc's sub-foreign map under the same
			// content key and is merged into the element's own foreign map.
			final Map map = (Map) doc.getSubForeignMap().get(contentKey);
			if (null != map) {
				//copy content from foreign map to local
				el.getForeignMap().putAll(map);
			}
			
			Map subObjectMap = doc.getSubObjectMap();
			if (subObjectMap != null)
				el.setSubObjectMap(subObjectMap);
			
			// The element sees doc's children map as its virtual root children, unlike
			// getContentAsInputStream, which copies that map into the element's own children map.
			el.setVirtualRootChildrenMap(doc.getChildrenMap());
			
			el.setContextObject(importContext);
			
			// Runs last, after the shared maps are attached.
			addExtraObjectsToChildMap(contentKey,el);
			
			return el;
		} catch (IOException e) {
			LogHelper.devExc(e, "getContentAsElement contentId=<" + contentKey + '>');
		}
		return null;
	}
	
	/**
	 * Adds the objects found along the sub value reference path of the element to its children map.
	 * @param key ContentKey of element being processed
	 * @param el Element being processed
	 * @throws WTException
	 */
	private void addExtraObjectsToChildMap(String key, IxbJaxbDocElement el) throws WTException
	{
		String mappingName = getFormatTypeString();
		
		String tag = el.getTag();
		// For a link core tag of this mapping, nothing is added.
		boolean coreTag = JAXBUtil.isWNCLinkCoreTag(mappingName,tag);
		
		//Link core tags are skipped
		if(!coreTag)
		{

			// A null key means the element has no default mapped sub element, so nothing is
			// collected.
			String subElementKey = Mapping.getDefaultMappedElementNameForAttributes(getFormatTypeString(), null, el.getTag() , el.getTypeValue());

			if(subElementKey != null)
			{
						
				boolean valid = JAXBUtil.isValidSpecialElement(mappingName,subElementKey);
				
				if(valid)
				{
					// The bucket for this content sits under a key built from the content key and
					// "Hard"; it is created once and then reused, so repeated calls add to the
					// same lists.
					String elementKey = JAXBUtil.buildKey(key, "Hard");
										
					Map map = el.getChildrenMap();
					Map hsMap = (Map) map.get(elementKey);
					if (hsMap == null)
					{
						hsMap = new HashMap<String,List<Object>>();
						map.put(elementKey,hsMap);
					}
					
					// Attribute name, path and type come from the value reference; refType is
					// preferred and type is used only when it is null.
					ValueReferenceType valueReferenceType = Mapping.getValueReferenceTypeByName(mappingName,subElementKey);
					String attributeName = valueReferenceType.getAttributeName();
					List<SubValueReferenceType> subValueReference = valueReferenceType.getSubValueReference();
					String type = valueReferenceType.getRefType();
					if (type == null)
					{
						type = valueReferenceType.getType();
					}
					
					Object nextObject = el.getRootObject();
					
					String classAttribute = Mapping.getMappedElementTypeAttribute(el.getSchemaType(), null,el.getTag());
					
					// Exceptions are keyed by the element's value of its class attribute; a match
					// replaces the attribute name, path and type taken above.
					Map<String, ValueReferenceExceptionsType> exceptionsMap = Mapping.getValueReferenceExceptionByName(el.getSchemaType(),subElementKey);
					ValueReferenceExceptionsType valueReferenceExceptionType = null;
					
					if (classAttribute != null && exceptionsMap != null)
					{
						Object typeValueObject = el.getValue(classAttribute);
						valueReferenceExceptionType = exceptionsMap.get(typeValueObject);
						if (valueReferenceExceptionType != null)
						{
							attributeName = valueReferenceExceptionType.getAttributeName();
							subValueReference = valueReferenceExceptionType.getSubValueReference();
							type = valueReferenceExceptionType.getType();
						}
					}
					
					//Iterates through the path to the WNC reference.  
					for(int i = 0; i < subValueReference.size(); i++) {
						SubValueReferenceType reference = subValueReference.get(i);
						
						//Remove the slash as ValueReferenceType uses a default '/' prefix i.e 
						//attribute name 'foo' maps to /Root/foo.	But 'foo' in the sub element
						//maps to /foo'
						if(type.startsWith("/")){
							type = type.substring("/".length());
						}

						try {
							Object objectValue = JAXBUtil.getObjectValue(getFormatTypeString(), nextObject, attributeName);
							
							// The last reference has nothing to look ahead to, so it only
							// advances.
							if(i<subValueReference.size() - 1)
							{
								SubValueReferenceType nextRef = subValueReference.get(i + 1);
								String identifier = nextRef.getIdentifier();
								if (identifier != null )
								{
								
									// When the value is not a list nothing is collected, but the
									// break still ends the walk.
									if (objectValue instanceof List)
									{
										List objectList = (List)objectValue;
										for (Object subObject : objectList)
										{
											Object identifierObject = JAXBUtil.getObjectValue(getFormatTypeString(), subObject, reference.getAttributeName());
											QName xmlTagName = JAXBUtil.getXmlTagName(identifierObject);
											String typeIApExtn = xmlTagName.getLocalPart();
											
											List<Object> subObjectList = (List<Object>) hsMap.get(typeIApExtn);
											
											if (subObjectList == null)
											{
												subObjectList = new ArrayList<Object>();
												hsMap.put(typeIApExtn, subObjectList);
											}
											
											// Items are grouped by the local part of their XML tag
											// and appended without removing duplicates.
											subObjectList.add(identifierObject);
										}
									}	
									//The next sub element has an identifier, so the path ends here
									break;
								}
							}
							attributeName = reference.getAttributeName();
							nextObject = objectValue;
						} catch (Exception e) {
							// Any failure in reading values along the path, checked or not, is
							// wrapped so the caller sees only WTException.
							throw new WTException(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Find all core objects ids for current import content (doc), create an list.
	 * @param useStaging - passed on to parseRootElement; validates the content when true
	 * @return a list of object id.
	 * @throws WTException
	 */
	public List<String> getAllObjectsId(boolean useStaging) throws Exception {

		// Ids are gathered in a HashSet, so duplicates collapse and the order of the returned list
		// is not defined.
		List<String> listToReturn = new ArrayList<String>();
		String mappingName = getFormatTypeString();
		parseRootElement(useStaging, mappingName);

		//get parent and children map from doc.
        Map parentsMap = doc.getParentMap();
        // The candidates are the root object followed by every value of doc's children map.
        List<Object> tempList = new ArrayList<Object>();
        tempList.add(doc.getRootObject());
        tempList.addAll(doc.getChildren().values());
        Set<String> tempSet = new HashSet<String>();
        
        //Create set of object ids from the list of children map from doc
        for (Object rooObj : tempList) {
            // The parent comes from doc's parent map and may be null for objects with no recorded
            // parent.
            addToListIfValid(tempSet, mappingName, rooObj, parentsMap.get(rooObj));
        }
        //if parentsMap is empty , get all sub objects.
        if(parentsMap.isEmpty()){           
            // Sub objects are searched only when doc recorded no parent links at all.
            processSubObjects( mappingName, tempList,  tempSet);
        }
        listToReturn.addAll(tempSet);
		return listToReturn;
	}
	
    /**
     * For every candidate and every add-to element name of the mapping, the referenced object is
     * resolved in doc; a list result is expanded, and the candidate it was found under is passed
     * as its parent.
     */
    private void processSubObjects(String mappingName, List<Object> tempList, Set<String> tempSet) throws WTException,Exception {

        Set<String> eleToBoProcess = Mapping.getAllAddToElementsSet(mappingName);
        if (!eleToBoProcess.isEmpty()) {
            for (Object rooObj : tempList) {
                for (String ele : eleToBoProcess) {
                    Object object = JAXBUtil.getRealReferenceObject(ele, rooObj, doc);                    
                    if (object != null) {
                        //Find a list of sub objects for each root object, the parent (rooObj) is passed along with each one
                        if (object instanceof List) {
                            
                            for (Object listObj : (List<Object>) object) {
                                addToListIfValid(tempSet, mappingName, listObj,rooObj);                              
                            }
                        }
                        else {
                            addToListIfValid(tempSet, mappingName, object,rooObj);
                        }
                    }
                }               
            }
        }
       
    }

	/**
	 * Do validation and parse import content (doc)
	 * @param useStaging
	 * @param mappingName
	 * @throws WTException
	 * @throws IOException
	 */
    protected void parseRootElement(boolean useStaging, String mappingName) throws WTException, IOException {
        // doc is parsed at most once per handler; later calls ignore useStaging and mappingName. A
        // preset JAXB object takes precedence over the jar content.
        if (doc == null) {            
			if (jaxbObject != null) {            	
            	// Here the context is set after construction; the jar branch passes it to the
            	// constructor instead.
            	doc = new IxbJaxbDocElement(mappingName, jaxbObject, true);
            	doc.setContextObject(importContext);            	
			} else {
                // The jar entry name is derived from the mapping format type.
                String name = Multiformat.getFileNameByType(mappingName);
				InputStream str = jar.getStreamByName(name);
				if (useStaging) {
					// Validation consumes the stream, so a fresh stream is fetched for parsing.
					validate(str);
					// Once reading - stream closed
					str = jar.getStreamByName(name);
				}		
				doc = new IxbJaxbDocElement(mappingName, str, true, table, importContext);
				// From here on jaxbObject holds the parsed doc element, so getJAXBObject returns
				// it.
				setJAXBObject(doc);
			}
		}
	}
	
	/**
	 * find object id if the object passed in is valid and add it to list
	 * @param listToReturn
	 * @param mappingName
	 * @param rooObj
	 * @param parentObject 
	 * @throws WTException
	 */
    private void addToListIfValid(Set<String> listToReturn, String mappingName, Object rooObj, Object parentObject) throws WTException {
        // An object counts only if it has an XML tag, that tag is a supported core tag, and its
        // tag name resolved with the parent is a supported WNC tag; only then is its id read and
        // added.
        QName name = JAXBUtil.getXmlTagName(rooObj, false);
        if (name != null && JAXBUtil.isSupportedCoreTag(mappingName, name.getLocalPart())) {
            //The parent object is passed so that its XML tag is taken into account
            String id = JAXBUtil.getTagNameById(getFormatTypeString(), rooObj, parentObject,false);
            if (JAXBUtil.isSupportedWNCTag(getFormatTypeString(), id))
			{
                id = JAXBUtil.getId(mappingName, rooObj, "", false);
                listToReturn.add(id);
            }
		}
	}

	/**
	 * Parse JAXB file and create IxbJaxbDocElement instance with the information for the required content.
	 * @param contentId - content id
	 * @param useStaging - if use staging data or not to create IxbJaxbDocElement instance.
	 * @return IxbJaxbDocElement instance with data for the required content.
	 * @throws WTException
	 * @throws IOException
	 */
    private IxbJaxbDocElement getElement(String contentId, boolean useStaging) throws WTException, IOException {
		// Looks for the object first in doc's children map, then by comparing with the root
		// object's id, then through each add-to element name, trying getSubObjectById before
		// getSubObject; the first hit wins.
		parseRootElement(useStaging, getFormatTypeString());

        List<Object> context = new ArrayList<Object>();
        Object rootObj = getObjectById(contentId);
        if (rootObj == null) {
            //Perhaps it is a root object
            String rootId = JAXBUtil.getId(getFormatTypeString(), doc.getRootObject(), "", false);
            if (contentId.equals(rootId))
                rootObj = doc.getRootObject();
        }
        if (rootObj == null) {
            Set<String> eleToBoProcess = Mapping.getAllAddToElementsSet(getFormatTypeString());
            for (String ele : eleToBoProcess) {
                if (ele != null) {
                    rootObj = JAXBUtil.getSubObjectById(contentId, ele, context, doc);
                    if (rootObj == null) {
                        rootObj = JAXBUtil.getSubObject(contentId, ele, doc.getRootObject(), context, doc);
                    }
                    if (rootObj != null)
                        break;
                }
            }
        }
        String elTag = null;
		//get parent object if parent map is not empty.
        Object parent = doc.getParentMap().get(rootObj);
        if(parent == null && !context.isEmpty()){
            parent = context.get(0);
        }       
        
        // An object whose tag is not a supported WNC tag is treated as not found.
        if (rootObj != null) {
            elTag = JAXBUtil.getTagNameById(getFormatTypeString(), rootObj, parent);    
            //check id a supported wnc name
            if(!JAXBUtil.isSupportedWNCTag(getFormatTypeString(), elTag))
            	rootObj = null;            
        }
		// Not finding the object is an error here, so getElement never returns null.
		if (rootObj == null) {
			String msg = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "CAN_NOT_FIND_OBJECT", new Object[] { contentId });
			throw new WTException(msg);
		}
        IxbJaxbDocElement ixbEl = new IxbJaxbDocElement(getFormatTypeString(), elTag,
                rootObj);
        ixbEl.setContextObject(importContext);
        
		// Only reference attributes that name a referenceTo are handled; the rest are skipped.
		List<Map.Entry<String, AttributeType>> entries = Mapping.getRefAttributesForElement(getFormatTypeString(), ixbEl.getTag(), ixbEl.getTypeValue());
		String mappingName = getFormatTypeString();
		for (int i = 0; i < entries.size(); i++) {
			AttributeType type = entries.get(i).getValue();
			String referenceTo = type.getReferenceTo();
			if (referenceTo == null)
				continue;
			String subElName = type.getMappedName();
			String elName = (String) entries.get(i).getKey();
			// The key is cut at its last slash, so "A/B/ref" is stored as "A/B"; a key such as
			// "/ref" has its slash at index 0 and is kept whole.
			int ns = elName.lastIndexOf("/");
			if (ns > 0)
				elName = elName.substring(0, ns);
			Object value;
			try {
				value = JAXBUtil.getObjectValue(mappingName, rootObj, subElName);
			} catch (Exception e) {
				throw new WTException(e);
			}
			Object subElObj = JAXBUtil.getRefObject(mappingName, value);
			if (subElObj != null) {
				// "." stores the referenced object itself; any other target is resolved in doc,
				// and a failed resolution aborts the whole lookup.
				if (referenceTo.equals("."))
					ixbEl.getElementValueMap().put(elName, subElObj);
				else {
					Object ref = JAXBUtil.getRealRefObject(referenceTo, subElObj, doc);
					if (ref == null) {
						String msg = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "CAN_NOT_FIND_LINK_OBJECT",
								new Object[] { contentId, elName });
						throw new WTException(msg);
					}
					ixbEl.getElementValueMap().put(elName, ref);
				}
			}
		}

		//Add Parent and object ref for sub element into a map for children element to use.
        if (parent != null) {
			String subOBJElementName = Mapping.getAddToElementNameForElement(getFormatTypeString(),ixbEl.getTag(), ixbEl.getTypeValue());
			if (subOBJElementName != null) {
				if (subOBJElementName.lastIndexOf("/") > -1)
					subOBJElementName = subOBJElementName.substring(0, subOBJElementName.lastIndexOf("/"));
				ixbEl.getElementValueMap().put(subOBJElementName, parent);
			}
		}
		return ixbEl;
	}

	private String getFormatTypeString() {
		return getFormatType().toString();
	}

	private Object getObjectById(String contentId) throws WTException {
		// Looks only in doc's top-level children map; getElement handles the root object and sub
		// objects.
		return doc.getChildren().get(contentId);
	}

	/**
	 * Errors and fatal errors stop validation at once, while warnings are ignored. A parse error
	 * is reported as a localized message with its line number, and other SAX and IO failures are
	 * wrapped.
	 */
	public void validate(InputStream str) throws WTException {

		try {
			if (validator == null) {
            	Schema jarSchema = IxbJaxbElement.getSchema(getFormatTypeString());
            	validator = jarSchema.newValidator();
                ErrorHandler errHH = new ErrorHandler() {

                    public void error(SAXParseException sAXParseException)
                            throws SAXException {
                        throw sAXParseException;
                    }

                    public void fatalError(SAXParseException sAXParseException)
                            throws SAXException {
                        throw sAXParseException;
                    }

                    public void warning(SAXParseException sAXParseException)
                            throws SAXException {
                        // ommited - warning is not error.
                    }
                };
                validator.setErrorHandler(errHH);
            }
			validator.validate(new StreamSource(str));
		} catch (SAXParseException e) {
			int lineNumber = e.getLineNumber();
            String msg = WTMessage.getLocalizedMessage(JAXB_RESOURCE, "XML_VALIDATION_ERROR", new Object[] { Integer.valueOf(
                    lineNumber), e.getMessage() });
            throw new WTException(msg);
		} catch (org.xml.sax.SAXException e) {
			throw new WTException(e);
		} catch (IOException e) {
			throw new WTException(e);
		}
    }

    @Override
    public InputStream getContentAsInputStream(String key) throws WTException {
      InputStream toRet = null;
      try {
          toRet = jar.getStreamByName(key);
          if (toRet != null) {                
              //this is a real content (it is not a JAXB object)
              return toRet;
          }
          IxbJaxbDocElement el = getElement(key, true);
          if (el == null) return toRet;          
          Map map = (Map) doc.getSubForeignMap().get(key);
          if (null != map) 
              el.getForeignMap().putAll(map);
          
          // Unlike getContentAsElement, doc's whole children map is copied into the element's own
          // children map before storing.
          el.getChildrenMap().putAll(doc.getChildrenMap());
          
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          el.store(bout, Multiformat.getSchemaDeclarationByType(getFormatTypeString()));
          
          toRet = new ByteArrayInputStream(bout.toByteArray());
      } catch (IOException e) {
          LogHelper.devExc(e, "getContentAsInputStream contentId=<" + key + '>');
		}
      return toRet;
    }

	@Override
	public IXBJarReader getJarReader() {
		return jar;
	}

	@Override
	public IxbReadRepository getJarRepository() {
		return jarRepository;
	}

	@Override
	public long getSize(String contentName) throws WTException {
		return jar.getSize(contentName);
	}

	@Override
	public IXBExpImpStatus getImportResult() {
		return importResult;
	}

	/**
	 * Synchronized, so messages from parallel import threads do not interleave. A message is kept
	 * when its level is at least userLogLevel; with the default 200, level 100 is dropped and 300
	 * is kept. Failures, including those of the inner call, are only written to the developer log.
	 */
	@Override
	public synchronized void storeLogMessage(String resourceName, String messageId, Object[] messageParams,
			int logLevelId) throws WTException {
		try {
			if (userLogLevel <= logLevelId) {
				String msg = new WTMessage(resourceName, messageId, messageParams).getLocalizedMessage(userLocale);
				if (isMultithreadedImport)
					msg = "Thread "+Thread.currentThread().getId() + " | " + msg;
				// In a multithreaded import the prefix with the current thread id tells threads
				// apart.
				storeLogMessage(msg);
			}
		} catch (Exception e) {
			LogHelper.devExc(e, "storeLogMessage messageKey=<" + messageId + '>');
		}
	}

	@Override
	public void storeLogMessage(String message) throws WTException {
		try {
			// Listeners always get the message. After that either the client gets it in GUI mode
			// or the result vector gets it, never both.
			for (IXLogMessageListener l : getLogListeners()) {
				l.addMessage(message);
			}
			if (isIxbWithGUI()) {
				retriveService().sendProgressMessageToClient(message, false, cntx);
    		} else if (isSaveMsgToResultVector()) {
				importResult.addMessage(message);
			}
			PP("storeLogMessage: USER LOG: <" + message + ">");
			// The file is flushed after each message, so it stays current while the import runs.
			if (null != bwLog) {
				bwLog.write(message);
				bwLog.newLine();
	            bwLog.flush();				
			}
		} catch (Exception e) {
			throw new WTException(e);
		} 
    }

	@Override
	public void storeLogMessage(String resourceName, String messageKey, Object[] messageParams) throws WTException {
		// Uses the default level of 200, the same value the constructor gives userLogLevel.
		storeLogMessage(resourceName, messageKey, messageParams, 200);
    }

	private static void PP(String message) {
		LogHelper.devLog("ApplicationImportHandlerForXml: "+message);
    }

	/* (non-Javadoc)
	 * @see wt.ixb.publicforapps.ApplicationImportHandler#cleanUpAfterImport(boolean)
	 */
	@Override
	public void cleanUpAfterImport(boolean success) throws WTException{
    	// Writes a final line that depends on success and closes the log file, then removes this
    	// handler's STEP cache entry; that removal also runs when there is no log file, but not
    	// when writing to the file fails.
    	try {
			if (null != bwLog) {
				if (success)
					bwLog.write("IMPORT RESULT : COMPLETED");
				else
					bwLog.write("IMPORT RESULT : FAILED");
				bwLog.flush();
				bwLog.close();
				bwLog = null;
				fLogFile = null;
			}
			Mapping.removeSTEPCacheInstance(this);
		} catch (IOException e) {
			throw new WTException(e);
		}
	}
	/**
	 * The same map that parseRootElement passes to the doc element.
	 */
	public Map<String, Object> getTable() {
		return table;
	}

	public void setTable(Map<String, Object> table) {
		this.table = table;
	}

	@Override
	public Object getJAXBObject() {
		return jaxbObject;
	}

	@Override
	public void setJAXBObject(Object jaxbObject) {
		this.jaxbObject = jaxbObject;
	}
}
