package wt.ixb.impl.jaxb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import wt.facade.ixb.IxbElement;
import wt.ixb.schema.ixbmapping.jaxb.ElementType;
import wt.log4j.LogR;
import wt.util.WTException;

public class IxbJaxbElement implements IxbElement {
	private static final Logger logger = LogR.getLogger(IxbJaxbElement.class.getName());
	private static final Map<String, Schema> schemaMap;
	
	protected Map<String, List<Object>> tempReusableObjects = new HashMap<String, List<Object>>();

	protected Object rootObject;
	protected QName tagQName;
	protected String tagName;

	protected IxbJaxbElement parent;
	protected String schemaType;
	protected Map<String, Object> children = new TreeMap<String, Object>();
	protected Map<Object, Object> parentMap = new HashMap<Object, Object>();
	protected Map<String, Map<String, List<Object>>> virtualRootChildrenMap = new HashMap<String, Map<String, List<Object>>>();
	protected Map<String, Map<String, List<Object>>> childrenMap = new HashMap<String, Map<String, List<Object>>>();

	protected Map<Object, Object> subObjectMap = new HashMap<Object, Object>();

	private boolean needSchemaCheck = properties.getProperty("wt.ixb.export.validateOnExport", false);
	private boolean multiple = true;
	private boolean typeDecided = false;
	private Map<String, Object> valueMap = new HashMap<String, Object>();
	private Map<String, Object> elementValueMap = new HashMap<String, Object>();
	private Map<String, List<IxbElement>> foreignMap = new HashMap<String, List<IxbElement>>();
	private Map<String, Map<String, List<IxbElement>>> subForeignMap = new HashMap<String, Map<String, List<IxbElement>>>();
	private Object contextObject = null;
	private String typeValue = null;

	private void writeToXML(Writer out, String schemaLocation) throws JAXBException, IllegalArgumentException, IllegalAccessException, 
	InvocationTargetException, TransformerConfigurationException, TransformerException, TransformerFactoryConfigurationError, DOMException, WTException, IOException, XMLStreamException, Exception {
		// The marshaller writes into a DOM rather than straight to the stream, so that nil-removal
		// can run on the tree before the Transformer serializes it. JAXB_FRAGMENT suppresses the
		// marshaller's own XML declaration, and the Transformer writes a version 1.0, UTF-8 one
		// instead.
		JAXBContext jc = Multiformat.getJAXBContext(schemaType);
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, new Boolean(true));
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

		// A schema location is only written for a single-root document. In multiple mode the
		// output carries no schemaLocation attribute.
		if (!multiple) {
			marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, schemaLocation);
		}
		// If the schema cannot be loaded, the SAXException is ignored and marshalling proceeds
		// without validation.
		if (needSchemaCheck) {
			try {
				marshaller.setSchema(getSchema(schemaType));
			} catch (SAXException e) {
			}
		}

		DocumentBuilder docBuilder = createDocumentBuilder(schemaType, needSchemaCheck);
		Document output = docBuilder.newDocument();
		JAXBUtil.realMarshall(schemaType, marshaller, output, this.storeAsJaxbObject());
		
		if(Multiformat.isRemoveNilByType(schemaType)){
			JAXBUtil.normalize(output, output, schemaType);
		}
		
		DOMSource source = new DOMSource(output);
		StreamResult result = new StreamResult(out);
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
		xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
		xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		xformer.transform(source, result);
	}
	
	public static URL getSchemaURL(String schemaType) throws WTException {
		String schemaName = Multiformat.getSchemaByType(schemaType);
		if (schemaName != null)
			return IxbJaxbElement.class.getClassLoader().getResource(schemaName);
		return null;
	}

	public static Schema getSchema(String schemaType) throws SAXException, WTException {
		String schemaName = Multiformat.getSchemaByType(schemaType);
		// Schemas are cached by schema name and built once per name. A type with no mapped schema
		// name builds nothing and caches nothing.
		Schema s = schemaMap.get(schemaName);
		if (s == null && schemaName != null) {
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			s = schemaFactory.newSchema(IxbJaxbElement.class.getClassLoader().getResource(schemaName));
			schemaMap.put(schemaName, s);
		}
		return s;
	}

	@Override
	public void store(OutputStream out, String schemaLocation) throws WTException {
		PrintWriter writer = null;
		try {
			// Closing this writer in the finally block also closes the caller's stream. Every
			// failure, including I/O, reaches the caller as a WTException.
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));
			writeToXML(writer, schemaLocation);
		} catch (Exception e) {
			throw new WTException(e);
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}

	@Override
	public File store(File xmlFile, String schemaLocation) throws WTException {
		FileOutputStream out = null;
		try {
			// The inner store already closes this stream through its writer, so this close is a
			// second one. Errors from this close are ignored.
			out = new FileOutputStream(xmlFile);
			store(out, schemaLocation);
		} catch (FileNotFoundException e) {
			throw new WTException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return xmlFile;
	}

	/**
	 * Each call builds a fresh root element. The required root attributes are set on it first,
	 * then every collected child is attached in the order of childList.
	 */
	public Object storeAsJaxbObject() throws WTException {
		List<String> list = Mapping.getRootTagRequireAttributes(schemaType);
		String rootTagName = Mapping.getRootTagName(schemaType);
		boolean remove = Multiformat.isRemoveNilByType(schemaType);
		IxbJaxbElement output = new IxbJaxbElement(schemaType, rootTagName);
		output.setContextObject(contextObject);
		Object rootElement = output.getRootObject();
		try {
			if (list != null && !list.isEmpty()) {
				for (String s : list) {
					String[] kv = JAXBUtil.getKeyAndValue(s, "", rootTagName);
					JAXBUtil.setObjectValue(schemaType, rootElement, rootTagName, kv[0], kv[1]);
				}
			}
			List<Object> childList = new ArrayList<Object>();
			// In multiple mode, objects that must be marshalled first are placed ahead of this
			// element's own root object. ite2.remove() takes them out of childrenMap permanently,
			// so a later call will not see them again.
			if (multiple) {
				if (remove && !childrenMap.isEmpty()) {
					for (Iterator<Map<String, List<Object>>> ite = childrenMap.values().iterator(); ite.hasNext();) {
						for (Iterator<List<Object>> ite1 = ite.next().values().iterator(); ite1.hasNext();) {
							for (Iterator<Object> ite2 = ite1.next().iterator(); ite2.hasNext();) {
								Object o = ite2.next();
								if (JAXBConverter.needMarshallFirst(schemaType, o)) {
									childList.add(o);
									ite2.remove();
								}
							}
						}
					}
				}
				childList.add(this.rootObject);
				// children is a TreeMap, so these children are added in key order. A List value
				// contributes each of its items.
				if (!children.isEmpty()) {
					for (Map.Entry<String, Object> me : children.entrySet()) {
						Object o = me.getValue();
						if (o instanceof List) {
							for (Object t : (List<Object>) o) {
								childList.add(t);
							}
						} else {
							childList.add(o);
						}
					}
				}
				if (!childrenMap.isEmpty()) {
					for (Map.Entry<String, Map<String, List<Object>>> me : childrenMap.entrySet()) {
						for (List<Object> set : me.getValue().values()) {
							for (Object o : set) {
								if (o instanceof List) {
									childList.addAll((List<Object>) o);
								} else {
									childList.add(o);
								}
							}
						}
					}
				}
				// Reusable entries held by the context object are appended after all of this
				// element's own children.
				Map<String, Map<String, List<Object>>> reusables = JAXBUtil.getReusableEntries(getContextObject());
				for (Iterator<Map.Entry<String, Map<String, List<Object>>>> ite = reusables.entrySet().iterator(); ite.hasNext();) {
					Map.Entry<String, Map<String, List<Object>>> me = ite.next();
					for (Object o : me.getValue().values()) {
						if (o instanceof List) {
							childList.addAll((List<Object>) o);
						} else {
							childList.add(o);
						}
					}
				}
			} else {
				// In single mode, only entries filed under this root's id with the "Hard" suffix
				// are included. Entries in virtualRootChildrenMap come before those in
				// childrenMap.
				childList.add(this.rootObject);
				String id = JAXBUtil.buildKey(JAXBUtil.getId(schemaType, this.rootObject, contextObject, tagQName.getLocalPart(), false), "Hard");
				
				if (!virtualRootChildrenMap.isEmpty()) {
					Map<String, List<Object>> set = virtualRootChildrenMap.get(id);
					if (set != null && !set.isEmpty()) {
						for (Map.Entry<String, List<Object>> mEntry : set.entrySet()) {
							childList.addAll(mEntry.getValue());
						}
					}
				}
				if (!childrenMap.isEmpty()) {
					Map<String, List<Object>> set = childrenMap.get(id);
					if (set != null && !set.isEmpty()) {
						for (Map.Entry<String, List<Object>> mEntry : set.entrySet()) {
							childList.addAll(mEntry.getValue());
						}
					}
				}
			}
			for (Object o : childList) {
				QName qname = JAXBUtil.getXmlTagName(o);
				try {
					// If attaching under the object's own tag fails, the catch walks up the
					// superclasses and uses the first one whose tag lookup does not throw. The
					// original local name is passed along with it. If no superclass below Object
					// qualifies, the object is left out without any error.
					JAXBUtil.setObjectValue(schemaType, rootElement, rootTagName, qname.getLocalPart(), o);
				} catch (Exception e) {
					// retry with the tag name of the nearest annotated superclass
					boolean stop = false;
					Class<?> parentClz = o.getClass();
					while (!stop && parentClz.getSuperclass() != Object.class) {
						parentClz = parentClz.getSuperclass();
						try {
							QName realQName = JAXBUtil.getXmlTagName(parentClz, false);
							if (realQName != null) {
								JAXBUtil.setObjectValue(schemaType, rootElement, rootTagName, realQName.getLocalPart(), o, true, qname.getLocalPart());
							}
							// The walk stops at the first lookup that does not throw, even when
							// that lookup returned null.
							stop = true;
						} catch (Exception e0) {
						}
					}
				}
			}
		} catch (Exception e) {
			throw new WTException(e);
		}
		return rootElement;
	}

	public Object getRootObject() {
		return this.rootObject;
	}

	public QName getTagQName() {
		return this.tagQName;
	}

	public void setNeedSchemaCheck(boolean isSchemaCheckNeeded) {
		this.needSchemaCheck = isSchemaCheckNeeded;
	}

	public Map<String, Object> getChildren() {
		return children;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isNeedSchemaCheck() {
		return needSchemaCheck;
	}

	public Map<String, List<IxbElement>> getForeignMap() {
		return foreignMap;
	}

	public boolean isMultiple() {
		return this.multiple;
	}

	public Map<String, Map<String, List<IxbElement>>> getSubForeignMap() {
		return subForeignMap;
	}

	public void setVirtualRootChildrenMap(Map<String, Map<String, List<Object>>> virtualRootChildrenMap) {
		this.virtualRootChildrenMap = virtualRootChildrenMap;
	}

	public Map<String, Map<String, List<Object>>> getVirtualRootChildrenMap() {
		return virtualRootChildrenMap;
	}

	public Map<String, Map<String, List<Object>>> getChildrenMap() {
		return childrenMap;
	}

	public Map<String, Object> getElementValueMap() {
		return elementValueMap;
	}

	public String getSchemaType() {
		return schemaType;
	}

	public Map<Object, Object> getParentMap() {
		return parentMap;
	}

	public void setSubObjectMap(Map<Object, Object> subObjectMap) {
		this.subObjectMap = subObjectMap;
	}

	public Map<Object, Object> getSubObjectMap() {
		return subObjectMap;
	}

	public Object getContextObject() {
		return contextObject;
	}

	public Object setContextObject(Object contextObject) {
		this.contextObject = contextObject;
		return contextObject;
	}

	public Map<String, List<Object>> getTempReusableObjects() {
		return tempReusableObjects;
	}

	public void clearChildrenMap() {
		childrenMap.clear();
	}

	/**
	 * Returns a three-way answer. TRUE means a supported core tag that either has no mapping or
	 * whose mapping is present in rootElement. FALSE means a describe tag. null means neither. The
	 * core-tag test wins when both apply.
	 */
	private Boolean verifyIfSupportedCoreTagOrDescribedElement(String schemaType, String tagName, Object rootElement) throws WTException {
		List<String> mappedNames = Mapping.getMappedtagNameForMappedName(JAXBUtil.concatString("/", tagName), schemaType);
		boolean isSupportedCoreTag = JAXBUtil.isSupportedCoreTag(schemaType, tagName);
		boolean isDescribeTag = JAXBUtil.isDescribeTagName(schemaType, tagName);

		boolean hasMapping = false, mappingExist = false;
		if (mappedNames.size() > 0) {
			hasMapping = true;
			mappingExist = isMappedTagNameExistInObject(rootElement, mappedNames, JAXBUtil.concatString("/", tagName));
		}
		if (isSupportedCoreTag && (!hasMapping || mappingExist)) {
			return Boolean.TRUE;
		}
		if (isDescribeTag) {
			return Boolean.FALSE;
		}
		return null;
	}

	public String getTypeValue() {
		return typeValue;
	}

	private void handleElementWithTypeAttr(String typeAttribute, String firstAttribute, Object value, boolean isTypeAttribute, IxbJaxbElement ixbEle,
			boolean isRoot) throws WTException {
		// The type attribute must be handled before any other attribute. When it is not the first
		// one, the else branch re-enters with the type attribute and its buffered value, which
		// recurses exactly one level.
		if (isRoot) {
			if (typeAttribute.equals(firstAttribute)) {
				this.typeDecided = true;
				ElementType elementType = Mapping.getElementType(schemaType, getRootParentTagName(), tagName);
				// For a reused element, the root object is not created here. It is taken from the
				// addTo path of the element found by reference id, searched from the root parent,
				// or from this element when there is none. A failure is logged, and rootObject
				// keeps its earlier value.
				if (elementType.isReuse()) {
					List<String> mappedAttributes = Mapping.getAllMappedAttributeValueForFind(schemaType, getRootParentTagName(), tagName, typeValue);
					if (mappedAttributes != null && firstAttribute.equals(mappedAttributes.get(0))) {
						IxbJaxbElement parent = (IxbJaxbElement) getRootParent();
						if (parent == null) {
							parent = this;
						}
						IxbJaxbElement ref = JAXBUtil.findJaxbElemenByRefId(parent, value);
						try {
							String addTo = Mapping.getAddToElementAttribute(schemaType, getRootParentTagName(), tagName, firstAttribute, typeValue);
							this.rootObject = JAXBUtil.getObjectValue(schemaType, ref.getRootObject(), addTo);
						} catch (Exception e0) {
							logger.error(e0);
						}
					}
				} else { // Class Type
					this.typeValue = value.toString();
					// A value for an attribute ending in "/ufid" is first converted to a class
					// name before the root object is created.
					if (typeAttribute.endsWith("/ufid")) {
						this.typeValue = getClassNameFromUfid(this.typeValue);
					}
					createRootObjectForCurrentElement(this.typeValue);
					setAttributeByJAXB(firstAttribute, value, isTypeAttribute, ixbEle);
				}
				// This loop replays the attributes buffered in valueMap before the type was known,
				// skipping the type attribute, which has already been set. Nested elements receive
				// the same type value and replay their own buffered values.
				for (Iterator<Map.Entry<String, Object>> it = valueMap.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Object> entry = it.next();
					String key = entry.getKey();
					if (!key.equals(firstAttribute)) {
						Object vObj = entry.getValue();
						if (vObj instanceof IxbElement) {
							IxbJaxbElement subValue = (IxbJaxbElement) vObj;
							subValue.typeDecided = true;
							if (subValue.rootObject == null) {
								subValue.createRootObjectForCurrentElement(typeValue);
							}
							for (Iterator<Map.Entry<String, Object>> it0 = ((IxbJaxbElement) vObj).valueMap.entrySet().iterator(); it0.hasNext();) {
								Map.Entry<String, Object> entry0 = it0.next();
								subValue.setAttributeByJAXB(entry0.getKey(), entry0.getValue(), isTypeAttribute, ixbEle);
							}
						} else if (vObj instanceof List) {
							// The list is copied so that iterating it is not disturbed by changes
							// made while its items are being set. Only the first item is passed
							// with isFirst true.
							List<Object> vlist = new ArrayList<Object>((List<Object>) vObj);
							boolean isFirst = true;
							Iterator<Object> vIt = vlist.iterator();
							while (vIt.hasNext()) {
								Object objSubValue = vIt.next();
								if (isFirst) {
									setAttributeByJAXB(key, objSubValue.toString(), isTypeAttribute, ixbEle, false, isFirst);
									isFirst = false;
								} else {
									setAttributeByJAXB(key, objSubValue.toString(), isTypeAttribute, ixbEle, false, isFirst);
								}
							}
						} else {
							setAttributeByJAXB(key, vObj, isTypeAttribute, ixbEle);
						}
					}
				}
			} else {
				handleElementWithTypeAttr(typeAttribute, typeAttribute, valueMap.get(typeAttribute), isTypeAttribute, ixbEle, isRoot);
			}
		} else {
			ElementType et = Mapping.getElementType(schemaType, getRootParentTagName(), tagName);
			// On a non-root element, an attribute the element type does not list makes this
			// element register itself in its parent's valueMap under its tag name. The parent then
			// replays it once the parent's type is decided.
			if (et != null && et.getAttribute().size() > 0 && !et.getAttribute().contains(firstAttribute)) {
				if (parent != null) {
					parent.valueMap.put(tagName, this);
				}
			}
		}
	}
}
