package wt.ixb.impl.jaxb;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.ixb.schema.ixbmapping.jaxb.AliasExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.AttributeValueMapType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.log4j.LogR;
import wt.util.WTException;

public class IxbJaxbElement implements IxbElement {

	private static final Logger logger = LogR.getLogger(IxbJaxbElement.class.getName());

	protected Object rootObject;

	private Map<String, Object> valueMap = new HashMap<String, Object>();

	private Map<String, Object> attributeMap = new HashMap<String, Object>();

	private Map<String, Object> elementValueMap = new HashMap<String, Object>();

	protected QName tagQName;

	protected String tagName;

	private String typeValue;

	protected IxbJaxbElement parent;

	private Object contextObject;
	protected String schemaType;

	public void handleAttribute(IxbJaxbElement element, String attributeName, Object value) throws WTException {
		// Special elements are checked first, then describe elements, and only then is the value
		// set directly on the root object.
		if (JAXBUtil.isValidSpecialElement(schemaType, attributeName)) {
			JAXBUtil.setValueSpecially(element, attributeName, value);
		} else if (JAXBUtil.isValidDescribeElement(schemaType, attributeName)) {
			element.processValueReferenceDescribeElements(attributeName, value, attributeName, element.getTag(), false);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Set object Value.. " + value + " do not contain spl element");
			}
			try {
				JAXBUtil.setObjectValue(schemaType, element.getRootObject(), element.getTag(), attributeName, value);
			} catch (Exception e) {
			}
		}
	}

	private void addObjectToChildrenMap(Map<String, Map<String, List<Object>>> childrenMap, Object child,
			String parentName, String parentTagName, Object identifierValue, String parentTypeValue) throws WTException {
		// A leading "/" is stripped so "/a/b" and "a/b" collect into the same list.
		if (parentName.startsWith("/")) {
			parentName = parentName.substring("/".length());
		}

		// The key comes from the child's id. An entry registered earlier under the normalized
		// toString() key is moved under the id key, so both forms share one children map.
		String key = JAXBUtil.buildKey(JAXBUtil.getId(schemaType, child, this, parentTagName, true), parentTypeValue);
		Map<String, List<Object>> children = childrenMap.get(key);
		if (children == null) {
			String key1 = JAXBUtil.buildKey(JAXBUtil.normalizeStringForId(child.toString()), parentTypeValue);

			children = childrenMap.get(key1);
			if (children == null) {
				children = new HashMap<String, List<Object>>();
			} else {
				childrenMap.remove(key1);
			}
			childrenMap.put(key, children);

		}
		List<Object> identifierList = children.get(parentName);
		if (identifierList == null) {
			identifierList = new ArrayList<Object>();
			children.put(parentName, identifierList);
		}
		// Duplicate identifier values are kept; the list keeps insertion order.
		identifierList.add(identifierValue);
	}

	private void addDescribeElementObjectToReusableGroup(String attributeName, String displayName, Object child)
			throws Exception {
		String reusableGroupFilters=attributeName;
		JAXBUtil.GroupByValues groupByValues = JAXBUtil.constructTempReusableMap(schemaType,  child,
				reusableGroupFilters);
		// The reusable value is stored only when every group-by attribute was found on the child.
		if (JAXBUtil.containsAllGroupByAttributes(reusableGroupFilters, groupByValues)) {
			JAXBUtil.setReusableValue(displayName, groupByValues,  child, getContextObject());
		}
	}

	/**
	 * Returns the first element whose identifier attribute equals the given id, or null.
	 * */
	private IxbElement getElementById(List<IxbElement> elements, String id, String identifier) throws WTException {
		IxbElement returnElement = null;
		IxbElement child = null;
		for (Iterator<IxbElement> iter = elements.iterator(); iter.hasNext();) {
			child = iter.next();
			try {
				returnElement = null;
				// A child whose identifier attribute is null never matches; a failure while
				// reading the attribute is rethrown as WTException.
				if (id.equals(child.getAttribute(identifier))) {
					returnElement = child;
					break;
				}
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		return returnElement;
	}
	private void setAttributeByJAXB(String attributeName, Object value) throws WTException {
		setAttributeByJAXB(attributeName, value, false);
	}
	@Override
	public IxbElement addValue(String attributeName, int value) throws WTException {
		// Numbers are stored as text, e.g. long 42 becomes "42" and double 1e10 becomes "1.0E10".
		setAttributeByJAXB(attributeName, String.valueOf(value));
		return this;
	}
	@Override
	public IxbElement addValue(String attributeName, long value) throws WTException {
		setAttributeByJAXB(attributeName, String.valueOf(value));
		return this;
	}
	@Override
	public IxbElement addValue(String attributeName, boolean value) throws WTException {
		setAttributeByJAXB(attributeName, String.valueOf(value));
		return this;
	}
	@Override
	public IxbElement addValue(String elementName, double value) throws WTException {
		setAttributeByJAXB(elementName, String.valueOf(value));
		return this;
	}
	@Override
	public String getAttribute(String elementName) throws WTException {
		Object returnValue = attributeMap.get(elementName);
		if (returnValue != null) {
			return returnValue.toString();
		}

		String rootParentTagName = getRootParentTagName();
		// Mapped names go through getValueFromJAXB. An unmapped name is read straight from
		// rootObject, and a failure there is only traced and gives null.
		String name = Mapping.getMappedAttributeValue(schemaType, rootParentTagName, tagName, elementName, typeValue);

		boolean getObjectValue = false;
		if (name == null) {
			name = elementName;
			getObjectValue = true;
		}
		if (name != null) {
			if (getObjectValue) {
				try {
					returnValue = JAXBUtil.getObjectValue(schemaType, rootObject, name);
				} catch (Exception e) {
					if (logger.isTraceEnabled()) {
						logger.trace(e.getLocalizedMessage(), e);
					}
				}
			} else {
				returnValue = getValueFromJAXB(elementName);
			}
		}

		// The result is cached even when it is null, but a null entry does not short-circuit the
		// next call.
		attributeMap.put(elementName, returnValue);

		return returnValue == null ? null : returnValue.toString();
	}
	// get All attributes of the element.
	@Override
	public Hashtable getAttributeValuePairs() throws WTException {
		Collection<String> attributes = Mapping.getAllMappedAttributeValue(schemaType, getRootParentTagName(), tagName,
				typeValue);
		Hashtable attributeValuePairs = new Hashtable();
		if (attributes != null) {
			for (String attributeName : attributes) {
				Object value = getValueFromJAXB(attributeName);
				// List values are left out of the pairs.
				if (value != null && !(value instanceof List)) {
					attributeValuePairs.put(attributeName, value);
				}
			}
		}
		if (attributeMap != null && !attributeMap.isEmpty()) {
			// Entries from attributeMap go in last, so they overwrite values read through the
			// mapping under the same name.
			attributeValuePairs.putAll(attributeMap);
		}
		return attributeValuePairs;
	}

	@Override
	public Enumeration getAttributes() throws WTException {
		// Only the values are enumerated; the attribute names are dropped.
		Vector values = new Vector(this.getAttributeValuePairs().values());
		return values.elements();
	}
	@Override
	public Boolean getBooleanValue(String elementName) throws WTException {
		// Only non-null results are cached, so a missing value is looked up again on every call.
		Object returnValue = this.valueMap.get(elementName);
		if (returnValue == null) {
			returnValue = getValueFromJAXB(elementName);
			if (returnValue != null) {
				this.valueMap.put(elementName, returnValue);
				// Boolean.valueOf gives true only for "true" in any case; any other text gives
				// false.
				return Boolean.valueOf(returnValue.toString());
			}

			return null;
		}
		return Boolean.valueOf(returnValue.toString());

	}

	private Object getValueFromJAXB(String elementName) throws WTException {
		return getValueFromJAXB(elementName, true);
	}

	private Object getValueFromJAXB(String elementName, boolean addCurrentElementToParent) throws WTException {
		return getValueFromJAXB(elementName, addCurrentElementToParent, false);
	}

	@SuppressWarnings("unchecked")
	private Object getValueFromJAXB(String elementName, boolean addCurrentElementToParentFlag, boolean ifMappedToAttribute)
			throws WTException {

		// Without the flag the raw element name is used as the lookup path.
		String currentElementName = elementName;
		if (addCurrentElementToParentFlag) {
			if (ifMappedToAttribute) {
				currentElementName = Mapping.getAddCurrentElementToParentByType(schemaType, getFullTagName(),
						elementName);
			} else {

				//return mapped tag name
				String rootParentTagName = getRootParentTagName();
				currentElementName = Mapping.getMappedAttributeForGetValue(schemaType, rootParentTagName, tagName,
						elementName, typeValue);
			}
		}
		Object returnValue = null;


		@SuppressWarnings("rawtypes")
		Iterator attributeValueIter = Mapping
		.getAttributeValueMap(schemaType, getRootParentTagName(), tagName, elementName, typeValue)
		.entrySet().iterator();
		while (attributeValueIter.hasNext()) {
			Map.Entry me = (Map.Entry) attributeValueIter.next();
			AttributeValueMapType attributeValueMap = (AttributeValueMapType) me.getValue();
			if (attributeValueMap != null && attributeValueMap.getAttributeName() != null) {
				if (attributeValueMap.getMappedElementName() != null) {

					try {
						Object value = JAXBUtil.getObjectValue(schemaType, rootObject,
								attributeValueMap.getAttributeName());
						Object object = JAXBUtil.convertObjectFromList(value);
						QName qTagName = JAXBUtil.getXmlTagName(object);
						if (qTagName != null && qTagName.getLocalPart().equals(attributeValueMap.getMappedElementName())) {
							// A match returns the configured value directly, skipping the cache
							// below and the null-literal check, so this value is recomputed on
							// every call.
							return attributeValueMap.getValue();
						}
					} catch (Exception e) {
						throw new WTException(e);
					}

				} else {


					boolean useParentObject = attributeValueMap.isUseParentObject();
					String addCurrentElementToParent = attributeValueMap.getAddCurrentElementToParentBy();

					Object refObject = rootObject;
					if (addCurrentElementToParent != null) {
						try {
							String mappedKey = attributeValueMap.getConnectReference();

							if (mappedKey != null)
								refObject = JAXBUtil.convertObjectFromList(
										JAXBUtil.getObjectValue(schemaType, rootObject, mappedKey));
						} catch (Exception e) {
							throw new WTException(e);
						}
					}
					// A describe-element id is replaced by its path before it is passed on.
					if (addCurrentElementToParent != null
							&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParent)) {
						addCurrentElementToParent = Mapping.getDescribeElementById(schemaType,
								addCurrentElementToParent).getPath();
					}
					if (attributeValueMap.getAttributeName() != null) {
						try {
							// rootObject goes in as refObject and the resolved reference object
							// goes in as parentObj, following the parameter order of the
							// six-argument overload.
							returnValue = getValueFromJAXBImpl(elementName, attributeValueMap.getAttributeName(),
									rootObject, useParentObject, addCurrentElementToParent, refObject);
						} catch (Exception e) {
							throw new WTException(e);
						}
					}

					if (returnValue != null) {
						break;
					}
				}
			}
		}
		// The default mapping is used only when no attribute value map produced a value.
		if (returnValue == null) {
			boolean useParentObject = Mapping.isUseParentObject(schemaType, getRootParentTagName(), tagName,
					elementName, typeValue);
			String addCurrentElementToParent = Mapping.getMappedAttributeAddToParentBy(schemaType,
					getRootParentTagName(), tagName, elementName, typeValue);

			Object refObject = rootObject;
			if (addCurrentElementToParent != null) {
				try {
					String mappedKey = Mapping.getMappedRefObjectValue(schemaType, getRootParentTagName(), tagName,
							elementName, typeValue);
					if (mappedKey != null)
						refObject = JAXBUtil.convertObjectFromList(
								JAXBUtil.getObjectValue(schemaType, rootObject, mappedKey));
				} catch (Exception e) {
					throw new WTException(e);
				}
			}
			if (addCurrentElementToParent != null
					&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParent)) {
				addCurrentElementToParent = Mapping.getDescribeElementById(schemaType,
						addCurrentElementToParent).getPath();
			}

			try {
				returnValue = getValueFromJAXBImpl(elementName, currentElementName, rootObject,
						useParentObject, addCurrentElementToParent, refObject);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		// This literal string is treated as "no value", so it is neither cached nor returned as
		// text; callers see null instead.
		if(" ((null))".equals(returnValue)){
			returnValue=null;
		}
		if (returnValue != null) {
			elementValueMap.put(elementName, returnValue);
		}

		return returnValue;

	}

	private Object getValueFromJAXBImpl(String elementName, String currentElementName, boolean forAttribute) throws Exception {

		return getValueFromJAXBImpl(elementName, currentElementName, rootObject, false, null, null, forAttribute);
	}

	// Tries each of the separated element names in turn and returns the first value found.
	private Object getValueFromJAXBImpl(String elementName, String currentElementName, Object refObject,
			boolean useParentObject, String addCurrentElementToParent, Object parentObj) throws Exception {

		Object returnValue = null;
		if (currentElementName != null) {

			// Alternatives are separated by COMMON_SEPERATOR_PATTERN and tried in order; the first
			// non-null value wins. A null name goes straight to the identifier/children-map path.
			List<String> eNames = JAXBUtil.split(currentElementName, JAXBUtil.COMMON_SEPERATOR_PATTERN);

			for (Iterator<String> iter = eNames.iterator(); iter.hasNext();) {
				String eName = iter.next();
				returnValue = getValueFromJAXBImpl(elementName, eName, refObject, useParentObject,
						addCurrentElementToParent, parentObj, false);
				if (returnValue != null) {
					break;
				}
			}
		} else {
			returnValue = getValueFromJAXBImpl(elementName, currentElementName, refObject, useParentObject,
					addCurrentElementToParent, parentObj, false);
		}
		return returnValue;
	}

	private Object getValueFromJAXBImpl(String elementName, String currentElementName, Object refObject,
			boolean useParentObject, String addCurrentElementToParent, Object parentObj, boolean forAttribute)
					throws Exception {

		Object returnValue = null;


		String identifier = Mapping.getMappedAttributeIdentifierValue(schemaType, getRootParentTagName(), tagName,
				elementName, typeValue);
		// An identifier mapping forces the children-map lookup in the final else branch, even when
		// a current element name was resolved.
		if (identifier != null) {
			currentElementName = null;
		}

		// A cached value for this element name wins over every mapping below, whatever
		// currentElementName, refObject or forAttribute are; only non-null results ever enter the
		// cache.
		if (elementValueMap.containsKey(elementName)) {
			return elementValueMap.get(elementName);
		}

		if (currentElementName != null) {
			String parentTagName = tagQName.getLocalPart();
			if (JAXBUtil.isValidDescribeElement(schemaType, currentElementName)) {
				returnValue = getValueFromDescribedElement(elementName, currentElementName, refObject, forAttribute,
						useParentObject, addCurrentElementToParent, parentObj);
			} else {

				if (JAXBUtil.isValidSpecialElement(schemaType, currentElementName)) {

					// For a special element with several parts, only the second part is used: it
					// is resolved specially if it is itself special, otherwise read from
					// refObject. A single part is resolved specially.
					String[] eNames = JAXBUtil.COMMON_SEPERATOR_PATTERN.split(currentElementName);
					if (eNames.length > 1) {
						if (JAXBUtil.isValidSpecialElement(schemaType, eNames[1])) {
							returnValue = JAXBUtil.getValueSpecially(this, eNames[1], elementName, forAttribute);
						} else {
							try {
								returnValue = JAXBUtil.getObjectValue(schemaType, refObject, eNames[1]);
							} catch (Exception e) {
								throw new WTException(e);
							}
						}
					} else {
						returnValue = JAXBUtil.getValueSpecially(this, eNames[0], elementName, forAttribute);
					}

				} else if (currentElementName != null) {
					List<String> eNames = JAXBUtil.split(currentElementName, JAXBUtil.COMMON_SEPERATOR_PATTERN);

					// When no name is an id tag of the parent, each name is read as a path.
					// Otherwise the children map is tried first, then the non-id names, and the
					// latter only when there are at least two names.
					if (!JAXBUtil.hasIdTagName(schemaType, parentTagName, eNames)) {
						for (Iterator<String> iter = eNames.iterator(); iter.hasNext();) {
							String eleName = iter.next();
							try {
								String attributeName = null;
								Object aliasReturnValue = null;
								attributeName = Mapping.getMappedElementTypeAttribute(schemaType,
										getRootParentTagName(), tagName);
								if (Mapping.getAliasTypeByName(schemaType, eleName) != null) {
									String attributeValue = null;
									// The type attribute is not looked up when it is the very name
									// being resolved, which avoids asking for the same value
									// again.
									if (attributeName != null && !attributeName.equals(eleName)) {
										attributeValue = getValue(attributeName);
									}
									Map<String, AliasExceptionsType> aliasExceptionsMap = Mapping
											.getAliasExceptionMapByName(schemaType, eleName);
									// The value of the type attribute selects the alias exception;
									// its full path replaces the name, and the optional unit path
									// value is joined on with a single space.
									AliasExceptionsType aliasException = aliasExceptionsMap.get(attributeValue);
									if (aliasException != null) {
										eleName = Mapping.computeFullPath(aliasException);
										String unitName = aliasException.getUnitPath();
										if (unitName != null) {
											aliasReturnValue = JAXBUtil.getObjectValue(schemaType, refObject, unitName);
										}
									}
								}

								returnValue = JAXBUtil.getObjectValue(schemaType, refObject, eleName);
								if (aliasReturnValue != null) {
									returnValue = JAXBUtil.concatString(returnValue, " ", aliasReturnValue);
								}

								if (returnValue != null) {
									break;
								}
							} catch (Exception e) {
								throw new WTException(e);
							}
							// break when all have been tried out or returnValue is not null
						}
					} else {
						returnValue = getValueFromChildrenMap(refObject, elementName);
						if (returnValue == null && eNames.size() > 1) {
							for (Iterator<String> iter = eNames.iterator(); iter.hasNext();) {
								String eleName = iter.next();
								if (!JAXBUtil.isIdTag(schemaType, parentTagName, eleName)) {
									returnValue = JAXBUtil.getObjectValue(schemaType, refObject, eleName);

									if (returnValue != null) {
										break;
									}
								}
							}
						}
					}
				}
			}
			// process seperator
			if (returnValue != null) {
				// The value is cut at the last separator: with "a/b/c" and separator "/",
				// needAppend keeps "c", otherwise "a/b". A value without the separator is left
				// unchanged.
				String seperator = Mapping.getSeperator(schemaType, getRootParentTagName(), tagName, elementName,
						typeValue);
				if (returnValue instanceof String && seperator != null) {
					String value = (String) returnValue;
					int seperatorIndex = value.lastIndexOf(seperator);
					if (seperatorIndex > -1) {
						if (Mapping.needAppend(schemaType, getRootParentTagName(), tagName, elementName, typeValue)) {
							returnValue = value.substring(seperatorIndex + seperator.length());
						} else {
							returnValue = value.substring(0, seperatorIndex);
						}
					}
				}
			}
		} else {
			if (identifier == null) {
				identifier = elementName;
			}
			returnValue = getValueFromChildrenMap(refObject, identifier);
		}

		// Reverse mapping: if the string equals some entry's mapped value, that entry's key
		// replaces it, and the first matching entry wins.
		if (returnValue != null && returnValue instanceof String) {
			String attributeValue = null;
			@SuppressWarnings("rawtypes")
			Iterator attributeValueIter = Mapping
			.getAttributeValueMap(schemaType, getRootParentTagName(), tagName, elementName, typeValue).entrySet()
			.iterator();
			while (attributeValueIter.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry me = (Map.Entry) attributeValueIter.next();
				AttributeValueMapType attributeValueMap = (AttributeValueMapType) me.getValue();
				if (attributeValueMap != null) {
					attributeValue = attributeValueMap.getMappedValue();
					if (attributeValue != null && attributeValue.equals(returnValue)) {
						returnValue = me.getKey();
						break;
					}
				}
			}
		}

		// pick the mapped index when the value is a list
		Integer index = Mapping.getMappedAttributeIndexValue(schemaType, getRootParentTagName(), tagName, elementName,
				typeValue);
		// The index applies only to a List and only when it is in range; otherwise the whole
		// value, list or not, is returned as is.
		if (index != null && index > -1 && returnValue instanceof List) {
			List<?> values = (List<?>) returnValue;
			if (values != null && !values.isEmpty() && index < values.size()) {
				returnValue = values.get(index);
			}
		}

		return returnValue;
	}
	/**
	 * Returns the first value found for the element in the referenced object.
	 */
	private Object getValueFromChildrenMap(Object refObject, String elementName) throws WTException {
		return getValueFromChildrenMap(refObject, elementName, false);
	}

	@SuppressWarnings("unchecked")
	private Object getValueFromChildrenMap(Object refObject, String elementName, boolean returnMultipleValues)
			throws WTException {
		String rootParentTagName = getRootParentTagName();
		// Called on this element and on the root only for their effect; the returned maps are not
		// used here.
		this.getChildrenMap();
		this.getVirtualRootChildrenMap();
		boolean isWNCLink = false;
		IxbElement rootElement = getRootParent();
		if (rootElement != null) {
			((IxbJaxbElement) rootElement).getChildrenMap();
			((IxbJaxbElement) rootElement).getVirtualRootChildrenMap();
			isWNCLink = JAXBUtil.isWNCLinkCoreTag(schemaType, rootElement.getTag());
		}

		String newParentName = Mapping.getDefaultMappedElementNameForAttributes(schemaType, rootParentTagName, tagName,
				typeValue);

		// Link core elements without a default mapping fall back to the default for their own tag.
		if (isWNCLink && newParentName == null) {
			String parentTagName = tagQName.getLocalPart();
			newParentName = Mapping.getDefaultMappedElementNameForLinkElement(schemaType, parentTagName);

		}
		List<Object> returnValueList = null;
		if (returnMultipleValues) {
			returnValueList = new ArrayList<Object>();
		}
		if (newParentName != null) {

			if (JAXBUtil.isValidDescribeElement(schemaType, newParentName)) {
				return getValueFromDescribedElement(elementName, newParentName, refObject,
						returnMultipleValues);
			} else {
				if (JAXBUtil.isValidSpecialElement(schemaType, newParentName)) {
					try {
						ValueReferenceType valueReferenceTypeByName = Mapping.getValueReferenceTypeByName(schemaType,
								newParentName);

						String attributeName = valueReferenceTypeByName.getAttributeName();
						List<SubValueReferenceType> subValueReferences = valueReferenceTypeByName.getSubValueReference();
						String objectReferenceType = valueReferenceTypeByName.getRefType();
						if (objectReferenceType == null) {
							objectReferenceType = valueReferenceTypeByName.getType();
						}

						String parentNameAttribute = Mapping.getMappedElementTypeAttribute(schemaType,
								getRootParentTagName(), tagName);
						Map<String, ValueReferenceExceptionsType> valueReferenceExceptionMap = Mapping
								.getValueReferenceExceptionByName(schemaType, newParentName);

						// An exception keyed by the value of the parent's type attribute replaces
						// the attribute name, the sub references and the type.
						if (parentNameAttribute != null && valueReferenceExceptionMap != null
								&& !valueReferenceExceptionMap.isEmpty()) {
							String parentName = getValue(parentNameAttribute);
							ValueReferenceExceptionsType valueReferenceExceptionNew = valueReferenceExceptionMap
									.get(parentName);
							if (valueReferenceExceptionNew != null) {
								attributeName = valueReferenceExceptionNew.getAttributeName();
								subValueReferences = valueReferenceExceptionNew.getSubValueReference();
								objectReferenceType = valueReferenceExceptionNew.getType();
							}
						}
						Object refAttValue = null;

						// The sub references are walked as a chain, and refObject advances one
						// step each time. When the next step has an identifier, list items whose
						// id equals elementName are selected. In single mode the first match is
						// returned, or null if none matches. In multiple mode every match is
						// collected and the walk stops.
						for (int i = 0; i < subValueReferences.size(); i++) {
							SubValueReferenceType subValueRef = subValueReferences.get(i);
							refAttValue = JAXBUtil.getObjectValue(schemaType, refObject, attributeName);
							if (i < (subValueReferences.size() - 1)) {
								SubValueReferenceType nextSubReference = subValueReferences.get(i + 1);
								if (nextSubReference.getIdentifier() != null) {
									String id = nextSubReference.getIdentifier();
									String attributeNameForGettingRefValue = nextSubReference.getAttributeName();
									if (refAttValue instanceof List<?>) {
										for (Iterator<?> iter = ((List<?>) refAttValue).iterator(); iter.hasNext();) {
											Object attValue = iter.next();
											attValue = JAXBUtil.getObjectValue(schemaType, attValue,
													subValueRef.getAttributeName());
											Object idValue = JAXBUtil.getObjectValue(schemaType, attValue, id);
											String objValue = idValue == null ? null : idValue.toString();
											if (objValue != null && elementName.equals(objValue)) {
												Object elementValue = JAXBUtil.getObjectValue(schemaType, attValue,
														attributeNameForGettingRefValue);
												if (returnMultipleValues) {
													returnValueList.add(elementValue);
												} else {
													return elementValue;
												}
											}
										}

									}
									if (!returnMultipleValues) {
										return null;
									}
									break;
								}
							}
							attributeName = subValueRef.getAttributeName();
							refObject = refAttValue;
						}
					} catch (Exception e) {
						throw new WTException(e);
					}
				}
			}
		}
		if (returnMultipleValues) {
			return returnValueList;
		} else {
			return null;
		}
	}

	@Override
	public Double getDoubleValue(String elementName) throws WTException {
		Object returnValue = this.valueMap.get(elementName);
		if (returnValue == null) {
			returnValue = getValueFromJAXB(elementName);
			if (returnValue != null) {
				this.valueMap.put(elementName, returnValue);
				// Non-numeric text throws NumberFormatException here.
				return new Double(returnValue.toString());
			}

			return null;
		}

		return new Double(returnValue.toString());

	}
	@Override
	public IxbElement getElement(String elementName) throws WTException {
		// A real child element takes precedence. Otherwise a plain value is wrapped in a new
		// element that inherits the context object, this element as parent, and the type value.
		Enumeration elements = getElements(elementName);
		if (elements.hasMoreElements()) {
			return (IxbElement) elements.nextElement();
		}
		String value = getValue(elementName);
		if (value != null) {
			IxbJaxbElement child = new IxbJaxbElement(schemaType, elementName, (Object) value);
			child.setContextObject(contextObject);
			child.parent = this;
			if (typeValue != null) {
				child.typeValue = typeValue;
			}
			return child;
		}
		return null;
	}

	/**
	 * Sets typeValue from the value reference exception matching this element's tag, if not yet set.
	 * 
	 * @throws WTException
	 */
	private void setTypeValue() throws WTException {
		// The type value is set at most once and is never overwritten.
		if (this.typeValue != null) {
			return;
		}
		if (Mapping.getElementExceptionListByElementName(schemaType, tagName).isEmpty()) {
			return;
		}

        String refTypeName = null;
        refTypeName = Mapping.getMappedElementValue(schemaType, null, tagName);
        // An exception is looked up only when the mapped reference name differs from the tag; the
        // first exception whose type equals the local tag name supplies the value.
        if (!refTypeName.equals(tagQName.getLocalPart())) {
            ValueReferenceType valueReferenceType = Mapping.getValueReferenceTypeByName(schemaType, refTypeName);
            if (valueReferenceType != null) {
                List<ValueReferenceExceptionsType> exceptions = valueReferenceType.getExceptions();
                for (ValueReferenceExceptionsType valueReferenceExceptionType : exceptions) {
                    if (valueReferenceExceptionType.getType().equals(tagQName.getLocalPart())) {
                        this.typeValue = valueReferenceExceptionType.getValue();
                        break;
                    }
                }
            }
        }

	}


}
