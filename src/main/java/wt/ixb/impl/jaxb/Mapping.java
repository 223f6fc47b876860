/*
 * Parses an XML mapping description into a JAXB MappingType tree per mapping type, and answers
 * lookups about its elements, attributes, value references, aliases and JAXB classes. Each lookup
 * reads a derived map or set that a private FromMappingType builder flattens out of that tree,
 * mostly keying nested entries by dot-joined element paths. These views sit in static per-type
 * maps filled by check, lock and recheck on a ReentrantLock. When the current MethodContext holds
 * a userMappingFile, views are built from that file instead, and most are kept in the
 * MethodContext under fixed keys that do not include the type.
 */
package wt.ixb.impl.jaxb;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

import wt.ixb.clientAccess.IXBCommonStreamer;
import wt.ixb.impl.jaxb.cache.AbstractSTEPCaching;
import wt.ixb.impl.jaxb.cache.STEPCacheFactory;
import wt.ixb.schema.ixbmapping.jaxb.AliasExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.AliasMappingType;
import wt.ixb.schema.ixbmapping.jaxb.AliasType;
import wt.ixb.schema.ixbmapping.jaxb.AttributeType;
import wt.ixb.schema.ixbmapping.jaxb.AttributeValueMapType;
import wt.ixb.schema.ixbmapping.jaxb.ElementExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.ElementMappingType;
import wt.ixb.schema.ixbmapping.jaxb.ElementType;
import wt.ixb.schema.ixbmapping.jaxb.MappingType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceMappingType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Every field and method is static, so the caches below are shared by all callers and threads in
 * the JVM, and each is filled lazily on first use per mapping type.
 */
public class Mapping {

	/**
	 * Per mapping type, maps a container path key to its child elements by name. The key is a
	 * top-level element name such as "E", a nested path "E.C", or an exception path "E.v". Only
	 * elements and exceptions that have children get an entry, so getElementType(type, "E", "C")
	 * finds child C of E.
	 */
	private static Map<String, Map<String, Map<String, ElementType>>> ElementMapping         = new HashMap<String, Map<String, Map<String, ElementType>>>();
	/**
	 * Per mapping type, maps an element path key (same form as ElementMapping) to its attributes
	 * by name. A parent's entry also receives each child's reference attributes, those with
	 * addToElement or referenceTo, under a composite "child/attribute" key.
	 */
	private static Map<String, Map<String, Map<String, AttributeType>>> AttributeMapping      = new HashMap<String, Map<String, Map<String, AttributeType>>>();    
	/**
	 * Per mapping type, maps an element key to its generated JAXB class. The key is a top-level
	 * name, "E.v" for an exception, or "Parent.child" and "Parent.v.child" for nested elements.
	 * getJAXBClassByName replaces the inner map with a grown copy when it resolves a new tag.
	 */
	private static Map<String, Map<String, Class<?>>> ClassMapping                           = new HashMap<String, Map<String, Class<?>>>();
	/**
	 * Per mapping type, the tags for which getJAXBClassByName found no class, so later calls skip
	 * the Class.forName attempts for them.
	 */
	private static Map<String, Set<String>> NonClassMapping                                  = new HashMap<String, Set<String>>(1);
	/**
	 * Per mapping type, value references whose mappedName starts with "/", keyed by their name;
	 * read by getDescribeElementById.
	 */
	private static Map<String, Map<String, ValueReferenceType>> DescribeElementMapping       = new HashMap<String, Map<String, ValueReferenceType>>();
	/**
	 * Per mapping type, the same slash-prefixed value references grouped under their mappedName
	 * without the slash, keeping only the first one for each distinct refAttribute chain.
	 */
	private static Map<String, Map<String, List<ValueReferenceType>>> DescribeElementNameMapping    = new HashMap<String, Map<String, List<ValueReferenceType>>>();
	/**
	 * Per mapping type, maps the slash-stripped mappedName of an element to the last
	 * connectReference found on it, on its attributes or on their exceptions.
	 */
	private static Map<String, Map<String, String>> SubElementMapping                        = new HashMap<String, Map<String, String>>();
	/**
	 * Per mapping type, alias name to its AliasType; a later alias with the same name replaces an
	 * earlier one.
	 */
	private static Map<String, Map<String, AliasType>> AliasMapping                          = new HashMap<String, Map<String, AliasType>>();
	/**
	 * Per mapping type, maps a top-level element name to the text after the first "=" of its
	 * mappedTagName.
	 */
	private static Map<String, Map<String, String>> ElementNameMapping                       = new HashMap<String, Map<String, String>>();
	/**
	 * Inverse of ElementNameMapping. When two elements share a tag value, the one visited last in
	 * the element list wins.
	 */
	private static Map<String, Map<String, String>> ElementNameReverseMapping	        = new HashMap<String, Map<String, String>>();
	/**
	 * Derived from the reverse map by getElementNameReverseMappingForStartWith, and guarded by the
	 * same lock as the other two name maps.
	 */
	private static Map<String, Map<String, String>> ElementNameReverseMappingForStartWith    = new HashMap<String, Map<String, String>>();
    /**
     * Per mapping type, maps the slash-stripped mappedName of a describe element to the tag names
     * of child elements attached to it through addCurrentElementToParentBy.
     */
    private static Map<String, Map<String, Set<String>>> ValidSubElementNameMapping          = new HashMap<String, Map<String, Set<String>>>();
	/**
	 * Per mapping type, every value reference keyed by name, whether slash-prefixed or not, unlike
	 * DescribeElementMapping.
	 */
	private static Map<String, Map<String, ValueReferenceType>> ValueReferenceMapping        = new HashMap<String, Map<String, ValueReferenceType>>();
	/**
	 * Parsed mapping tree per mapping type; every static derived view is built from the entry
	 * here, and a type whose parse failed gets no entry.
	 */
	private static Map<String, MappingType> MappingTypeCache                                 = new HashMap<String, MappingType>();
	/**
	 * Per mapping type, the top-level element names. The next four sets hold the link subset of
	 * those names, the slash-stripped mapped names (sorted), the slash-stripped describe element
	 * names, and the marshall-first tag names.
	 */
	private static Map<String, Set<String>> RootElementNamesMapping                          = new HashMap<String, Set<String>>();
	private static Map<String, Set<String>> RootLinkElementNamesMapping                      = new HashMap<String, Set<String>>();
	private static Map<String, Set<String>> RootMappedElementNamesMapping                    = new HashMap<String, Set<String>>();
	private static Map<String, Set<String>> DescribeElementNamesMapping                      = new HashMap<String, Set<String>>();
	private static Map<String, Set<String>> MarshallFirstElementNamesMapping                 = new HashMap<String, Set<String>>();
    /**
     * Per mapping type, maps an addToElement or referenceTo value to the mappedName of the element
     * or exception that declares it.
     */
    private static Map<String, Map<String, String>> AliasToElementNameMapping                = new HashMap<String, Map<String, String>>();

	/**
	 * Created once in the static block; if creation throws, the exception is only printed and this
	 * field stays null.
	 */
	static private JAXBContext mappingCtx = null;

	/**
	 * Bundle name passed to WTMessage for the localized text of the errors thrown here.
	 */
	private static final String RESOURCE = "wt.ixb.impl.jaxb.jaxbResource";
	/**
	 * Each lock below guards the static map of the matching name, and only its build-and-store
	 * step; plain reads of a filled entry happen without it.
	 */
	private static ReentrantLock mappingTypeLock        = new ReentrantLock();
	private static ReentrantLock elementMappingLock		= new ReentrantLock();
	private static ReentrantLock attributeMappingLock	= new ReentrantLock();
	private static ReentrantLock classMappingLock		= new ReentrantLock();
	private static ReentrantLock nonClassMappingLock	= new ReentrantLock();
	private static ReentrantLock describeElementMappingLock		= new ReentrantLock();
	private static ReentrantLock describeElementNameMappingLock		= new ReentrantLock();
	private static ReentrantLock subElementMappingLock		= new ReentrantLock();
	private static ReentrantLock aliasMappingLock		= new ReentrantLock();
	/**
	 * Shared by ElementNameMapping, ElementNameReverseMapping and
	 * ElementNameReverseMappingForStartWith.
	 */
	private static ReentrantLock elementNameMappingLock = new ReentrantLock();
	private static ReentrantLock validSubElementNameMappingLock = new ReentrantLock();
	private static ReentrantLock valueReferenceMappingLock = new ReentrantLock();
	private static ReentrantLock rootElementNamesMappingLock = new ReentrantLock();
	private static ReentrantLock rootLinkElementNamesMappingLock = new ReentrantLock();
	private static ReentrantLock rootMappedElementNamesMappingLock = new ReentrantLock();
	private static ReentrantLock describeElementNamesMappingLock = new ReentrantLock();
	private static ReentrantLock marshallFirstElementNamesMappingLock = new ReentrantLock();
    /**
     * Guards AliasToElementNameMapping, even though it shares that map's name stem.
     */
    private static ReentrantLock aliasToElementNameMapping = new ReentrantLock();
	/**
	 * Per mapping type, the list built by getRootClassesList; written inside a synchronized block
	 * on this map rather than under a ReentrantLock.
	 */
	private static Map<String, List<String>> rootClassesNameCache = new HashMap<String, List<String>>();

	static{
		try{
		    // Binds the classes of the mapping schema package; each parse below takes a fresh
		    // unmarshaller from this one context.
		    mappingCtx = JAXBContext.newInstance("wt.ixb.schema.ixbmapping.jaxb");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Answers whether wncElemName is a permitted child tag under parentName, which is the
	 * slash-stripped mappedName of a describe element. A parent with no recorded children gives
	 * false rather than an error.
	 */
	public static boolean isValidWNCSubElementName(String type, String parentName,
			String wncElemName) throws WTException {
		Set<String> subElementNames = getValidSubElementNameMapping(type).get(parentName);
		if(subElementNames != null) {
			return subElementNames.contains(wncElemName);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Set<String>> getValidSubElementNameMapping(
			String type) throws WTException {
		// With a customer mapping, the map lives in the MethodContext under a key without the
		// type, so it is built once per context from that context's file.
		if(customerProvidesMapping()) {
			Map<String, Set<String>> elementNameMapping = (Map<String, Set<String>>)MethodContext.getContext().get("validSubElementNameMapping");
			if(elementNameMapping == null) {
				elementNameMapping = getValidSubElementNameMappingFromMappingType(type);
				MethodContext.getContext().put("validSubElementNameMapping", elementNameMapping);
			}
			return elementNameMapping;
		}

		Map<String, Set<String>> elementNameMapping = ValidSubElementNameMapping.get(type);
		if(elementNameMapping == null){
			// Recheck under the lock: another thread may have stored the map between the unlocked
			// read and taking the lock, and its map is returned instead of building a second one.
			try {
				validSubElementNameMappingLock.lock();
				elementNameMapping = ValidSubElementNameMapping.get(type);
				if(elementNameMapping != null){
					return elementNameMapping;
				}
				elementNameMapping = getValidSubElementNameMappingFromMappingType(type);
				ValidSubElementNameMapping.put(type, elementNameMapping);
			}finally{
				validSubElementNameMappingLock.unlock();
			}
		}
		return elementNameMapping;
	}

	/**
	 * Walks every top-level element and, through the helper, all their descendants, collecting
	 * into one map; a type with no elements gives an empty map.
	 */
	private static Map<String, Set<String>> getValidSubElementNameMappingFromMappingType(
			String type) throws WTException {
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		ElementMappingType elementMapType = getMappingType(type).getElementMapping();
		List<ElementType> elemTypes = elementMapType.getElement();
		if(elemTypes != null) {
			for(ElementType elemType : elemTypes) {
				populateValidSubElementsMapping(type, result, elemType);
			}
		}
		return result;
	}

	private static void populateValidSubElementsMapping(String type,
			Map<String, Set<String>> result, ElementType elemType) throws WTException {
		List<ElementType> subElemTypes = elemType.getElement();
		if(subElemTypes != null) {
			for(ElementType subElemType : subElemTypes) {
				// The child's addCurrentElementToParentBy is looked up as a describe element id.
				// Children without it, or naming a reference that is not slash-prefixed, add
				// nothing but are still descended into.
				ValueReferenceType valueRefType = getDescribeElementById(type, subElemType.getAddCurrentElementToParentBy());
				if(valueRefType != null) {
					String mappedName = valueRefType.getMappedName();
					if(mappedName != null) {
						// getDescribeElementById only returns slash-prefixed references, so this
						// strip applies to each recorded name. Example: mappedName "/Part" with a
						// child named "Usage" and no mappedTagName records "Part" -> {"Usage"}.
						if(mappedName.startsWith("/")) {
							mappedName = mappedName.substring("/".length());
						}

						String tagName = subElemType.getMappedTagName();
						if(tagName == null) {
							tagName = subElemType.getName();
						}

						Set<String> tagNames = result.get(mappedName);
						if(tagNames == null) {
							tagNames = new HashSet<String>();
							result.put(mappedName, tagNames);
						}
						tagNames.add(tagName);
					}
				}
				// Recursion follows every child, so grandchildren attached by
				// addCurrentElementToParentBy are recorded under their own describe element.
				populateValidSubElementsMapping(type, result, subElemType);
			}
		}

	}

	/**
	 * Returns each top-level element name mapped to the tag value after "=" in its mappedTagName,
	 * cached per type, or per MethodContext with a customer mapping.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getElementNameMapping(String type) throws WTException {
		if(customerProvidesMapping()) {
			Map<String, String> elementNameMapping = (Map<String, String>)MethodContext.getContext().get("elementNameMapping");
			if(elementNameMapping == null) {
				elementNameMapping = getElementNameMappingFromMappingType(type);
				MethodContext.getContext().put("elementNameMapping", elementNameMapping);
			}
			return elementNameMapping;
		}

		Map<String, String> theElementNameMapping = ElementNameMapping.get(type);
		if(theElementNameMapping == null){
			try {
				elementNameMappingLock.lock();
				theElementNameMapping = ElementNameMapping.get(type);
				if(theElementNameMapping != null){
					return theElementNameMapping;
				}
				theElementNameMapping = getElementNameMappingFromMappingType(type);
				ElementNameMapping.put(type, theElementNameMapping);
			}finally{
				elementNameMappingLock.unlock();
			}
		}
		return theElementNameMapping;
	}

    /**
     * Same build as getElementNameMapping with keys and values swapped, cached separately but
     * under the shared elementNameMappingLock.
     */
    @SuppressWarnings("unchecked")
	public static Map<String, String> getElementNameReverseMapping(String type) throws WTException {
		if(customerProvidesMapping()) {
			Map<String, String> elementNameMapping = (Map<String, String>)MethodContext.getContext().get("elementNameReverseMapping");
			if(elementNameMapping == null) {
				elementNameMapping = getElementNameMappingFromMappingType(type, true);
				MethodContext.getContext().put("elementNameReverseMapping", elementNameMapping);
			}
			return elementNameMapping;
		}

		Map<String, String> theElementNameMapping = ElementNameReverseMapping.get(type);
		if(theElementNameMapping == null){
			try {
				elementNameMappingLock.lock();
				theElementNameMapping = ElementNameReverseMapping.get(type);
				if(theElementNameMapping != null){
					return theElementNameMapping;
				}
				theElementNameMapping = getElementNameMappingFromMappingType(type, true);
				ElementNameReverseMapping.put(type, theElementNameMapping);
			}finally{
				elementNameMappingLock.unlock();
			}
		}
		return theElementNameMapping;
	}


	 /**
	  * Keeps only reverse-map keys written as "startsWith(prefix)", rekeyed by the bare prefix:
	  * "startsWith(ABC)" maps to "ABC". With a customer mapping the map is rebuilt on each call
	  * and not cached. Otherwise the per-type cache is written under elementNameMappingLock, and
	  * concurrent first calls may each build a map.
	  */
	 public static Map<String, String> getElementNameReverseMappingForStartWith(
			String type) throws WTException {
		// The customer check is done once, so the same mode decides both the cache read and
		// whether the result is stored.
		boolean customer = customerProvidesMapping();
		Map<String, String> theElementNameMapping = customer ? null : ElementNameReverseMappingForStartWith
				.get(type);
		if (theElementNameMapping == null) {
			theElementNameMapping = new HashMap<String, String>();
			Map<String, String> wholeMapping = getElementNameReverseMapping(type);
			for (String key : wholeMapping.keySet()) {
				// Substring arithmetic: "startsWith(" is 11 characters, so for the 15-character
				// key "startsWith(ABC)" the kept range is index 11 up to 14. Keys of any other
				// form are dropped.
				if (key.startsWith("startsWith(")
						&& key.endsWith(")")) {
					String value = wholeMapping.get(key);
					theElementNameMapping
							.put(key.substring("startsWith(".length(),
									key.length() - ")".length()), value);
				}
			}
			if (!customer) {
				try {
					elementNameMappingLock.lock();
					ElementNameReverseMappingForStartWith.put(type,theElementNameMapping);
				} finally {
					elementNameMappingLock.unlock();
				}
			}
		}
		return theElementNameMapping;
	}

	private static Map<String, String> getElementNameMappingFromMappingType(String type) throws WTException {
		return getElementNameMappingFromMappingType(type, false);
	}

	/**
	 * Only top-level elements are read, and only those whose mappedTagName has an "=" after at
	 * least one character. Example: element "PartElem" with mappedTagName "Type=Part" gives
	 * "PartElem" -> "Part", or the inverse when reverse is true; "=X" and tags without "=" are
	 * skipped.
	 */
	private static Map<String, String> getElementNameMappingFromMappingType(String type, boolean reverse) throws WTException {
		Map<String, String> theElementNameMapping = new HashMap<String, String>();

		List<ElementType> elemTypes = getMappingType(type).getElementMapping().getElement();
		String mappedTagName;
		int index;
		String temp;
		for(ElementType elemType : elemTypes){
			mappedTagName = elemType.getMappedTagName();
			if(mappedTagName != null){
				index = mappedTagName.indexOf("=");
                if(index > 0){
					// Only the first "=" splits, so "a=b=c" yields "b=c".
					temp = mappedTagName.substring(index+"=".length());

					if(reverse){
						theElementNameMapping.put(temp, elemType.getName());
					}else{
						theElementNameMapping.put(elemType.getName(), temp);
					}
				}
			}
		}
		return theElementNameMapping;
	}

	/**
	 * Reads the idTag of the element mapping section; null only when no mapping tree was obtained.
	 */
	public static String getIdTagName(String type) throws WTException {
		MappingType mappingType = getMappingType(type);
		if(mappingType != null){
			return mappingType.getElementMapping().getIdTag();
		}else{
			return null;
		}
	}

	/**
	 * Reads the exportAllAttributes flag; a missing tree counts as false.
	 */
	public static boolean isExportAllAttributes(String type) throws WTException {
		MappingType mappingType = getMappingType(type);
		if(mappingType != null){
			return mappingType.getElementMapping().isExportAllAttributes();
		}else{
			return false;
		}
	}


	/**
	 * Returns the set of single-segment slash-prefixed mapped names among nested elements. It is
	 * cached per type after a containsKey check, so a stored empty set is still a hit.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getNeedMarshallFirstTagNames(String type) throws WTException {

		if(customerProvidesMapping()) {
			Set<String> marshallFirstElementNames = (Set<String>)MethodContext.getContext().get("marshallFirstElementNamesMapping");
			if(marshallFirstElementNames == null) {
				marshallFirstElementNames = getNeedMarshallFirstElementNamesMappingFromMappingType(type);
				MethodContext.getContext().put("marshallFirstElementNamesMapping", marshallFirstElementNames);
			}
			return marshallFirstElementNames;

		}


		if (MarshallFirstElementNamesMapping.containsKey(type)) {
			return MarshallFirstElementNamesMapping.get(type);
		}
		try {
			marshallFirstElementNamesMappingLock.lock();
			if (MarshallFirstElementNamesMapping.containsKey(type)) {
				return MarshallFirstElementNamesMapping.get(type);
			}
			Set<String> marshallFirstElementNames = getNeedMarshallFirstElementNamesMappingFromMappingType(type);
			MarshallFirstElementNamesMapping.put(type, marshallFirstElementNames);
			return marshallFirstElementNames;
		} finally {
			marshallFirstElementNamesMappingLock.unlock();
		}
	}

	/**
	 * Starts from the top-level elements, but the helper only inspects their children, so a
	 * top-level element's own mappedName is never collected.
	 */
	private static Set<String> getNeedMarshallFirstElementNamesMappingFromMappingType(
			String type) throws WTException {
		Set<String> marshallFirstElementNames = new HashSet<String>();
		ElementMappingType elemMapType = getMappingType(type).getElementMapping();
		List<ElementType> elemTypes = elemMapType.getElement();
		if (elemTypes != null && !elemTypes.isEmpty()) {
			for (ElementType elemType : elemTypes) {
				populateMarshallFirstElementNames(marshallFirstElementNames, elemType);
			}
		}
		return marshallFirstElementNames;
	}

	private static void populateMarshallFirstElementNames(Set<String> marshallFirstElementNames, ElementType elemType) {
		List<ElementType> subElemTypes = elemType.getElement();
		if (subElemTypes != null & !subElemTypes.isEmpty()) {
			for (ElementType subElemType : subElemTypes) {
				String mappedName = subElemType.getMappedName();
				if (mappedName != null
						&& mappedName.startsWith("/")) {
					String element = mappedName
							.substring("/".length());
					// Example: "/Part" adds "Part"; "/Part/Usage" has a second slash and is
					// skipped; "Part" without the leading slash is skipped.
					int idx = element.indexOf("/");
					if (idx < 0) {
						marshallFirstElementNames.add(element);
					}
				}
				// Descends whether or not this child matched.
				populateMarshallFirstElementNames(marshallFirstElementNames, subElemType);
			}
		}
	}

	public static String getRefTagName(String type) throws WTException {
		MappingType mappingType = getMappingType(type);
		if(mappingType != null){
			return mappingType.getElementMapping().getRefTag();
		}
		return null;
	}

	/**
	 * Reads rootTagName from the element mapping section; null when no tree was obtained.
	 */
	public static String getRootTagName(String type) throws WTException {
		MappingType mappingType = getMappingType(type);
		if(mappingType != null){
			return mappingType.getElementMapping().getRootTagName();
		}
		return null;
	}

	/**
	 * Collects the element mapping's required root attributes through
	 * JAXBUtil.getRequiredAttributes into a new list, so the caller gets an empty, modifiable list
	 * when no tree exists.
	 */
	public static List<String> getRootTagRequireAttributes(String type) throws WTException {
		List<String> attrs = new ArrayList<String>();
		MappingType mappingType = getMappingType(type);

		if(mappingType != null){
			attrs.addAll(JAXBUtil.getRequiredAttributes(type, mappingType.getElementMapping().getRequiredAttributes()));
		}
		return attrs;
	}

	@SuppressWarnings("unchecked")
	private static MappingType getMappingType(String mappingType) throws WTException {
		MappingType result = null;


		// Customer mode parses the file of the IXBCommonStreamer stored under userMappingFile and
		// keeps the tree under userMapping; the type argument is ignored there.
		if(customerProvidesMapping()) {

			result = (MappingType)MethodContext.getContext().get("userMapping");
			if(result == null) {
				IXBCommonStreamer userMappingFile = (IXBCommonStreamer)MethodContext.getContext().get("userMappingFile");
				try {
					// The stream is closed in finally, so a parse failure still releases the file.
					// Any failure, whether I/O or validation, becomes a WTException with the
					// MAPPING_FILE_IN_VALID message.
					FileInputStream fin = new FileInputStream(userMappingFile.getFile());
					try {
						result = getMappingTypeFromStream(fin);
					} finally {
						fin.close();
					}
					// Stored only after a successful parse, so a failed attempt is retried on the
					// next call in the same context.
					MethodContext.getContext().put("userMapping", result);
				} catch (Exception e) {
					throw new WTException(
							WTMessage.getLocalizedMessage(
									RESOURCE,
									"MAPPING_FILE_IN_VALID",
									new Object[] { e.toString() }));
				}
			}
			return result;
		}



		// Fast path for an already parsed type; the resource name is resolved through Multiformat
		// before taking the lock.
		if (MappingTypeCache.containsKey(mappingType)) {
			return MappingTypeCache.get(mappingType);
		}

		String resourceName = Multiformat.getMappingFile(mappingType);
        try {
            mappingTypeLock.lock();
            // Recheck under the lock so that concurrent first callers parse the resource only
            // once.
            if (MappingTypeCache.containsKey(mappingType)) {
                return MappingTypeCache.get(mappingType);
            }

            try {
                // Loaded from the class path; the stream is closed only when the resource was
                // found.
                InputStream in = Mapping.class.getClassLoader().getResourceAsStream(resourceName);
                try {
                    result = getMappingTypeFromStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (Exception e) {
                // The failure is printed and rethrown as a WTException; nothing is cached, so the
                // next call tries the resource again.
                e.printStackTrace();
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "MAPPING_FILE_IN_VALID", new Object[] { e.toString() }));
            }
            if (result != null) {
                MappingTypeCache.put(mappingType, result);
            }

        } finally {
            mappingTypeLock.unlock();
        }

        return result;

	}

	/**
	 * Each call creates a new unmarshaller and compiles mapping.xsd from the class path, so every
	 * mapping file is validated against that schema before the tree is returned.
	 */
	private static MappingType getMappingTypeFromStream(InputStream in) throws JAXBException, SAXException, XMLStreamException{
		Unmarshaller unMarshall = mappingCtx.createUnmarshaller();
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = sf.newSchema(Mapping.class.getClassLoader().getResource("wt/ixb/schema/ixbmapping/mapping.xsd"));
		unMarshall.setSchema(schema);

		// read without DTDs or external entities
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		// The root is unwrapped from its JAXBElement; a document whose root value is not a
		// MappingType fails with ClassCastException.
		return (MappingType)((JAXBElement<?>)unMarshall.unmarshal(xif.createXMLStreamReader(in))).getValue();
	}

	/**
	 * The attribute getters below share one pattern: resolve the element's attribute map through
	 * getAttributeMapByElementName, look up attrName, then read one property. Here the result is
	 * null when the element map, the attribute or its mappedName is missing.
	 */
	public static String getMappedAttributeValue(String mappingType, String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null) && (attrType.getMappedName() != null)){
				return attrType.getMappedName();
			}
		}

		return null;
	}

	/**
	 * Returns an empty modifiable list instead of null when nothing is declared, so callers can
	 * iterate directly.
	 */
	public static List<String> getMappedAttributeRequiredAttributes(String mappingType, String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null) && (attrType.getRequiredAttributes() != null)){
				return JAXBUtil.getRequiredAttributes(mappingType, attrType.getRequiredAttributes());
			}
		}

		return new ArrayList<String>();
	}

	/**
	 * Same lookup as above, but reads the requiredAttributesForParent list.
	 */
	public static List<String> getMappedAttributeRequiredAttributesForParent(String mappingType, String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null) && (attrType.getRequiredAttributesForParent() != null)){
				return JAXBUtil.getRequiredAttributes(mappingType, attrType.getRequiredAttributesForParent());
			}
		}

		return new ArrayList<String>();
	}

	/**
	 * Returns the attribute's raw addCurrentElementToParentBy; it is not expanded through value
	 * references here.
	 */
	public static String getMappedAttributeAddToParentBy(String mappingType,String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null) && (attrType.getAddCurrentElementToParentBy()) != null){
				return attrType.getAddCurrentElementToParentBy();
			}
		}

		return null;
	}

	/**
	 * True when the attribute is declared for the element at all, whatever its properties.
	 */
	public static boolean hasMappedAttributeValue(String mappingType, String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null){
				return true;
			}
		}

		return false;
	}

	/**
	 * Delegates to getMappedAttributeValue with the same arguments.
	 */
	public static String getMappedAttributeForGetValue(String mappingType, String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		return getMappedAttributeValue(mappingType, elementName, parentName, attrName, valueMapKey);
	}

	public static String getMappedAttributeIdentifierValue(String mappingType, String elementName, String parentName, String attrName, String valueMapKey) throws WTException{
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null) && (attrType.getIdentifier()) != null){
				return attrType.getIdentifier();
			}
		}

		return null;
	}


	/**
	 * Returns connectReference without testing it first, so null covers both a missing attribute
	 * and an unset property.
	 */
	public static String getMappedRefObjectValue(String mappingType,String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null){
				return attrType.getConnectReference();
			}
		}

		return null;
	}

	public static String getMappedReferenceToValue(String mappingType,String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null){
				return attrType.getReferenceTo();
			}
		}

		return null;
	}

	/**
	 * Returns the constant even when it is blank; getMappedConstantAttributeValues filters blanks
	 * instead.
	 */
	public static String getMappedConstantAttributeValue(String mappingType,String elementName, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null) && (attrType.getValue() != null)){
				return attrType.getValue();
			}
		}

		return null;
	}

	/**
	 * The index is boxed, so null tells an unset index apart from zero.
	 */
	public static Integer getMappedAttributeIndexValue(String mappingType,String elementName, String parentName, String attrName, String valueMapKey) throws WTException{
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null) && (attrType.getIndex() != null)){
				return attrType.getIndex();
			}
		}
		return null;
	}

	/**
	 * Exceptions of the attribute keyed by their value. Entries with a null value are dropped, and
	 * a later duplicate value replaces an earlier one; the result is a new map, empty rather than
	 * null.
	 */
	public static Map<String,AttributeValueMapType> getAttributeValueMap(String mappingType, String elementName, String parentName, String attrName, String valueMapKey) throws WTException{
		Map<String, AttributeValueMapType> result = new HashMap<String, AttributeValueMapType>();
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null && attrType.getExceptions() != null){
				List<AttributeValueMapType> valueMap = attrType.getExceptions();
				if(valueMap != null){
					for(AttributeValueMapType valueType : valueMap){
						if(valueType.getValue() != null){
							result.put(valueType.getValue(), valueType);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Gathers, for one element, the parents named by addCurrentElementToParentBy on each attribute
	 * and each attribute exception, each expanded through
	 * getAddCurrentElmentToParentByFromValueReference into all its possible types.
	 */
	public static Set<String> getAllAddToParentAttributesForElement(
			String mappingType, String name, String parentName)
			throws WTException {
		Set<String> result = new HashSet<String>();
		ElementType elemType = getElementType(mappingType, name, parentName);
		if (elemType != null) {
			setAddToParentAttributes(mappingType, result, elemType);
		}
		return result;
	}

	private static void setAddToParentAttributes(String mappingType,
			Set<String> result, ElementType elemType) throws WTException {
		List<AttributeType> attrTypes = elemType.getAttribute();
		if (attrTypes != null) {
			for (AttributeType attrType : attrTypes) {
				updateSetOfAddCurrentElementToParentBy(mappingType,
						attrType.getAddCurrentElementToParentBy(), result);

				List<AttributeValueMapType> exceptions = attrType
						.getExceptions();
				if (exceptions != null) {
					for (AttributeValueMapType exception : exceptions) {
						updateSetOfAddCurrentElementToParentBy(mappingType,
								exception.getAddCurrentElementToParentBy(),
								result);
					}
				}
			}
		}

	}

	/**
	 * Example: a value "r" naming a value reference with type "/A" and one exception of type "/B"
	 * adds "/A" and "/B". A value that names no reference, or a reference without exceptions, adds
	 * itself.
	 */
	private static void updateSetOfAddCurrentElementToParentBy(
			String mappingType, String addCurrentElementToParentBy,
			Set<String> result) throws WTException {
		if (addCurrentElementToParentBy != null) {
			String[] parentArray = getAddCurrentElmentToParentByFromValueReference(
					mappingType, addCurrentElementToParentBy);
			for (String parent : parentArray) {
				result.add(parent);
			}
		}
	}

	/**
	 * Reads the append flag; an undeclared attribute counts as not appended.
	 */
	public static boolean needAppend(String mappingType,String elementName, String parentName, String attrName, String valueMapKey) throws WTException{
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if((attrType != null)){
				return attrType.isAppend();
			}
		}
		return false;
	}

	/**
	 * Keys are tried in order. With name null: "parent.valueMapKey", then "parent". Otherwise:
	 * "name.valueMapKey.parent", then "name.parent". Example: name "E", parentName "C",
	 * valueMapKey "v" tries "E.v.C" (child C of exception v of E) before "E.C". A null valueMapKey
	 * skips the first try, and a miss returns null.
	 */
	private static Map<String, AttributeType> getAttributeMapByElementName(String name,
    		          String parentName,
                      Map<String, Map<String, AttributeType>> attributesMapMap,
                      String valueMapKey){
		Map<String, AttributeType> attributesMap = null;
    	if(name == null){
    		if(valueMapKey != null){
    			attributesMap = attributesMapMap.get(JAXBUtil.concatString(parentName , "." , valueMapKey));
    		}

    		if(attributesMap == null){
    			attributesMap = attributesMapMap.get(parentName);
    		}
    	}else{
    		if(valueMapKey != null){
    			attributesMap = attributesMapMap.get(JAXBUtil.concatString(name , "." , valueMapKey ,"." , parentName));
    		}

    		if(attributesMap == null){
    			attributesMap = attributesMapMap.get(JAXBUtil.concatString(name , "." , parentName));
    		}

    	}

    	return attributesMap;
    }

	/**
	 * Reads reuse from the child element parentName under container key elementName; false when
	 * either level is missing.
	 */
	public static boolean isReuseExist(String mappingType, String elementName,
			String parentName) throws WTException {
		Map<String, ElementType> elementMap = getElementMappingByType(mappingType).get(elementName);
		if(elementMap != null){
			ElementType elemType = elementMap.get(parentName);
			if(elemType != null){
				return elemType.isReuse();
			}
		}

		return false;
	}

	/**
	 * Returns the addToElement of the attribute, or null when the attribute or the element map is
	 * missing.
	 */
	public static String getAddToElementAttribute(String mappingType,
			String elementName, String parentName, String attrName,
			String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null){
				return attrType.getAddToElement();
			}
		}

		return null;
	}

	/**
	 * Returns the negation of the attribute's reuse flag, but false when the attribute is not
	 * declared, so a missing attribute is reported as not multiple.
	 */
	public static boolean isMultiple(String mappingType, String elementName,
			String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null){
				return !attrType.isReuse();
			}
		}

		return false;
	}

	public static boolean isUseParentObject(String mappingType, String elementName,
			String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null){
				return attrType.isUseParentObject();
			}
		}

		return false;
	}

	/**
	 * Separator string declared on the attribute; null when unset or undeclared.
	 */
	public static String getSeperator(String mappingType, String elementName,
			String parentName, String attrName, String valueMapKey) throws WTException {

		Map<String, AttributeType> attributesMap = null;
		attributesMap = getAttributeMapByElementName(elementName, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null && (attrType.getSeperator() != null)){
				return attrType.getSeperator();
			}
		}

		return null;
	}

	/**
	 * attrName is used here as a container path key into ElementMapping, and elementName as the
	 * child within it; "attrName.valueMapKey" is tried before "attrName". With attrName null,
	 * elementName is matched among top-level elements. A null valueMapKey, or an element without
	 * exceptions, then gives the element's own default, while a valueMapKey matching no exception
	 * gives null.
	 */
	public static String getDefaultMappedElementNameForAttributes(
			String mappingType, String attrName, String elementName,
			String valueMapKey) throws WTException {
		Map<String, Map<String, ElementType>> elementTypeMap = getElementMappingByType(mappingType);
		Map<String, ElementType> elemMap = null;

		if(attrName != null){
			if(valueMapKey != null){
				elemMap = elementTypeMap.get(JAXBUtil.concatString(attrName, ".", valueMapKey));
			}

			if(elemMap == null){
				elemMap = elementTypeMap.get(attrName);
			}

			if(elemMap != null){
				ElementType elemType = elemMap.get(elementName);
				if(elemType != null){
					return elemType.getDefaultMappedNameForAttributes();
				}
			}
		}else{
			ElementType elemType = getElementType(mappingType, attrName, elementName);
			if(elemType != null){
				if(valueMapKey == null){
					return elemType.getDefaultMappedNameForAttributes();
				}else{
					List<ElementExceptionsType> exceptions = elemType.getExceptions();
					if(!exceptions.isEmpty()){
						for(ElementExceptionsType exception : exceptions){
							if(exception.getValue().equals(valueMapKey)){
								return exception.getDefaultMappedNameForAttributes();
							}
						}
					}else{
						return elemType.getDefaultMappedNameForAttributes();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Linear scan of top-level elements comparing mappedName exactly, leading slash included; the
	 * first match wins.
	 */
	public static String getDefaultMappedElementNameForLinkElement(
			String type, String mappedName) throws WTException {
		MappingType mappingType = getMappingType(type);
		List<ElementType> elemTypes = mappingType.getElementMapping().getElement();
		for(ElementType elemType : elemTypes){
			String mappedNameFromMapping = elemType.getMappedName();
			if(mappedNameFromMapping != null && mappedNameFromMapping.equals(mappedName)){
				return elemType.getDefaultMappedNameForAttributes();
			}
		}
		return null;
	}

	/**
	 * Blank constants are dropped. Composite "child/attribute" entries that initAttributeMapping
	 * merges into a parent's map are walked too, so those keys can appear alongside plain
	 * attribute names.
	 */
	public static Map<String, String> getMappedConstantAttributeValues(String mappingType, String name, String parentName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributeMap = getAttributeMapByElementName(name, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		Map<String, String> result = new HashMap<String, String>();

		if(attributeMap != null){
			for(Map.Entry<String, AttributeType> entry : attributeMap.entrySet()){
				AttributeType attrType = entry.getValue();
				String value = attrType.getValue();
				if(!isEmpty(value)){
					result.put(entry.getKey(), value);
				}
			}
		}

		return result;
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	private static boolean isEmpty(String value) {
		if(value == null || value.trim().length() == 0){
			return true;
		}
		return false;
	}

	/**
	 * Returns the key set of the cached attribute map itself, a view backed by that map, so
	 * removing from it would change the cache; null when the element has no attribute map.
	 */
	public static Collection<String> getAllMappedAttributeValue(
			String mappingType, String name, String parentName,
			String valueMapKey) throws WTException {
		Map<String, AttributeType> attributeMap = getAttributeMapByElementName(name, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributeMap != null){
			return attributeMap.keySet();
		}
		return null;
	}

	/**
	 * Keeps only attributes flagged useForReuse, in the cached map's iteration order; an empty
	 * list when the element has none.
	 */
	public static List<String> getAllMappedAttributeValueForFind(
			String mappingType, String name, String parentName,
			String valueMapKey) throws WTException {
		List<String> result = new ArrayList<String>();
		Map<String, AttributeType> attributeMap = getAttributeMapByElementName(name, parentName, getAttributeMappingByType(mappingType), valueMapKey);
		if(attributeMap != null){
            for(String attr : attributeMap.keySet()){
            	if(attributeMap.get(attr).isUseForReuse()){
            		result.add(attr);
            	}
            }
		}
		return result;
	}

	/**
	 * Child element names under the container path key name, again a view of the cached map; null
	 * when that key has no children recorded.
	 */
	public static Collection<String> getAllMappedElementValue(
			String mappingType, String name) throws WTException {
		Map<String, ElementType> elementMap = getElementMappingByType(mappingType).get(name);
		if(elementMap != null){
			return elementMap.keySet();
		}
		return null;
	}

	public static String getMappedElementValue(String mappingType,
			String name, String parentName) throws WTException {
		ElementType elemType = getElementType(mappingType, name, parentName);
		if(elemType != null){
			return elemType.getMappedName();
		}
		return null;
	}

	public static String getMappedTagName(String mappingType, String name,
			String parentName) throws WTException {
		ElementType elemType = getElementType(mappingType, name, parentName);
		if(elemType != null){
			return elemType.getMappedTagName();
		}
		return null;
	}

	/**
	 * Returns the first entry of the expanded array; for a typed element whose value reference has
	 * exceptions, that is the reference's default type.
	 */
	public static String getAddCurrentElementToParentByType(String mappingType,
			String name, String parentName) throws WTException {
		String[] returnType = getAllAddCurrentElementToParentByType(
				mappingType, name, parentName);
		if (returnType != null) {
			return returnType[0];
		}
		return null;
	}

	/**
	 * With name null, parentName is matched by name among top-level elements only, and the first
	 * match wins. Otherwise name is a container path key from ElementMapping and parentName is the
	 * child inside it; null when either is missing.
	 */
	public static ElementType getElementType(String mappingType, String name,
			String parentName) throws WTException {
		ElementType elemType = null;
		Map<String, Map<String, ElementType>> elementTypeMap = getElementMappingByType(mappingType);

		if(name == null){
			List<ElementType> elemTypes = getMappingType(mappingType).getElementMapping().getElement();
			for(ElementType elemType_ : elemTypes){
				if(elemType_.getName().equals(parentName)){
					return elemType_;
				}
			}
		}else{
			Map<String, ElementType> elementMap = elementTypeMap.get(name);
			if(elementMap != null){
				elemType = elementMap.get(parentName);
			}
		}
		return elemType;
	}

	/**
	 * Starts with the element's raw addCurrentElementToParentBy, which is expanded only when the
	 * element has a non-blank first type part. Example: value "r", type "A,B", and reference "r"
	 * with type "/X" and exception types "/Y" and "/Z" give ["/X", "/Y", "/Z"]. A null value with
	 * a type gives null.
	 */
	public static String[] getAllAddCurrentElementToParentByType(
			String mappingType, String name, String parentName) throws WTException {
		String[] returnType = null;

		ElementType elemType = getElementType(mappingType, name, parentName);
		if(elemType != null){
			returnType = new String[1];
			returnType[0] = elemType.getAddCurrentElementToParentBy();

			String result = getMappedElementTypeAttribute(elemType);
			if ((result != null) && (!"".equals(result.trim()))) {
				returnType = getAddCurrentElmentToParentByFromValueReference(
						mappingType, returnType[0]);
			}

		}

		return returnType;
	}

	/**
	 * Returns null for a null input. When the named value reference has exceptions, it returns the
	 * default type followed by each exception type; otherwise a one-entry array holding the input
	 * unchanged, so a reference without exceptions is not replaced by its type.
	 */
	public static String[] getAddCurrentElmentToParentByFromValueReference(
			String type, String addCurrentElementToParentBy) throws WTException {
		String[] returnType = null;

		if (addCurrentElementToParentBy == null) {
			return returnType;
		}

		ValueReferenceType valueRefType = getValueReferenceTypeByName(type,
				addCurrentElementToParentBy);
		if (valueRefType != null) {
			List<ValueReferenceExceptionsType> listExceptions = valueRefType
					.getExceptions();
			if (!listExceptions.isEmpty()) {
				// Exceptions keep their list order after the default type at index 0.
				returnType = new String[listExceptions.size() + 1];
				int i = 0;
				returnType[i] = valueRefType.getType();
				i++;
				for (Iterator<ValueReferenceExceptionsType> iter = listExceptions
						.iterator(); iter.hasNext();) {
					returnType[i] = (iter.next()).getType();
					i++;
				}
			}
		}

		if (returnType == null) {
			returnType = new String[1];
			returnType[0] = addCurrentElementToParentBy;

		}
		return returnType;
	}

	public static String getAddCurrentElementToParentByTypeBasedOnValue(
			String mappingType, String name, String parentName, String value)
			throws WTException {

		getElementMappingByType(mappingType);
		String returnType = null;

		// An element that cannot be found leaves a null name, and the overload below then yields
		// null for it.
		ElementType elemType = getElementType(mappingType, name, parentName);
		if(elemType != null){
			returnType = elemType.getAddCurrentElementToParentBy();
		}

		returnType = getAddCurrentElementToParentByTypeBasedOnValue(
				mappingType, returnType, value);

		return returnType;
	}

	/**
	 * Example: reference "r" with type "/A" and an exception {value "v1", type "/B"}: value "v1"
	 * gives "/B", and any other value gives "/A". Without the reference, or when it has no
	 * exceptions, the input name comes back unchanged.
	 */
	public static String getAddCurrentElementToParentByTypeBasedOnValue(
			String type, String addCurrentElementToParentBy, String value)
			throws WTException {
		String returnType = addCurrentElementToParentBy;
		ValueReferenceType valueRefType = getValueReferenceTypeByName(type,
				addCurrentElementToParentBy);
		if (valueRefType != null) {
			Map<String, ValueReferenceExceptionsType> valueRefMap = getValueReferenceExceptionByName(
					type, addCurrentElementToParentBy);
			if (!valueRefMap.isEmpty()) {
				returnType = valueRefType.getType();
				ValueReferenceExceptionsType valueException = valueRefMap.get(value);
				if(valueException != null) {
					returnType = valueException.getType();
				}
			}
		}
		return returnType;
	}

	/**
	 * Reads connectReference from the element found by getElementType; null when the element is
	 * missing.
	 */
	public static String getConnectReferenceByType(String type, String name,
			String parentName) throws WTException {
		ElementType elemType = getElementType(type, name, parentName);
		if(elemType != null){
			return elemType.getConnectReference();
		}
		return null;
	}

	/**
	 * With valueMapKey set, only a matching exception's required attributes are returned; no match
	 * gives an empty list, not the element's own list.
	 */
	public static List<String> getMappedElementRequiredAttributes(String mappingType,
			String name, String parentName, String valueMapKey) throws WTException {
		ElementType elemType = getElementType(mappingType, name, parentName);
		if(elemType != null){
			if(valueMapKey == null){
				return JAXBUtil.getRequiredAttributes(mappingType, elemType.getRequiredAttributes());
			}else{
				List<ElementExceptionsType> exceptions = elemType.getExceptions();
				for(ElementExceptionsType exception : exceptions){
					if(exception.getValue().equals(valueMapKey)){
						return JAXBUtil.getRequiredAttributes(mappingType, exception.getRequiredAttributes());
					}
				}
			}
		}

		return new ArrayList<String>();
	}

	public static String getMappedElementTypeAttribute(String mappingType,
			String name, String parentName) throws WTException {
		ElementType elemType = getElementType(mappingType, name, parentName);
		return getMappedElementTypeAttribute(elemType);
	}

	/**
	 * Takes the text before the first comma without trimming: "Part,Doc" gives "Part".
	 */
	public static String getMappedElementTypeAttribute(ElementType elemType)
			throws WTException {
		if (elemType != null) {
			return elemType.getType() == null ? null : elemType.getType().split(",")[0];
		}
		return null;
	}

	/**
	 * Returns the whole comma-separated type string, unlike the single-part variant above.
	 */
	public static String getMappedElementTypeAttributes(String mappingType,
			String name, String parentName) throws WTException {
		ElementType elemType = getElementType(mappingType, name, parentName);
		if(elemType != null){
			return elemType.getType();
		}
		return null;
	}

	/**
	 * Reads the multiValued flag; an undeclared attribute counts as single-valued.
	 */
	public static boolean isMultiValuedAttribute(String mappingType, String name, String parentName, String attrName, String valueMapKey) throws WTException {
		Map<String, AttributeType> attributesMap = getAttributeMapByElementName(name, parentName, getAttributeMappingByType(mappingType), valueMapKey);

		if(attributesMap != null){
			AttributeType attrType = attributesMap.get(attrName);
			if(attrType != null){
				return attrType.isMultiValued();
			}
		}
		return false;
	}

	/**
	 * Returns the part of mappedTagName before the first "=": "Type=Part" gives "Type". A tag
	 * without "=", or one starting with it, is returned whole.
	 */
	public static String getMappedElementNameForTagAttribute(
			String mappingType, String name, String parentName)
			throws WTException {
		ElementType elemType = getElementType(mappingType, name, parentName);
		String result = null;
		if(elemType != null){
			result = elemType.getMappedTagName();
		}

		if(result != null){
			int index = result.indexOf("=");
			if(index > 0){
				result = result.substring(0,index);
			}
			return result;
		}

		return null;
	}

	/**
	 * With name null the top-level elements are used; otherwise the children under container key
	 * name, or none when that key is unknown.
	 */
	public static Map<String, String> getMappedElementParentToTageNameMap(
			String mappingType,	String name) throws WTException {
		List<ElementType> elemTypes = new ArrayList<ElementType>();
		if(name == null){
			elemTypes = getMappingType(mappingType).getElementMapping().getElement();
		}else{
			Map<String, ElementType> elemMap = getElementMappingByType(mappingType).get(name);
			if(elemMap != null){ 
				elemTypes = new ArrayList<ElementType>(elemMap.values());
			}
		}
		return getImportContextListFromElements(elemTypes);
	}

	/**
	 * Each comma-separated, trimmed entry of importContext maps to the element's name. Example:
	 * "A, B" makes both "A" and "B" point at the element; a later element with the same entry
	 * replaces it.
	 */
	private static Map<String, String> getImportContextListFromElements(
			List<ElementType> elemTypes) {
		Map<String, String> result = new HashMap<String, String>();
		for(ElementType elemType : elemTypes) {
			String importContext = elemType.getImportContext();
			if(importContext != null) {
				String[] strArr = importContext.split(",");
				for(int i = 0; i < strArr.length; ++i) {
					result.put(strArr[i].trim(), elemType.getName());
				}
			}
		}
		return result;
	}

	/**
	 * Sorted set of the names that top-level elements map to, with leading slashes dropped and
	 * value references expanded; cached per type with containsKey checks.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getAllRootMappedElementNames(
			String type) throws WTException {

		if(customerProvidesMapping()) {
			Set<String> names = (Set<String>)MethodContext.getContext().get("rootMappedElementNamesMapping");
			if(names == null) {
				names = getRootMappedElementNamesMappingFromMappingType(type);
				MethodContext.getContext().put("rootMappedElementNamesMapping", names);
			}
			return names;
		}


		if (RootMappedElementNamesMapping.containsKey(type)) {
			return RootMappedElementNamesMapping.get(type);
		}

		try {
			rootMappedElementNamesMappingLock.lock();
			if (RootMappedElementNamesMapping.containsKey(type)) {
				return RootMappedElementNamesMapping.get(type);
			}

			Set<String> mappedNames = getRootMappedElementNamesMappingFromMappingType(type);
			RootMappedElementNamesMapping.put(type, mappedNames);
			return mappedNames;
		} finally {
			rootMappedElementNamesMappingLock.unlock();
		}
	}

	/**
	 * A mappedName that names a value reference contributes the reference's type and exception
	 * types instead of itself. Example: a plain "/Part" adds "Part"; "r" with type "/A" and
	 * exception type "/B" adds "A" and "B".
	 */
	private static Set<String> getRootMappedElementNamesMappingFromMappingType(String type) throws WTException {
		Set<String> mappedNames = new TreeSet<String>();
		List<ElementType> elementTypes = getMappingType(type).getElementMapping().getElement();
		for (ElementType elemType : elementTypes) {
			String mappedName = elemType.getMappedName();
			if (mappedName != null) {
				ValueReferenceType valueRefType = getValueReferenceTypeByName(
						type, mappedName);
				if (valueRefType == null) {
					if (mappedName.startsWith("/")) {
						mappedName = mappedName.substring("/".length());
					}
					mappedNames.add(mappedName);
				} else {
					Set<String> valueRefMappedName = getRootMappedElementNamesMappingFromValueReference(valueRefType);
					mappedNames.addAll(valueRefMappedName);
				}
			}
		}
		return mappedNames;
	}

	/**
	 * Each type loses one leading slash; duplicates collapse in the sorted set.
	 */
	private static Set<String> getRootMappedElementNamesMappingFromValueReference(
			ValueReferenceType valueRefType) {
		Set<String> mappedNames = new TreeSet<String>();

		String mappedName = valueRefType.getType();
		if (mappedName.startsWith("/")) {
			mappedName = mappedName.substring("/".length());
		}

		mappedNames.add(mappedName);

		for (ValueReferenceExceptionsType exceptionType : valueRefType.getExceptions()) {
			mappedName = exceptionType.getType();
			if (mappedName.startsWith("/")) {
				mappedName = mappedName.substring("/".length());
			}
			mappedNames.add(mappedName);
		}

		return mappedNames;
	}

	/**
	 * Names of the top-level elements, cached like the other root sets.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getAllRootElementNames(
			String type) throws WTException {

		if(customerProvidesMapping()) {
			Set<String> result = (Set<String>)MethodContext.getContext().get("rootElementNamesMapping");
			if(result == null) {
				result = getRootElementNamesMappingFromMappingType(type);
				MethodContext.getContext().put("rootElementNamesMapping", result);
			}
			return result;
		}


		if (RootElementNamesMapping.containsKey(type)) {
			return RootElementNamesMapping.get(type);
		}

		try {
			rootElementNamesMappingLock.lock();
			if (RootElementNamesMapping.containsKey(type)) {
				return RootElementNamesMapping.get(type);
			}

			Set<String> rootElements = getRootElementNamesMappingFromMappingType(type);
			RootElementNamesMapping.put(type, rootElements);
			return rootElements;
		} finally {
			rootElementNamesMappingLock.unlock();
		}
	}

	private static Set<String> getRootElementNamesMappingFromMappingType(
			String type) throws WTException {
		Set<String> rootNames = new HashSet<String>();
		List<ElementType> elemTypes = getMappingType(type).getElementMapping()
				.getElement();
		for (ElementType elemType : elemTypes) {
			rootNames.add(elemType.getName());
		}
		return rootNames;
	}

	/**
	 * Top-level element names that isLink classifies as links.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getAllRootLinkElementNames(
			String type) throws WTException {

		if(customerProvidesMapping()) {

			Set<String> rootLinkElementsName = (Set<String>)MethodContext.getContext().get("rootLinkElementNamesMapping");
			if(rootLinkElementsName == null) {
				rootLinkElementsName = getRootLinkElementNamesMappingFromMappingType(type);
				MethodContext.getContext().put("rootLinkElementNamesMapping", rootLinkElementsName);
			}
			return rootLinkElementsName;
		}




		if (RootLinkElementNamesMapping.containsKey(type)) {
			return RootLinkElementNamesMapping.get(type);
		}

		try {
			rootLinkElementNamesMappingLock.lock();
			if (RootLinkElementNamesMapping.containsKey(type)) {
				return RootLinkElementNamesMapping.get(type);
			}

			Set<String> rootLinkElementsName = getRootLinkElementNamesMappingFromMappingType(type);
			RootLinkElementNamesMapping.put(type, rootLinkElementsName);
			return rootLinkElementsName;
		} finally {
			rootLinkElementNamesMappingLock.unlock();
		}
	}

	/**
	 * Mode switch for the cached views: when the current MethodContext holds a userMappingFile,
	 * getters use context-held maps instead of the static ones.
	 */
	private static boolean customerProvidesMapping() {
		return MethodContext.getContext().get("userMappingFile") != null;
	}

	private static Set<String> getRootLinkElementNamesMappingFromMappingType(
			String type) throws WTException {
		Set<String> rootLinkNames = new HashSet<String>();
		List<ElementType> elemTypes = getMappingType(type).getElementMapping()
				.getElement();
		for (ElementType elemType : elemTypes) {
			if (isLink(elemType)) {
				rootLinkNames.add(elemType.getName());
			}
		}
		return rootLinkNames;
	}

	/**
	 * An element is a link when any of its attributes has a referenceTo, or when any nested
	 * element, directly or inside an exception, is a link. Attributes declared on the exceptions
	 * themselves are not examined.
	 */
	private static boolean isLink(ElementType elemType) {
		List<AttributeType> attrTypes = elemType.getAttribute();
		if (attrTypes != null && !attrTypes.isEmpty()) {
			for (AttributeType attrType : attrTypes) {
				if (attrType.getReferenceTo() != null) {
					return true;
				}
			}
		}

		List<ElementType> embededTypes = elemType.getElement();
		if (embededTypes != null) {
			for (ElementType embededType : embededTypes) {
				if (isLink(embededType)) {
					return true;
				}
			}
		}

		List<ElementExceptionsType> exceptions = elemType.getExceptions();
		if (exceptions != null) {
			for (ElementExceptionsType exception : exceptions) {
				embededTypes = exception.getElement();
				if (embededTypes != null) {
					for (ElementType embededType : embededTypes) {
						if (isLink(embededType)) {
							return true;
						}
					}
				}
			}

		}

		return false;
	}

	@SuppressWarnings("unchecked")
	public static Set<String> getAllDescribeElementNames(
			String type) throws WTException {

		if(customerProvidesMapping()) {
			Set<String> describeElementNames = (Set<String>)MethodContext.getContext().get("describeElementNamesMapping");
			if(describeElementNames == null) {
				describeElementNames = getDescribeElementNamesMappingFromMappingType(type);
				MethodContext.getContext().put("describeElementNamesMapping", describeElementNames);
			}
			return describeElementNames;
		}




		if (DescribeElementNamesMapping.containsKey(type)) {
			return DescribeElementNamesMapping.get(type);
		}

		try {
			describeElementNamesMappingLock.lock();
			if (DescribeElementNamesMapping.containsKey(type)) {
				return DescribeElementNamesMapping.get(type);
			}

			Set<String> describeElementNames = getDescribeElementNamesMappingFromMappingType(type);
			DescribeElementNamesMapping.put(type, describeElementNames);
			return describeElementNames;
		} finally {
			describeElementNamesMappingLock.unlock();
		}
	}

	/**
	 * Slash-prefixed mapped names of value references with the slash removed; references without a
	 * leading slash are left out.
	 */
	private static Set<String> getDescribeElementNamesMappingFromMappingType(
			String type) throws WTException {
		Set<String> describeElementNames = new HashSet<String>();
		ValueReferenceMappingType valueRefMappingType = getMappingType(type)
				.getValueReferenceMapping();
		if (valueRefMappingType != null) {
			List<ValueReferenceType> refTypes = valueRefMappingType
					.getValueReference();
			for (ValueReferenceType refType : refTypes) {
				String mappedName = refType.getMappedName();
				if (mappedName != null
						&& mappedName
								.startsWith("/")) {
					describeElementNames.add(mappedName
							.substring("/".length()));
				}
			}
		}
		return describeElementNames;
	}

	/**
	 * Groups slash-prefixed value references by their mappedName without the slash. A reference
	 * whose refAttribute chain equals that of one already in the group is dropped, so list order
	 * follows the document and the first such reference is kept.
	 */
	private static Map<String, List<ValueReferenceType>> getDescribeElementMapFromMappingType(
			String type) throws WTException {
		Map<String, List<ValueReferenceType>> describeElementMap = new HashMap<String, List<ValueReferenceType>>();
		ValueReferenceMappingType valueRefMappingType = getMappingType(type)
				.getValueReferenceMapping();
		if (valueRefMappingType != null) {
			List<ValueReferenceType> refTypes = valueRefMappingType
					.getValueReference();
			for (ValueReferenceType refType : refTypes) {
				String mappedName = refType.getMappedName();

				if (mappedName != null
						&& mappedName
								.startsWith("/")) {
					String root = mappedName
							.substring(("/".length()));
					List<ValueReferenceType> valueList = describeElementMap
							.get(root);
					if (valueList == null) {
						valueList = new ArrayList<ValueReferenceType>();
						describeElementMap.put(root, valueList);
					}

					// Ensure only add one valuereferencetype that has the
					// same refAttributes
					boolean isContain = false;
					for (ValueReferenceType valueRefType : valueList) {
						if (getAllRefAttributes(valueRefType).equals(
								getAllRefAttributes(refType))) {
							isContain = true;
							break;
						}
					}

					if (!isContain) {
						valueList.add(refType);
					}
				}
			}
		}
		return describeElementMap;
	}

	/**
	 * Builds refAttribute followed by each sub-reference's refAttribute, joined with ":", stopping
	 * at the first sub-reference without one. Example: "id" with subs "a", "b", none, "c" gives
	 * "id:a:b".
	 */
	private static String getAllRefAttributes(ValueReferenceType refType) {
		StringBuilder sb = new StringBuilder(refType.getRefAttribute());
		for (SubValueReferenceType subRef : refType.getSubValueReference()) {
			if (subRef.getRefAttribute() == null) {
				break;
			}
			sb.append(":").append(subRef.getRefAttribute());
		}
		return sb.toString();
	}

	/**
	 * Returns the cached list itself, or null when name is not a slash-stripped describe element
	 * name.
	 */
	public static List<ValueReferenceType> getDescribeElementsByName(
			String type, String name) throws WTException {
		if (customerProvidesMapping()) {
			@SuppressWarnings("unchecked")
			Map<String, List<ValueReferenceType>> map = (Map<String, List<ValueReferenceType>>) MethodContext
					.getContext().get("describeElementNameMapping");
			if (map == null) {
				map = getDescribeElementMapFromMappingType(type);
				MethodContext.getContext().put("describeElementNameMapping", map);
			}

			return map.get(name);

		}

		Map<String, List<ValueReferenceType>> describeElementMap = DescribeElementNameMapping.get(type);
		if (describeElementMap == null) {
			try {
				describeElementNameMappingLock.lock();
				describeElementMap = DescribeElementNameMapping.get(type);

				if (describeElementMap != null) {
					return describeElementMap.get(name);
				}

				describeElementMap = getDescribeElementMapFromMappingType(type);
				DescribeElementNameMapping.put(type, describeElementMap);
			} finally {
				describeElementNameMappingLock.unlock();
			}

		}

		// find whether the specified describeElementByName exists or not
		return describeElementMap.get(name);

	}

	/**
	 * Looks up by value reference name among slash-prefixed references only, so a non-prefixed
	 * reference of that name gives null.
	 */
	public static ValueReferenceType getDescribeElementById(String type,
			String id) throws WTException {
		if (customerProvidesMapping()) {
			@SuppressWarnings("unchecked")
			Map<String, ValueReferenceType> map = (Map<String, ValueReferenceType>) MethodContext
					.getContext().get("describeElementMapping");
			if (map == null) {
				map = getDescribeElementMappingFromMappingType(type);
				MethodContext.getContext().put("describeElementMapping",
						map);
			}

			return map.get(id);

		}

		Map<String, ValueReferenceType> describeElementMap = DescribeElementMapping
				.get(type);
		if (describeElementMap == null) {
			try {
				describeElementMappingLock.lock();
				describeElementMap = DescribeElementMapping.get(type);

				if (describeElementMap != null) {
					return describeElementMap.get(id);
				}

				describeElementMap = getDescribeElementMappingFromMappingType(type);
				DescribeElementMapping.put(type, describeElementMap);
			} finally {
				describeElementMappingLock.unlock();
			}

		}

		// find whether the specified describeElementById exists or not
		return describeElementMap.get(id);

	}

	private static Map<String, ValueReferenceType> getDescribeElementMappingFromMappingType(
			String type) throws WTException {
		Map<String, ValueReferenceType> describeElementMap = new HashMap<String, ValueReferenceType>();

		ValueReferenceMappingType valueRefMappingType = getMappingType(type)
				.getValueReferenceMapping();
		if (valueRefMappingType != null) {
			List<ValueReferenceType> refTypes = valueRefMappingType
					.getValueReference();
			for (ValueReferenceType refType : refTypes) {
				String mappedName = refType.getMappedName();

				if (mappedName != null
						&& mappedName
								.startsWith("/")) {
					describeElementMap.put(refType.getName(), refType);
				}
			}
		}

		return describeElementMap;
	}

	/**
	 * A null alias is returned as is, and an alias that is not declared comes back unchanged.
	 */
	public static String getFullPathByAlias(String type, String alias)
			throws WTException {
		if (alias != null) {
			AliasType aliasType = getAliasTypeByName(type, alias);
			return computeFullPath(aliasType, alias);
		}

		return alias;
	}

	/**
	 * Example: path "a/b" and attribute "c" give "a/b/c"; without an attribute the path alone is
	 * returned, which may be null.
	 */
	private static String computeFullPath(AliasType aliasType, String alias) {
		if (aliasType != null) {
			String path = aliasType.getPath();
			String attribute = aliasType.getAttribute();
			if (path != null && attribute != null) {
				return JAXBUtil.concatString(path, "/", attribute);
			}
			return path;
		}
		return alias;
	}

	/**
	 * Unlike the private overload, path is not checked: only attribute decides whether a join
	 * happens.
	 */
	public static String computeFullPath(AliasExceptionsType aliasType) {
		String path = aliasType.getPath();
		String attribute = aliasType.getAttribute();
		if (attribute != null) {
			path = JAXBUtil.concatString(path, "/", attribute);
		}
		return path;
	}

	/**
	 * Exceptions keyed by value; a later duplicate value replaces the earlier one, and an unknown
	 * or null alias gives an empty map.
	 */
	public static Map<String, AliasExceptionsType> getAliasExceptionMapByName(
			String type, String alias) throws WTException {
		Map<String, AliasExceptionsType> returnMap = new HashMap<String, AliasExceptionsType>();
		if (alias != null) {
			AliasType aliasType = getAliasTypeByName(type, alias);
			if (aliasType != null) {
				List<AliasExceptionsType> listExceptions = aliasType
						.getExceptions();
				if (listExceptions != null) {
					for (AliasExceptionsType aliasExceptionType : listExceptions) {
						returnMap.put(aliasExceptionType.getValue(),
								aliasExceptionType);
					}
				}
			}
		}

		return returnMap;
	}

	/**
	 * Returns null when the alias is not declared for the type.
	 */
	public static AliasType getAliasTypeByName(String type, String alias)
			throws WTException {
		if (customerProvidesMapping()) {

			@SuppressWarnings("unchecked")
			Map<String, AliasType> map = (Map<String, AliasType>) MethodContext
					.getContext().get("aliasMapping");
			if (map == null) {
				map = getAliasMappingFromMappingType(type);
				MethodContext.getContext().put("aliasMapping", map);
			}

			return map.get(alias);
		}

		Map<String, AliasType> aliasMap = AliasMapping.get(type);
		if (aliasMap == null) {
			try {
				aliasMappingLock.lock();
				aliasMap = AliasMapping.get(type);

				if (aliasMap != null) {
					return aliasMap.get(alias);
				}

				aliasMap = getAliasMappingFromMappingType(type);
				AliasMapping.put(type, aliasMap);
			} finally {
				aliasMappingLock.unlock();
			}
		}

		// find whether the specified alias exists or not
		return aliasMap.get(alias);
	}

	/**
	 * Every alias of the alias mapping section keyed by name; a type without that section gives an
	 * empty map.
	 */
	private static Map<String, AliasType> getAliasMappingFromMappingType(
			String type) throws WTException {
		Map<String, AliasType> aliasMap = new HashMap<String, AliasType>();
		AliasMappingType aliasMapType = getMappingType(type).getAliasMapping();
		if (aliasMapType != null) {
			List<AliasType> aliasTypes = aliasMapType.getAlias();
			for (AliasType aliasType : aliasTypes) {
				aliasMap.put(aliasType.getName(), aliasType);
			}
		}
		return aliasMap;
	}

	/**
	 * Keyed by exception value; empty when the reference is unknown. Each call builds a new map,
	 * so callers may modify it.
	 */
	public static Map<String, ValueReferenceExceptionsType> getValueReferenceExceptionByName(
			String type, String valueReference) throws WTException {
		Map<String, ValueReferenceExceptionsType> returnMap = new HashMap<String, ValueReferenceExceptionsType>();
		ValueReferenceType valueRefType = getValueReferenceTypeByName(type,
				valueReference);
		if (valueRefType != null) {
			List<ValueReferenceExceptionsType> listExceptions = valueRefType
					.getExceptions();
			if (listExceptions != null) {
				for (ValueReferenceExceptionsType valueRefExceptionType : listExceptions) {
					returnMap.put(valueRefExceptionType.getValue(),
							valueRefExceptionType);
				}
			}

		}

		return returnMap;
	}

	/**
	 * Core value reference lookup behind most expansions in this class; null for an unknown or
	 * null name.
	 */
	public static ValueReferenceType getValueReferenceTypeByName(String type,
			String valueReference) throws WTException {
		if (customerProvidesMapping()) {

			@SuppressWarnings("unchecked")
			Map<String, ValueReferenceType> map = (Map<String, ValueReferenceType>) MethodContext
					.getContext().get("valueReferenceMapping");
			if (map == null) {
				map = getValueReferenceMappingFromMappingType(type);
				MethodContext.getContext().put("valueReferenceMapping",
						map);
			}

			return map.get(valueReference);

		}

		Map<String, ValueReferenceType> valueRefMap = ValueReferenceMapping
				.get(type);
		if (valueRefMap == null) {
			try {
				valueReferenceMappingLock.lock();
				valueRefMap = ValueReferenceMapping.get(type);

				if (valueRefMap != null) {
					return valueRefMap.get(valueReference);
				}

				valueRefMap = getValueReferenceMappingFromMappingType(type);
				ValueReferenceMapping.put(type, valueRefMap);
			} finally {
				valueReferenceMappingLock.unlock();
			}
		}

		// find whether the specified value reference exists or not
		return valueRefMap.get(valueReference);
	}

	private static Map<String, ValueReferenceType> getValueReferenceMappingFromMappingType(
			String type) throws WTException {
		Map<String, ValueReferenceType> valueRefMap = new HashMap<String, ValueReferenceType>();
		ValueReferenceMappingType valueRefMapType = getMappingType(type)
				.getValueReferenceMapping();
		if (valueRefMapType != null) {
			List<ValueReferenceType> valueRefTypes = valueRefMapType
					.getValueReference();
			for (ValueReferenceType valueRefType : valueRefTypes) {
				valueRefMap.put(valueRefType.getName(), valueRefType);
			}
		}
		return valueRefMap;
	}

	/**
	 * Maps each slash-stripped mapped name to its connect reference, over all elements at every
	 * depth.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAllSubElementType(String type)
			throws WTException {

		if(customerProvidesMapping()) {

			Map<String, String> map = (Map<String, String>)MethodContext.getContext().get("subElementMapping");
			if(map == null) {
				map = getSubElementMappingFromMappingType(type);
				MethodContext.getContext().put("subElementMapping", map);
			}
			return map;
		}

		Map<String, String> subElementMap = SubElementMapping.get(type);
		if (subElementMap == null) {
			try {
				subElementMappingLock.lock();
				subElementMap = SubElementMapping.get(type);
				if (subElementMap != null) {
					return subElementMap;
				}
				subElementMap = getSubElementMappingFromMappingType(type);
				SubElementMapping.put(type, subElementMap);
			} finally {
				subElementMappingLock.unlock();
			}
			return subElementMap;
		}

		return subElementMap;
	}

	private static Map<String, String> getSubElementMappingFromMappingType(
			String type) throws WTException {
		Map<String, String> subElementMap = new HashMap<String, String>();
		List<ElementType> elemTypes = getMappingType(type).getElementMapping()
				.getElement();
		if (elemTypes != null && !elemTypes.isEmpty()) {
			for (ElementType elemType : elemTypes) {
				populcateSubElementMapping(subElementMap, elemType);
			}
		}
		return subElementMap;
	}

	/**
	 * For each element, its own connectReference is written first, then each attribute's, then
	 * each attribute exception's, all under the element's slash-stripped mappedName, so the last
	 * one found wins. Elements whose mappedName has no leading slash add nothing, but their
	 * children are still visited.
	 */
	private static void populcateSubElementMapping(Map<String, String> map,
			ElementType elemType) {
		List<AttributeType> attrTypes = elemType.getAttribute();
		if (elemType.getConnectReference() != null) {
			String mappedName = elemType.getMappedName();
			if (mappedName.startsWith("/")) {
				map.put(mappedName.substring("/".length()),
						elemType.getConnectReference());
			}
		}

		if (attrTypes != null && !attrTypes.isEmpty()) {
			for (AttributeType attrType : attrTypes) {
				String connectReference = attrType.getConnectReference();

				if (connectReference != null) {
					String mappedName = elemType.getMappedName();
					if (mappedName.startsWith("/")) {
						map.put(mappedName.substring("/".length()),
								connectReference);
					}
				}
				List<AttributeValueMapType> exceptions = attrType
						.getExceptions();
				if (exceptions != null && !exceptions.isEmpty()) {
					for (AttributeValueMapType exception : exceptions) {
						connectReference = exception.getConnectReference();
						if (connectReference != null) {
							String mappedName = elemType.getMappedName();
							if (mappedName
									.startsWith("/")) {
								map.put(mappedName
										.substring("/".length()),
										connectReference);
							}
						}
					}
				}
			}
		}

		List<ElementType> embededTypes = elemType.getElement();
		if (embededTypes != null && !embededTypes.isEmpty()) {
			for (ElementType embededType : embededTypes) {
				populcateSubElementMapping(map, embededType);
			}
		}

	}

	/**
	 * Tries the bare name first and only then "name.parentTag", the reverse of
	 * getAttributeMapByElementName's order. Entries include composite "child/attribute" keys
	 * merged from children, and they are the live map entries, so setValue on them would change
	 * the cache.
	 */
	@SuppressWarnings("unchecked")
	public static List<Entry<String, AttributeType>> getRefAttributesForElement(
			String type, String name, String parentTag) throws WTException {
		List<Entry<String, AttributeType>> refAttributesList = new ArrayList<Entry<String, AttributeType>>();

		Map<String, Map<String, AttributeType>> refAttributeMappingMap = getAttributeMappingByType(type);
		if (refAttributeMappingMap != null) {
			Map<String, AttributeType> refAttributeMap = refAttributeMappingMap
					.get(name);
			if (refAttributeMap == null && parentTag != null) {
				refAttributeMap = refAttributeMappingMap.get(name + "."
						+ parentTag);
			}

			if (refAttributeMap != null) {
				for (Entry<String, AttributeType> entry : refAttributeMap
						.entrySet()) {
					if (entry.getValue().getReferenceTo() != null) {
						refAttributesList.add(entry);
					}
				}
			}
		}

		return refAttributesList;
	}

	/**
	 * Appends ".parentTag" to name when given, with no fallback to the bare name. Returns the
	 * addToElement of the first matching attribute in HashMap iteration order, which is
	 * unspecified when several have one.
	 */
	@SuppressWarnings("unchecked")
	public static String getAddToAttributeForElement(String type, String name,
			String parentTag) throws WTException {
		Map<String, Map<String, AttributeType>> refAttributeMappingMap = getAttributeMappingByType(type);
		if (refAttributeMappingMap != null) {
			if (parentTag != null) {
				name += "." + parentTag;
			}

			Map<String, AttributeType> refAttributeMap = refAttributeMappingMap
					.get(name);

			if (refAttributeMap != null) {
				for (Entry<String, AttributeType> entry : refAttributeMap
						.entrySet()) {
					AttributeType attrType = entry.getValue();
					if (attrType.getAddToElement() != null) {
						return attrType.getAddToElement();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the attribute key, possibly a composite "child/attribute", rather than the
	 * addToElement value; lookup order is bare name, then "name.parentTag".
	 */
	public static String getAddToElementNameForElement(String type, String name,
			String parentTag) throws WTException {
		Map<String, Map<String, AttributeType>> refAttributeMappingMap = getAttributeMappingByType(type);
		if (refAttributeMappingMap != null) {
			Map<String, AttributeType> refAttributeMap = refAttributeMappingMap
					.get(name);
			if (refAttributeMap == null && parentTag != null) {
				refAttributeMap = refAttributeMappingMap.get(name + "."
						+ parentTag);
			}
			if (refAttributeMap != null) {
				for (Entry<String, AttributeType> entry : refAttributeMap
						.entrySet()) {
					if (entry.getValue().getAddToElement() != null) {
						return entry.getKey();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Cached per type and built once from the whole element tree.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAliasToElementNameMapping(String type) throws WTException {

		if(customerProvidesMapping()) {

            Map<String, String> map =  (Map<String, String>)MethodContext.getContext().get("aliasToElementNameMapping");
            if(map == null) {
                map = getAliasToElementNameMappingFromMappingType(type);
                MethodContext.getContext().put("aliasToElementNameMapping", map);
            }
			return map;
        }


		if (AliasToElementNameMapping.containsKey(type)) {
			return AliasToElementNameMapping.get(type);
		}

		try {
			aliasToElementNameMapping.lock();
			if (AliasToElementNameMapping.containsKey(type)) {
				return AliasToElementNameMapping.get(type);
			}

			Map<String, String> mapping = getAliasToElementNameMappingFromMappingType(type);
			AliasToElementNameMapping.put(type, mapping);
			return mapping;
		} finally {
			aliasToElementNameMapping.unlock();
		}
	}

	private static Map<String, String> getAliasToElementNameMappingFromMappingType(
			String type) throws WTException {
		Map<String, String> mapping = new HashMap<String, String>();
		MappingType mappingType = getMappingType(type);
		if(mappingType != null) {
			ElementMappingType elementMapType = mappingType.getElementMapping();
			if(elementMapType != null) {
				populateAliasToElementNameMapping(type, mapping,
						elementMapType.getElement());
			}
		}
		return mapping;
	}

	/**
	 * Walks elements depth first. Each addToElement value, and each referenceTo other than ".",
	 * maps to the declaring element's mappedName, with later declarations overwriting earlier
	 * ones; children are visited after the element's exceptions.
	 */
	private static void populateAliasToElementNameMapping(String type,
			Map<String, String> mapping, List<ElementType> elemTypes) {
		if (elemTypes != null) {
			for (ElementType elemType : elemTypes) {
				List<AttributeType> attrTypes = elemType.getAttribute();
				if (attrTypes != null) {
					for (AttributeType attrType : attrTypes) {
						String addToElement = attrType.getAddToElement();
						if (addToElement != null) {
							mapping.put(addToElement, elemType.getMappedName());
						}

						String referenceTo = attrType.getReferenceTo();
						if (referenceTo != null && !referenceTo.equals(".")) {
							mapping.put(referenceTo, elemType.getMappedName());
						}
					}
				}

				// A WTException from the exception walk is printed and swallowed so the remaining
				// elements are still mapped; entries added before the failure stay.
				try {
					populateAliasToElementExceptionNameMapping(type, mapping,
							elemType.getExceptions(), elemType);
				} catch (WTException e) {
					e.printStackTrace();
				}

				// Check if element has element child
				populateAliasToElementNameMapping(type, mapping,
						elemType.getElement());
			}
		}

	}

	/**
	 * Inside an exception, the mapped name is the exception-specific type when the element's
	 * mappedName names a value reference, and otherwise the element's own mappedName. Example:
	 * element mappedName "r" and reference "r" with an exception for value "v" of type "/B":
	 * attributes of exception "v" map to "/B".
	 */
	private static void populateAliasToElementExceptionNameMapping(
			String type, Map<String, String> mapping,
			List<ElementExceptionsType> exceptions, ElementType elemType) throws WTException {
		if (exceptions != null) {
			for (ElementExceptionsType exception : exceptions) {
				String mappedName = elemType.getMappedName();
				ValueReferenceType valueRefType = getValueReferenceTypeByName(type,
						mappedName);
				if (valueRefType != null) {
					mappedName = getMappedNameForExceptionFromValueReference(
							type, mappedName, exception.getValue());
				}
				List<AttributeType> attrTypes = exception.getAttribute();
				if (attrTypes != null) {
					for (AttributeType attrType : attrTypes) {
						String addToElement = attrType.getAddToElement();
						if (addToElement != null) {
							mapping.put(addToElement, mappedName);
						}

						String referenceTo = attrType.getReferenceTo();
						if (referenceTo != null && !referenceTo.equals(".")) {
							mapping.put(referenceTo, mappedName);
						}
					}
				}

				populateAliasToElementNameMapping(type, mapping,
						exception.getElement());
			}
		}
	}

	/**
	 * Linear search of the reference's exceptions for exceptionKey, falling back to the
	 * reference's default type; the caller must pass a name that resolves to a reference.
	 */
	private static String getMappedNameForExceptionFromValueReference(
			String type, String valueReferenceName, String exceptionKey) throws WTException {
		ValueReferenceType valueRefType = getValueReferenceTypeByName(type,
				valueReferenceName);
		List<ValueReferenceExceptionsType> exceptions = valueRefType
				.getExceptions();
		for (ValueReferenceExceptionsType exception : exceptions) {
			if (exception.getValue().equals(exceptionKey)) {
				return exception.getType();
			}
		}

		return valueRefType.getType();
	}

	/**
	 * Resolution order: the class cached under parentName, then under the tag ("name.parentName",
	 * or parentName when name is null). Then, unless either key is recorded as classless,
	 * Class.forName is tried on the package class for parentName and, with a non-blank name, on
	 * the nested class Name$Parent. Example: name "Part", parentName "Usage" gives tag
	 * "Part.Usage".
	 */
	public static Class<?> getJAXBClassByName(String mappingType, String name,
			String parentName) throws WTException {
		Class<?> classType = null;
		Set<String> tempSet = null;

		String tag = name == null ? parentName : JAXBUtil.concatString(name, ".", parentName);

		Map<String, Class<?>> classMap = getClassMappingByType(mappingType);
		classType = classMap.get(parentName);

		if (classType == null) {
			classType = classMap.get(tag);
		}

		if (classType == null) {
			tempSet = NonClassMapping.get(mappingType);

			if (tempSet == null || (!tempSet.contains(parentName) && !tempSet.contains(tag))) {
				String className = JAXBUtil.concatString(Multiformat.getJAXBPackageByType(mappingType), ".",  JAXBUtil.xmlTagNameToClassName(parentName));
				try {
					classType = Class.forName(className);
				} catch (ClassNotFoundException e) {
					// try the class nested in the parent element's class
					if (!isEmpty(name) && classType == null) {
						className = JAXBUtil.concatString(Multiformat.getJAXBPackageByType(mappingType), ".", JAXBUtil.xmlTagNameToClassName(name), "$", JAXBUtil.xmlTagNameToClassName(parentName));
						try {
							classType = Class.forName(className);
						} catch (ClassNotFoundException ee) {
						}
					}
				}

				if (classType != null) {
					// A newly found class is added to a copy of the map, and the copy replaces the
					// cached one, so a caller still holding the old map never sees it change.
					if (customerProvidesMapping()) {
						Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>(classMap);
						tempMap.put(tag, classType);
						MethodContext.getContext().put(
								"classMapping", tempMap);

					} else {

						try {
							classMappingLock.lock();

							Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>(classMap);
							tempMap.put(tag, classType);
							ClassMapping.put(mappingType, tempMap);
						} finally {
							classMappingLock.unlock();
						}
					}
				} else {
					// Misses go to the static NonClassMapping in both modes, keyed by mappingType,
					// so repeated lookups of the same tag skip the class loading attempts.
					try {
						nonClassMappingLock.lock();
						tempSet = NonClassMapping.get(mappingType);
						if (tempSet == null) {
							tempSet = new HashSet<String>();
						}
						tempSet.add(tag);
						NonClassMapping.put(mappingType, tempSet);
					} finally {
						nonClassMappingLock.unlock();
					}
				}
			}
		}

		return classType;
	}

	/**
	 * Exactly one name gives that name and none gives null; more than one raises
	 * MORE_THAN_ONE_TAG_ARE_FOUND, listing the class and the names.
	 */
	public static String getNameByJAXBClass(String mappingType, String name,
			Class<?> classType) throws WTException {
		List<String> xmlName = getNamesByJAXBClass(mappingType, name, classType);

		if (xmlName.size() == 1) {
			return xmlName.get(0);
		} else if (xmlName.size() == 0) {
			return null;
		} else {
			throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,
					"MORE_THAN_ONE_TAG_ARE_FOUND", new Object[] {
							classType.toString(), xmlName.toString() }));
		}

	}

	/**
	 * Reverse lookup over every class map entry whose class equals classType. With name set, keys
	 * that start with name and are longer give the text after name plus one separator: name "Part"
	 * and key "Part.Usage" give "Usage". With name null, a dotted key is first collapsed by the
	 * private getNameByJAXBClass, then kept only if undotted and different from the class's own
	 * XML tag local name.
	 */
	public static List<String> getNamesByJAXBClass(String mappingType, String name,
			Class<?> classType) throws WTException {
		Map<String, Class<?>> classMap = getClassMappingByType(mappingType);
		List<String> result = new ArrayList<String>();

		String key;
		Class<?> value;

		for (Entry<String, Class<?>> entry : classMap.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			if (value.equals(classType)) {
				if (name != null && key.startsWith(name) && key.length() > name.length()) {
					result.add(key.substring(name.length() + 1));
				} else if (name == null) {
					if (key.indexOf(".") != -1) {
						String nameTemp = getNameByJAXBClass(mappingType, key);
						key = nameTemp;
					}
					if (key.indexOf(".") == -1
							&& !JAXBUtil.getXmlTagName(classType).getLocalPart()
									.equals(key)) {
						result.add(key);
					}
				}
			}
		}

		return result;

	}

	/**
	 * Splits at the first dot. Keys with a further dot or a slash after it come back unchanged.
	 * For "E.v", the exceptions of top-level E are searched, and a match on v returns "E"; callers
	 * only pass keys that contain a dot.
	 */
	private static String getNameByJAXBClass(String mappingType, String key) throws WTException {
		String elementName = key.substring(0, key.indexOf("."));
		String subElementName = key.substring(key.indexOf(".") + 1);

		if (subElementName.contains(".") || subElementName.contains("/")) {
			return key;
		}

		// Return elementName if subElementName is one of its exception
		// values, otherwise the key
		List<ElementExceptionsType> exceptions = getElementExceptionListByElementName(mappingType, elementName);
		for (ElementExceptionsType exceptionType : exceptions) {
			// if the subElementName is inside exception mapping, return
			// elementName instead of
			// the full key
			if (exceptionType.getValue().equals(subElementName)) {
				return elementName;
			}
		}
		return key;
	}

	/**
	 * Class map per type, or per MethodContext in customer mode; getJAXBClassByName may later
	 * replace the stored map with a grown copy.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Class<?>> getClassMappingByType(
			String mappingType) throws WTException {
		Map<String, Class<?>> classMap = null;

		if(customerProvidesMapping()) {
			classMap = (Map<String, Class<?>>)MethodContext.getContext().get("classMapping");
			if(classMap == null) {
				classMap = getClassMappingFromMappingType(mappingType);
				MethodContext.getContext().put("classMapping", classMap);
			}
			return classMap;
		}

		classMap = ClassMapping.get(mappingType);
		if(classMap == null){
		    try {
                classMappingLock.lock();
                classMap = ClassMapping.get(mappingType);
                if (classMap != null) {
                    return classMap;
                }
                classMap = getClassMappingFromMappingType(mappingType);

                ClassMapping.put(mappingType, classMap);
            } finally {
                classMappingLock.unlock();
            }

		    return classMap;
        }
        return classMap;
	}

	/**
	 * The JAXB package comes from Multiformat for the type; a missing tree gives an empty map.
	 */
	private static Map<String, Class<?>> getClassMappingFromMappingType(
			String mappingType) throws WTException {
		Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
		MappingType mappingTypeTemp = getMappingType(mappingType);
		if(mappingTypeTemp != null){
			List<ElementType> elemTypes = mappingTypeTemp.getElementMapping().getElement();
			initClassMapping(mappingType, classMap, Multiformat.getJAXBPackageByType(mappingType), elemTypes);
		}

		return classMap;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, ElementType>> getElementMappingByType(String mappingType) throws WTException {

		if(customerProvidesMapping()) {
			Map<String, Map<String, ElementType>> elemMap = (Map<String, Map<String, ElementType>>)MethodContext.getContext().get("elementMapping");
			if(elemMap == null) {
				elemMap = getElementMappingFromMappingType(mappingType);
				MethodContext.getContext().put("elementMapping", elemMap);
			}
			return elemMap;

		}






		Map<String, Map<String, ElementType>> elementMap = null;
        elementMap = ElementMapping.get(mappingType);
        if(elementMap == null){
            try {
                elementMappingLock.lock();
                elementMap = ElementMapping.get(mappingType);
                if (elementMap != null) {
                    return elementMap;
                }
                elementMap = getElementMappingFromMappingType(mappingType);
                ElementMapping.put(mappingType, elementMap);
            } finally {
                elementMappingLock.unlock();
            }
            return elementMap;
        }
        return elementMap;
	}

	/**
	 * Starts the walk with no parent path, so top-level names are used bare.
	 */
	private static Map<String, Map<String, ElementType>> getElementMappingFromMappingType(String mappingType) throws WTException {
		Map<String, Map<String, ElementType>> elementMap = new HashMap<String, Map<String, ElementType>>();
		MappingType mappingTypeTemp = getMappingType(mappingType);
		if(mappingTypeTemp != null){
			initElementMapping(elementMap, mappingTypeTemp.getElementMapping().getElement(), null);
		}
		return elementMap;
	}


	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, AttributeType>> getAttributeMappingByType(String mappingType) throws WTException {

		if(customerProvidesMapping()) {
			Map<String, Map<String, AttributeType>> mappingMap = (Map<String, Map<String, AttributeType>>)MethodContext.getContext().get("attributeMapping");
			if(mappingMap == null) {
				mappingMap = getAttributeMappingFromMappingType(mappingType);
				MethodContext.getContext().put("attributeMapping", mappingMap);
			}
			return mappingMap;

		}


		Map<String, Map<String, AttributeType>> attributeMap = null;
        attributeMap = AttributeMapping.get(mappingType);
        if (attributeMap == null) {
            try {
                attributeMappingLock.lock();
                attributeMap = AttributeMapping.get(mappingType);
                if (attributeMap != null) {
                    return attributeMap;
                }

                attributeMap = getAttributeMappingFromMappingType(mappingType);
                AttributeMapping.put(mappingType, attributeMap);
            } finally {
                attributeMappingLock.unlock();
            }
            return attributeMap;
        }
        return attributeMap;
	}

	private static Map<String, Map<String, AttributeType>> getAttributeMappingFromMappingType(String mappingType) throws WTException{
		Map<String, Map<String, AttributeType>> attributeMap = new HashMap<String, Map<String, AttributeType>>();
		MappingType mappingTypeTemp = getMappingType(mappingType);
		if(mappingTypeTemp != null){
			initAttributeMapping(attributeMap, mappingTypeTemp.getElementMapping().getElement(), null);
		}

		return attributeMap;
	}

	/**
	 * Example: top-level E with children C1 and C2, where C1 has child G, yields "E" -> {C1, C2}
	 * and "E.C1" -> {G}. Elements without children get no entry of their own, but their exceptions
	 * are still walked.
	 */
	private static void initElementMapping(
			Map<String, Map<String, ElementType>> elementMap,
			List<ElementType> elemTypes, String parentName) {
		if(elemTypes != null){
			for(ElementType elemType : elemTypes){
				String key = elemType.getName();
				if(elemType.getElement() != null && !elemType.getElement().isEmpty()){
					Map<String, ElementType> subElementMap = new HashMap<String, ElementType>();
					for(ElementType subElemType : elemType.getElement()){
						subElementMap.put(subElemType.getName(), subElemType);
					}

					if(parentName == null){
						elementMap.put(elemType.getName(), subElementMap);
					}else{
						elementMap.put(JAXBUtil.concatString(parentName, ".", elemType.getName()), subElementMap);
					}

					if(parentName != null){
						key = JAXBUtil.concatString(parentName, ".", key);
					}

					initElementMapping(elementMap, elemType.getElement(), key);
				}
				// key is the element's full path when it had children, but its bare name when it
				// had none, even if the element is nested.
				initElementExceptionMapping(elementMap, elemType.getExceptions(), key);
			}
		}

	}

	/**
	 * An exception with children adds "parent.value" -> {children}, and its children are walked
	 * with that path, giving keys such as "E.v.C". Exceptions without children add nothing.
	 */
	private static void initElementExceptionMapping(
			Map<String, Map<String, ElementType>> elementMap,
			List<ElementExceptionsType> exceptions, String parentName) {
		if(exceptions != null){
			for(ElementExceptionsType exception : exceptions){
				if(exception.getElement() != null && !exception.getElement().isEmpty()){
					Map<String, ElementType> subElementMap = new HashMap<String, ElementType>();
					for(ElementType subElemType : exception.getElement()){
						subElementMap.put(subElemType.getName(), subElemType);
					}

					if(parentName == null){
						elementMap.put(exception.getValue(), subElementMap);
					}else{
						elementMap.put(JAXBUtil.concatString(parentName, ".", exception.getValue()), subElementMap);
					}

					String key = exception.getValue();
					if(parentName != null){
						key = JAXBUtil.concatString(parentName, ".", key);
					}

					initElementMapping(elementMap, exception.getElement(), key);
				}
			}
		}
	}


	/**
	 * Example: top-level E with attributes a and b, and child C whose attribute x has
	 * addToElement, yields "E" -> {a, b}, "E.C" -> {x}, and also "C/x" merged into "E". Reference
	 * attributes of a top-level element are merged nowhere, since it has no parent path.
	 */
	private static void initAttributeMapping(
			Map<String, Map<String, AttributeType>> attributeMap,
			List<ElementType> elemTypes, String parentName) {
		List<AttributeType> attributes;
		Map<String, AttributeType> tempMap;
		Map<String, AttributeType> refAttributesMap;
		if(elemTypes != null){
			for(ElementType elemType : elemTypes){
				//elem.name -> {attr.name -> attr}
				if(elemType.getAttribute() != null && !elemType.getAttribute().isEmpty()){
					tempMap = new HashMap<String, AttributeType>();
					refAttributesMap = new HashMap<String, AttributeType>();
					attributes = elemType.getAttribute();

					for(AttributeType attr : attributes){
						if((attr.getAddToElement() != null) || (attr.getReferenceTo() != null)){
							refAttributesMap.put(JAXBUtil.concatString(elemType.getName(),"/",attr.getName()), attr);
						}

						tempMap.put(attr.getName(), attr);
					}

					if(parentName == null){
						attributeMap.put(elemType.getName(), tempMap);
					}else{
						attributeMap.put(JAXBUtil.concatString(parentName, ".", elemType.getName()), tempMap);
					}

					// Merged into the parent path's map, which is created when the parent declared
					// no attributes. The parent's map was stored before its children were walked,
					// so this adds to that same map.
					if(!refAttributesMap.isEmpty() && parentName != null){
						tempMap = attributeMap.get(parentName);
						if(tempMap == null){
							tempMap = new HashMap<String, AttributeType>();
							attributeMap.put(parentName, tempMap);
						}

						tempMap.putAll(refAttributesMap);
					}
				}

				// Unlike initElementMapping, the path used for exceptions and children is built
				// whether or not this element has attributes.
				String attrElemName = elemType.getName();
				if(parentName != null){
					attrElemName = JAXBUtil.concatString(parentName, ".", attrElemName);
				}

				initExceptionAttributeMapping(attributeMap, elemType.getExceptions(), attrElemName);

				//Check if element has element child
				initAttributeMapping(attributeMap, elemType.getElement(), attrElemName);

			}
		}

	}


	/**
	 * Exception attributes go under "parent.value"; their reference attributes merge into the
	 * parent path's map as "value/attribute"; exception children are walked with "parent.value" as
	 * their path.
	 */
	private static void initExceptionAttributeMapping(
			Map<String, Map<String, AttributeType>> attributeMap,
			List<ElementExceptionsType> exceptions, String parentName) {
		List<AttributeType> attributes;
		Map<String, AttributeType> tempMap;
		Map<String, AttributeType> refAttributesMap;

		if(exceptions != null){
			for(ElementExceptionsType exception : exceptions){
				//Check if exception has attributes
				if(exception.getAttribute() != null && !exception.getAttribute().isEmpty()){
					tempMap = new HashMap<String, AttributeType>();
					refAttributesMap = new HashMap<String, AttributeType>();
					attributes = exception.getAttribute();

					for(AttributeType attr : attributes){
						if((attr.getAddToElement() != null) || (attr.getReferenceTo() != null)){
							refAttributesMap.put(JAXBUtil.concatString(exception.getValue(),"/",attr.getName()), attr);
						}

						tempMap.put(attr.getName(), attr);
					}

					if(parentName == null){
						attributeMap.put(exception.getValue(), tempMap);
					}else{
						attributeMap.put(JAXBUtil.concatString(parentName, ".", exception.getValue()), tempMap);
					}

					if(!refAttributesMap.isEmpty() && parentName != null){
						tempMap = attributeMap.get(parentName);
						if(tempMap == null){
							tempMap = new HashMap<String, AttributeType>();
							attributeMap.put(parentName, tempMap);
						}

						tempMap.putAll(refAttributesMap);
					}
				}


				String attrElemName = exception.getValue();
				if(parentName != null){
					attrElemName = JAXBUtil.concatString(parentName, ".", attrElemName);
				}

				//Check if element has element child
				initAttributeMapping(attributeMap, exception.getElement(), attrElemName);
			}
		}

	}

	/**
	 * Top-level pass: an element's slash-stripped mappedName becomes a class name in packageName,
	 * and a class found by Class.forName is stored under the element's name; classes that do not
	 * exist are skipped without error.
	 */
	private static void initClassMapping(String mappingType,
			Map<String, Class<?>> classMap, String packageName,
			List<ElementType> elemTypes) throws WTException {
		String key = null;
		if(elemTypes != null){
			for(ElementType elemType : elemTypes){
				key = elemType.getMappedName();
				if(key != null){
					if(key.startsWith("/")){
						key = key.substring("/".length());
					}
					String className = JAXBUtil.concatString(packageName, ".", JAXBUtil.xmlTagNameToClassName(key));

					Class<?> classType = null;
					try{
						classType = Class.forName(className);
					}catch(ClassNotFoundException e){
					}


					if(classType != null){
						classMap.put(elemType.getName(), classType);
					}
				}

				initClassMappingException(mappingType, classMap, packageName, elemType, elemType.getExceptions());

				initClassMapping(mappingType, classMap,  packageName, elemType, elemType.getElement(), null);
			}
		}

	}

	/**
	 * Exception pass: the class name comes from the exception-specific type when the parent's
	 * mappedName names a value reference, and a found class is stored under "Parent.value".
	 */
	private static void initClassMappingException(String mappingType,
			Map<String, Class<?>> classMap, String packageName,
			ElementType parentElemType , List<ElementExceptionsType> exceptions) throws WTException {
		String key = null;
		if(exceptions != null){
			for(ElementExceptionsType exception : exceptions){
				key = parentElemType.getMappedName();
				ValueReferenceType valueRefType = getValueReferenceTypeByName(mappingType, key);

				if (valueRefType != null) {
					key = getMappedNameForExceptionFromValueReference(
							mappingType, key, exception.getValue());
				}

				if(key != null){
					if(key.startsWith("/")){
						key = key.substring("/".length());
					}
					String className = JAXBUtil.concatString(packageName, ".", JAXBUtil.xmlTagNameToClassName(key));
					Class<?> classType = null;
					try{
						classType = Class.forName(className);
					}catch(ClassNotFoundException e){
					}

					if(classType != null){
						classMap.put(JAXBUtil.concatString(parentElemType.getName(), ".", exception.getValue()), classType);
					}
				}

				initClassMapping(mappingType, classMap,  packageName, parentElemType, exception.getElement(), exception.getValue());

			}
		}

	}

	/**
	 * Nested pass: tries the top-level class for the child's mappedName, then a nested class
	 * Parent$Child built from the parent's mappedName. Keys use only the immediate parent's name:
	 * "Parent.child", or "Parent.v.child" under exception v. Children of an element without a
	 * mappedName are not visited.
	 */
	private static void initClassMapping(String mappingType,
			Map<String, Class<?>> classMap, String packageName,
			ElementType parentElemType, List<ElementType> elemTypes, String exceptionName) {

		String key = null;


		if(elemTypes != null){
			for(ElementType elemType : elemTypes){
				key = elemType.getMappedName();
				if(key != null){
					//Element type
					if(key.startsWith("/")){
						key = key.substring("/".length());
					}
					String className = JAXBUtil.concatString(packageName, ".", JAXBUtil.xmlTagNameToClassName(key));

					Class<?> classType = null;
					try{
						classType = Class.forName(className);
					}catch(ClassNotFoundException e){
					}

					if(classType == null){
						String className2 = JAXBUtil.concatString(packageName, ".", JAXBUtil.xmlTagNameToClassName(parentElemType.getMappedName()), "$", JAXBUtil.xmlTagNameToClassName(key));
						try{
							classType = Class.forName(className2);
						}catch(ClassNotFoundException e){
						}
					}

					if(classType != null){
						String tag = null;
						if(exceptionName != null){
							tag = JAXBUtil.concatString(parentElemType.getName(), ".", exceptionName, ".", elemType.getName());
						}else{
							tag = JAXBUtil.concatString(parentElemType.getName(), ".", elemType.getName());
						}
						classMap.put(tag, classType);
					}

					// The child becomes the parent of the next level, and the exception name is
					// carried down unchanged.
					initClassMapping(mappingType, classMap, packageName, elemType, elemType.getElement(), exceptionName);
				}
			}
		}

	}

	/**
	 * Collects the non-empty mappedTagNames of top-level elements tied to link: directly when
	 * mappedName equals it, or, when mappedName names a value reference, when the reference's type
	 * or any exception type equals it. Comparison is exact, leading slash included.
	 */
	public static List<String> getMappedtagNameForMappedName(String link, String type) throws WTException{
		MappingType mappingType = getMappingType(type);
		List<ElementType> elemTypes = mappingType.getElementMapping().getElement();
		String mappedName, mappedTagName;
		boolean matchFound = false;
		List<String> mappedTagNames = new ArrayList<String>();

		for(ElementType elemType : elemTypes){
			matchFound = false;
			mappedName = elemType.getMappedName();
			ValueReferenceType valueRefType = getValueReferenceTypeByName(type, mappedName);

			if(valueRefType == null){
				if(link.equals(mappedName)){
					matchFound = true;
				}
			}else{
				if(link.equals(valueRefType.getType())){
					matchFound = true;
				}else{
					for (ValueReferenceExceptionsType valueRefExceptionType:valueRefType.getExceptions()){
						if(link.equals(valueRefExceptionType.getType())){
							matchFound = true;
							break;
						}
					}
				}
			}

			if(matchFound){
				mappedTagName = elemType.getMappedTagName();
				if(mappedTagName != null&&(!mappedTagName.isEmpty()))
					mappedTagNames.add(mappedTagName);
			}
		}
		return mappedTagNames;
	}

	/**
	 * Describe element names come first, upper-cased, followed by root mapped names not already
	 * among them. Names that differ only by case can still appear twice. This per-type cache is
	 * bypassed for a customer mapping, and it is written under its own monitor.
	 */
	public static List<String> getRootClassesList(String mappingType) throws WTException {
		List<String> rootClassesList = null;
		boolean customer = customerProvidesMapping();
		if(!customer && rootClassesNameCache.containsKey(mappingType)) {
			rootClassesList = rootClassesNameCache.get(mappingType);
			return rootClassesList;
		}
		rootClassesList = new ArrayList<String>();
		// Describe names come from a HashSet, so their order is unspecified; the root mapped names
		// then follow in sorted order from a TreeSet.
		Set<String> rootDescribeElementsNamesSet = getAllDescribeElementNames(mappingType);
		for(String describeElementName : rootDescribeElementsNamesSet) {
			rootClassesList.add(describeElementName.toUpperCase());
		}
		for(String rootMappedElementName : getAllRootMappedElementNames(mappingType)) {
			// The membership test uses the original case, before upper-casing.
			if(!rootDescribeElementsNamesSet.contains(rootMappedElementName)) {
				rootClassesList.add(rootMappedElementName.toUpperCase());
			}
		}
		if(!customer) {
			synchronized (rootClassesNameCache) {
				rootClassesNameCache.put(mappingType, rootClassesList);
			}
		}
		return rootClassesList;
	}

	/**
	 * For each root link element, collects the addToElement found under each exception path "E.v"
	 * and under the element's own key "E"; getAddToAttributeForElement yields at most one value
	 * per key.
	 */
	public static Set<String> getAllAddToElementsSet(String mappingType)
			throws WTException {
		Set<String> rootLinkElementNames = getAllRootLinkElementNames(mappingType);
		Set<String> addToElementsSet = new HashSet<String>();
		for (String rootLinkElementName : rootLinkElementNames) {
			List<ElementExceptionsType> elementExceptionList = getElementExceptionListByElementName(
					mappingType, rootLinkElementName);
			String attributeName = null;
			for (ElementExceptionsType elementException : elementExceptionList) {
				attributeName = getAddToAttributeForElement(mappingType,
						rootLinkElementName, elementException.getValue());
				if (attributeName != null) {
					addToElementsSet.add(attributeName);
				}
			}
			attributeName = getAddToAttributeForElement(mappingType,
					rootLinkElementName, null);
			if (attributeName != null) {
				addToElementsSet.add(attributeName);
			}
		}
		return addToElementsSet;
	}
	
	/**
	 * Synchronized on the class, so creation and removal of cache instances run one at a time; a
	 * null type passes a null package name to the factory.
	 */
	public static synchronized AbstractSTEPCaching 
			getSTEPCacheInstance(String type, Object marshaller) throws WTException {
		String packageName = null;
		if(type != null) {
			packageName = Multiformat.getFullPackage(type);	
		}
		return STEPCacheFactory.newInstance(packageName, marshaller);
	}
	
	/**
	 * Clears JAXBUtil's serialize cache before dropping the instance for this marshaller.
	 */
	public static synchronized void removeSTEPCacheInstance(Object marshaller) throws WTException {
		JAXBUtil.clearSerializeCache();
		STEPCacheFactory.removeInstance(marshaller);
	}
	
	/**
	 * Returns the live exception list of the named top-level element, or a new empty list when no
	 * such element exists.
	 */
	public static List<ElementExceptionsType> 
			getElementExceptionListByElementName(String type, String rootLinkElementName) 
					throws WTException {
		ElementType elementType = getElementType(type, null, rootLinkElementName);
		if(elementType != null) {
			return elementType.getExceptions();
		} else {
			return new ArrayList<ElementExceptionsType>();
		}
	}

}
