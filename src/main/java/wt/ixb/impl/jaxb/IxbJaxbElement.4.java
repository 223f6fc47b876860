package wt.ixb.impl.jaxb;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.schema.ixbmapping.jaxb.AliasExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.log4j.LogR;
import wt.util.WTException;

public class IxbJaxbElement implements IxbElement {
	private static final Logger logger = LogR.getLogger(IxbJaxbElement.class
			.getName());
	protected Object rootObject;
	private Map<String,Object> elementValueMap = new HashMap<String,Object>();
	protected QName tagQName;
	protected String tagName;
	protected String schemaType;
	protected Map<String,String> unResolvedTagNameMap = new HashMap<String,String>();
	private Object contextObject;
	private String typeValue;

	private void setAttribueByJAXBImpl(String key, Object value,
			boolean overwrite, String tagName, String path,
			boolean checkExisting, String refPath, Object refValue,
			String refName) throws WTException {
		// isMultiple is only used when path is null and the attribute goes to the children map.
		boolean isMultiple = Mapping.isMultiple(schemaType, this.getRootParentTagName(), this.tagName,
				key, typeValue);
		if (path != null) {
			// The {TagName} placeholder is replaced with the XML local name of the JAXB class
			// found for the element the value's id refers to. A missing tag name or class is
			// reported through throwsException.
			if (path.indexOf("{TagName}") > -1) {
				String id = value.toString();
				String beToTagName = JAXBUtil.getTagNameById(id);
				if (beToTagName == null) {
					JAXBUtil.throwsException("TAG_NAME_CAN_NOT_BE_DETERMINATED",
							new Object[] { value });
				}
				String parentTagName = getRootParentTagName();
				Class c = Mapping.getJAXBClassByName(schemaType, parentTagName, beToTagName);
				if (c == null) {
					JAXBUtil.throwsException("CAN_NOT_FIND_SUITABLE_TAG",
							new Object[] { beToTagName });
				}
				QName q = JAXBUtil.getXmlTagName(c);
				path = path.replaceAll(
						"[{]TagName[}]",
						q.getLocalPart());
			}
			// In append mode only the first path segment accumulates. Its current value is joined
			// to the new one with the mapped separator, while every later segment gets the raw new
			// value. When no separator is mapped nothing is written, and the key stays in
			// elementValueMap.
			if ((Mapping.needAppend(schemaType, getRootParentTagName(), this.tagName, key, typeValue))) {
				String seperator = Mapping.getSeperator(schemaType, getRootParentTagName(),
						this.tagName, key, typeValue);
				if (seperator != null) {
					String[] pathList = JAXBUtil.COMMON_SEPERATOR_PATTERN.split(path);
					Object currentValue = value;
					Object oldValue = null;
					try {
						if (JAXBUtil.isValidSpecialElement(schemaType, pathList[0]))
							oldValue = JAXBUtil.getValueSpecially(this, pathList[0]);
						else
							oldValue = JAXBUtil.getObjectValue(schemaType,
							rootObject, pathList[0]);
					} catch (Exception e) {
						throw new WTException(e);
					}
					if (oldValue != null)
						currentValue = JAXBUtil.concatString(oldValue,
								seperator, currentValue);
					try {
						if (JAXBUtil.isValidSpecialElement(schemaType, pathList[0]))
							JAXBUtil.setValueSpecially(this, pathList[0], currentValue);
						else
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName,
								pathList[0], currentValue, overwrite);
					} catch (Exception e) {
						throw new WTException(e);
					}
					for (int i = 1; i < pathList.length; i++) {
						try {
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName,
									pathList[i], value, overwrite);
						} catch (Exception e) {
							throw new WTException(e);
						}
					}
					elementValueMap.remove(key);
				}
			} else if (JAXBUtil.isValidDescribeElement(schemaType, path)) {
				processValueReferenceDescribeElements(key, value, path, tagName,
						refPath, refValue, refName, false, checkExisting,
						overwrite);
			} else if (JAXBUtil.isValidSpecialElement(schemaType, path)) {
				String[] paths = JAXBUtil.COMMON_SEPERATOR_PATTERN.split(path);
				JAXBUtil.setValueSpecially(this, paths[0], value, key,overwrite);
				for (int i = 1; i < paths.length; i++) {
					if(JAXBUtil.isValidSpecialElement(schemaType, paths[i])){
						JAXBUtil.setValueSpecially(this, paths[i], value, key,overwrite);
					}else{
						try {
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName,
									paths[i], value,overwrite);
						} catch (Exception e) {
							// failures on the secondary paths are ignored
						}
					}					
				}
			} else {
				try {
					String ptName = getRootParentTagName();
					boolean hasSet = false;
					String ref = Mapping.getMappedReferenceToValue(schemaType, ptName, this.tagName,key,
							typeValue);
					// A mapped reference resolves the value as a ref id, searched from the root
					// parent or from this element if it has none. When a match is found, only the
					// reference is set, the plain path writes are skipped and the key is left in
					// elementValueMap.
					if (ref != null) {
						IxbJaxbElement root = (IxbJaxbElement) this
								.getRootParent();
						if (root == null)
							root = this;
						IxbJaxbElement element = JAXBUtil.findJaxbElemenByRefId(root,
								value);
						if (element != null) {
							JAXBUtil.setRefElement(schemaType, root.getTagQName()
									.getLocalPart(), root.getRootObject(), path,
									ref, element);
							hasSet = true;
						}
					}
					if (!hasSet) {
						List<String> pathList = JAXBUtil.split(path, JAXBUtil.COMMON_SEPERATOR_PATTERN);
                        // Id tags are written first and also recorded in the children map, before
                        // the normal per-segment writes below.
                        if (JAXBUtil.hasIdTagName(schemaType,tagName, pathList)) {
                            for (String p : pathList)
                            	if(JAXBUtil.isIdTag(schemaType,tagName,p))
                                JAXBUtil.setObjectValue(schemaType,
                                                        rootObject,
                                                        tagName, p,
                                                        value);
                            setAttributeToChildrenMap(key, value, tagName);
                        }
						// ptName is reused here to hold the name of the element's type attribute.
						// Its value picks the alias exception.
						ptName = Mapping.getMappedElementTypeAttribute(schemaType,
								getRootParentTagName(), this.tagName);
						String type = null;
						if (ptName != null) {
							type = getValue(ptName);
						}
						for (String p : pathList) {
							// Empty segments produced by the split are skipped.
							if(p.length()>0){
							if(type !=null &&Mapping.getAliasTypeByName(schemaType,p) !=null){
								AliasExceptionsType exception = (AliasExceptionsType)Mapping.getAliasExceptionMapByName(schemaType,p).get(type);
								if(exception !=null){
									p = Mapping.computeFullPath(exception);
									List<String> requiredAttributes = JAXBUtil.getRequiredAttributes(schemaType,exception.getRequiredAttributes());
									if(requiredAttributes !=null &&!requiredAttributes.isEmpty()){
										setRequiredAttributes(this,requiredAttributes);
									}
									String unitPath = exception.getUnitPath();
									Object header = null;
									// A unit path splits the value at its first space. For "12
									// kg", "kg" goes to the unit path and "12" becomes the value.
									// Because value is reassigned, later segments in this loop
									// also receive "12". A value with no space, or one that starts
									// with a space, is left whole.
									if(unitPath != null && value instanceof String){
										String s = (String)value;
										if(s.indexOf(" ") >0){
											header =s.substring(0,s.indexOf(" "));
											s = s.substring(s.indexOf(" ")+1);
										    JAXBUtil.setObjectValue(schemaType, rootObject, tagName, unitPath, s, overwrite);
										    value =header;
										}	
									}
								}
							}  
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName, p,
									value, overwrite);
							}
						}
						elementValueMap.remove(key);
					} 
				} catch (Exception e) {
					throw new WTException(e);
				}
			}
		} else {
			String toTagName = Mapping.getAddToElementAttribute(schemaType,getRootParentTagName(),
					this.tagName, key, typeValue);
			if (toTagName != null) {
				// The element the value refers to is searched for from the root parent, or from
				// this element if it has none, and is then added under toTagName.
				IxbJaxbElement root = (IxbJaxbElement) this.getRootParent();
				if (root == null)
					root = this;
				IxbJaxbElement fromElement =JAXBUtil.findJaxbElemenByRefId(root,
						value);
				String tag = fromElement.getTagQName().getLocalPart();
				try {
					JAXBUtil.addtoParentElement(schemaType, root.getRootObject(),
							toTagName, fromElement, tag);
				} catch (Exception e) {
					throw new WTException(e);
				}
			} else {
                setAttributeToChildrenMap(key, value, tagName, isMultiple);
			}
		}
	}

	private boolean hasUnresolvedTagNameVar(){
		// True only when some tag name in the map is still unresolved, meaning it has a null
		// value.
		return (!unResolvedTagNameMap.isEmpty()&& unResolvedTagNameMap.containsValue(null));
	}
	private void setAttributeToChildrenMap(String key, Object value,
			String tagName) throws WTException {
		 setAttributeToChildrenMap(key, value, tagName,false);
	}
	private void setAttributeToChildrenMap(String key, Object value,
			String tagName,boolean isMultiple) throws WTException {
        String pName = getRootParentTagName();
        // The attribute is dropped silently unless the schema exports all attributes or this
        // attribute is mapped for the element.
        boolean set = Mapping.isExportAllAttributes(schemaType);
        if(!set)
           set = Mapping.hasMappedAttributeValue(schemaType,pName, this.tagName, key, typeValue);
        if(!set)
        	return;
		// The root parent's children map is used when there is one, so every element in the tree
		// registers into a single shared map.
		Map map = this.getChildrenMap();
		IxbElement root = this.getRootParent();
		if (root != null)
			map = ((IxbJaxbElement) root).getChildrenMap();
		String path = Mapping.getDefaultMappedElementNameForAttributes(schemaType, pName,
				this.tagName, typeValue);
		if (path != null) {
			if (JAXBUtil.isValidDescribeElement(schemaType,path)) {
				processValueReferenceDescribeElements(key, value, path, tagName,isMultiple);
			} else if (JAXBUtil.isValidSpecialElement(schemaType, path)) {
				try {
					ValueReferenceType m = Mapping.getValueReferenceTypeByName(schemaType,
							path);
					String refTo = m.getAttributeName();
					List subList = m.getSubValueReference();
					Object parent = rootObject;
					String id = JAXBUtil.getId(schemaType,parent, this, tagName,true);
					// Children map keys carry the "Hard" suffix, which findFromChildrenObjects
					// also relies on.
					id = JAXBUtil.buildKey(id, "Hard");
					String refTagName = m.getRefType();
					if (refTagName == null)
						refTagName = m.getType();
					String mapTagNameAttribute = Mapping.getMappedElementTypeAttribute(schemaType,
							getRootParentTagName(), this.tagName);
					Map exceptionsMap = Mapping.getValueReferenceExceptionByName(schemaType,
							path);
					// The value of the element's type attribute selects an exception entry, which
					// replaces the target attribute, the sub reference list and the ref tag name.
					if (mapTagNameAttribute != null && exceptionsMap != null) {
						String exceptiontype = getValue(mapTagNameAttribute);
						ValueReferenceExceptionsType exception = (ValueReferenceExceptionsType) exceptionsMap
								.get(exceptiontype);
						if (exception != null) {
							refTo = exception.getAttributeName();
							subList = exception.getSubValueReference();
							refTagName = exception.getType();
						}
					}
					for (int j = 0; j < subList.size(); j++) {
						SubValueReferenceType u = (SubValueReferenceType) subList
								.get(j);
						// Because refTagName itself is reassigned, the leading "/" is stripped
						// once and stays stripped for later iterations.
						if(refTagName.startsWith("/")){
							refTagName = refTagName.substring("/".length());
						}
						IxbJaxbElement refJaxbElement = new IxbJaxbElement(schemaType,
								refTagName);
						refJaxbElement.setContextObject(contextObject);
						JAXBUtil.setIdIfNeeded(schemaType,path,refJaxbElement);
						parent = refJaxbElement.getRootObject();
						
						List rAttributes = JAXBUtil.getRequiredAttributes(schemaType,
								u.getRequiredAttributes());
						if (rAttributes != null && !rAttributes.isEmpty()) {
							for (String p : ((List<String>) rAttributes)) {
								String[] rKeyAndValue = JAXBUtil.getKeyAndValue(p,
										refTagName, refTagName, this);
								// {KEY} becomes the attribute key and {VALUE} becomes the value's
								// text. When value is null, {VALUE} is left as it is.
								if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{KEY}")!=-1){
									rKeyAndValue[1]  =rKeyAndValue[1].replaceAll("[{]KEY[}]", key);
								}
								if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{VALUE}")!=-1){
									if(value!=null)
									  rKeyAndValue[1]=rKeyAndValue[1].replace("{VALUE}", value.toString());
								}
								// Required attributes naming a special element are not written on
								// the reference object here.
								if(!JAXBUtil.isValidSpecialElement(schemaType, rKeyAndValue[0]))
								JAXBUtil.setObjectValue(schemaType, parent, refTagName,
										rKeyAndValue[0], rKeyAndValue[1]);
							}
						}
						if (j < subList.size() - 1) {
							SubValueReferenceType nextSubValueReferenceType = (SubValueReferenceType) subList
									.get(j + 1);
							if (nextSubValueReferenceType.getIdentifier() != null){
								
								// Reuse is honoured only when the context of the root, or of this
								// element if it has no root, is an Exporter. Otherwise a fresh sub
								// object is registered in the children map.
								boolean reuse = nextSubValueReferenceType.isReuse();
								if(reuse){
									IxbJaxbElement ele = this;
									if (root != null) ele = (IxbJaxbElement)root;
									Object context = ele.getContextObject();
									if(!(context !=null && context instanceof Exporter))
										reuse = false;
								}
								String refToTagName = u.getRefType();
								if(refToTagName.startsWith("/")){
									refToTagName = refToTagName.substring("/".length());
								}
								IxbJaxbElement e = new IxbJaxbElement(schemaType,
										refToTagName);
								e.setContextObject(contextObject);
								Object subParent = e.getRootObject();
								String subTagName = e.tagQName.getLocalPart();
								// The sub object stores the attribute key under the next entry's
								// identifier and the value under its attribute name.
								JAXBUtil.setObjectValue(schemaType, subParent, subTagName,
										nextSubValueReferenceType.getIdentifier(), key);
								JAXBUtil.setObjectValue(schemaType, subParent, subTagName,
										nextSubValueReferenceType.getAttributeName(), value);
								JAXBUtil.setIdIfNeeded(schemaType,subTagName,subParent,this);
								if(reuse){
									JAXBUtil.GroupByValues keys = new JAXBUtil.GroupByValues();
									keys.addValue(key);
									keys.addValue(value);
									IxbJaxbElement eleToSet = this;
									if (root != null) eleToSet = (IxbJaxbElement)root;
									subParent = JAXBUtil.setReusableValue(refToTagName, keys, subParent,eleToSet.getContextObject());
									// Only a non-null result from setReusableValue is recorded in
									// the reuse list.
									if(subParent !=null){
										List reuseObjects = JAXBUtil.getElementListFromReuseMap(eleToSet,refToTagName);
										reuseObjects.add(subParent);
									}
								}
								String attributeName0 = u.getAttributeName();
								if (attributeName0 != null) {
									JAXBUtil.setObjectValue(schemaType, parent, refTagName,
											attributeName0, subParent);
								}
								JAXBUtil.setObjectValue(schemaType, rootObject, this.tagQName.getLocalPart(),
										refTo, parent);
								if(!reuse)
								addObjectToChildrenMap(map, rootObject,
										refToTagName,id, subParent, "Hard");
								
							}
						} 
					}
				} catch (Exception e) {
					throw new WTException(e);
				}
			} 
		}
	}

	/**
	 * Finds an existing JAXB object among the reusable or child objects
	 * matching the given criteria. Returns null if none is found.
	 */

	private Object getReusableOrChildrenObject(ValueReferenceType u, String refToTagName,String primaryKey,
			Object primaryValue, String id, boolean ifHasRequiredAttributeValue,
			String requiredAttribute, Object requiredValue, Object parent,
			boolean isMultiple) throws WTException {
		Object obj  = null;
		try {
			Object foundKeyAndValue = null;
			List<Object> list = null;
			if (u.isReuse() && u.getLocateBy() != null) {
				list = findFromReusableObjects(refToTagName,primaryKey, primaryValue,
						u.getPath(), u.getLocateBy(), u.getRequiredAttributes(),
						u.getAttributeName(), u.getIdentifier());
			} else {
				list = findFromChildrenObjects(refToTagName,id, parent);
			}
			if (list == null || list.isEmpty()) {
				return obj;
			}
			// When the value is not multiple, the first candidate wins.
			if (!isMultiple) {
				if(list !=null && !list.isEmpty())
					obj = list.get(0);
				return obj;
			}
			// With multiple results and no required attribute filter, null is returned rather than
			// an arbitrary match.
			if ((!ifHasRequiredAttributeValue) || requiredAttribute == null
					|| requiredValue == null) {
				return obj;
			}
			for (Object ob : list) {
				boolean found = false;
				try {
					Object allValue = JAXBUtil.getObjectValue(schemaType, ob, requiredAttribute);
					found = JAXBUtil.convertObjectFromList(allValue).equals(requiredValue);
				} catch (Exception e) {
					throw new WTException(e);
				}
				if (found) {
					obj = ob;
					break;
				}
			}
			return obj;
		} catch (Exception e) {
			// Lookup failures, including the WTException raised while comparing candidates, are
			// logged here, and null is returned instead of propagating.
			logger.error(e);
		}
		return obj;
	}

	/**
	 * Finds reusable JAXB objects from temporary reusable objects map
	 * based on key values and match criteria
	 */
	private List<Object> findFromReusableObjects(String keyName,
			String primaryKeyName, Object primaryKeyValue, String parentKeyName,
			String reusedBy, String requiredAttributes,
			String attributeName, String identifier) throws Exception {
		Object objectFound = null;
		List<Object> list0 =  getTempReusableObjects().get(keyName);
		Map<String,Object> primaryKeys = new HashMap<String,Object>(5);
		primaryKeys.put(primaryKeyName, primaryKeyValue);
		List<String> rAttributes = JAXBUtil.getRequiredAttributes(schemaType,
				requiredAttributes);
		if (rAttributes != null && !rAttributes.isEmpty()) {
			for (String p : rAttributes) {
				String[] rKeyAndValue = JAXBUtil.getKeyAndValue(p, tagName,
						tagName);
				if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{KEY}")!=-1){
					rKeyAndValue[1]  =rKeyAndValue[1].replaceAll("[{]KEY[}]", primaryKeyName);
				}
				if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{VALUE}")!=-1){
					if(primaryKeyValue!=null)
					rKeyAndValue[1] =rKeyAndValue[1].replace("{VALUE}", primaryKeyValue.toString());
				}
				rKeyAndValue[0] = Mapping.getFullPathByAlias(schemaType,
						rKeyAndValue[0]);
				primaryKeys.put(rKeyAndValue[0], rKeyAndValue[1]);
			}
		}
		if (parentKeyName != null) {
			primaryKeys.put(Mapping.getFullPathByAlias(schemaType, parentKeyName),
					primaryKeyValue);
		}
		if (attributeName != null) {
			primaryKeys.put(Mapping.getFullPathByAlias(schemaType, attributeName),
					primaryKeyValue);
		}

		// The identifier path maps to the key name, not to the key value as the other entries do.
		if (identifier != null) {
			primaryKeys.put(Mapping.getFullPathByAlias(schemaType, identifier),
					primaryKeyName);
		}
		List list = null;
		JAXBUtil.GroupByValues groupByValues0 = null;
		// The first lookup for a key name registers an empty list and builds the group-by values
		// from the keys alone. Later lookups build them against the first cached object.
		if (list0 == null) {
			list0 = new ArrayList();
			getTempReusableObjects().put(keyName,list0);
			groupByValues0 = JAXBUtil.constructTempReusableMap(primaryKeys,
					reusedBy);
		} else {
			Object objAtIndex = list0.get(0);
			groupByValues0 = JAXBUtil.constructTempReusableMap(schemaType,
					objAtIndex, primaryKeys, reusedBy);
		}
		
		boolean matched = JAXBUtil.containsAllGroupByAttributes(reusedBy,
				groupByValues0);
		list = list0;
		// The list is narrowed to the matching reusable values only when every group-by attribute
		// was found. Otherwise the whole cached list for the key name is returned.
		if (matched) {
			list = JAXBUtil.getReusableValueList(this, keyName,groupByValues0);
		}
		return list;
	}

	/**
	 * Finds child JAXB objects from children map
	 * based on parent object and reference type
	 */
	private List<Object> findFromChildrenObjects(String refToTagName,
			String id, Object parent) throws WTException {
		 Map map = this.getChildrenMap();
	     IxbElement root = this.getRootParent();
	     if (root != null)
	         map = ((IxbJaxbElement) root).getChildrenMap();
	     Object objectFound =  null;
	     Map refObjectMap = (Map) map.get(id);
	     // When nothing is stored under id, an entry keyed by the parent's normalized text plus
	     // "Hard" is moved under id. If that is also absent, an empty map is created, so this
	     // method never returns null.
	     if (refObjectMap == null) {
	    	 String id0 = JAXBUtil.buildKey(JAXBUtil.normalizeStringForId(parent.toString()),"Hard");
	         refObjectMap = (Map<String,List<Object>>) map.get(id0);
	         if (refObjectMap == null)
	        	 refObjectMap = new HashMap<String,List<Object>>();
	         else
	             map.remove(id0);
	         map.put(id, refObjectMap);
	     }
	     List<Object> refObjectList = (List<Object>) refObjectMap.get(refToTagName);
	     if (refObjectList == null) {
	    	 refObjectList = new ArrayList<Object>();
	    	 refObjectMap.put(refToTagName, refObjectList);
	     }
	     return refObjectList;
	}
	/**
	 * This overload passes no ref path or ref value, uses "Hard" as the ref name, and sets both
	 * checkExisting and overwrite to false.
	 */
	public void processValueReferenceDescribeElements(String key, Object value,
			String path, String tagName, boolean isMultiple) throws WTException {
		processValueReferenceDescribeElements(key, value, path, tagName,
				null, null, "Hard", isMultiple, false, false);
	}
}
