package wt.ixb.impl.jaxb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

import wt.facade.ixb.IxbElement;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.schema.ixbmapping.jaxb.ReferenceToType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.util.WTException;

/**
 * An IxbElement backed by a JAXB root object. It holds the maps of child objects per mapped name,
 * and it reads and writes them through its root parent when there is one.
 */
public class IxbJaxbElement implements IxbElement {
	protected Object rootObject;
	protected QName tagQName;
	protected String tagName;
	protected IxbJaxbElement parent;	
	protected String schemaType;
	/**
	 * at first only virtual references belongs to virtualRoot and it's children, 
	 * pairs: Map<String(mappedName), List<Object>(mapped elements of parents)>
	 */
	protected Map<String, Map<String, List<Object>>> virtualRootChildrenMap = new HashMap<String, Map<String, List<Object>>>();
	protected Map<String, Map<String, List<Object>>> childrenMap = new HashMap<String, Map<String, List<Object>>>();
	private Object contextObject;
	
	/**
	 * process valueReferenceDescribeElements
	 * @param key
	 * @param value
	 * @param mappedName - id of describeElement
	 * @param identifier
	 * @param requiredAttributes
	 * @param attributeName
	 * @param keyPath
	 * @param isEmptyKeyPath
	 * @param isUseRootParentObject
	 * @param isTwoLevelRef
	 * @throws WTException
	 */
	public void processValueReferenceDescribeElements(String key, 
			Object value, String mappedName, String identifier, String requiredAttributes, 
			Object attributeName, String keyPath, boolean isEmptyKeyPath,
			boolean isUseRootParentObject, boolean isTwoLevelRef) throws WTException{
		
		String rootParentTagName = getRootParentTagName();
		Map<String, Map<String, List<Object>>> childrenMap = getChildrenMap();
		IxbElement rootParent = getRootParent();
		
		// With a root parent, children are registered in the root parent's map, so one map is
		// shared by the whole tree.
		if(rootParent != null) {
			childrenMap = ((IxbJaxbElement)rootParent).getChildrenMap();
		}
		
		ValueReferenceType valueReferenceType = Mapping.getDescribeElementById(schemaType, mappedName);

		String describeElementMappedName = valueReferenceType.getMappedName();
		// A leading "/" marks a describe element kept in the children maps; for example, "/Part"
		// becomes "Part". Without it the key/value pair is also written inside the reference
		// object, and processing continues below with the name unchanged.
		if (describeElementMappedName.startsWith("/")) {
			describeElementMappedName = describeElementMappedName.substring("/".length());
		} else {
			processValueReferenceInnerDescribeElements(key, value, rootParentTagName, valueReferenceType);
		}
		
		mappedName = describeElementMappedName;
		String generatedIdentifier = valueReferenceType.getIdentifier();
		String generatedAttributeName = valueReferenceType.getAttributeName();
		String generatedRequiredAttributes = valueReferenceType.getRequiredAttributes();
		String generatedRefAttribute = valueReferenceType.getRefAttribute();
		generatedRefAttribute = JAXBUtil.getRefAttribute(schemaType, generatedRefAttribute);
		String generatedType = valueReferenceType.getType();
		
		String keyPath2 = valueReferenceType.getPath();
		
		String generatedReuseGroupId = valueReferenceType.getLocateBy();
		String loggerDescString = valueReferenceType.getKind();
		List<ReferenceToType> referenceToList = valueReferenceType.getReferenceTo();
		
		String connectReference = valueReferenceType.getConnectReference();
		
		Object reference = this.rootObject;
		// The root parent's object replaces this element's object only when requested.
		// connectReference is then followed from whichever object was chosen.
		if(isUseRootParentObject && rootParent != null){
			reference = ((IxbJaxbElement)rootParent).getRootObject();
		}
		if(connectReference != null){
			try {
				Object displayList = JAXBUtil.getObjectValue(schemaType, reference, connectReference);
				reference = JAXBUtil.convertObjectFromList(displayList);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}

		boolean multipleInstances = valueReferenceType.isMultipleInstances();
		boolean isReuse = valueReferenceType.isReuse();
		
		// The id of the reference object, joined with keyPath, is the lookup key for an existing
		// reusable or child object.
		String id = JAXBUtil.getId(schemaType, reference, this, identifier, true);
		Object currentElement = getReusableOrChildrenObject(
				valueReferenceType, mappedName, 
				key, value, JAXBUtil.buildKey(id, keyPath),
				isUseRootParentObject, requiredAttributes, attributeName, 
				reference, multipleInstances);

		try {
			boolean hasCurObj = false;
			// hasCurObj is true only when the element was created or taken from value here. An
			// existing element found for reuse is filled in but not registered again below.
			if(currentElement == null){
				// the value itself is used when it already is an object of the mapped type
				String tclass = null;
				try {
					tclass = JAXBUtil.getXmlTagName(value).getLocalPart();
				} catch (Exception e) {}
				hasCurObj = true;
				// When value already carries the mapped tag, it becomes the element itself and
				// reference is written where value would have gone. If the tag lookup throws,
				// tclass stays null and a new object is created.
				if(tclass != null && mappedName.equals(tclass)){
					currentElement = value;
					value = reference;
				} else{
					currentElement = createNewObject(
							key, value, 
							mappedName, generatedRequiredAttributes, 
							generatedIdentifier, generatedAttributeName, 
							loggerDescString, keyPath, this, referenceToList);
				}
			}
			// AP214 AIM 21 and 28 get their id through setIdIfNeeded. Every other format always
			// gets a generated id. The args array marks multipleInstances and isEmptyKeyPath as ""
			// when true and null when false. The element's hashCode keeps ids apart for objects
			// that share tag, id, key and path.
			if(schemaType.equals(ExportImportFormatType.AP214AIM_21.toString()) || 
					schemaType.equals(ExportImportFormatType.AP214AIM_28.toString())){
					JAXBUtil.setIdIfNeeded(schemaType, identifier, "", currentElement, this);
			} else {
				String[] args = new String[]{tagName, id, keyPath, multipleInstances ? "" : null, key, isEmptyKeyPath ? "" : null, String.valueOf(currentElement.hashCode())};
				String objectId = JAXBUtil.getNewObjectId(schemaType, this, args);
				
				// always, set id
				JAXBUtil.setObjectValue(schemaType, currentElement, mappedName, JAXBConverter.getIDTagName(schemaType, mappedName), objectId);
			}

			Object parentChildRelationObj = null;
			
			int subValueRefIndex = 0;
			List<SubValueReferenceType> listsubValueRefType = valueReferenceType.getSubValueReference();
			if(listsubValueRefType != null && !listsubValueRefType.isEmpty()){
				boolean hasMore = true;
				// Walks the sub reference chain. Each pass creates an object of the current
				// generatedType and then moves generatedType on to that sub's refType. The chain
				// must end, through a null refType or a sub without refAttribute, before the list
				// runs out; otherwise get throws IndexOutOfBoundsException, which is rethrown as
				// WTException.
				while(generatedType != null && hasMore){
					SubValueReferenceType subType = listsubValueRefType.get(subValueRefIndex);
					String subIdentifier = subType.getIdentifier();
					String subAttributeName = subType.getAttributeName();

					String subObjType = generatedType;
					generatedType = subType.getRefType();
					String subRequiredAttributes = subType.getRequiredAttributes();
					
					Object currentObject = createNewObject(key, value, 
							subObjType, subRequiredAttributes, subIdentifier, subAttributeName,
							loggerDescString, "Hard", this);
					
					String subRefAttribute = subType.getRefAttribute();
					boolean isSubReuse = subType.isReuse();
					generatedReuseGroupId = subType.getLocateBy();

					boolean needAddToMap = true;
					// A linked sub hangs the new object on the current one and descends into it.
					// parentChildRelationObj stays on the first element, so the top of the chain
					// is what gets registered.
					if(subRefAttribute != null){
						JAXBUtil.setObjectValue(schemaType, currentElement, subObjType, generatedRefAttribute, currentObject);
						if(parentChildRelationObj == null){
							parentChildRelationObj = currentElement;							
						}
						generatedRefAttribute = JAXBUtil.getRefAttribute(schemaType, subRefAttribute);
						currentElement = currentObject;
					}
					else{
						if(parentChildRelationObj == null){
							parentChildRelationObj = currentElement;							
						}
						hasMore = false;
					}
					
					// At the end of the chain, a linked chain stores the value on the top object
					// at the path. An unlinked one stores the created object itself there, and
					// that object is not added to the children map.
					if(generatedType == null){
						if(subRefAttribute != null){
							JAXBUtil.setAttributeValue(schemaType, parentChildRelationObj, keyPath2, value, this);
						} else{
							JAXBUtil.setAttributeValue(schemaType, parentChildRelationObj, keyPath2, currentObject, this);
							needAddToMap = false;
						}
					}
					if(needAddToMap){
						if(isSubReuse){
							// getTempReusableObjects must already hold a list under this mapped
							// name; a missing entry makes get return null.
							List<Object> tempReuseList = getTempReusableObjects().get(describeElementMappedName);
							tempReuseList.add(parentChildRelationObj);
							addDescribeElementObjectToReusableGroup(generatedReuseGroupId, subObjType, currentObject);
						} else {
							addObjectToChildrenMap(childrenMap, parentChildRelationObj, subObjType, valueReferenceType.getMappedName(), currentObject, keyPath);
						}
					}
					subValueRefIndex++;
				}
			} else{
				JAXBUtil.setAttributeValue(schemaType, currentElement, keyPath2, value, this);
			}
			
			// After a linked chain, currentElement is the deepest object and generatedRefAttribute
			// is the last sub's refAttribute, so the reference is attached at the bottom of the
			// chain.
			JAXBUtil.setAttributeValue(schemaType, currentElement, generatedRefAttribute, reference, this);
			if(parentChildRelationObj == null){
				parentChildRelationObj = currentElement;							
			}
			if(hasCurObj){
				if(valueReferenceType.isReuse()){
					List<Object> tempReuseList = getTempReusableObjects().get(describeElementMappedName);
					tempReuseList.add(parentChildRelationObj);
					addDescribeElementObjectToReusableGroup(generatedReuseGroupId, mappedName, parentChildRelationObj);
				} else{
					addObjectToChildrenMap(childrenMap, reference, mappedName, identifier, parentChildRelationObj, keyPath);
				}
			}
			
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	/**
	 * process ValueReferenceInnerDescribeElements.
	 * @param key - ValueReferenceElement key
	 * @param value - ValueReferenceElement value
	 * @param rootParentTagName - tag name of the root parent
	 * @param valueReferenceType - current describeElement
	 * @throws WTException
	 */
	private void processValueReferenceInnerDescribeElements(String key,
			Object value, String rootParentTagName,ValueReferenceType valueReferenceType) throws WTException{
		String generatedIdentifier = valueReferenceType.getIdentifier();
		String generatedAttributeName = valueReferenceType.getAttributeName();
		String connectReference = valueReferenceType.getConnectReference();
		
		Object reference = this.rootObject;
		
		if(connectReference != null){
			try {
				reference = JAXBUtil.getObjectValue(schemaType, rootObject, connectReference);
				reference = JAXBUtil.convertObjectFromList(reference);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		
		List<SubValueReferenceType> listsubValueRefType = valueReferenceType.getSubValueReference();
		// If either the identifier or the attribute name is missing, both are taken from the first
		// sub reference, even the one that was set.
		if((generatedIdentifier == null || generatedAttributeName == null) && listsubValueRefType != null && !listsubValueRefType.isEmpty()){
			SubValueReferenceType subType = listsubValueRefType.get(0);
			generatedIdentifier = subType.getIdentifier();
			generatedAttributeName = subType.getAttributeName();			
		}
		String keyPath2 = valueReferenceType.getPath();
		String type = valueReferenceType.getType();
		String tagName = null;
		Object newObject = null;
		// The mapped class is instantiated reflectively and needs a public no-argument
		// constructor. Reflective failures are rethrown as WTException.
		Class tClass = Mapping.getJAXBClassByName(schemaType, rootParentTagName, type);
		try {
			newObject = tClass.newInstance();
			JAXBUtil.setObjectValue(schemaType, newObject, type, generatedIdentifier, key);
			JAXBUtil.setObjectValue(schemaType, newObject, type, generatedAttributeName, value);
			
			tagName = this.tagQName.getLocalPart();
			// The new entry is stored on the reference under this element's tag name at the
			// describe element's path.
			JAXBUtil.setObjectValue(schemaType, reference, tagName, keyPath2, newObject);
		} catch (Exception e) {
			throw new WTException(e);
		}
		
		
	}

	public Object getValueFromDescribedElement(String key, String describeElementId, Object rootObject, boolean needList) throws WTException{
		return getValueFromDescribedElement(key, describeElementId, rootObject, needList, false, null, null);
	}
	
	
	/**
	 * get the value described by a describeElement
	 * @param key - key of reference attribute
	 * @param mappedName - id of describeElement
	 * @param rootObject
	 * @param needList
	 * @param isUseRootParentObject
	 * @param connectReference
	 * @param key2
	 * @return
	 * @throws WTException
	 */
	public Object getValueFromDescribedElement(String key,
			String mappedName, Object rootObject, boolean needList,
			boolean isUseRootParentObject, String connectReference,
			Object key2) throws WTException {
		
		boolean isEmptyKeyPathEnabled = false;
		
		ValueReferenceType valueReferenceType = Mapping.getDescribeElementById(schemaType, mappedName);
		String topLevelMappedName = tagQName.getLocalPart();

		return getValueFromDescribedElement(key, valueReferenceType, rootObject, needList,
				isUseRootParentObject, connectReference,
				key2, isEmptyKeyPathEnabled, topLevelMappedName);
	}
	
	/**
	 * This is the read counterpart of processValueReferenceDescribeElements. Names without "/" are
	 * read from inside the root object; names with "/" are read from the children maps.
	 */
	public Object getValueFromDescribedElement(String key,
			ValueReferenceType valueReferenceType, Object rootObject, boolean isMultipleInstances,
			boolean isUseRootParentObject, String connectReference,
			Object key2, boolean isEmptyKeyPathEnabled, String topLevelMappedName) throws WTException {

		String describeElementMappedName = valueReferenceType.getMappedName();
		if (!describeElementMappedName.startsWith("/")) {
			return getValueReferenceInnerDescribeElements(
					key, valueReferenceType, isMultipleInstances);
		}
		
		List returnObjs = null;
		if (isMultipleInstances) {
			returnObjs = new ArrayList();
		}
		
		String keyPath = valueReferenceType.getPath();
		// "." replaces the path. The public overload that takes a describe element id always
		// passes false.
		if (isEmptyKeyPathEnabled) {
			keyPath = ".";
		}
		
		String refAttribute = JAXBUtil.getRefAttribute(schemaType, valueReferenceType.getRefAttribute());
		
		Object valueFromListRootObj = getRefObject(rootObject, valueReferenceType.getConnectReference(), isUseRootParentObject);
		
		List<Object> sourceAttrTagObj = getMappedDescribeObjects(valueReferenceType, valueFromListRootObj, topLevelMappedName);
		
		try {
			for (Object thisTagNode : sourceAttrTagObj) {
				String genaratedIdentifier = valueReferenceType.getIdentifier();
				String genaratedAttributeName = valueReferenceType.getAttributeName();
				String finalRefAttribute = refAttribute;
				List valueReferenceTypeSubValueReference;
				valueReferenceTypeSubValueReference = valueReferenceType.getSubValueReference();
				Object returnedAttr = null;
				Object returnedVal = null;
				
				boolean hasFilter = false;
				boolean filterApllied = false;
				// The condition has the form key=value and is split at the first "=", so
				// "status=open" gives key "status" and value "open". With no "=" or a leading "=",
				// hasFilter stays true but nothing can match. A String compare matches only String
				// attribute values. Read errors are printed, and the node goes on unmatched.
				String filterStrexpression = valueReferenceType.getCondition();
				if (null != filterStrexpression) {
					hasFilter = true;
					int equalsPosition = filterStrexpression.indexOf("=");
					String filterKeyStr = null;
					String filterValueStr = null;
					if (equalsPosition > 0) {
						filterKeyStr = filterStrexpression.substring(0, equalsPosition);
						filterValueStr = filterStrexpression.substring(equalsPosition + "=".length());
					}
					if (filterKeyStr != null && filterValueStr != null) {
						try {
							Object fObjValue = JAXBUtil.getAttributeValue(schemaType, filterKeyStr, this, thisTagNode);
							if (null != fObjValue && filterValueStr.equals(fObjValue)) {
								filterApllied = true;
							} else {
								/* 
								 * filter applied but not equal.
								 * do not go further 
								 */
								continue;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// The normal path is taken unless both the root parent flag and connectReference
				// are given. In that case a node counts only when its connectReference value
				// equals key2, and the first non-null value is returned.
				if(!isUseRootParentObject || connectReference == null)
				{
					if(valueReferenceTypeSubValueReference == null 
							|| valueReferenceTypeSubValueReference.isEmpty()
							){
						// The identifier works as a second filter: nodes whose identifier value
						// differs from key are skipped.
						if( genaratedIdentifier != null
								&& !"".equals(genaratedIdentifier)) {
							hasFilter = true;
							Object fident = JAXBUtil.getAttributeValue(schemaType, genaratedIdentifier, this, thisTagNode);
							if( null != fident && fident.equals(key)) {
								filterApllied = true;
							} else {
								continue; 
							}

						}
						returnedVal = JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode);
						if (!hasFilter || (hasFilter && filterApllied)) {
							if (isMultipleInstances) {
								returnObjs.add(returnedVal);							
							} else {
								return returnedVal;
							}
						}
					} else {
						// There is one level for the tag node plus one per sub reference; for
						// example, 2 subs give 3 levels. The last level makes no further hop.
						int nestedLevel = 1;
						if (valueReferenceTypeSubValueReference != null && !valueReferenceTypeSubValueReference	.isEmpty()) {
							nestedLevel = nestedLevel + valueReferenceTypeSubValueReference.size();
						}
						
						returnedVal = thisTagNode;
						for (int i = 0; i < nestedLevel; i++) {
							List currentObj = null;
							
							// A List at a level is searched element by element; a single object is
							// wrapped so both cases share the loop.
							if (returnedVal instanceof List) {
								currentObj = (List) returnedVal;
							} else {
								currentObj = new ArrayList();
								currentObj.add(returnedVal);
							}
							
							for (Object object2 : currentObj) {
								// Once a node has matched the key, later objects at deeper levels
								// are not checked again.
								if (!filterApllied && key != null && genaratedIdentifier != null && !"".equals(genaratedIdentifier)) {
										hasFilter = true;
										Object fident = JAXBUtil.getAttributeValue(schemaType, genaratedIdentifier, this, object2);
										if( null != fident && fident.equals(key)) {
											filterApllied = true;
										} 
										else {
											continue; // skip to the next element
										}

								}
								
								// Only the first attribute read for a tag node is kept, so later
								// objects and levels add nothing unless the hop below resets it.
								if (genaratedAttributeName != null && !"".equals(genaratedAttributeName) && returnedAttr == null) {
									returnedAttr = JAXBUtil.getAttributeValue(schemaType, genaratedAttributeName, this, object2);
									if (isMultipleInstances) {
										returnObjs.add(returnedAttr);							
									} 
								}
								
							}
							
							if( ! hasFilter || (hasFilter && filterApllied)) {
								if (returnedAttr != null && !isMultipleInstances) {
									return returnedAttr;
								}
							}
							
							if (i != nestedLevel - 1) { 
								SubValueReferenceType sValueReference = (SubValueReferenceType) valueReferenceTypeSubValueReference.get(i);
								
								String subTempRef = JAXBUtil.getRefAttribute(schemaType, sValueReference.getRefAttribute());
								String refType = sValueReference.getRefType();
								if (subTempRef != null) {
									if (refType == null || "".equals(refType)) {
										returnedAttr = JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode);
										if (isMultipleInstances) {
											returnObjs.add(returnedAttr);							
										} 
									}
									// Each hop follows the ref attribute of the level above. The
									// first hop uses the describe element's own refAttribute, and
									// later hops use the previous sub's.
									returnedVal = JAXBUtil.getObjectValue(schemaType, returnedVal, finalRefAttribute);
									
									finalRefAttribute = subTempRef;
								} else {
									returnedVal = JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode);
								}
								genaratedIdentifier = sValueReference.getIdentifier();
								genaratedAttributeName = sValueReference.getAttributeName();
								
							}
						}
					
						if (filterApllied && !isMultipleInstances) {
							return returnedAttr;
						}
					}
				}
				else if(	key2 != null && JAXBUtil.convertObjectFromList(JAXBUtil.getObjectValue(schemaType, thisTagNode, connectReference)).equals(key2))
				{
					returnedVal = JAXBUtil.convertObjectFromList(JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode));
					if(returnedVal != null){
						return returnedVal;
					}
				}
			}
		} catch (Exception e) {
			throw new WTException(e);
		}

        if (isMultipleInstances) {
        	Object result = returnObjs;
        	// In list mode, a single result is unwrapped. Callers get one object, or a list that
        	// may be empty.
        	if (result != null && returnObjs.size() == 1) {
        		return returnObjs.get(0);
        	}
            return returnObjs;
        } else {
        	return null;
        }
	}
	
	/**
	 * get the objects mapped to the describeElement
	 * @param valueReferenceType - current describeElement
	 * @param classObject - object whose id is used as the lookup key
	 * @param topLevelMappedName
	 * @return
	 * @throws WTException
	 */
	private List<Object> getMappedDescribeObjects(ValueReferenceType valueReferenceType, Object classObject, String topLevelMappedName) throws WTException {

		Map<String, Map<String, List<Object>>> currentChildrenMap = getChildrenMap();
		Map<String, Map<String, List<Object>>> currentVirtualRootChildrenMap = getVirtualRootChildrenMap();
		
		IxbElement rootParent = getRootParent();
		
		if(rootParent != null) {
			currentChildrenMap = ((IxbJaxbElement)rootParent).getChildrenMap();
			currentVirtualRootChildrenMap = ((IxbJaxbElement)rootParent).getVirtualRootChildrenMap();
		}
		
		// The describe element's mapped name must start with "/"; only the first character is
		// dropped.
		String find = valueReferenceType.getMappedName().substring("/".length());
		
		List<Object> sourceObjectsList = JAXBUtil.getElementListFromMapForRead(currentVirtualRootChildrenMap, currentChildrenMap, find,
				JAXBUtil.buildKey(JAXBUtil.getId(schemaType, classObject, this, topLevelMappedName, false), "Hard"), contextObject);

		Object valueFromListRootObj = null;
		List<ReferenceToType> references = valueReferenceType.getReferenceTo();
		// Fallback: gather every object under this name in the virtual root map and narrow it with
		// each referenceTo in turn. Then look up again, keyed by the object that was found, and
		// record that object under classObject. Failures inside getReferenceTo are printed, and
		// the previous list is kept.
		if (sourceObjectsList == null 
			|| (sourceObjectsList.isEmpty() 
					&& null != references
					&& !references.isEmpty()
					&& references.get(0).getParentReferenceAttribute() != null)) {
			List allList = new ArrayList(10);
			for (Map.Entry<String, Map<String, List<Object>>> entry : currentVirtualRootChildrenMap.entrySet()) {
				String key = entry.getKey();
				Map<String, List<Object>> objectsValue = entry.getValue();
				if (objectsValue.keySet().contains(find)) {
					allList.addAll(objectsValue.get(find));
				}
			}
			for (ReferenceToType referenceToType : references) {
				try {
					allList = getReferenceTo(classObject, find, referenceToType, allList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (null != allList && !allList.isEmpty()) {
				valueFromListRootObj = JAXBUtil.convertObjectFromList(allList);
			}
			if (null != valueFromListRootObj) {
				sourceObjectsList = JAXBUtil.getElementListFromMapForRead(currentVirtualRootChildrenMap, currentChildrenMap, find,
						JAXBUtil.buildKey(JAXBUtil.getId(schemaType, valueFromListRootObj, this, topLevelMappedName, false), "Hard"), contextObject);
				setObjectIntoChildrenMap(schemaType, valueFromListRootObj, find, "Hard", classObject);
			}
		} 
		
		return sourceObjectsList;
	}

	/**
	 * get tag object(or other object from list) from which object graph should be searched
	 * @param reference
	 * @param connectReference
	 * @param extendExportVisits 
	 * @return
	 * @throws WTException
	 */
	private Object getRefObject(Object reference, String connectReference, boolean extendExportVisits) throws WTException {
		
		// Precedence: an explicit reference overrides this element's object, and the root parent's
		// object overrides both when requested. connectReference is applied last.
		Object valueFromListRootObj = this.rootObject;
		
		if(reference != null) {
			valueFromListRootObj = reference;
		}
		
		if(extendExportVisits && getRootParent() != null){
			valueFromListRootObj = ((IxbJaxbElement)getRootParent()).getRootObject();
		}
		
		if(connectReference != null){
			try {
				valueFromListRootObj = JAXBUtil.convertObjectFromList(JAXBUtil.getObjectValue(schemaType, valueFromListRootObj, connectReference));
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		return valueFromListRootObj;
	}
	
	/**
	 *  get inner Value Reference Describe Elements.
	 * @param key - ValueReferenceElement key
	 * @param valueReferenceType - ValueReferenceElement element
	 * @param needList - return value should be list
	 * @return
	 * @throws WTException
	 */
	private Object getValueReferenceInnerDescribeElements(String key,
			ValueReferenceType valueReferenceType, boolean needList) throws WTException{

		List returnObjs = null;
		if (needList) {
			returnObjs = new ArrayList();
		}
		
		String type = valueReferenceType.getType();
		
		String generatedIdentifier = valueReferenceType.getIdentifier();
		String generatedAttributeName = valueReferenceType.getAttributeName();
		
		String connectReference = valueReferenceType.getConnectReference();
		
		Object reference;
		
		reference = rootObject;
		if(connectReference != null){
			try {
				reference = JAXBUtil.getObjectValue(schemaType, rootObject, connectReference);
				reference = JAXBUtil.convertObjectFromList(reference);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		
		List<SubValueReferenceType> listsubValueRefType = valueReferenceType.getSubValueReference();
		if((generatedIdentifier == null || generatedAttributeName == null) && listsubValueRefType != null && !listsubValueRefType.isEmpty()){
			SubValueReferenceType subType = listsubValueRefType.get(0);
			generatedIdentifier = subType.getIdentifier();
			generatedAttributeName = subType.getAttributeName();			
		}
		String keyPath2 = valueReferenceType.getPath();
		if(generatedIdentifier != null && generatedAttributeName != null) {
			try {
				Object obj = JAXBUtil.getObjectValue(schemaType, reference, type);
				// Only List values are searched; a single object yields no match.
				if (obj instanceof List) {
					for (Object object2 : (List)obj) {
						String tempIdentifier = JAXBUtil.getObjectValue(schemaType, object2, generatedIdentifier).toString();
						if(tempIdentifier != null && key.equals(tempIdentifier)) {
							Object attributeValue = JAXBUtil.getObjectValue(schemaType, object2, generatedAttributeName);
							if (needList) {
								returnObjs.add(attributeValue);							
							} else {
								return attributeValue;
							}
						}
					}
				}
			
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		
		// Returns null in single mode when no entry matched the key.
		return (needList)?returnObjs:null;
		
	}

	public Object createNewObject(String key, Object reference, String mappedName, 
			String requiredAttributes, String identifier, String attributeName, 
			String loggerDescription, String keyPath) throws Exception {
		
		
		return createNewObject(key, reference, mappedName, 
				requiredAttributes, identifier, attributeName, 
				loggerDescription, keyPath, null);	
	}	
		
	public Object createNewObject(String key, Object reference, String mappedName, 
			String requiredAttributes, String identifier, String attributeName, 
			String loggerDescription, String keyPath, IxbJaxbElement parent) throws Exception{
		return createNewObject(key, reference, mappedName, 
				requiredAttributes, identifier, attributeName, 
				loggerDescription, keyPath, parent, null);	
	}
	
	public Object createNewObject(String key, Object reference, String mappedName, 
			String requiredAttributes, String identifier, String attributeName, 
			String loggerDescription, String keyPath, IxbJaxbElement parent, List<ReferenceToType> referenceToList) throws Exception {

		Object element = null;
		
		// The helper element wraps a fresh object for mappedName and shares this element's context
		// object, so lookups made while filling it see the same context.
		IxbJaxbElement holdThis = new IxbJaxbElement(schemaType, mappedName);
		holdThis.setContextObject(contextObject);
		if(parent != null) {
			holdThis.parent = parent; 
		}
		
		// Fill order is the attribute named by the logger description (set to keyPath), then the
		// required attributes, then identifier = key, then attributeName = reference, then
		// referenceTo links.
		if(loggerDescription != null && loggerDescription.trim().length() > 0) {
			handleAttribute(holdThis, loggerDescription, keyPath);
		}
		
		handleRequiredAttributes(holdThis, key, reference, requiredAttributes);
		
		handleAttribute(holdThis, identifier, key);
		handleAttribute(holdThis, attributeName, reference);
		
		handleReferenceTo(holdThis, mappedName, referenceToList);
		element = holdThis.getRootObject();
		return element;
	}
	

	public void handleReferenceTo(IxbJaxbElement holdThis, String mappedName,
			List<ReferenceToType> referenceToList) throws Exception {
		if (referenceToList != null && !referenceToList.isEmpty()) {
			for (ReferenceToType referenceToType : referenceToList) {
				if (referenceToType != null) {
					
					String name = referenceToType.getName();
					String value = referenceToType.getValue();
					String connectReference = referenceToType.getConnectReference();
					Object resolvedValue = JAXBUtil.resolveValue(value, holdThis.parent);
					IxbJaxbElement jaxbElement = JAXBUtil.findJaxbElemenByRefId(holdThis.parent, resolvedValue);
					JAXBUtil.setRefElement(schemaType, mappedName, holdThis.getRootObject(), name, connectReference, jaxbElement);
				}
			}
		}
	}
	
	public List getReferenceTo(Object rootObj, String mappedName, ReferenceToType referenceToType, 
			List referenceTo) throws Exception {
		if (referenceToType != null) {

			String name = referenceToType.getName();
			String connectReference = referenceToType.getConnectReference();
			String parentReferenceAttribute = referenceToType.getParentReferenceAttribute();
							
			// The temporary elements use this element's virtual root map as their children map, so
			// the reference lookup sees virtual references.
			IxbJaxbElement rootElement = new IxbJaxbElement(schemaType, rootObj, false);
			rootElement.setContextObject(contextObject);
			rootElement.rootObject = rootObj;
			rootElement.tagQName = JAXBUtil.getXmlTagName(this.rootObject);
			rootElement.childrenMap = this.virtualRootChildrenMap;
			
			Object parentAttributeObj = JAXBUtil.getAttributeValue(schemaType, parentReferenceAttribute, rootElement, rootObj);
			IxbJaxbElement refElement = new IxbJaxbElement(schemaType, parentAttributeObj, false);
			refElement.setContextObject(contextObject);
			refElement.childrenMap = this.virtualRootChildrenMap;
			refElement.rootObject = parentAttributeObj;
			
			Object refObj = JAXBUtil.getRefElement(schemaType, null, rootObj, name, connectReference, refElement);
			List tempReferenceTo = new ArrayList(5);
			for (Object object : referenceTo) {
				// Keeps only candidates whose name attribute equals the resolved reference object.
				if(JAXBUtil.getObjectValue(schemaType, object, name, mappedName, false).equals(refObj)) {
					tempReferenceTo.add(object);
				}
			}
			return tempReferenceTo;
		}
		return null;
	}

	public void handleRequiredAttributes(IxbJaxbElement holdThis, String key, Object reference, String mappedName) throws WTException {		
		handleRequiredAttributes(holdThis, key, reference, JAXBUtil.getRequiredAttributes(schemaType, mappedName));		
	}

	public void handleRequiredAttributes(IxbJaxbElement holdThis, String key, Object reference, List<String> requiredAttributesList) throws WTException{		
		
		if (requiredAttributesList != null && !requiredAttributesList.isEmpty()) {
			for (String requiredAttributeStr : requiredAttributesList) { 
				String[] requiredAttributesArray = JAXBUtil.getKeyAndValue(requiredAttributeStr, tagName, tagName, holdThis);
				// key is used as a String.replaceAll replacement, so "$" or "\" in it are read as
				// group references or escapes. For example, "P-{KEY}" with key "7" becomes "P-7".
				if(requiredAttributesArray[1] != null && requiredAttributesArray[1].indexOf("{KEY}") != -1) {
					requiredAttributesArray[1] = requiredAttributesArray[1].replaceAll("[{]KEY[}]", key);	
				}
				
				if(requiredAttributesArray[1] != null && requiredAttributesArray[1].indexOf("{VALUE}") != -1) {
					// {VALUE} is replaced literally and left in place when reference is null.
					requiredAttributesArray[1] = (reference != null) ? requiredAttributesArray[1].replace("{VALUE}", reference.toString()) : requiredAttributesArray[1];
				}
				Object value = requiredAttributesArray[1];
				// Values are resolved against the root parent only when the new element has one;
				// otherwise the substituted text is stored as is.
				if (holdThis.getRootParent() != null) { 
					value = JAXBUtil.resolveValue(requiredAttributesArray[1], (IxbJaxbElement) holdThis.getRootParent());
				}
				handleAttribute(holdThis, requiredAttributesArray[0], value);
			}
		}
	}
}
