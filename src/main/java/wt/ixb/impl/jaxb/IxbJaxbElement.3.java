package wt.ixb.impl.jaxb;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import javax.xml.namespace.QName;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.ApplicationExportHandler;
import wt.ixb.publicforapps.ApplicationExportHandlerForXml;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.schema.ixbmapping.jaxb.AttributeValueMapType;
import wt.util.WTException;

/**
 * An IxbElement backed by a JAXB root object. Attribute values are first recorded in valueMap and
 * only then applied to the root object. Child JAXB elements either share this element's root
 * object or get their own. Non-JAXB children are kept in foreignMap.
 */
public class IxbJaxbElement implements IxbElement {
	private Map<String, List<IxbElement>> foreignMap = new HashMap<String, List<IxbElement>>();
	protected Object rootObject;
	protected QName tagQName;
	protected String tagName;
	protected String schemaType;
	protected IxbJaxbElement parent;
	private Map<String, Object> valueMap = new HashMap<String, Object>();
	protected Map<String, String> unResolvedTagNameMap = new HashMap<String, String>();
	private Map<String, Object> resolvedValueMap = new HashMap<String, Object>();
	protected boolean init;
	protected boolean needToFind = true;
	protected boolean needSetAttributes = true;
	private boolean typeDecided = false;
	private String typeValue;

	@Override
	public void addElement(IxbElement element) throws WTException {
		if (element != null && element instanceof IxbJaxbElement) {
			IxbJaxbElement jaxbElement = (IxbJaxbElement) element;
			jaxbElement.parent = this;
			String fullTagName = getFullTagName();
			String mappedElementValue = Mapping.getMappedElementValue(
					schemaType, fullTagName, element.getTag());
			boolean reuseExist = Mapping.isReuseExist(schemaType, fullTagName,
					element.getTag());
			// Reuse only stays on when the mapping names lookup attributes. A null or empty list
			// turns it off, so the child is registered as a new object.
			if (reuseExist) {
				List<String> allMappedAttributeValueForFind = Mapping
						.getAllMappedAttributeValueForFind(schemaType,
								fullTagName, element.getTag(), typeValue);
				if (allMappedAttributeValueForFind == null
						|| allMappedAttributeValueForFind.isEmpty()) {
					reuseExist = false;
				}
			}
			String addCurrentElementToParentByType = Mapping
					.getAddCurrentElementToParentByType(schemaType,
							jaxbElement.getRootParentTagName(),
							jaxbElement.getTag());
			if (addCurrentElementToParentByType != null
					&& (addCurrentElementToParentByType.trim().length() == 0 || addCurrentElementToParentByType
							.equals("."))) {
				// the child shares this element's root object
				jaxbElement.rootObject = rootObject;
				// typeDecided is copied with the shared object. This way the child skips or runs
				// the type-attribute handling in setAttributeByJAXB the same way this element
				// does.
				jaxbElement.typeDecided = typeDecided;
			} else {
				if (mappedElementValue != null) {
					String actualType = getActualType(
							mappedElementValue,
							element.getValue(Mapping
									.getMappedElementTypeAttribute(schemaType,
											fullTagName, element.getTag())));
					// A leading "/" marks a JAXB class name. For example, "/X" is looked up as
					// class "X" with a null namespace.
					if (actualType.startsWith("/")) {
						String className = actualType.substring("/".length());
						String namespace = null;
						Class jaxbClass = Mapping.getJAXBClassByName(
								schemaType, namespace, className);
						if (jaxbClass == null) {
							JAXBUtil.throwsException("JAXB_CLASS_CAN_NOT_BE_FOUND", new Object[] {namespace, className});
						}
						// An existing root object on the child is kept. A new instance is only
						// created when none is set.
						if (jaxbElement.getRootObject() == null) {
							try {
								jaxbElement.rootObject = jaxbClass
										.newInstance();
							} catch (Exception ex) {
								throw new WTException(ex);
							}
						}

						Map<String, Map<String, List<Object>>> rootChildrenMap = getRootChildrenMap();

						// When the child has no usable tag name, it is taken from the XML tag of
						// its root object.
						if (jaxbElement.tagQName == null
								|| jaxbElement.tagQName.getLocalPart() == null
								|| jaxbElement.tagQName.getLocalPart().length() == 0) {
							jaxbElement.tagQName = JAXBUtil
									.getXmlTagName(jaxbElement.getRootObject());
						}

						// The id comes from this element's root object and tag. It is stamped on
						// the child so the child is filed under its parent's id.
						String localPart = tagQName.getLocalPart();
						String id = JAXBUtil.getId(schemaType, rootObject,
								this, localPart, false);
						String localPart2 = jaxbElement.tagQName.getLocalPart();
						JAXBUtil.setIdIfNeeded(schemaType, localPart2, id,
								jaxbElement.rootObject, jaxbElement);
						// A reused child is not registered here. If the lookup in
						// setAttributeByJAXB finds no existing object, the child is registered
						// there instead, so doing it here as well would add it twice.
						if (!reuseExist) {
							JAXBUtil.getElementListFromMap(
									rootChildrenMap,
									localPart2,
									JAXBUtil.buildKey(id, jaxbElement.getTag()))
									.add(jaxbElement.rootObject);
						}

						try {
							String refTagName = JAXBConverter.getRefTagName(
									schemaType, localPart2);
							// With a reference tag, a fresh instance wraps the child's root
							// object, and that wrapper is set on this element instead of the child
							// itself.
							if (refTagName != null) {
								Object newInstance = jaxbClass.newInstance();
								JAXBUtil.setObjectValue(schemaType,
										newInstance, localPart2, refTagName,
										jaxbElement.rootObject);
								setAttributeByJAXB(jaxbElement.getTag(),
										newInstance, true, jaxbElement);
							} else if (addCurrentElementToParentByType != null) {							
								String connectReferenceByType = Mapping
										.getConnectReferenceByType(schemaType,
												getRootParentTagName(),
												getTag());
								Object rootObject = jaxbElement.rootObject;
								// When a connect reference path is mapped, the object at that path
								// inside the child's root object is connected instead, unwrapped
								// from a list.
								if (connectReferenceByType != null) {
									rootObject = JAXBUtil.getObjectValue(
											schemaType, rootObject,
											connectReferenceByType);
								}
								rootObject = JAXBUtil
										.convertObjectFromList(rootObject);
								setAttributeByJAXB(jaxbElement.getTag(),
										rootObject, true, jaxbElement);
							}
						} catch (Exception ex) {
							throw new WTException(ex);
						}
					} else if (addCurrentElementToParentByType != null){
						Object rootObject = jaxbElement.getRootObject();
						setAttributeByJAXB(jaxbElement.getTag(), rootObject,
								true, jaxbElement);
					}

				}
			}
		} else if (element != null) {
			addForeignElementByAdopt(element);
		}
	}

	/**
	 * Every descendant uses the root parent's map, so all ids land in one registry. An element
	 * with no root parent uses its own map.
	 */
	Map<String, Map<String, List<Object>>> getRootChildrenMap()
			throws WTException {
		Map<String, Map<String, List<Object>>> rootChildrenMap = getChildrenMap();
		IxbElement rootParent2 = getRootParent();
		if (rootParent2 != null) {
			rootChildrenMap = ((IxbJaxbElement) rootParent2).getChildrenMap();
		}
		return rootChildrenMap;
	}

	Map<String, Map<String, List<Object>>> getRootVirtualRootChildrenMap()
			throws WTException {
		Map<String, Map<String, List<Object>>> rootChildrenMap = getVirtualRootChildrenMap();
		IxbElement rootParent2 = getRootParent();
		if (rootParent2 != null) {
			rootChildrenMap = ((IxbJaxbElement) rootParent2)
					.getVirtualRootChildrenMap();
		}
		return rootChildrenMap;
	}

	Map<Object, Object> getRootSubObjectMap()
			throws WTException {
		Map<Object, Object> rootChildrenMap = getSubObjectMap();
		IxbElement rootParent2 = getRootParent();
		if (rootParent2 != null) {
			rootChildrenMap = ((IxbJaxbElement) rootParent2)
					.getSubObjectMap();
		}
		return rootChildrenMap;
	}

	@Override
	public void addForeignElementByAdopt(IxbElement element) throws WTException {
		if (element != null) {
			// Foreign elements are grouped by tag in arrival order. Repeated tags append and never
			// replace.
			List<IxbElement> list = foreignMap.get(element.getTag());
			if (list == null) {
				list = new ArrayList<IxbElement>();
				foreignMap.put(element.getTag(), list);
			}
			list.add(element);
		}

	}

	@Override
	public void addForeignElementByCopy(IxbElement element) throws WTException {
		// The element is stored exactly as in adopt.
		addForeignElementByAdopt(element);

	}

	@Override
	public IxbElement addValue(String tagName, String value) throws WTException {
		setAttributeByJAXB(tagName, value);
		return this;
	}

	private void setAttributeByJAXB(String attribueName, Object attribueValue,
			boolean ignoreValueMap) throws WTException {
		setAttributeByJAXB(attribueName, attribueValue, ignoreValueMap, null);
	}

	private void setAttributeByJAXB(String attribueName, Object attribueValue,
			boolean ignoreValueMap, IxbJaxbElement fromJAXBElement)
			throws WTException {
		setAttributeByJAXB(attribueName, attribueValue, ignoreValueMap,
				fromJAXBElement, true, false);
	}
	
	/**
	 * A plain key only matches directly in the map. For "a/b", "a" must hold a nested element, and
	 * "b" is then checked in that element's valueMap. Any missing segment gives false.
	 */
	private boolean checktypeExist(String typeAtt, Map<String, Object> valueMap2) throws WTException {
		if (valueMap2.containsKey(typeAtt)) {
			return true;
		} else {
			if (!typeAtt.contains("/")) return false;
		}

		// a path like "a/b" is resolved through the nested element stored under "a"
		String[] typeattrs = typeAtt.split("/");
		Object irm = valueMap2.get(typeattrs[0]);
		if (irm != null)
			return checktypeExist(typeAtt.replaceFirst(typeattrs[0]+ "/","") ,((IxbJaxbElement)irm).valueMap);
		else
			return false;
	}

	/**
	 * Recording into valueMap always happens first, even when attributes are no longer applied.
	 * The reuse lookup and the replay after it read every value from there.
	 */
	private void setAttributeByJAXB(String attribueName, Object attribueValue,
			boolean ignoreValueMap, IxbJaxbElement fromJAXBElement,
			boolean valueAddFunctionality, boolean skipConnectingNewElement)
			throws WTException {
		String rootParentTagName = null;
		String describePath = null;
		if (tagQName != null) {
			rootParentTagName = tagQName.getLocalPart();
		}
		boolean isMuti = false;
		List<Object> multiList = null;
		if (Mapping.isMultiValuedAttribute(schemaType,
				getRootParentTagName(), tagName, attribueName, typeValue)) {
			Object valueObject = valueMap.get(attribueName);
			isMuti = true;
			// Multi-valued attributes collect into a list. Without valueAddFunctionality the
			// stored list is only read, not extended.
			if (valueAddFunctionality) {
				List<Object> tempMultiList = null;
				if (valueObject instanceof List<?>) {
					tempMultiList = (List<Object>) valueObject;
				} else {
					tempMultiList = new ArrayList<Object>();
				}

				multiList = tempMultiList;
				multiList.add(attribueValue);
				valueMap.put(attribueName, multiList);
			} else {
				multiList = (List<Object>) valueObject;
			}
		} else {
			valueMap.put(attribueName, attribueValue);
		}
		// Cleared once an existing object has been reused. Later values are still recorded but no
		// longer set on that object.
		if (!needSetAttributes) {
			return;
		}
		
		String findValues = Mapping.getMappedElementTypeAttributes(schemaType,
				getRootParentTagName(), tagName);
		boolean matched = true;
		if (findValues != null) {
			// findValues keeps the first type attribute; all of them must be present
			StringTokenizer st = new StringTokenizer(findValues, ",");
			if (st.hasMoreElements()) {
				findValues = st.nextToken();
				matched = checktypeExist(findValues, valueMap);
			} else
				matched = false;
			while (matched && st.hasMoreElements()) {
				matched = checktypeExist(st.nextToken(), valueMap);
			}
		}
		
		// Until the element's type is decided, every value is routed through the type-attribute
		// handling.
		if (findValues != null && (!typeDecided)) {
			handleElementWithTypeAttr(findValues, attribueName, attribueValue,
					ignoreValueMap, fromJAXBElement, matched);
			return;
		}
		// From the second value of a multi-valued attribute on, a multi-instanced element gets a
		// new sibling. The sibling copies all other recorded values and takes the new value.
		if (isMuti && isMultiInstaced(this)
				&& multiList.size() > 1 && !skipConnectingNewElement) {
			IxbJaxbElement newElement = (IxbJaxbElement) this.parent
					.addElement(getTag());
			updatedInnerElements(newElement, this, attribueName);
			newElement.addValue(attribueName, attribueValue.toString());

			return;
		}

		boolean reuseExist = false;

		if (parent != null) {
			reuseExist = Mapping.isReuseExist(schemaType,
					parent.getFullTagName(), tagName);
		}

		// The lookup for an existing object runs only until it fails once.
		if (needToFind && reuseExist) {
			List<String> findAttributes = Mapping
					.getAllMappedAttributeValueForFind(schemaType,
							parent.getFullTagName(), tagName, typeValue);
			if (!findAttributes.isEmpty()) {
				boolean valueExist = true;
				if (!valueMap.keySet().containsAll(findAttributes)) {
					// wait until all lookup attributes have been set
					return;
				}
				if (valueExist) {
					IxbJaxbElement rootParent = (IxbJaxbElement) getRootParent();
					// A top-level element acts as its own root.
					if (rootParent == null) {
						rootParent = this;
					}
					Object foundObject = findObjectFromContext(rootParent,
							findAttributes);
					// When a matching object exists, it replaces this element's root object and is
					// registered in the reuse map.
					if (foundObject != null) {
						rootObject = foundObject;
						addCurrentElementToParent(rootParent, true);
						needSetAttributes = false;
						return;
					} else {
						// needToFind is cleared before the replay below, so the recursive calls do
						// not search again.
						needToFind = false;
						addNecessaryElements();
						String describeId = Mapping.getMappedElementValue(
								schemaType, parent.getFullTagName(), tagName);

						Map<String, Map<String, List<Object>>> rootChildrenMap = getRootChildrenMap();

						String parentRootTagName = parent.getTagQName()
								.getLocalPart();
						if (describeId.startsWith("/")) {
							String id = JAXBUtil.getId(schemaType,
									parent.getRootObject(), this,
									parentRootTagName, false);
							String localPart2 = tagQName.getLocalPart();
							JAXBUtil.setIdIfNeeded(schemaType, localPart2, id,
									rootObject, this);
							JAXBUtil.getElementListFromMap(rootChildrenMap,
									localPart2,
									JAXBUtil.buildKey(id, tagName)).add(
									rootObject);
						}
						addCurrentElementToParent(rootParent, false);
						Set<Entry<String, Object>> entrySet = valueMap
								.entrySet();
						// Every value recorded before the lookup is now applied to the new object.
						for (Entry<String, Object> entry : entrySet) {
							setAttributeByJAXB(entry.getKey(), entry.getValue());
						}
						return;
					}
				}
			}
		}

		// While tag-name variables are unresolved, values are buffered in resolvedValueMap and not
		// applied. String values for those variables are also recorded.
		if (hasUnresolvedTagNameVar()
				&& unResolvedTagNameMap.containsKey(attribueName)) {
			if (attribueValue instanceof String) {
				unResolvedTagNameMap.put(attribueName,
						attribueValue.toString());
			}
		}
		if (hasUnresolvedTagNameVar()) {
			resolvedValueMap.put(attribueName, attribueValue);
			return;
		}

		if (!init) {
			addNecessaryElements();
		}
		// A null value is replaced by a fixed marker string, so it goes through the string branch
		// below.
		if (attribueValue == null) {
			attribueValue = " ((null))";
		}
		String rootParentTag = getRootParentTagName();
		// A string value can have its own value mapping. Without one, the attribute-level mapping
		// applies.
		if (attribueValue instanceof String) {
			AttributeValueMapType attributeValueMap = Mapping
					.getAttributeValueMap(schemaType, rootParentTag, tagName,
							attribueName, typeValue).get(attribueValue);
			if (attributeValueMap == null) {
				List<String> requiredAttributes = Mapping
						.getMappedAttributeRequiredAttributes(schemaType,
								getRootParentTagName(), tagName, attribueName,
								typeValue);
				if (requiredAttributes != null && !requiredAttributes.isEmpty()) {
					setRequiredAttributes(this, requiredAttributes);
				}
				List<String> requiredAttributesForParents = Mapping
						.getMappedAttributeRequiredAttributesForParent(
								schemaType, getRootParentTagName(), tagName,
								attribueName, typeValue);
				if (requiredAttributesForParents != null
						&& !requiredAttributesForParents.isEmpty()) {
					setRequiredAttributes(
							(IxbJaxbElement) getParent(),
							requiredAttributesForParents);
				}

				String addCurrentElementToParentBy = Mapping
						.getMappedAttributeAddToParentBy(schemaType,
								getRootParentTagName(), tagName, attribueName,
								typeValue);
				// With type attributes, the parent target is refined by the value of the first
				// type attribute.
				if (findValues != null) {
					String mappTypeAttributeValue = getValue(findValues);
					addCurrentElementToParentBy = Mapping
							.getAddCurrentElementToParentByTypeBasedOnValue(
									schemaType, addCurrentElementToParentBy,
									mappTypeAttributeValue);
				}
				Object valueObject =  rootObject;
				// The parent receives the value under the add-to-parent target before this element
				// sets it on its own object. When a ref path is mapped, the object at that path is
				// passed instead.
				if (addCurrentElementToParentBy != null) {
					IxbJaxbElement parent2 = (IxbJaxbElement) getParent();
					String mappedRefObjectValue = Mapping
							.getMappedRefObjectValue(schemaType,
									getRootParentTagName(), tagName,
									attribueName, typeValue);
					if (mappedRefObjectValue != null) {
						try {
							Object obj = JAXBUtil.getObjectValue(schemaType,
									rootObject, mappedRefObjectValue);
							valueObject = JAXBUtil.convertObjectFromList(obj);
						} catch (Exception ex) {
							throw new WTException(ex);
						}
					}
					parent2.setAttribueByJAXBImpl(attribueName, valueObject,
							true, parent2.tagQName.getLocalPart(),
							addCurrentElementToParentBy, false, null, null);
				}
				// A valid describe element id is turned into its path. Any other value is used as
				// the path directly.
				if (addCurrentElementToParentBy != null
						&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParentBy)) {
					describePath = Mapping
							.getDescribeElementById(schemaType,
									addCurrentElementToParentBy).getPath();
				} else {
					describePath = addCurrentElementToParentBy;
				}

				setAttribueByJAXBImpl(
						attribueName,
						attribueValue,
						ignoreValueMap,
						rootParentTagName,
						Mapping.getMappedAttributeValue(schemaType,
										rootParentTag, tagName, attribueName,
										typeValue),
								Mapping.isUseParentObject(schemaType,
										getRootParentTagName(), tagName,
										attribueName, typeValue),
								describePath, valueObject);
				return;
			} else {
				String mappedValue = attributeValueMap.getMappedValue();
				if (mappedValue != null) {
					attribueValue = mappedValue;
				}
				String requiredAttributes = attributeValueMap
						.getRequiredAttributes();

				if (requiredAttributes != null) {
					List<String> javaRequiredAttributes = JAXBUtil
							.getRequiredAttributes(schemaType, requiredAttributes);
					setRequiredAttributes(this, javaRequiredAttributes);
				}
				String requiredAttributesForParent = attributeValueMap
						.getRequiredAttributesForParent();
				if (requiredAttributesForParent != null) {
					setRequiredAttributes(
							((IxbJaxbElement) getParent()),
							JAXBUtil.getRequiredAttributes(schemaType,
									requiredAttributesForParent));
				}
				
				Object valueObject =  rootObject;
				String addCurrentElementToParentBy = attributeValueMap
						.getAddCurrentElementToParentBy();
				if (addCurrentElementToParentBy != null) {
					IxbJaxbElement parent2 = (IxbJaxbElement) getParent();
					String connectReference = attributeValueMap
							.getConnectReference();
					if (connectReference != null) {
						try {
							Object obj = JAXBUtil.getObjectValue(schemaType,
									rootObject, connectReference);
							valueObject = JAXBUtil.convertObjectFromList(obj);
						} catch (Exception ex) {
							throw new WTException(ex);
						}
					}
					parent2.setAttribueByJAXBImpl(attribueName, valueObject,
							true, parent2.tagQName.getLocalPart(),
							addCurrentElementToParentBy, false, null, null);
				}
				// Only a mapping that names an attribute without a mapped element is applied here.
				// Otherwise the code falls through to the generic path below with the possibly
				// remapped value.
				if (attributeValueMap.getAttributeName() != null
						&& attributeValueMap.getMappedElementName() == null) {
					if (addCurrentElementToParentBy != null
							&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParentBy)) {
						describePath = Mapping
								.getDescribeElementById(schemaType,
										addCurrentElementToParentBy).getPath();
					} else {
						describePath = addCurrentElementToParentBy;
					}
					
					setAttribueByJAXBImpl(attribueName, attribueValue,
							ignoreValueMap, rootParentTagName, attributeValueMap
									.getAttributeName(),
									attributeValueMap.isUseParentObject(),
									describePath, valueObject);
					return;
				}				
			}
		}

		String elementTag = null;
		String fieldName = null;
		// For a child element, the target tag is its mapped tag name, or its raw tag when none is
		// mapped.
		if (fromJAXBElement != null) {
			String addCurrentElementToParentBy = getAddCurrentElementToParentByTag(fromJAXBElement);
			elementTag = Mapping.getMappedTagName(schemaType,
					fromJAXBElement.getRootParentTagName(),
					fromJAXBElement.getTag());
			if (elementTag == null) {
				elementTag = fromJAXBElement.getTag();
			}
			setAttribueByJAXBImpl(attribueName, attribueValue, ignoreValueMap,
					rootParentTagName, addCurrentElementToParentBy, false,
					null, null, elementTag);
		} else {
			String mappedAttributeValue = Mapping.getMappedAttributeValue(schemaType,
							rootParentTag, tagName, attribueName, typeValue);
			fieldName = attribueName;
			setAttribueByJAXBImpl(attribueName, attribueValue, ignoreValueMap,
					rootParentTagName, mappedAttributeValue, false,
					null, null, fieldName);
		}
	}

	/**
	 * Copies every recorded value except escapingElement into newElement. Nested elements are
	 * rebuilt recursively, and other values are re-added through toString.
	 */
	private void updatedInnerElements(IxbJaxbElement newElement,
			IxbJaxbElement fromJaxbElement, String escapingElement)
			throws WTException {
		Set<Entry<String, Object>> entrySet = fromJaxbElement.valueMap
				.entrySet();
		for (Entry<String, Object> entry : entrySet) {
			String key = entry.getKey();
			if (key.equals(escapingElement)) {
				continue;
			}

			Object value = entry.getValue();
			if (value instanceof IxbJaxbElement) {
				IxbJaxbElement jaxbElement = (IxbJaxbElement) value;
				IxbJaxbElement createdElement = (IxbJaxbElement) newElement
						.addElement(key);
				if (createdElement.rootObject == null) {
					// The new nested object is typed with this element's typeValue.
					createdElement.createRootObjectForCurrentElement(typeValue);
				}
				updatedInnerElements(createdElement, jaxbElement,
						escapingElement);
			} else {
				newElement.addValue(key, value.toString());
			}
		}

	}

	/**
	 * Returns the tag of the element with a matching ref id, or null when none matches.
	 */
	private String getClassNameFromUfid(String strValue) throws WTException {
		String className = null;
		IxbJaxbElement jaxbElement = JAXBUtil.findJaxbElemenByRefId(this,
				strValue);
		if (jaxbElement != null) {
			className = jaxbElement.getTag();
		}
		return className;
	}

	private String getAddCurrentElementToParentByTag(IxbJaxbElement element)
			throws WTException {
		String addCurrentElementToParentByType = Mapping
				.getAddCurrentElementToParentByType(
						schemaType,
						element.getRootParentTagName(),
						element.getTag());
		String mappedElementTypeAttribute = Mapping
				.getMappedElementTypeAttribute(element.getSchemaType(),
						element.getRootParentTagName(), element.getTag());
		// When the element maps a type attribute, its value picks the type-specific parent target.
		if (mappedElementTypeAttribute != null) {
			String value = element.getValue(mappedElementTypeAttribute);
			addCurrentElementToParentByType = Mapping
					.getAddCurrentElementToParentByTypeBasedOnValue(schemaType,
							addCurrentElementToParentByType, value);
		}
		return addCurrentElementToParentByType;
	}

	/**
	 * Does nothing when a root object already exists. If the class is not found, rootObject stays
	 * null, but the element is still added to its parent.
	 */
	private void createRootObjectForCurrentElement(Object typeValue) throws WTException {
		if (rootObject == null) {
			String actualType = getActualType(
					Mapping.getMappedElementValue(schemaType,
							getRootParentTagName(), tagName), typeValue);

			Class jaxbClass = Mapping.getJAXBClassByName(schemaType,
					(String) null, actualType);
			if (jaxbClass != null) {
				try {
					rootObject = jaxbClass.newInstance();
				} catch (Exception ex) {
					throw new WTException(ex);
				}
				tagQName = JAXBUtil.getXmlTagName(jaxbClass);
			}
			if (parent != null) {
				parent.addElement(this);
			}
		}
	}

	/**
	 * Only an Exporter context with an XML export handler is searched. Any other context yields
	 * null, so a new object is created.
	 */
	private Object findObjectFromContext(IxbJaxbElement rootParent,
			List<String> findAttributes) throws WTException {
		Object context = rootParent.getContextObject();
		if (context != null) {
			if (context instanceof Exporter) {
				ApplicationExportHandler applicationExportHandler = ((Exporter) context)
						.getApplicationExportHandler();
				if (applicationExportHandler instanceof ApplicationExportHandlerForXml) {
					Map<String, IxbJaxbElement> storedJaxbElement = ((ApplicationExportHandlerForXml) applicationExportHandler).getStoredJaxbElement();
					IxbJaxbElement foundElement = null;
					// With a single lookup attribute, its value is used as the key into the stored
					// elements. The found object must have the same runtime class as this root
					// object.
					if (findAttributes.size() == 1) {
						String key = findAttributes.get(0);
						foundElement = storedJaxbElement.get((String) valueMap.get(key));
						if (foundElement != null) {
							Object foundRootObject = foundElement.getRootObject();
							if (foundRootObject.getClass() == rootObject.getClass()) {
								return foundRootObject;
							}
						}					
					}
					
					// The full scan runs only when the direct key lookup found no element. A hit
					// with a different class returns null without scanning.
					if (foundElement == null) {
						Collection<IxbJaxbElement> values = storedJaxbElement.values();
						for (IxbJaxbElement ixbJaxbElement : values) {
							Object foundRootObject = ixbJaxbElement.getRootObject();
							if (foundRootObject.getClass() == rootObject.getClass()) {
								boolean matched = true;
								for (String key : findAttributes) {
									if (!valueMap.get(key).equals(ixbJaxbElement.getValue(key))) {
										matched = false;
										break;
									}
								}
								if (matched) {
									return foundRootObject;
								}
							}
						}	
					}
				}
			}
		}
		return null;
	}

	private void addCurrentElementToParent(IxbJaxbElement rootParent, boolean addToReuseMap)
			throws WTException {
		// Acts only when a type-based add-to-parent mapping exists. Only reused objects are
		// entered in the reuse map.
		if (Mapping.getAddCurrentElementToParentByType(schemaType,
				getRootParentTagName(), getTag()) != null) {
			String connectReferenceByType = Mapping
					.getConnectReferenceByType(schemaType,
							getRootParentTagName(), getTag());
			Object rootObjectEle = rootObject;
			if (connectReferenceByType != null) {
				try {
					rootObjectEle = JAXBUtil.getObjectValue(schemaType,
							rootObjectEle, connectReferenceByType);
				} catch (Exception ex) {
					throw new WTException(ex);
				}
			}
			rootObjectEle = JAXBUtil.convertObjectFromList(rootObjectEle);
			parent.setAttributeByJAXB(getTag(), rootObjectEle, true, this);
			
			if(addToReuseMap){
			    String id = JAXBUtil.getId(schemaType, rootObjectEle, this, "", false);
			    List<Object> reuseObjectList = JAXBUtil.getElementListFromReuseMap(rootParent,id);
			    reuseObjectList.add(rootObjectEle);
			}
		}
	}

	private void setAttribueByJAXBImpl(String attribueName,
			Object attribueValue, boolean ignoreValueMap,
			String rootParentTag, String mappedAttributeValue,
			boolean fieldSetter, String addCurrentElementToParentBy, Object valueObject)
			throws WTException {
		// a mapped value may list several targets; each is set separately
		if (mappedAttributeValue != null) {
			// A mapped value may name several targets. A null mapping is still passed on once.
			for (String singleAttributeValue : JAXBUtil
					.split(mappedAttributeValue,
							JAXBUtil.COMMON_SEPERATOR_PATTERN)) {
				setAttribueByJAXBImpl(attribueName, attribueValue,
						ignoreValueMap, rootParentTag, singleAttributeValue,
						fieldSetter, addCurrentElementToParentBy, valueObject, "Hard");
			}
		} else {
			setAttribueByJAXBImpl(attribueName, attribueValue,
					ignoreValueMap, rootParentTag, mappedAttributeValue,
					fieldSetter, addCurrentElementToParentBy, valueObject, "Hard");
		}
	}
}
