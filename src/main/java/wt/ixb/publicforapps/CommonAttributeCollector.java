package wt.ixb.publicforapps;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForOrgIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.handlers.forattributes.ExpImpForViewAttr;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.util.WTException;

/**
 * Class to collect the attributes of all the objects being exported 
 * and create a single common xml  for export.
 * 
 * This classes keeps a map of all the Handlers and Attributes thus merging all the attributes
 * for all the objects being exported.The objects with the same handler and same subset of attribute
 * are grouped in the xml.The xml uses IXB Document data model  
 * 
 *Note: attributes are collected per thread and merged under synchronization. 
 */
public class CommonAttributeCollector {
	
	private static final String ROOT_NODE = "CommonAttr";
	private static final String ATTRIBUTE_NODE = "Attributes";
	private static final String ATTRIBUTEINFO_NODE = "AttributeInfo";
	private static final String HANDLER_NODE = "Handler";
	
	private static final String Container_Handler = ExpImpForContainerPathAttr.class.getName();
	private final static String External_Type_Handler = ExpImpForTypeDefinitionAttr.class.getName();

	IxbDocument fileXML ;
	private HashMap<String, ArrayList<AttributeInfo>> attributeMap;
	IxbDocument dummyFile = IxbHelper.newIxbDocument();
	
	/**
	 * Each thread accumulates the attributes of the object it is exporting; null means nothing
	 * collected yet on this thread.
	 */
	private ThreadLocal<objectAttribute> tObjAttribute = new ThreadLocal<objectAttribute>() {
		@Override
		protected objectAttribute initialValue() {
			return null;
		}
	};

	/**
	 * Static and filled once in the static block; handlers missing from this map never receive
	 * container or type info during merge.
	 */
	private static HashMap<String, AttributeInclusion> attrInclusionRuleMap = new HashMap<String, AttributeInclusion>();

	static {
		attrInclusionRuleMap.put(ExpImpForDomainFolderAttr.class.getName(),AttributeInclusion.ContainerInfo);
		attrInclusionRuleMap.put(ExpImpForTeamAttr.class.getName(),AttributeInclusion.ContainerInfo);
		attrInclusionRuleMap.put(ExpImpForContainerPathAttr.class.getName(),AttributeInclusion.None);
		attrInclusionRuleMap.put(ExpImpForLifecycleAttr.class.getName(),AttributeInclusion.Container_TypeInfo);
		attrInclusionRuleMap.put(ExpImpForVersionAttr.class.getName(),AttributeInclusion.ContainerInfo);
		attrInclusionRuleMap.put(ExpImpForOrgIdAttr.class.getName(),AttributeInclusion.ContainerInfo);
		attrInclusionRuleMap.put(ExpImpForViewAttr.class.getName(),AttributeInclusion.ContainerInfo);
		attrInclusionRuleMap.put(ExpImpForTypeDefinitionAttr.class.getName(), AttributeInclusion.None);
		attrInclusionRuleMap.put(ExpImpForSecurityLabelsAttr.class.getName(), AttributeInclusion.None);
		attrInclusionRuleMap.put(ExpImpForWTPrincipalReferenceAttr.class.getName(), AttributeInclusion.None);
	}
	enum AttributeInclusion {
		/**
		 * Values are bit flags tested with &: ContainerInfo is 1, TypeInfo is 2, and
		 * Container_TypeInfo is 3 so it matches both; None is 0 and matches neither.
		 */
		None(000), ContainerInfo(001), TypeInfo(002), Container_TypeInfo((003));

		private int value;

		AttributeInclusion(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Class to hold object attribute locally by using a map.
	 * The map will be handler to list of attributes. 
	 * If two objects have same handler and attributes then they are merged..
	 *
	 */
	private static class  objectAttribute{
		/***
		 * hold Handler to list of AttributeInfo mapping for an object.
		 * The list of containerInfo and typeInfo are excluded if separate flags 
		 * are present.
		 */
		private  HashMap<String, ArrayList<AttributeInfo>> objAttribute = new HashMap<String, ArrayList<AttributeInfo>>();
		private IxbElement containerInfo ;
		private IxbElement externalTypeInfo;

		/**
		 * Add Attribute  with the same Handler.
		 * The new IxbElement entity  is  added to the first AttributeInfo for a given handler
		 * that does not yet hold an element with the same tag
		 * @throws WTException 
		 */
		private void addAttribute(String handler,IxbElement attrib) throws WTException{
			ArrayList<AttributeInfo> tempList = null;
			// Compared by reference, so a handler string equal in content but a different instance
			// will not be recognised as the container or type handler.
			if(handler == Container_Handler){
				containerInfo = attrib;
			}
			if(handler == External_Type_Handler){
				externalTypeInfo = attrib;
			}
			// The new element joins the first group lacking its tag; an identical single-element
			// group ends the search, and if every group already has the tag a new group is
			// started.
			if(objAttribute.containsKey(handler)){
				tempList = objAttribute.get(handler);
				AttributeInfo toAdd = new AttributeInfo(attrib);
				for(AttributeInfo att : tempList){
					if(toAdd.equals(att))
						return;
					ArrayList<String> list = att.getAllElementTags();
					if(!list.contains(attrib.getTag())){
						att.add(attrib);
						return;
					}
				}
			}
			else{
				tempList = new ArrayList<AttributeInfo>();
			}
			tempList.add(new AttributeInfo(attrib));
			objAttribute.put(handler, tempList);
		}
		
		private IxbElement getContainerInfo(){
			return containerInfo;
		}
		
		private IxbElement getExternalTypeInfo(){
			return externalTypeInfo;
		}

		private HashMap<String, ArrayList<AttributeInfo>> getObjectAttribute(){
			return objAttribute;
		}
		
	} 

	/**
	 * List of all Attribute entities belonging to the same Handler.The Attribute are
	 * grouped together so that they  can be embedded in the Handler.
	 */
	private static class AttributeInfo{
		ArrayList<IxbElement> attributes = new ArrayList<IxbElement>() ;

		private void add(IxbElement elm){
			attributes.add(elm);
		}

		private AttributeInfo(IxbElement elm){
			attributes.add(elm);
		}

		public AttributeInfo(Enumeration<IxbElement> attribElm) {
			while(attribElm.hasMoreElements()){
				IxbElement ixbel = attribElm.nextElement();
				attributes.add(ixbel);
			}
		}

		private ArrayList<String> getAllElementTags() throws WTException{
			ArrayList<String> list = new ArrayList();
			for(IxbElement elm :  attributes){
				list.add(elm.getTag());
			}
			return list;
		}

		@Override
		public boolean equals(Object obj) {
			// Order-sensitive: two groups with the same elements in a different order are not
			// equal. No hashCode override, so this is only usable for list scans, not hashing.
			if(obj==null || !(obj instanceof AttributeInfo))
				return false;
			AttributeInfo other = (AttributeInfo)obj;
			if(attributes.size() != other.attributes.size())
				return false;

			Iterator<IxbElement> ownList = attributes.iterator();
			Iterator<IxbElement> otherList = other.attributes.iterator();

			while(ownList.hasNext() && otherList.hasNext()){
				IxbElement one = ownList.next();
				IxbElement two = otherList.next();
				try {
					if(!IxbHndHelper.checkEqual(one, two))
						return false;
				} catch (WTException e) {
					// Wrapped because equals cannot declare a checked exception.
					throw new RuntimeException(e);
				}
			}
			return true;
		}

	}

	/**
	 * Constructor which initializes the ixbDocument to craete common attribute xml for export
	 * @throws WTException
	 */
	public CommonAttributeCollector() throws WTException{
		init();
		attributeMap = new HashMap<String, ArrayList<AttributeInfo>>();
	}

	private void init() throws WTException{
		fileXML = IxbHelper.newIxbDocument();
		fileXML.addRootElement(fileXML.createElement(ROOT_NODE));
	}

	/**
	 * Elements are created in a scratch document and later copied into fileXML, so the caller
	 * never attaches them to the output directly.
	 */
	public IxbElement createStandaloneIxbElement(final String tag, final String text) throws WTException {
		return dummyFile.createElement(tag, text);
	}

	/**
	 * Synchronized because it writes the shared attributeMap and fileXML that all threads merge
	 * into; the thread-local part needs no lock.
	 */
	public synchronized void MergeAttributes() throws WTException {
		if (tObjAttribute.get() == null) {
			return;
		}

		HashMap<String, ArrayList<AttributeInfo>> tobj = tObjAttribute.get().getObjectAttribute();
		try {
			Set<String> handlerAtt = tobj.keySet();
			for (String handler : handlerAtt) {
				ArrayList<AttributeInfo> list = tobj.get(handler);
				for (AttributeInfo att : list) {
					// Container info is appended only when this object had one and the handler's
					// rule includes bit 1, e.g. the folder, team, version and lifecycle handlers.
					if ((tObjAttribute.get().getContainerInfo() != null) && (attrInclusionRuleMap.get(handler) != null)
							&& ((attrInclusionRuleMap.get(handler).getValue() & AttributeInclusion.ContainerInfo
									.getValue()) > 0)) {
						att.add(tObjAttribute.get().getContainerInfo());
					}
					// Type info is appended only for rules including bit 2, which among the mapped
					// handlers is only the lifecycle one.
					if ((tObjAttribute.get().getExternalTypeInfo() != null) && (attrInclusionRuleMap.get(handler) != null)
							&& ((attrInclusionRuleMap.get(handler).getValue() & AttributeInclusion.TypeInfo.getValue()) > 0)) {
						att.add(tObjAttribute.get().getExternalTypeInfo());
					}
					add(handler, att);
				}
			}
		} finally {
			// Cleared even on failure so the next object on this thread starts empty rather than
			// inheriting leftover attributes.
			tObjAttribute.set(null);
		}
	}

	/**
	 * Returns null if nothing was merged. On success the map and scratch document are dropped, so
	 * this can be called only once; later merges or element creation would fail.
	 */
	public IxbDocument getCommonAttributeDoc() throws WTException {	
		
		if(attributeMap == null || attributeMap.isEmpty())
			return null;
		
		reset();
		
		return fileXML;
	}

	private void reset() {
		attributeMap = null;
		dummyFile = null;	
	}

	private IxbElement createAttributeInfoElement(IxbDocument doc) throws WTException{
		IxbElement rootElement = doc.getRootElement();
		IxbElement infoElement = rootElement.addElement(ATTRIBUTEINFO_NODE);
		return infoElement;
	}

	/*
	 * Collects an attribute for the object handled by the current thread
	 */
	public void addAttribute(String handler, IxbElement elem) throws WTException {
		if(tObjAttribute.get() == null){
			tObjAttribute.set(new objectAttribute());
		}
		tObjAttribute.get().addAttribute(handler, elem);
	}


	/*
	 * checked for equality and inserted
	 */
	private void add(String handler,AttributeInfo attribute ) throws WTException {
		if(attributeExists(handler, attribute))
			return;

		// For a known handler, the group is appended under every AttributeInfo element carrying
		// that handler name and recorded from the copied children.
		if(attributeMap.containsKey(handler)){
			Enumeration<IxbElement> eneElem = fileXML.getElements(ATTRIBUTEINFO_NODE);
			while(eneElem.hasMoreElements()){
				IxbElement infoElem = eneElem.nextElement();
				if(infoElem.getAttribute(HANDLER_NODE).equals(handler)){
					IxbElement attribElem = createAttributes(infoElem, attribute.attributes);
					// Stores the copies read back from the output document, so later equality
					// checks compare against what was written.
					AttributeInfo storeInMap = new AttributeInfo(attribElem.getElements());
					attributeMap.get(handler).add(storeInMap);
				}
			}	
			return;
		}

		ArrayList<AttributeInfo> infoList = new ArrayList<AttributeInfo>();
		IxbElement infoElem = createAttributeInfoElement(fileXML);
		infoElem.addAttribute(HANDLER_NODE, handler);
		IxbElement attribElem = createAttributes(infoElem, attribute.attributes);
		AttributeInfo storeInMap = new AttributeInfo(attribElem.getElements());
		infoList.add(storeInMap);
		attributeMap.put(handler, infoList);
	}

	private IxbElement createAttributes(IxbElement infoElem, ArrayList<IxbElement> attribute) throws WTException {
		IxbElement attribElm = infoElem.addElement(ATTRIBUTE_NODE);
		for(IxbElement elem : attribute){
			// Null entries are skipped, so absent container or type info leaves no gap in the
			// output.
			if(elem!=null)
				attribElm.addForeignElementByCopy(elem);
		}
		return attribElm;
	}

	/*
	 * gets all the attributes of  the Handler and compare it against the map of attributes
	 */
	private boolean attributeExists(String handler, AttributeInfo attribute) throws WTException {
		if(!attributeMap.containsKey(handler))
			return false;
		ArrayList<AttributeInfo> attribList = attributeMap.get(handler);
		for(AttributeInfo info : attribList){
			if(info.equals(attribute))
				return true;
		}
		return false;
	}
}
