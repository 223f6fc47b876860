package wt.ixb.handlers.netmarkets;

import com.ptc.windchill.classproxy.PlanClassProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.build.BuildRule;
import wt.change2.ChangeItem;
import wt.change2.ChangeOrder2;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.folder.Folder;
import wt.fv.FvProperties;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamReference;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForContentAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.handlers.forattributes.ExpImpForViewAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTDocAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTDocMasterAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartMasterAttr;
import wt.ixb.objectset.ObjectSetFilter;
import wt.ixb.objectset.ObjectSetGenerator;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.msproject.Utils;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.rule.InstanceBasedRule;
import wt.rule.PersistentRule;
import wt.rule.Rule;
import wt.rule.RuleHelper;
import wt.rule.RuleType;
import wt.rule.TypeBasedRule;
import wt.sandbox.SandboxBaseline;
import wt.sandbox.SandboxConfigSpec;
import wt.sandbox.SandboxHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.xml.XMLUtilities;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.workflow.notebook.NotebookFolder;
import wt.xml.XMLLob;

/**
 * This class has Project related utilities commonly required by all project import export Handlers
 */
public class ProjectIXUtils extends XMLUtilities {

	private static final boolean VERBOSE = false;
	private static final String EPM_NAVIGATOR = "productStructureNavigatorWithEPM";
	
	static final String USER_KEY = "METHOD_USER_KEY";
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
	private static final String PJL_NULL = "PJL_NULL";
	private static final String PROJ_MGMT_KEY;
	private static final String DEFAULT_LIFECYCLE;
	
	/** Initial Params */
	private static final Object[] DEF_PARAMS = new Object[0];
	
	private static final Class ENUM_TYPE_CLASS    = EnumeratedType.class;
	private static final Class OBJ_REF_CLASS      = ObjectReference.class;
	private static final Class WT_OBJECT_CLASS    = WTObject.class;
	
	private static final NMProjectConstants.ObjectIDInfo     oidInfoTags;
	private static final NMProjectConstants.ProjectMemberInfo     memberTags;

	private static final NMProjectConstants.EngineRuleInfo    engineTags;
	private static final wt.load.util.PrepMapFile pmf;

	public static final String DOMAIN_ID = "domainRef" + "." + "key.id";
	
	/**
	 * A Concurrent table used to store domain relative paths.
	 **/
	private static Map domainPaths = new ConcurrentHashMap();
	
	private static final int[] DEF_FROM_INDEXES = {0,1};
	
	private static final Object[] EMPTY_ARRAY = new Object[0];
	
	static {
		try {
			WTProperties props = WTProperties.getLocalProperties();
			PROJ_MGMT_KEY = props.getProperty("wt.access.key.projmgmt", "3");
			DEFAULT_LIFECYCLE = props.getProperty("wt.lifecycle.defaultLifeCycle", "Default No Route");
			oidInfoTags  = new NMProjectConstants.ObjectIDInfo();
			memberTags   = new NMProjectConstants.ProjectMemberInfo();
			engineTags   = new NMProjectConstants.EngineRuleInfo();
			pmf = new wt.load.util.PrepMapFile(NMImportProperties.DEFAULT_MAP_FILE);
			
		}
		catch (Throwable e) {
			System.err.println("Error initializing " + ProjectIXUtils.class.getName());
			e.printStackTrace(System.err);
			throw new java.lang.ExceptionInInitializerError(e);
		}
	}
	
	
	
	/** Bundle a reference for an ObjectReference element
	* @param obj Reference is for this Object
	* @param elm Reference is to be attached to this Element
	* @param expImp the Exporter in use
	*/
	public static void exportReference(Persistable obj, IxbElement elm, Exporter expImp)
	throws WTException {
		IxbElement objRefElm = elm.addElement("ObjectReference");
		objRefElm.addValue("localId", IxbHndHelper.getObjectIdImage(obj));
	}
	/**
	 * Throws exeception if destElem does not have tag
	 */
	public static void checkTag(IxbElement destElem, String tag) throws WTException {
		if ( hasTag(destElem,tag) )
			return;
		Object[] params = {tag, destElem.getTag()};
		throw new WTException(_rb, NMIxResources.ILLEGAL_TAG,params);
	}
		
	/**
	 * Throws exeception if destElem does not have any of the tags
	 */
	public static void checkTags(IxbElement destElem, String[] tags) throws WTException {
		boolean found = false;
		for( int i=0; i<tags.length; i++ ){
			found = hasTag(destElem,tags[i]);
			if ( found )
				break;
		}
		if ( found == false ){
			StringBuffer tagBuff = new StringBuffer();
			for( int i=0; i<tags.length; i++ ){
				if ( i == 0 )
					tagBuff.append(tags[i]);
				else
					tagBuff.append(", "+tags[i]);
			}
			Object[] params = {tagBuff.toString(), destElem.getTag()};
			throw new WTException(_rb, NMIxResources.ILLEGAL_TAG_CHOICES,params);
		}
	}
	
	public static boolean hasTag(IxbElement destElem, String tag) throws WTException {			
		if ( destElem == null )
			return false;
		if ( destElem.getTag().equals(tag) )
			return true;
		return false;
	}

	/**
	 * Works with Nm Import Handlers only... getObjectId()
	 */
	public static ObjectReference getReference(String localId, Importer expImp) throws WTException {
		String wrm = ((NMHandler)expImp.getApplicationImportHandler()).getObjectIdentifier(localId);
		if (wrm == null) return null;
		return ((ObjectReference)(new ReferenceFactory().getReference(wrm)));
	}

	/**
	* The WTObject referenced in the ObjectID
	* identifier is retrieved and passed back.   The result is null
	* if no object could be bound to the local identifier.
	* @param objElm The element is checked for a nested
	* &lt;<i>ObjectIdentifier</i>&gt; element.
	* @param expImp the reference obj is retrieved from this Importer
	* @return the corresponding persistent object or <i>null</i>.
	*/
	public static Object getObjFromObjectIDElement(IxbElement objElm, Importer expImp)
	throws WTException {
		if( NMImportProperties.VERBOSE ){
			System.out.println("=> getObjFromObjectIDElement");
		}
		checkTag(objElm, "ObjectID");
		IxbElement elm;
		if ( (elm = objElm.getElement("localId")) != null) {
			// Return persistent Object if localId is bound;
			if( NMImportProperties.VERBOSE ){
				System.out.println("   getting from localId '"+elm.getTag()+"' = "+elm.getValue());
			}
			return WfImportOrgUtils.getObjectFromApplication(elm,expImp);
		}
		if ( (elm = objElm.getElement("objectid")) != null) {
			// Return persistent object passed in an ObjectID element
			if( NMImportProperties.VERBOSE ){
				System.out.println("   getting from OID tag '"+elm.getTag()+"' = "+elm.getValue());
			}
		    return WfImportOrgUtils.getObjectFromOID(elm.getValue());
		}
		if( NMImportProperties.VERBOSE ){
			System.out.println("   getObjFromObjectIDElement - OUT: null");
		}
		return null;
	}

	/**
	* The WTObject referenced in the ObjectReference
	* element is retrieved and passed back.   The result is null
	* if no object could be bound to the local identifier.
	* @param objElm The element is checked for a nested
	* &lt;<i>ObjectReference</i>&gt; element.
	* @param expImp the reference obj is retrieved from this Importer
	* @return the corresponding persistent object or <i>null</i>.
	*/

	public static Object getObjFromObjRefElem(IxbElement objElm, Importer expImp)
	throws WTException {
		checkTag(objElm, "ObjectReference");
		IxbElement elm;
		if ( (elm = objElm.getElement("localId")) == null) {
			return null;
		}
		// Return persistent Object if localId is bound;
		return WfImportOrgUtils.getObjectFromApplication(elm,expImp);
	}
	
	/**
	 * Creates a link between ObjectID 'localId' tag and tmpId used in 
	 * Import Handler
	 */
	public static void setTmpId(IxbElement objElm, Importer expImp)
	throws WTException {
		checkTag(objElm, "ObjectID");
		IxbElement elm;
		if ( (elm = objElm.getElement("localId")) != null) {
			((NMHandler)expImp.getApplicationImportHandler()).setTmpId(elm.getValue());
		}
	}

	
	/**
	 * Intends to prepare base information for EngineRule Class.  Assumes parsing the following structure:
	 *    <EngineRule ruleClass="TypeBasedRule" enabled="true">
	 * 		<ruleName>{ruleName}</ruleName>
	 *			<ruleType type="QUICK_VIEW">{ruleDescription}</ruleType>
	 * 		<ruleDescription>{ruleDescription}</ruleDescription>
	 * 		<People>	
	 * 			....				
	 * 		</People>
	 * 		<AttachedToRule ruleModelName="wt.representation.DeriveRep@wt.inf.sharing.NavigationRule@wt.rule.TypeBasedRule@TypeBasedRule" override="false" >
	 * 			<OID>{OID Info}</OID>
	 * 		</AttachedToRule>
	 *		</EngineRule>
	 ***/
	public static Rule populateEngineBaseInfo(IxbElement engineRuleElm, String ruleClass, 
			Importer expImp) throws WTException{
		try{
			checkTag(engineRuleElm, "EngineRule");
			String ruleType;
			IxbElement ruleTypeElm = engineRuleElm.getElement("ruleType");
			if( ruleTypeElm == null ){
				ruleType = "INIT";
			}
			else{
				ruleType = ruleTypeElm.getAttribute("type");
				if( ruleType == null ){
					throw new WTException(_rb, NMIxResources.NULL_RULE_TYPE, EMPTY_ARRAY);
				}
			}
			// If the ruleType comes down as CUSTOM, then what we need to do is read the value out of the 
			// rule type as it is being passed as an argument.
			if( ruleType.equals("CUSTOM") ){
				ruleType = ruleTypeElm.getValue();
				if( ruleType == null ){
					throw new WTException(_rb, NMIxResources.NULL_RULE_TYPE, EMPTY_ARRAY);
				}
			}
			RuleType rType = RuleType.toRuleType(ruleType);
			Rule rule = null;
			String ruleName = engineRuleElm.getValue("ruleName");
			if( ruleName == null ){
				throw new WTException(_rb, NMIxResources.ILLEGAL_RULE_NAME, EMPTY_ARRAY);
			}
			ruleName = ruleName.trim();
			WTContainerRef cReference = expImp.getTargetContainerRef();
			RuleConflictHolder ruleConflict = RuleConflictHolder.newRuleConflictHolder(cReference, ruleName, rType, engineRuleElm, expImp);
			if( !ruleConflict.needNewRule() && !ruleConflict.updateNeeded() ){
				// if we don't need a rule, lets return null.
				return rule;
			}
			engineRuleElm.getParent().getTag();
			// An existing rule is reused as it is.
			if( ruleConflict.updateNeeded() ){
				return ruleConflict.getExistingRule();
			}
			if( ruleClass.equals("InstanceBasedRule") ){
				rule =  InstanceBasedRule.newInstanceBasedRule(ruleConflict.getRuleName(), rType, cReference);
			}
			else if( ruleClass.equals("TypeBasedRule") ){
				rule =  TypeBasedRule.newTypeBasedRule(ruleConflict.getRuleName(), rType, cReference);
			}
			// Set the "DefaultRule" flag..
			rule.setDefaultRule(ruleConflict.isDefault());
			// Set the "Lob" Contents if we have them...
			XMLLob lob = ruleConflict.getRuleLob();
			if( lob != null ){
				rule.setContents(lob.getContents());
			}
			return rule;
		}
		catch(WTPropertyVetoException wpve){
			throw new WTException(wpve);
		}
	}

	/**
	 * Intends to set the ruleEnabledStatus for a given Rule...
	 * Assumes parsing the following structure:
	 *   <EngineRule ruleClass="TypeBasedRule" enabled="true">
	 *   	... Whatever..., 
	 *	</EngineRule>
	 **/
	public static final Rule setRuleEnabledStatus( Rule rule, IxbElement ruleElm ) throws WTException{
		final boolean enabled = processBooleanStr(ruleElm.getAttribute("enabled"));
		if( enabled == rule.isEnabled() ){
			if( rule instanceof Persistable ){
				if(NMImportProperties.VERBOSE){
					System.out.println("Saving rule");
				}
				rule = (Rule)wt.fc.PersistenceHelper.manager.save((Persistable)rule);
			}
		}
		else{
			if(NMImportProperties.VERBOSE){
				System.out.println("Enabling rule");
			}
			if( enabled ){
				rule = RuleHelper.service.enableRule(rule);
			}
			else{
				if(NMImportProperties.VERBOSE){
					System.out.println("Disabling rule");
				}
				rule = RuleHelper.service.disableRule(rule);
			}
		}
		if(NMImportProperties.VERBOSE){
			System.out.println("Stats:");
			System.out.println("Name='"+rule.getName()+"'");
			if( rule instanceof PersistentRule ){
				System.out.println("Enabled Flag: "+((PersistentRule)rule).getEnabledFlag());
			}
			System.out.println("Enabled: "+rule.isEnabled());
			System.out.println("RuleType="+rule.getRuleType().toString());
			if( rule instanceof WTContained ){
				WTContained wtc = (WTContained)rule;
				System.out.println("The rule lives in: "+wtc.getContainer().getName());
			}
		}
		return rule;
	}
	
	/**
	 * Assume str is a lower case true or false value; anything else gives false.
	 */
	private static boolean processBooleanStr( final String str ){
		boolean rvalue = false;
		try{
			rvalue = Boolean.valueOf(str).booleanValue();
		}
		catch(Throwable t){
			rvalue = false;
		}
		return rvalue;
	}
	
	public static boolean validateXMLInputStream( InputStream ips ) throws WTException{
		boolean rvalue = false;
		PushbackInputStream pitr = null;
		try{
			pitr = checkStreamSanity(ips);
			if( pitr != null ){
				IxbDocument ixd = IxbHelper.newIxbDocument(pitr,true);
				if( ixd != null ){
					rvalue = true;
				}
			}
		}
		finally{
			if( pitr != null ){
				try{
					pitr.close();
					pitr = null;
				}
				catch(IOException ioe){
					if( NMImportProperties.VERBOSE ){
						System.out.println("Error closing input stream");
					}
				}
			}
		}
		return rvalue;
	}
	
	public static boolean checkBufferSanity( final StringBuffer buff ) throws WTException{
		final String data = buff.toString().trim();
		if( data == null || data.length() == 0 ){
			throw new WTException(_rb, NMIxResources.XML_EMPTY, (Object[])null);
		}
		int index = data.indexOf("<?xml");
		if( index == -1 ){
			throw new WTException(_rb, NMIxResources.XML_WITH_NO_XML_PI, (Object[])null);
		}
		index = data.indexOf("?>");
		if( index == -1 ){
			throw new WTException(_rb, NMIxResources.XML_MINIMAL, (Object[])null);
		}
		index = data.indexOf("version=");
		if( index == -1 ){
			throw new WTException(_rb, NMIxResources.XML_MINIMAL, (Object[])null);
		}
		return true;
	}
	
	public static PushbackInputStream checkStreamSanity( InputStream ips ) throws WTException{
		PushbackInputStream pushBack = null;
		try{
			if( ips == null ){
				throw new WTException(_rb, NMIxResources.XML_IS_NULL, (Object[])null);
			}
			StringBuffer buff = new StringBuffer();
			pushBack = new PushbackInputStream(ips,FvProperties.READ_BUFFER_SIZE);
			byte[] data = new byte[FvProperties.READ_BUFFER_SIZE];
			int numRead = pushBack.read(data, 0, data.length);
			if( numRead <= 0 ){
				throw new WTException(_rb, NMIxResources.EMPTY_INPUT_STREAM, (Object[])null);
			}
			for(int i=0;i<numRead;i++)
				buff.append((char)data[i]);
			boolean test = checkBufferSanity(buff);
			if( test == false ){
				pushBack = null;
				return pushBack;
			}
			else{
				// Put the header back so the stream can be parsed from the start
				pushBack.unread(data,0,numRead);
				return pushBack;
			}
		}
		catch(IOException ioe){
			throw new WTException(ioe);
		}
	}

	/** This method is used to export Object
	* like Products, Parts, Projects, Folders, etc to a file on the server.
	* @param obj the object to export
	* @param file the target jar file
	* @return the exported jar file
	*/
	public static File exportToJarFile(WTContainerRef cRef, Persistable obj, File file) throws WTException{
		if( obj instanceof WTDocument ){
			return exportDocumentToJarFile(cRef,(WTDocument)obj,file);
		}
		else if( obj instanceof Folder ){
			return exportFolderStructureToJarFile(cRef,(Folder)obj,file);
		}
		else if( obj instanceof WTPart ){
			Vector v = new Vector();
			v.addElement(obj);
			return exportProductStructureToJarFile(cRef,v,file);
		}
		else if( obj instanceof Project2 ){
			return exportProjectToJarFile(cRef, (Project2)obj, file);
		}
		else if(obj instanceof wt.epm.EPMDocument ){
			QueryResult 		result = PersistenceHelper.manager.navigate(obj, "ALL", BuildRule.class);
			WTPart part 			   = null;
			while (result.hasMoreElements()) {
				Object o = (Object)result.nextElement();
				if (o instanceof WTPart) {
					part = (WTPart)o;
					break;
				}
				if (o instanceof WTPartMaster) {
					WTPartMaster wtm   = (WTPartMaster)o;
					QuerySpec 	 query = new QuerySpec(WTPart.class);
					int[] from_index1 = {0};
					query.appendWhere(VersionControlHelper.getSearchCondition(WTPart.class, wtm), from_index1);
					query.appendAnd();
					query.appendWhere(VersionControlHelper.getSearchCondition(WTPart.class, true));
					query.appendAnd();
					query.appendWhere(WTContainerHelper.getWhereContainerIs(cRef), from_index1);				
					QueryResult qr_part = PersistenceHelper.manager.find(query);
					if (qr_part.size() == 0) {
						throw new WTException(_rb, NMIxResources.NOTHING_TO_EXPORT, null);
					}
					else if (qr_part.size() != 1) {
						throw new WTException(_rb, NMIxResources.NOTHING_TO_EXPORT, null);
					}
					part = (WTPart)qr_part.nextElement();
					break;
				}
			}
			// if no part found. for an EPM Document.. Just export the EPM Document.
			if (part == null) {
				return exportEPMDocumentToJarFile(cRef, (wt.epm.EPMDocument)obj,file);
			}
			else {
				List v = new ArrayList();
				v.add(part);
				return exportProductStructureToJarFile(cRef,v,file);
			}
		}
		else if(obj instanceof ChangeOrder2 ){
			return exportChangeItemTemplateToJarFile(cRef, (ChangeOrder2)obj, file);
		}
		throw new WTRuntimeException("Class not handled for export: "+obj.getClass().getName());
	}
		
	public static File exportEPMDocumentToJarFile(WTContainerRef cRef,wt.epm.EPMDocument epm_document,File file)
	throws WTException {
		IXServiceClone ixs = new IXServiceClone();
		NmIXExportParameters params = NmIXExportParameters.newNmIXExportParameters(cRef,file,EPM_NAVIGATOR,epm_document);
		return ixs.doExport(params);
	}

	public static File exportDocumentToJarFile(WTContainerRef cRef, WTDocument document, File file) throws WTException {
		IXServiceClone ixs = new IXServiceClone();
		NmIXExportParameters params = NmIXExportParameters.newNmIXExportParameters(cRef,file,"singleDocument",document);
		params.setConfigSpec(ConfigHelper.service.getConfigSpecFor(document));
		return ixs.doExport(params);
	}

	public static File exportSavedQueryToJarFile(WTContainerRef cRef, List stories, File file) throws WTException {
		IXServiceClone ixs = new IXServiceClone();
		NmIXExportParameters params = NmIXExportParameters.newNmIXExportParameters(cRef,file,"savedQuery",stories);
		return ixs.doExport(params);
	}


	/** This is used for export of product structures.
	* @param parts List of Parts; the first one provides the config spec
	* @return the java.io.File saved in the server
	*/
	public static File exportProductStructureToJarFile(WTContainerRef cRef, List parts, File file)
	throws WTException {
		if (parts.size() == 0) {
			return file;
		}
		else {
			IXServiceClone ixs = new IXServiceClone();
			NmIXExportParameters params = NmIXExportParameters.newNmIXExportParameters(cRef,file,EPM_NAVIGATOR,parts);
			WTPart top_part = (WTPart)parts.get(0);
			params.setConfigSpec(ConfigHelper.service.getConfigSpecFor(top_part));
			return ixs.doExport(params);
		}
	}

	/** This is used for export of Documents referenced from a Folder.
	* All the documents contained in the folder (Cabinet/SubFolder) will be exported
	* @param folder the Folder to be exported
	* @return the java.io.File saved in the server
	*/
	public static File exportFolderStructureToJarFile(WTContainerRef cRef, Folder folder, File file)
	throws WTException {
			IXServiceClone ixs = new IXServiceClone();
			NmIXExportParameters params = NmIXExportParameters.newNmIXExportParameters(cRef,file,"folderContent",folder);
			params.setConfigSpec(getConfigSpecForSandbox(cRef));
			return ixs.doExport(params);
	}

    /** This method is used to Export Projects 
     */
    public static File exportProjectToJarFile(WTContainerRef cRef, Project2 project, File file)
    throws WTException {
        IXServiceClone ixs = new IXServiceClone();
        NmIXExportParameters params = NmIXExportParameters.newNmIXExportParameters(cRef,file,"folderContent",project.getDefaultCabinet(),true);
        params.addGenerator("managedProject", project);
        if( getProjectPlan(project) != null ){
            params.addGenerator("projectPlan", getProjectPlan(project));
        }
        QueryResult qr = DataSharingHelper.service.getContainerMaps(null,cRef,1);
        if( qr.hasMoreElements() ){
            params.addGenerator("shareMapSet", (SharedContainerMap)qr.nextElement());
        }
        SandboxBaseline sbo = SandboxHelper.service.getSandboxBaseline(cRef);
        if( sbo != null ){
            params.addGenerator("sandboxBaseline",sbo);
        }
        ContainerTeamReference teamReference = project.getContainerTeamReference();
        if( teamReference != null ){
            params.addGenerator("projectTeam", (ContainerTeam)teamReference.getObject());
        }
        params.setConfigSpec(getConfigSpecForSandbox(WTContainerRef.newWTContainerRef(project)));
        return ixs.doExport(params);
    }
    
    /** This method is used to Export Change Items Item 
     */
    public static File exportChangeItemTemplateToJarFile(WTContainerRef cRef, ChangeItem changeItem,File file)
    throws WTException {
        IXServiceClone ixs = new IXServiceClone();
        NmIXExportParameters params = NmIXExportParameters.newNmIXExportParameters(cRef,file,"changeTemplate",changeItem);
        return ixs.doExport(params);
    }
    
    public static WTObject getProjectPlan( final Project2 project ) throws WTException{
    	WTObject rvalue = null;
    	rvalue = project.getProjectPlan();
    	if( rvalue == null ){
    		/**
    		 * This is the case where the plan does not yet exist... Let the getter make one if needed...
    		 */
    		try{
    			rvalue = PlanClassProxy.getPlan(ObjectReference.newObjectReference(project));
    		}
    		catch(Exception e){
    			throw new WTException(e);
    		}
    	}
    	return rvalue;
    }
    
    /** Not supported; use the variant that takes a container reference.
    */
	public static boolean importFromJarFile(Object contRef, String file_name) throws WTException {
		throw new WTRuntimeException("use ProjectIXUtils.importFromJarFile (WTContainerRef contRef, "
									+ "Object obj, String file_name) throws WTException ");
	}
			
	/** This method is used to import the project Objects exported in a Jar , <code> file_name </code>
	* into the given target. Only container administrators can call this method.
	* @param file_name jar File on the server.
	* @return The import return value, corresponding to import return code.
	* @exception WTException
	*/
	public static boolean importFromJarFile(WTContainerRef cRef, Object targetObject, String file_name) throws WTException {
		File localJar = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		boolean isAdmin = false;
		WTPrincipal oldPrincipal = SessionHelper.getPrincipal();
		WTPrincipal userPrincipal = oldPrincipal;
		if (!(oldPrincipal instanceof WTUser)) throw new WTRuntimeException("Groups cannot import objects.");
        if ( WTContainerHelper.service.isAdministrator(cRef, userPrincipal) )
            isAdmin=true;
        
        if( isAdmin == false )
            throw new WTException(_rb, NMIxResources.IMPORT_NOT_ALLOWED,DEF_PARAMS);
		try {
			File   file = new File(file_name);
			fis = new FileInputStream(file);
			localJar = StandardIXBService.getSaveFileOnServer();
			fos = new FileOutputStream(localJar);
			copyStream(fis,fos);
			fis.close();
			fos.flush();
			fos.close();
			if( targetObject instanceof WTContainer ){
				if( (targetObject instanceof ExchangeContainer) || (targetObject instanceof OrgContainer) ){
					return importFromJarFileToProfile(cRef, localJar);
				}
				else{
					return importFromJarFileToProject(cRef, localJar);
				}
			}
			else if( targetObject instanceof Folder ){
				return importFromJarFileToFolder((Folder)targetObject,localJar);
			}
			else if( targetObject instanceof NotebookFolder ){
				return importFromJarFileToNotebook((NotebookFolder)targetObject,localJar);
			}
			else if( targetObject instanceof WTGroup ){
				return importFromJarFileToProfile(cRef,localJar);
			}
			else
				throw new WTRuntimeException("Class not handled: "+targetObject.getClass().getName());
		}
		catch (java.io.IOException e) {
			throw new WTException(e);
		}
		finally {
			if (fis != null)
				try { fis.close(); }
					catch (java.io.IOException ioe) { ; }
			if (fos != null)
				try { fos.close();
					fos=null; }
					catch (java.io.IOException ioe) { ; }  
			if (localJar != null && localJar.exists()) localJar.delete();
			// clean up
			if (userPrincipal != null) {
				SessionHelper.manager.setPrincipal(userPrincipal.getName());
				SessionContext.setEffectivePrincipal((WTPrincipal)userPrincipal);
			}		
		}
	}

	/** This method is used to import the project Objects exported in a Jar
	* into the given container.
	* @param localJar jar File on the server.
	* @return The import return value, corresponding to import return code.
	* @exception WTException
	*/
	public static boolean importFromJarFileToProject( WTContainerRef cRef, File localJar ) throws WTException {
		return importFromJarFileToContainer(cRef, localJar);
	}
	
	/** This method is used to import the project Objects exported in a Jar
	* into the given container.
	* @param localJar jar File on the server.
	* @return The import return value, corresponding to import return code.
	* @exception WTException
	*/
	public static boolean importFromJarFileToContainer( WTContainerRef cRef, File localJar ) throws WTException{
		if( NMImportProperties.VERBOSE ){
			System.out.println("=> importFromJarFileToContainer: "+cRef.getName());
		}
		cRef.getReferencedContainer();
		IxbDocument mappingRules = generateImportMappingRules();
		IXServiceClone ixs = new IXServiceClone();
		boolean rvalue = ixs.doImport(cRef,localJar,mappingRules,false);
		if( NMImportProperties.VERBOSE ){
			System.out.println("  importFromJarFileToContainer - OUT: "+rvalue);
		}
		return rvalue;
	}
	
	public static boolean importSavedQuery( WTContainerRef cRef, String file_name, Hashtable roles ) throws WTException {
		File localJar = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		WTPrincipal oldPrincipal = SessionHelper.getPrincipal();
		WTPrincipal userPrincipal = oldPrincipal;
		if (!(oldPrincipal instanceof WTUser)) throw new WTRuntimeException("Groups cannot import objects.");
		try{
			SessionContext.setEffectivePrincipal((WTPrincipal)SessionHelper.manager.getAdministrator());
			File   file = new File(file_name);
			fis = new FileInputStream(file);
			localJar = StandardIXBService.getSaveFileOnServer();
			fos = new FileOutputStream(localJar);
			copyStream(fis,fos);
			fis.close();
			fos.flush();
			fos.close();
			if( NMImportProperties.VERBOSE ){
				System.out.println("=> importFromJarFileToContainer: "+cRef.getName());
			}
			IxbDocument mappingRules = generateImportMappingRules();
			IXServiceClone ixs = new IXServiceClone();
			// Only jars whose xml files are all saved queries are accepted
			String[] xmlNames = new IXBJarReader(localJar).getNonContentFileNamesByExtension("xml",true);
			for( int i=0; i<xmlNames.length; i++ ){
				if( !xmlNames[i].contains("SavedQuery") ){
					throw new WTException(_rb, NMIxResources.IMPORT_FILE_NEEDS_XML, EMPTY_ARRAY);
				}
			}
			boolean rvalue = ixs.doImport(cRef,localJar,mappingRules,false,roles);
			if( NMImportProperties.VERBOSE ){
				System.out.println("  importFromJarFileToContainer - OUT: "+rvalue);
			}
			return rvalue;
		}
		catch (java.io.IOException e) {
			throw new WTException(e);
		}
		finally {
			if (fis != null)
				try { fis.close(); }
					catch (java.io.IOException ioe) { ; }
			if (fos != null)
				try { fos.close();
					fos=null; }
					catch (java.io.IOException ioe) { ; }
			
			if (localJar != null && localJar.exists()) localJar.delete();
			// clean up
			if (userPrincipal != null) {
				SessionHelper.manager.setPrincipal(userPrincipal.getName());
				SessionContext.setEffectivePrincipal((WTPrincipal)userPrincipal);
			}		
		}
	}
	
	/** This method is used to import the project Objects exported in a Jar
	* into the given folder.
	* @param localJar jar File on the server.
	* @return The import return value, corresponding to import return code.
	* @exception WTException
	*/
	public static boolean importFromJarFileToFolder( Folder target_folder, File localJar ) throws WTException{
		IxbDocument mappingRules = generateFolderMappingRules(target_folder);
		System.out.println("Mapping rules:");
		System.out.println(mappingRules.store(IxbHelper.STANDARD_DTD));
		IXServiceClone ixs = new IXServiceClone();
		return ixs.doImport(target_folder.getContainerReference(),localJar,mappingRules,true);
	}
	
	/** This method is used to import the project Objects exported in a Jar
	* into the given notebook folder.
	* @param localJar jar File on the server.
	* @return The import return value, corresponding to import return code.
	* @exception WTException
	*/
	public static boolean importFromJarFileToNotebook( NotebookFolder target_folder, File localJar ) throws WTException{
		if( NMImportProperties.VERBOSE ){
			System.out.println("=> importFromJarFileToNotebook");
		}
		IxbDocument mappingRules = generateImportMappingRules(target_folder);
		if( NMImportProperties.VERBOSE ){
			System.out.println(mappingRules.store(IxbHelper.STANDARD_DTD));
		}
		IXServiceClone ixs = new IXServiceClone();
		boolean rvalue = ixs.doImport(target_folder.getContainerReference(),localJar,mappingRules,false);
		if( NMImportProperties.VERBOSE ){
			System.out.println("   importFromJarFileToNotebook - OUT: "+rvalue);
		}
		return rvalue;
	}

	/** This method is used to import the profile Objects exported in a Jar
	* into the given container.
	* @param localJar jar File on the server.
	* @return The import return value, corresponding to import return code.
	* @exception WTException
	*/
	public static boolean importFromJarFileToProfile( WTContainerRef cRef, File localJar ) throws WTException {
		if( NMImportProperties.VERBOSE ){
			System.out.println("=> importFromJarFileToProfile: "+cRef.getName());
		}
		cRef.getReferencedContainer();
		IxbDocument mappingRules = generateProfileImportMappingRules();
		IXServiceClone ixs = new IXServiceClone();
		boolean rvalue = ixs.doImport(cRef,localJar,mappingRules,false);
		if( NMImportProperties.VERBOSE ){
			System.out.println("  importFromJarFileToProfile - OUT: "+rvalue);
		}
		return rvalue;
	}
	
	
	private static IxbDocument generateImportMappingRules( NotebookFolder target_folder ) throws WTException{
		String fPath = getFolderPath(target_folder);
		if( NMImportProperties.VERBOSE ){
			System.out.println("=> generateImportMappingRules: "+fPath);
		}
		IxbDocument ixb = IxbHelper.newIxbDocument();
		ixb.createRootElement("systemSettings");
		IxbElement mRules = ixb.addElement("mappingRules");
		{
			IxbElement copy_as = mRules.addElement("COPY_AS");
			copy_as.addValue("path","/NotebookFolder");
			copy_as.addValue("tag","notebookFolderPath");
			copy_as.addValue("value","*");
			copy_as.addValue("newValue",fPath+"*");
		}
		return ixb;
	}	
	
	
	public static IxbDocument generateFolderMappingRules( Folder target_folder ) throws WTException {
		String fPath = target_folder.getFolderPath();
		if( NMImportProperties.VERBOSE ){
			System.out.println("Target folder is:"+target_folder.getFolderPath());
		}
		IxbDocument ixb = IxbHelper.newIxbDocument();
		ixb.createRootElement("systemSettings");
		IxbElement mRules = ixb.addElement("mappingRules");
		updateFolderPathRules(mRules,"/WTDocument","*",fPath);
		updateFolderPathRules(mRules,"/EPMDocument","*",fPath);
		updateFolderPathRules(mRules,"/folderLink","*",fPath);
		updateFolderPathRules(mRules,"/WTPart","*",fPath);
		updateFolderPathRules(mRules,"/EPMSepFamilyTable","*",fPath);
		updateFolderPathRules(mRules,"/WTDocument",PJL_NULL,fPath);
		updateFolderPathRules(mRules,"/EPMDocument",PJL_NULL,fPath);
		updateFolderPathRules(mRules,"/folderLink",PJL_NULL,fPath);
		updateFolderPathRules(mRules,"/WTPart",PJL_NULL,fPath);
		updateFolderPathRules(mRules,"/EPMSepFamilyTable",PJL_NULL,fPath);
		return ixb;
	}

	/**
	 * Builds a mapping rules document without rules.
	 **/
	public static IxbDocument generateExportMappingRules() throws WTException {
		IxbDocument ixb = IxbHelper.newIxbDocument();
		ixb.createRootElement("systemSettings");
		ixb.addElement("mappingRules");
		return ixb;
	}

	/**
	 * Builds mapping rules that replace the "Default" lifecycle template with the configured default lifecycle.
	 **/
	public static IxbDocument generateImportMappingRules() throws WTException {
		IxbDocument ixb = IxbHelper.newIxbDocument();
		ixb.createRootElement("systemSettings");
		IxbElement mRules = ixb.addElement("mappingRules");
		updateLifecyclePathRules(mRules);
		return ixb;
	}
	
	public static IxbDocument generateProfileImportMappingRules() throws WTException {
		IxbDocument ixb = IxbHelper.newIxbDocument();
		ixb.createRootElement("systemSettings");
		ixb.addElement("mappingRules");
		return ixb;
	}
	
	private static final void updateLifecyclePathRules( IxbElement rulesElm ) throws WTException {
		// Document/Part/Epmdocument
		checkTag(rulesElm,"mappingRules");
		final String[] types = {"/WTDocument/lifecycleInfo", "/WTPart/lifecycleInfo", "/EPMDocument/lifecycleInfo"};
		for( int i=0; i<types.length; i++ ){
			IxbElement copy_as = rulesElm.addElement("COPY_AS");
			copy_as.addValue("path",types[i]);
			copy_as.addValue("tag","lifecycleTemplateName");
			copy_as.addValue("value","Default");
			copy_as.addValue("newValue",DEFAULT_LIFECYCLE);
		}
	}
	
	static private final void updateFolderPathRules(IxbElement rulesElm, String xmlObject, 
											String oldFolderPath, String newFolderPath) throws WTException {
		checkTag(rulesElm,"mappingRules");
		IxbElement copy_as = rulesElm.addElement("COPY_AS");
		copy_as.addValue("path",xmlObject);
		copy_as.addValue("tag","folderPath");
		copy_as.addValue("value",oldFolderPath);
		copy_as.addValue("newValue",newFolderPath);
	}

	/** Copy an input stream to an output stream.
	* @param source Copied from this stream
	* @param target Copied to this stream
	*/
	public static void copyStream(InputStream source, OutputStream target)
	throws WTException {
		try {
			byte[] buffer = new byte[FvProperties.READ_BUFFER_SIZE];
			int len;
			while ((len = source.read(buffer)) != -1)
				target.write(buffer, 0, len);
		}
		catch (java.io.IOException e) {
			throw new WTException(e);
		}
	}


	/** Post a feedback message and a log message.
	* @param importer The Importer for which the message is relevant.
	* @param resourceImport The base name of the resource file that
	* holds the message template.   It should be located "near" the
	* package name.
	* @param messageCode The key in the resource file for a given
	* message
	* @param messageParams The parameters that are to be inserted
	* into the message template.   This array is passed to
	* <code>java.text.MessageFormat</code> for formatting into the
	* message.
	* @param severity The severity value for this message.
	* @see Importer
	* @see Exporter
	* @see NMIXLogger
	*/
	public static void postFeedback(Importer importer,
									String resourceImport,
									String messageCode,
									Object[] messageParams,
									int      severity)
	throws WTException {
			importer.getApplicationImportHandler().storeLogMessage(resourceImport,messageCode,messageParams,severity);
			NMIXLogger.writeLog(
			new WTMessage(
				resourceImport,
				messageCode,
				messageParams).getLocalizedMessage());
	}

	/** Post a feedback message associated with an export operation.
	* @param resourceImport The base name of the resource file that
	* holds the message template.   It should be located "near" the
	* package name.
	* @param messageCode The key in the resource file for a given
	* message
	* @see Importer
	* @see Exporter
	*/
	public static void postExportFeedback(String resourceImport,
										  String messageCode)
	throws WTException {
		postExportFeedback(resourceImport,messageCode,DEF_PARAMS);
	}




	/** Post a feedback message associated with an export operation.
	* @param resourceExport The base name of the resource file that
	* holds the message template.   It should be located "near" the
	* package name.
	* @param messageCode The key in the resource file for a given
	* message
	* @param messageParams The parameters that are to be inserted
	* into the message template.   This Object array is passed to
	* <code>java.text.MessageFormat</code> for formatting into the
	* message.
	* @see Importer
	* @see Exporter
	*/
	public static void postExportFeedback(String resourceExport,
											String messageCode,
											Object[] messageParams)
	throws WTException {
			JSPFeedback.sendFeedback(
				new WTMessage(
					resourceExport,
					messageCode,
					messageParams));
	}

	/**
	 * Returns all the Docs in the given container.
	 * @param cRef The container from could be Project, Folder...
	 */
	public static QueryResult getDocuments(WTContainerRef cRef)
	throws WTException {
		return getObjects(cRef,WTDocument.class);
	}

	/**
	 * Returns all the EPM Docs in the given container.
	 * @param cRef The container from could be Project, Folder...
	 */
	public static QueryResult getEPMDocuments(WTContainerRef cRef)
	throws WTException {
		return getObjects(cRef,wt.epm.EPMDocument.class);
	}
	
	/**
	 * Returns all the Parts in the given container.
	 * @param cRef The container from could be Project, Folder...
	 */
	public static QueryResult getParts(WTContainerRef cRef)
	throws WTException {
		return getObjects(cRef,WTPart.class);
	}

	/**
	 * Returns list of all Product Structures in the container. (This includes
	 * orphans.)  This includes structures drawn from EPM Documents as well.
	 * @param cRef The container from could be Project, Folder...
	 */
	public static Set getProductStructSet(WTContainerRef cRef)
	throws WTException {
		ObjectSetGenerator osg = ObjectSetHelper.newObjectSetGenerator(
											EPM_NAVIGATOR,
											cRef,getConfigSpecForSandbox(cRef));
		ObjectSetFilter[] filters = {};
		Set rslt = new HashSet();

		QueryResult qr = getParts(cRef);
		while (qr.hasMoreElements()) {
			WTPart part = (WTPart)qr.nextElement();
			osg.setParametersAsString(getIdStr(part));
			rslt.addAll(ObjectSetHelper.computeObjectSetForGeneratorAndFilters(osg,filters,cRef));
		}
		{
			QueryResult qr1 = getEPMDocuments(cRef);
			while (qr1.hasMoreElements()) {
				wt.epm.EPMDocument epm = (wt.epm.EPMDocument)qr1.nextElement();
				osg.setParametersAsString(getIdStr(epm));
				if (rslt.contains(epm)) continue;
				rslt.addAll(ObjectSetHelper.computeObjectSetForGeneratorAndFilters(osg,filters,cRef));
			}
		}
		return rslt;
	}


	/** Query for searching objects relevant to a specific context.
	* This retrieves Objects belonging to the current container.
	* @param cRef WTContainerRef to be searched
	* @param objClass The class of objects to be retrieved
	*/

	public static QueryResult getObjects(WTContainerRef cRef,
										 final Class objClass)
	throws WTException {
		QuerySpec qs=new QuerySpec(objClass);
		qs.appendWhere(WTContainerHelper.getWhereContainerIs(cRef),NMProjectConstants.FROM_INDICES);
		return PersistenceHelper.manager.find(qs);		
	}



	/**
	 * Returns Project2 object or NULL if non existent...
	**/
	public static Project2 getProject( final String name ) throws WTException{
		QuerySpec qs = new QuerySpec(Project2.class);
		qs.appendWhere( new SearchCondition(Project2.class,"containerInfo.name","=",name),NMProjectConstants.FROM_INDICES );
		Enumeration enm = PersistenceHelper.manager.find(qs);
		if( enm.hasMoreElements() == false )
			return null;
		return (Project2)enm.nextElement();
	}

	/**
	 * Input Element should be as follow:</br>
	 * &lt;Role roleType="{@link Role#toString()}"&gt;</br>
	 */
	public static  Role getRole( IxbElement destElm ) throws WTException{
		checkTag(destElm,"Role");
		Role rvalue = null;
		String typeValue = null;
		if( (typeValue = destElm.getAttribute("roleType")) != null ){
			try{
				if( typeValue.trim().equals("CUSTOM") ){
					typeValue = destElm.getValue("customType");
				}
				rvalue = (Role)Role.toRole(typeValue);
			}
			catch(wt.util.WTInvalidParameterException wiprme){
				wiprme.printStackTrace();
				throw new WTException(wiprme);
			}
		}
		return rvalue;
	}
	
	/**
	 * Input Element should be as follow:</br>
	 * &lt;Role roleType="{@link Role#toString()}"&gt;</br>
	 */
	public static  Role getRole( IxbElement destElm, WTContainer target ) throws WTException{
		checkTag(destElm,"Role");
		Role rvalue = null;
		String typeValue = null;
		if( (typeValue = destElm.getAttribute("roleType")) != null ){
			// First check for a Container
			try{
				if( typeValue.trim().equals("CUSTOM") ){
					typeValue = destElm.getValue("customType");
				}
				rvalue = (Role)DynamicEnumerationHelper.getEnumeratedType(target, "wt.project.Role", typeValue);
				if( rvalue == null ){
					rvalue = (Role)Role.toRole(typeValue);
					DynamicEnumerationHelper.add(target, "wt.project.Role", typeValue);
				}
			}
			catch(wt.util.WTInvalidParameterException wiprme){
				wiprme.printStackTrace();
				throw new WTException(wiprme);
			}
		}
		return rvalue;
	}

	
	/** modify destElm with Role information
	 * Input Element should be as follow:</br>
	 * &lt;Role roleType="{@link Role#toString()}"&gt;</br>
	 */
	public static void addRoleElem( IxbElement destElm, Role role ) throws WTException{
		final String typeValue = role.toString().replace(' ','_');
		IxbElement roleElm = destElm.addElement("Role");
		roleElm.addAttribute("roleType",typeValue);
	}

	/**
	 * Assume notebook folder is valid...
	**/
	private static String getFolderPath( final NotebookFolder fObj ) throws WTException{
		String fPath = "/"+fObj.getName();
		NotebookFolder parent = fObj.getParentFolder();
		while( parent != null ){
			fPath = "/"+parent.getName()+fPath;
			parent = parent.getParentFolder();
		}
		return fPath;
	}

	/**
	 * Returns the latest iteration of the given class in the container whose attribute has the given value,
	 * or NULL if there is none.
	 */
	public static Iterated getIteratedObject( WTContainerRef cRef, Class objClass, String attrName, String attrValue ) throws WTException{
		QuerySpec qs = new QuerySpec(objClass);
		qs.appendWhere(VersionControlHelper.getSearchCondition(objClass, true), NMProjectConstants.FROM_INDICES);
		qs.appendAnd();
		qs.appendWhere(WTContainerHelper.getWhereContainerIs(cRef), NMProjectConstants.FROM_INDICES);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(objClass, attrName, "=", attrValue), NMProjectConstants.FROM_INDICES);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		if( qr.size() == 0 )
			return null;
		if( qr.size() == 1 )
			return (Iterated)qr.nextElement();
		throw new WTRuntimeException("Attempted to query on non-unique attributes.");
	}

    /**
     * Returns the user with the given name or NULL if it does not exist
     * @param cRef Container, not used for the lookup
     * @param name Name of the user
     * @return User object... or NULL
     * @exception WTException
     */
    public static WTPrincipal getPrincipalByName( final WTContainerRef cRef, final String name ) throws WTException{
		final String[] dcps = null;
        final String[] cdcps = null;
        final DirectoryContextProvider ctxt =
			OrganizationServicesHelper.manager.newDirectoryContextProvider(dcps, cdcps);
		return OrganizationServicesHelper.manager.getUser(name,ctxt);
    }
	
	private static DirectoryContextProvider[] computeContexts( final WTContainerRef cRef ) throws WTException {
		final List list = populateContextProviders(cRef,(new ArrayList()));
		return (DirectoryContextProvider[])
			(DirectoryContextProvider[])list.toArray(new DirectoryContextProvider[list.size()]);
	}
	
	private static List populateContextProviders( final WTContainerRef cRef, final List dcList)
	throws WTException {
		PrincipalSpec pInfo = new PrincipalSpec();
		try {
			pInfo.setContainerReference(cRef);
			pInfo.setPerformLookup(false);
			pInfo.setIncludeAllServices(false);
		}
		catch (WTPropertyVetoException wpve) {
			throw new WTException();
		}
		final DirectoryContextProvider[] cp = WTContainerHelper.service.getPublicContextProviders(pInfo);
		for (int i=0; i<cp.length; i++)
			dcList.add(cp[i]);
		if (cRef.equals(WTContainerHelper.getExchangeRef()))
			return dcList;
		return populateContextProviders(
				cRef.getReferencedContainer().getContainerReference(), dcList);
	}
	

	/**
	 * Input Element in the following format:
	 * &lt;parent&gt;
	 * 		&lt;Member userName="{UserName}" userEmail="{UserEmail}"
	 * 				userDisplayName="{UserDisplayName" dn_Name="{DistingName}" customRole="{Optional}&gt;
	 * 			&lt;Role roleType=".."&gt;</br>
	 * 		&lt;/Member&gt;
	 * &lt;/parent&gt;
	 */
	public static EmailUser getUserFromMembershipTag( IxbElement destElm, WTContainerRef ref ) throws WTException{
		WTUser rvalue = null;
		boolean isEmail = false;
		String dnUniq = null;
		dnUniq = destElm.getAttribute("dn_Name");  // Only Valid dn_Name attribute
		if( dnUniq != null ){
			rvalue = getUserByDN(dnUniq);
		}
		// Basically, if the dn_Name exists, but failed, then the DN name is bad and it
		// it is wrong. We can't ignore it and proceed as there is a problem with the system.
		if( rvalue == null && dnUniq == null ){
			String user_name = destElm.getValue();
			if( user_name != null ){  // tag's PCDATA value
				rvalue = (WTUser)getPrincipalByName(ref, user_name);
			}
		}
		if( rvalue == null ){
			String email = null;
			String name = destElm.getAttribute("userName");
			if( name != null && name.trim().length() == 0 ){
				System.out.println("Setting user name to null");
				name = null;
			}
			email = destElm.getAttribute("userEmail");
			if( email == null ){
				return null;  // if we reached here, this Member is definitely not imported
							// as user is neither a regular user nor an internet user
			}
			rvalue = Utils.getUser( name,email );
			isEmail=true;
		}
		if( PersistenceHelper.isPersistent(rvalue) == false ){
			rvalue = (WTUser)OrganizationServicesHelper.manager.inflate(rvalue);
		}
		EmailUser user = new EmailUser(rvalue,isEmail);
		return user;
	}

	/**
	 * Returns group with given name, 'name', in specified container, 'ref', or NULL if one can not be found
	 */
	public static WTGroup getGroupByName( WTContainerRef ref, final String name ) throws WTException{
		WTContainer cont = ref.getReferencedContainer();
		WTGroup rvalue = null;
		if( cont instanceof ContainerTeamManaged ){
			ContainerTeamManaged ctm = (ContainerTeamManaged)cont;
			// Check the team's access, role, organization and other groups in turn
			rvalue = getContainerGroup(ctm,"accessGroups", name);
			if( rvalue == null )
				rvalue = getContainerGroup(ctm,"roleGroups", name);
			if( rvalue == null )
				rvalue = getContainerGroup(ctm,"orgs", name);
			if( rvalue == null )
				rvalue = getContainerGroup(ctm,"otherGroups", name);
		}
		if( rvalue == null ){
			final DirectoryContextProvider dcp = ref.getReferencedContainer().getContextProvider();
			rvalue = OrganizationServicesHelper.manager.getGroup(name, dcp);
			final DirectoryContextProvider[] allContextProviders = computeContexts(ref);
			for (int i = 0; i < allContextProviders.length; i++)
				allContextProviders[i].setInternalGroupsSearchCriteria(null);
			Enumeration enm = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class,
					"name='" + name + "'",allContextProviders);
			while (enm.hasMoreElements()) {
				WTGroup group = (WTGroup)enm.nextElement();
				if (name != null && name.equals(group.getName())) {
					rvalue = group;
					break;
				}
			}
		}
		return rvalue;
	}

	private static WTGroup getContainerGroup( ContainerTeamManaged cTeam, final String type, final String name ) throws WTException{
		WTGroup rvalue = null;
		try{
			rvalue = ContainerTeamHelper.service.findContainerTeamGroup(cTeam, type, name);
		}
		catch(wt.util.WTException wtext){
			return null;
		}
		return rvalue;
	}

	/**
	 * Gets the mapFile and converts the CSV into the corresponding XML document.
	 */
	public static StringBuffer convertCsv2XML( final StringBuffer csvBuff ) throws WTException{
		StringBuffer corbuff = null;
		try{
			pmf.processFile();
			corbuff = pmf.processCsvBuffer(csvBuff);
		}
		catch(IOException ioe){
			throw new WTException(ioe);
		}
		return corbuff;		
	}

	/**
	 * Creates configSpec from the containerReference...
	 */
	public static ConfigSpec getConfigSpecForSandbox( final WTContainerRef ref ) throws WTException{
		ConfigSpec rvalue = null;
		try{
			rvalue = WTPartConfigSpec.newWTPartConfigSpec(SandboxConfigSpec.newSandboxConfigSpec(ref,true,false,null));
		}
		catch(wt.util.WTPropertyVetoException pve){
			throw new WTException(pve);
		}
		return rvalue;
	}
	
	public static String getFullyQualifiedDomainPath( final WTContainerRef ref, String path ) throws WTException{
		AdminDomainRef adRef = null;
		String f_path = null;
		final String pref = path.trim().toString();
		final WTContainer cont = ref.getReferencedContainer();
		if ( path.startsWith("/") ){
			path = path.substring(1);
		}
		System.out.println("relativePath = "+path);
		if( path.trim().equals(AdministrativeDomainHelper.DEFAULT_DOMAIN) ){
			System.out.println("trimming relative path");
			adRef = cont.getDefaultDomainReference();
			path = "";
			System.out.println("After trim "+path);
		}
		else if( path.equals(AdministrativeDomainHelper.SYSTEM_DOMAIN) ){
			adRef = cont.getSystemDomainReference();
			path = "";
		}
		else if( path.trim().startsWith(AdministrativeDomainHelper.DEFAULT_DOMAIN) ){
			System.out.println("trimming relative path");
			adRef = cont.getDefaultDomainReference();
			path = path.substring(AdministrativeDomainHelper.DEFAULT_DOMAIN.length()+1);
			System.out.println("After trim "+path);
			if( path.length() != 0 && path.startsWith("/") )
				path = path.substring(1);
		}
		else if( path.startsWith(AdministrativeDomainHelper.SYSTEM_DOMAIN) ){
			adRef = cont.getSystemDomainReference();
			path = path.substring(AdministrativeDomainHelper.SYSTEM_DOMAIN.length()+1);
			if( path.length() != 0 && path.startsWith("/") )
				path = path.substring(0);
		}
		else if( path.startsWith(AdministrativeDomainHelper.USER_DOMAIN) ){
			throw new WTRuntimeException("User domains are not supported with this method");
		}
		else{
			path.trim();
			return pref;
		}
		if( path.trim().length() == 0 ){
			f_path = AdministrativeDomainHelper.manager.getDomainPath(adRef);
		}
		else{
			String base_path = AdministrativeDomainHelper.manager.getDomainPath(adRef);
			
			// Resolved paths are cached per container, domain and relative path.
			StringBuffer tbuf = new StringBuffer(WTContainerHelper.getPath(ref));
			tbuf.append(base_path);
			tbuf.append('/').append(path);
			String name = (f_path = (String)domainPaths.get(tbuf.toString()));
			if( name == null ){
				f_path = base_path;
				if( path.length() > 0 ){
					f_path = base_path+"/"+path;
				}
				domainPaths.put(tbuf.toString(),f_path);
			}
		}
		return f_path;
	}
	
	public static AdminDomainRef getAdminDomainRefFromRelativePath( final WTContainerRef ref, final String relPath )
	throws WTException{
		String path = relPath.trim();
		path = getFullyQualifiedDomainPath(ref,relPath);
		if( NMImportProperties.VERBOSE ){
			System.out.println("Getting from path"+path);
		}
		AdministrativeDomainHelper.manager.getDomain(path,ref);
		if( path.equals(AdministrativeDomainHelper.manager.getDomainPath(ref.getReferencedContainer().getSystemDomainReference())) )
			return ref.getReferencedContainer().getSystemDomainReference();
		if( path.equals(AdministrativeDomainHelper.manager.getDomainPath(ref.getReferencedContainer().getDefaultDomainReference())) )
			return ref.getReferencedContainer().getDefaultDomainReference();
		return AdminDomainRef.newAdminDomainRef(
			AdministrativeDomainHelper.manager.getDomain(path,ref));
	}

	/**
	 * Returns true if a domain of the same name in the container has its parent domain
	 * outside of that container.
	 */
	public static boolean isRootDomain(final AdministrativeDomain pDomain,
			final WTContainer con) throws WTException {
		QuerySpec selQS = new QuerySpec();
		int intFirstClassIndex = selQS.appendClassList(AdministrativeDomain.class, false);
		int intSecondClassIndex = selQS.appendClassList(AdministrativeDomain.class, false);
		int[] firstIndex = new int[] { intFirstClassIndex };
		int[] secondIndex = new int[] { intSecondClassIndex };
		selQS.setAdvancedQueryEnabled(true);
		ConstantExpression constantExpression = new ConstantExpression();
		constantExpression = new ConstantExpression((Object)"1");
		selQS.appendSelect(constantExpression, firstIndex, false);

		SearchCondition firstSearchCondition = new SearchCondition(AdministrativeDomain.class,
				"name", "=", pDomain.getName());
		selQS.appendWhere(firstSearchCondition, firstIndex);
		selQS.appendAnd();
		selQS.appendWhere(WTContainerHelper.getWhereContainerIs(con), firstIndex);

		selQS.appendAnd();
		SearchCondition secondSearchCondition = new SearchCondition(AdministrativeDomain.class,
				DOMAIN_ID, AdministrativeDomain.class,
						"thePersistInfo.theObjectIdentifier.id");
		selQS.appendWhere(secondSearchCondition, new int[] { intFirstClassIndex, intSecondClassIndex });

		selQS.appendAnd();

		final long id = PersistenceHelper.getObjectIdentifier(con).getId();
		SearchCondition thirdSearchCondition = new SearchCondition(AdministrativeDomain.class,
				WTContained.CONTAINER_ID, "<>", id);
		selQS.appendWhere(thirdSearchCondition, secondIndex);

		QueryResult result = PersistenceServerHelper.manager.query(selQS);

		return result.hasMoreElements();
	}
	
	public static WTPrincipal getPrincipalByDN( String DNName ) throws WTException{
		return OrganizationServicesHelper.manager.getPrincipalByDN(DNName);
	}
	
	public static WTUser getUserByDN( String dn ) throws WTException{
		return (WTUser)getPrincipalByDN(dn);
	}
	
	private static String getIdStr( Object obj ) throws WTException{
		if( obj == null )
			return "null";
		if( obj instanceof Persistable ){
			if( PersistenceHelper.isPersistent((Persistable)obj) ){
				return PersistenceHelper.getObjectIdentifier((Persistable)obj).toString();
			}
		}
		return obj.getClass().getName();  // this prevents the methods from choking on peristent class we can't translate
	}
	
	public static String showObjs( Collection objs ) throws WTException{
		StringBuffer buff = new StringBuffer("{");
		Iterator iter = objs.iterator();
		while (iter.hasNext())
			buff.append("\n      "+getIdStr(iter.next()));
		buff.append("}");
		return buff.toString();
	}

	
	public static void exportWTDocument( WTDocument wtd, IxbElement destElm, Exporter expImp ) throws WTException{
		if( destElm.getTag().equals("WTDocument") == false ){
			destElm = destElm.addElement("WTDocument");
		}
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForWTDocMasterAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForWTDocAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForContentAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class,wtd,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class,wtd,destElm,expImp);
		((ExpImpForContentAttr)expImp.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForContentAttr.class)).exportObjectContents(wtd,destElm,expImp);
	}
	
	public static void exportWTPart( WTPart part, IxbElement destElm, Exporter expImp ) throws WTException{
		if( destElm.getTag().equals("WTPart") == false ){
			destElm = destElm.addElement("WTPart");
		}
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForWTPartMasterAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForWTPartAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForViewAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForContentAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class,part,destElm,expImp);
		IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class,part,destElm,expImp);
		((ExpImpForContentAttr)expImp.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForContentAttr.class)).exportObjectContents(part,destElm,expImp);
	}
	
	private static ObjectIdentifier getOid( Object obj ) throws WTException{
		if( obj == null )
			return null;
		return PersistenceHelper.getObjectIdentifier((Persistable)obj);
	}
	
	public static boolean modifySharedTeam( Importer rImp ){
		Boolean value = (Boolean)rImp.generalContext.get("ADD_ROLES_TO_SHARED_TEAM");
		if( value == null ){
			value = false;
		}
		return value;
	}
	
	public static boolean canUpdateTeam( Importer impt ) throws WTException{
		ContainerTeamManaged cTeamM = (ContainerTeamManaged)impt.getTargetContainerRef().getReferencedContainer();
		ContainerTeam originalTeam = ContainerTeamHelper.service.getContainerTeam(cTeamM,true);
		ContainerTeam sTeam = ContainerTeamHelper.service.getContainerTeam(cTeamM,false);
		boolean rvalue = true;
		if( originalTeam != null && sTeam == null ){
			if( originalTeam.isExtendable() && cTeamM.isSharingEnabled() ){
				return true;
			}
			else if( modifySharedTeam(impt) ){
				return true;
			}
			else{
				return false;
			}
		}
		return rvalue;
	}
	
	public static void copyIBAValues( IBAHolder src, IBAHolder target) throws WTException{
		try{
			DefaultAttributeContainer container = (DefaultAttributeContainer)
				IBAValueHelper.service.refreshAttributeContainer(src,"CSM",null,null).getAttributeContainer();
			DefaultAttributeContainer newContainer = new DefaultAttributeContainer();
			newContainer.setConstraintGroups(container.getConstraintGroups());
			AbstractValueView[] values = container.getAttributeValues();
			for(int i=0; values != null && i<values.length;i++){
				AbstractValueView temp = (AbstractValueView)values[i].clone();
				temp.setState(3);
				try{
					newContainer.addAttributeValue(temp);
				}
				catch(IBAConstraintException icicle){
					// values violating a constraint are skipped
				}
			}
			target.setAttributeContainer(newContainer);
			newContainer.setConstraintParameter("CSM");
		}
		catch(RemoteException re){
			throw new WTException(re);
		}
		catch(wt.util.WTPropertyVetoException wpve){
			throw new WTException(wpve);
		}
	}
		
		
	public static boolean isValidContainerName(String str)throws WTException{		
		char[] invalidChars = { '/','\\', ':','*','?','<','>','|','"',','};
		boolean validInput = true;
		
		if(str!=null){
			for(int i=0;i<invalidChars.length;i++){
				if(str.contains(String.valueOf(invalidChars[i])))
					return false;
							
				}
		}
		return validInput;
	} 


}
