/*
 * Holds the shared constants for an XML import and export layer: integer import priorities, and
 * string element names, attribute names and slash-separated element paths. The interface has no
 * behaviour or state; code reads these fields directly or by implementing the interface. Many
 * paths are built from the same segments, such as a role name, then ObjectReference, then ufid,
 * localId or objectContainerPath. Each path is written out as a full literal, though, so a segment
 * constant and the paths that contain it must be kept in step by hand. Several distinct constants
 * share one value, for example name, value, number and createStamp.
 */
package wt.facade.ixb;

/**
 * Fields declared in an interface are implicitly public, static and final. Every field here is
 * initialised with a literal, so each is a constant variable that javac copies into the class
 * files of the code that reads it. After changing any value, recompile every user of the constant,
 * or those users keep the old text or number.
 */
public interface IxbHndHelperConstants {

    /**
     * The priority fields leave out static and final but are still constants because they sit in
     * an interface. Their values rise as 10, 20, 25, 30, 50, 60, 80, 90, 95. The gaps leave room
     * for a new priority: 70, for example, would fall between representations (60) and links (80)
     * and keep the ordering that the comments below require.
     */
    public int IMPORT_PRIORITY_DISPLAY_UNITS = 10;
    /**
     * 20 lies between display units (10) and IBA definitions (25). Any change must keep it
     * strictly inside that band, or sorting by priority puts these two kinds in a different
     * relative order.
     */
    public int IMPORT_PRIORITY_IBA_REFERENCEABLE = 20;

    /**
     * 25 sits strictly between its neighbours 20 and 30, so in any sort by priority it keeps its
     * place between the IBA referenceable and type definition values.
     */
    public int IMPORT_PRIORITY_IBA_DEFINITION = 25;

    /**
     * 30 is the highest of the definition-style priorities (10 to 30). The object priority at 50
     * leaves a gap of 20 for anything that must fall between definitions and objects.
     */
    public int IMPORT_PRIORITY_TYPE_DEFINITION = 30;

    /**
     * 50 separates the definition priorities (10 to 30) from the object, representation, link,
     * build history and effectivity priorities (50 to 95).
     */
    public int IMPORT_PRIORITY_OBJECT = 50;
    /**
     * 60 must stay below the link value of 80, which the comment on the link priority relies on.
     * Raising this value past 80, or lowering the link value below 60, breaks that rule. The
     * effectivity value of 95 is the largest in the interface, which its own rule needs; any new
     * priority must stay below 95.
     */
    public int IMPORT_PRIORITY_REPRESENTATION = 60;
    // Should be higher than representations.
    public int IMPORT_PRIORITY_LINK = 80;

    // Must be higher than links
    public int IMPORT_PRIORITY_BUILD_HISTORY = 90;

    // must be higher than all other types
    public int IMPORT_PRIORITY_EFFECTIVITY = 95;

    /**
     * number attribute in XML files.
     */
    public static final String NUMBER = "number";

    /**
     * The leading space and the double parentheses are part of the value. An exact string
     * comparison therefore matches only that text; a trimmed " ((null))" is not equal to it.
     */
    public static final String XML_VALUE_NULL = " ((null))";
    /**
     * This is another fixed placeholder text. Unlike the null marker, it has no leading space and
     * uses single parentheses, so the two cannot be matched by one pattern without care.
     */
    public static final String XML_VALUE_SECURED_INFORMATION = "(Secured information)";
    
    // Keys to be used while setting object context.
    public static final String IXB_STORE_OBJ_CONTEXT_KEY = "ixb_store_object_context/key";
    /**
     * The context names come in pairs that share a prefix and end in /key or /value. This value is
     * the counterpart of IXB_STORE_OBJ_CONTEXT_KEY, so the two must change together to keep the
     * shared prefix.
     */
    public static final String IXB_STORE_OBJ_CONTEXT_VALUE = "ixb_store_object_context/value";
    /**
     * The new-iteration pair follows the same shape, prefix plus /key and prefix plus /value, as
     * the store-object pair above it. Its prefix differs, so the two pairs never share a key.
     */
    public static final String IXB_NEW_ITERATION_CONTEXT_KEY = "ixb_new_iteration_context/key";
    public static final String IXB_NEW_ITERATION_CONTEXT_VALUE = "ixb_new_iteration_context/value";

    //Tags of bean in Import XML

    public static final String XML_WTDOCUMENT = "WTDocument";
    /**
     * XML element names are case-sensitive, so WTPart matches only that exact capitalisation. The
     * neighbouring tags follow the same rule.
     */
    public static final String XML_WTPART = "WTPart";
    /**
     * The trailing 2 is part of the tag text itself, as it is in several change tags further down.
     * It has to be written and matched with the digit.
     */
    public static final String XML_WTPRODUCTINSTANCE2 = "WTProductInstance2"; 

    //Link type specific tags
    public static final String XML_WTPARTDESCRIBELINK = "WTPartDescribeLink";
    /**
     * The link tags are the bare link names with no path segments. They are distinct from the
     * lower-case role names, such as uses and describes, that appear later inside the link paths.
     */
    public static final String XML_WTDOCUMENTDEPENDENCYLINK = "WTDocumentDependencyLink";
    public static final String XML_WTPARTREFERENCELINK = "WTPartReferenceLink";
    public static final String XML_WTPARTUSAGELINK = "WTPartUsageLink";
    public static final String XML_WTDOCUMENTUSAGELINK = "WTDocumentUsageLink";
    public static final String XML_WTPARTALTERNATELINK = "WTPartAlternateLink";
    public static final String XML_WTPARTSUBSTITUTELINK = "WTPartSubstituteLink";
    /**
     * WTPrincipalReference also appears as the last segment of XML_ATTR_CREATEDBY_REFERENCE and
     * XML_ATTR_MODIFIEDBY_REFERENCE near the end of the interface. Those paths are separate
     * literals, so renaming this tag does not change them.
     */
    public static final String XML_WTPRINCIPALREFERENCE = "WTPrincipalReference";
    public static final String XML_WTPRINCIPALREFERENCERESOLUTION = "WTPrincipalReferenceResolution";

    public static final String XML_MANUFACTURERPART = "ManufacturerPart";
    public static final String XML_VENDORPART = "VendorPart";
    public static final String XML_PUBLISHEDCONTENTLINK = "PublishedContentLink";
    public static final String XML_WTVARIANCE = "WTVariance";
    /**
     * Unlike the capitalised tag names around it, this value starts in lower case and is a
     * camel-case attribute name.
     */
    public static final String XML_VARIANCE_OWNER = "varianceOwnerPrincipalRef";
    /**
     * The change tags mix names with and without a trailing 2: WTChangeRequest2, WTChangeOrder2
     * and WTChangeActivity2 carry it, while WTChangeIssue, WTChangeProposal, WTAnalysisActivity
     * and WTChangeInvestigation do not.
     */
    public static final String XML_WTCHANGEREQUEST2 = "WTChangeRequest2";
    public static final String XML_WTCHANGEISSUE = "WTChangeIssue";
    public static final String XML_WTCHANGEORDER2 = "WTChangeOrder2";
    public static final String XML_WTCHANGEPROPOSAL = "WTChangeProposal";
    public static final String XML_WTCHANGEACTIVITY2 = "WTChangeActivity2";
    public static final String XML_WTANALYSISACTIVITY = "WTAnalysisActivity";
    public static final String XML_WTCHANGEINVESTIGATION = "WTChangeInvestigation";
    /**
     * These relationship tags are capitalised. Several have lower-case twins further down:
     * XML_FORMALIZEDBY is FormalizedBy and XML_ATTR_FORMALIZEDBY is formalizedBy, so the two
     * differ only in the first letter and are not interchangeable.
     */
    public static final String XML_FORMALIZEDBY  = "FormalizedBy";
    public static final String XML_RESEARCHEDBY  = "ResearchedBy";
    /**
     * AddressedBy2 and IncludedIn2 carry a 2 that their role names addressedBy and includedIn do
     * not. One spelling cannot be turned into the other by changing case alone.
     */
    public static final String XML_ADDRESSEDBY2  = "AddressedBy2";
    public static final String XML_INCLUDEDIN2  = "IncludedIn2";
    /**
     * IncludedIn2Attr extends the IncludedIn2 text with an Attr suffix. The two are separate
     * literals, so editing one leaves the other as it was.
     */
    public static final String XML_INCLUDEDIN2ATTR  = "IncludedIn2Attr";
    public static final String XML_DETAILEDBY  = "DetailedBy";
    public static final String XML_ACCEPTEDSTRATEGY  = "AcceptedStrategy";
    public static final String XML_REPORTEDAGAINST  = "ReportedAgainst";
    public static final String XML_PROBLEMPRODUCT  = "ProblemProduct";
    public static final String XML_SUBJECTPRODUCT  = "SubjectProduct";
    public static final String XML_AFFECTEDACTIVITYDATA  = "AffectedActivityData";
    /**
     * The tag ends in 2, while the role constant XML_ATTR_CHANGERECORD2 has the value
     * changeRecord, without the digit.
     */
    public static final String XML_CHANGERECORD2 = "ChangeRecord2";
    
    /**
     * The tag text ends in Link, although the constant name does not. Matching must use
     * HangingChangeLink.
     */
    public static final String XML_HANGINGCHANGE = "HangingChangeLink";
    /**
     * Each pair here is a base plus /ufid: incorpChange/ObjectReference followed by /ufid gives
     * incorpChange/ObjectReference/ufid. The full path is declared before its base, and both are
     * literals, so renaming a segment means editing both.
     */
    public static final String XML_HANGINGCHANGE_INCORPCHANGE = "incorpChange/ObjectReference/ufid";
    public static final String XML_HANGINGCHANGE_INCORPCHANGE_BASE = "incorpChange/ObjectReference";
    /**
     * The originalLink role uses the same base-plus-/ufid layout as incorpChange.
     * originalLink/ObjectReference plus /ufid is the value here.
     */
    public static final String XML_HANGINGCHANGE_ORIGINALLINK = "originalLink/ObjectReference/ufid";
    public static final String XML_HANGINGCHANGE_ORIGINALLINK_BASE = "originalLink/ObjectReference";
    
    public static final String XML_SUPPORTINGDATAFOR  = "SupportingDataFor";
    /**
     * The tag ends in 2, but its sibling RelevantAnalysisData does not. The matching role text
     * relevantRequestData, further down, also has no 2.
     */
    public static final String XML_RELEVANTREQUESTDATA  = "RelevantRequestData2";
    public static final String XML_RELEVANTANALYSISDATA  = "RelevantAnalysisData";
    /**
     * The configurable link tags share the Configurable prefix and a Link suffix. The role names
     * they use, such as configLinkTraces and configLinkLinkedFrom, are declared as separate
     * literals further down.
     */
    public static final String XML_CONFIGURABLEDESCRIBELINK = "ConfigurableDescribeLink";
    public static final String XML_CONFIGURABLEREFERENCELINK = "ConfigurableReferenceLink";
    public static final String XML_CONFIGURABLEMASTERSLINK = "ConfigurableMastersLink";
    public static final String XML_CONFIGURABLEREVISIONLINK = "ConfigurableRevisionLink";
    public static final String XML_WPBASELINE = "WPBaseline";
    /**
     * BaselineMember is singular, while the managed-baseline path
     * XML_ATTR_MANAGEDBASELINE_BASELINEMEMBERS begins with the plural BaselineMembers.
     */
    public static final String XML_BASELINEMEMBER = "BaselineMember";
    
    public static final String XML_ATTR_CREATERECORD = "createRecord";
    /**
     * createStamp and modifyStamp appear again with identical text as XML_ATTR_OBJECT_CREATE_STAMP
     * and XML_ATTR_OBJECT_MODIFY_STAMP. Either constant therefore matches the same attribute.
     */
    public static final String XML_ATTR_CREATESTAMP = "createStamp";
    public static final String XML_ATTR_MODIFYSTAMP = "modifyStamp";
    /**
     * createdBy and modifiedBy are also the first segment of XML_ATTR_CREATED_BY_NAME,
     * XML_ATTR_MODIFIED_BY_NAME and the two WTPrincipalReference paths further down. Those are
     * literals and do not follow edits made here.
     */
    public static final String XML_ATTR_CREATEDBY = "createdBy";
    public static final String XML_ATTR_MODIFIEDBY = "modifiedBy";
    public static final String XML_ATTR_OWNEDBY = "ownedBy";
    
    public static final String XML_SAVEDQUERY = "SavedQuery";
    public static final String XML_ATTR_SEARCH_CRITERIA = "searchCriteria";
    public static final String XML_ATTR_OWNING_CLIENT = "owningClient";
    public static final String XML_ATTR_PRINCIPAL_ACCESS_LIST = "principalAccessList";
    /**
     * CONTAINER_SCOPE has no XML_ prefix, but its value is a camel-case attribute name like the
     * saved-query names around it.
     */
    public static final String CONTAINER_SCOPE         = "containerScope";

    public static final String XML_ATTR_OVERWRITE_EXISTING = "overwriteExisting";

    // Reference in Import XML
    public static final String XML_TAG_OBJECT_REFERENCE = "ObjectReference";
    /**
     * These single segments are the building blocks of the role paths below: a role name, then
     * ObjectReference, then ufid, localId, objectContainerPath or customId/number. For example,
     * uses + / + ObjectReference + / + ufid gives uses/ObjectReference/ufid, which is the value of
     * XML_ATTR_USES_UFID.
     */
    public static final String XML_TAG_UFID = "ufid";
    public static final String XML_TAG_LOCAL_ID = "localId";
    public static final String XML_TAG_OBJECT_ID = "objectId";
    /**
     * ObjectID and objectId differ only in case. XML names are case-sensitive, so the capitalised
     * form, which begins the ObjectID/... paths below, cannot be swapped for XML_TAG_OBJECT_ID.
     */
    public static final String XML_TAG_UPPER_OBJECT_ID = "ObjectID";
    /**
     * customId/number is itself two segments. Appending it to a role reference gives a
     * four-segment path, such as references/ObjectReference/customId/number.
     */
    public static final String XML_TAG_CUSTOMID_NUMBER = "customId/number";
    /**
     * This text is identical to XML_ATTR_OBJECT_CONTAINER_PATH further down, so the two constants
     * match the same element.
     */
    public static final String XML_TAG_CONTAINER_PATH = "objectContainerPath";

    //Attribute of bean in Import XML

    public static final String XML_ATTR_LOCAL_ID = "ObjectID/localId";
    /**
     * Paths under ObjectID join XML_TAG_UPPER_OBJECT_ID to a leaf: ObjectID + / + ufid is this
     * value, and the localId and objectId forms are built the same way. The federation paths go
     * two or three levels deeper, under FederationInfo.
     */
    public static final String XML_ATTR_UFID = "ObjectID/ufid";
    public static final String XML_ATTR_OBJECT_ID = "ObjectID/objectId";
    /**
     * owningRepository and lastKnownRepository sit under repositoryInfo here and under
     * masterRepositoryInfo in the MASTER variants below. The two sets differ only in that middle
     * segment.
     */
    public static final String XML_ATTR_OWNING_REPOSITORY = "ObjectID/FederationInfo/repositoryInfo/owningRepository";
    public static final String XML_ATTR_LASTKNOWN_REPOSITORY = "ObjectID/FederationInfo/repositoryInfo/lastKnownRepository";
    /**
     * The text name is shared with XML_ATTR_PRINC_NAME, XML_NAMESPACE_NAME,
     * XML_BUSINESS_FIELD_ID_NAME and XML_ATTR_BUSINESS_RULES_NAME. A match on the text alone
     * cannot tell which of these the caller meant.
     */
    public static final String XML_ATTR_NAME  = "name";
    /**
     * The value is the same number text as the NUMBER constant near the top. Changing one without
     * the other would make the two disagree.
     */
    public static final String XML_ATTR_NUMBER = "number";
    /**
     * masterUfid and masterLocalId are flat attribute names, unlike the slash paths that hold
     * master data under FederationInfo.
     */
    public static final String XML_ATTR_MASTER_UFID = "masterUfid";
    public static final String XML_ATTR_MASTER_OWNING_REPOSITORY = "ObjectID/FederationInfo/masterRepositoryInfo/owningRepository" ;
    public static final String XML_ATTR_MASTER_LASTKNOWN_REPOSITORY = "ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository" ;
    public static final String XML_ATTR_MASTER_LOCAL_ID = "masterLocalId";
    /**
     * The full path is XML_FEDERATIONINFO + /additionalPersistInfo + / + XML_ATTR_MASTER_LOCALID:
     * ObjectID/FederationInfo, then additionalPersistInfo, then master/localId, five segments in
     * all. It is a literal, so an edit to any of those parts must be repeated here.
     */
    public static final String XML_ATTR_MASTER_LOCALID_FULL_PATH = "ObjectID/FederationInfo/additionalPersistInfo/master/localId";
    
    public static final String XML_ATTR_END_ITEM  = "endItem";
    public static final String XML_ATTR_DEFAULT_TRACE_CODE  = "defaultTraceCode";
    public static final String XML_ATTR_GENERIC_TYPE = "genericType";
    public static final String XML_ATTR_DOMAIN = "domainName";
    public static final String XML_ATTR_FOLDER = "folderPath";
    public static final String XML_ATTR_PROJECT = "projectIdentity";
    public static final String XML_ATTR_TEAM = "teamIdentity";
    public static final String XML_ATTR_VIEW  = "view";
    public static final String XML_ATTR_VARIATION1  = "variation1";
    public static final String XML_ATTR_VARIATION2  = "variation2";
    /**
     * versionInfo is the first segment of every versionInfo/... path below. A rename here leaves
     * those literals unchanged, so each would need the same edit.
     */
    public static final String XML_ATTR_VERSION_INFO  = "versionInfo";
    public static final String XML_ATTR_VERSION_SERIES  = "versionInfo/series";
    public static final String XML_ATTR_VERSION_ID  = "versionInfo/versionId";
    public static final String XML_ATTR_VERSION_LEVEL  = "versionInfo/versionLevel";
    public static final String XML_ATTR_VERSION_POSITION  = "versionInfo/versionPosition";
    public static final String XML_ATTR_VERSION_POSITION_PER_LEVEL  = "versionInfo/versionPositionPerLevel";
    /**
     * versionInfo/iterationId is the nested form, while XML_ATTR_ITERATION_ID2 holds the bare
     * iterationId. The two are not interchangeable: one includes the versionInfo step and the
     * other does not.
     */
    public static final String XML_ATTR_ITERATION_ID  = "versionInfo/iterationId";
    /**
     * The nested oneOffVersionId here has a bare twin, XML_REVISIONLINK_ONE_OFF_VERSION_ID, near
     * the end of the interface. The same prefix rule applies to the pair.
     */
    public static final String XML_ATTR_ONE_OFF_VERSION_ID  = "versionInfo/oneOffVersionId";
    public static final String XML_ATTR_VIEW_LEVEL = "versionInfo/viewLevel";
    public static final String XML_ATTR_ITERATION_ID2  = "iterationId";
    public static final String XML_ATTR_ITERATION_SERIES  = "versionInfo/iterationSeries";
    public static final String XML_ATTR_ITERATION_POSITION  = "versionInfo/iterationPosition";
    public static final String XML_ATTR_ITERATION_NOTE  = "versionInfo/iterationNote";
    /**
     * The branch-point, predecessor and derivedFrom paths nest an ObjectReference inside
     * versionInfo. The _OBJECTREF forms stop at ObjectReference, and the _UFID forms add /ufid:
     * for example, versionInfo/predecessor/ObjectReference plus /ufid.
     */
    public static final String XML_ATTR_VERSION_BRANCHPOINT_UFID = "versionInfo/branchPoint/ObjectReference/ufid";
    public static final String XML_ATTR_ITERATION_PREDECESSOR_OBJECTREF = "versionInfo/predecessor/ObjectReference";
    public static final String XML_ATTR_ITERATION_PREDECESSOR_UFID = "versionInfo/predecessor/ObjectReference/ufid";
    public static final String XML_ATTR_ITERATION_DERIVEDFROM_OBJECTREF = "versionInfo/derivedFrom/ObjectReference";
    public static final String XML_ATTR_ITERATION_DERIVEDFROM_UFID = "versionInfo/derivedFrom/ObjectReference/ufid";
    /**
     * productInstanceVersionInfo is the parent of the versionId path that follows. Base-part
     * version data sits under its own basePartVersionInfo element, with versionId and iterationId
     * leaves.
     */
    public static final String XML_ATTR_PRODUCTINSTANCE_VERSION_INFO = "productInstanceVersionInfo";
    public static final String XML_ATTR_PRODUCTINSTANCE_VERSIONID = "productInstanceVersionInfo/versionId";
    public static final String XML_ATTR_PRODUCTINSTANCE_NUMBER  = "productInstanceNumber";
    public static final String XML_ATTR_PRODUCTINSTANCE_BASE_PART_NUMBER  = "basePartNumber";
    public static final String XML_ATTR_PRODUCTINSTANCE_BASE_PART_NAME  = "basePartName";
    public static final String XML_ATTR_PRODUCTINSTANCE_BASE_PART_VERSION_INFO = "basePartVersionInfo";
    public static final String XML_ATTR_PRODUCTINSTANCE_BASE_PART_VERSIONID = "basePartVersionInfo/versionId";
    public static final String XML_ATTR_PRODUCTINSTANCE_BASE_PART_ITERATIONID  = "basePartVersionInfo/iterationId";
    public static final String XML_ATTR_PART_CONFIGURATION = "configurationName";
    public static final String XML_ATTR_MANUFACTURING_ORG_ID = "manufacturingOrgId";
    public static final String XML_ATTR_LAST_MODIFIED = "lastModified";
    public static final String XML_ATTR_ESTIMATED_INCORPORATION_DATE = "estimatedIncorporationDate";
    public static final String XML_ATTR_START_INCORPORATION_DATE  = "startIncorporationDate";
    public static final String XML_ATTR_END_INCORPORATION_DATE = "endIncorporationDate";
    public static final String XML_ATTR_TRACED_BY = "tracedBy";
    /**
     * Although it sits among flat attribute names, this is a four-segment path under
     * ObjectID/FederationInfo that ends in controlBranchId/ufid.
     */
    public static final String XML_ATTR_BRANCH_ID = "ObjectID/FederationInfo/controlBranchId/ufid";

    /**
     * changeVersionInfo is the parent of the three changeVersionInfo/... paths that follow. They
     * are literals and do not track a rename of this segment.
     */
    public static final String XML_CHANGE_VERSION_INFO  = "changeVersionInfo";
    public static final String XML_CHANGE_VERSION_ID  = "changeVersionInfo/changeVersionId";
    public static final String XML_CHANGE_VERSION_LEVEL  = "changeVersionInfo/changeVersionLevel";
    public static final String XML_CHANGE_ONE_OFF_VERSION_ID  = "changeVersionInfo/changeOneOffVersionId";

    /**
     * The audit paths put oldValue, newValue, changeDate and user under the audit element, for
     * example businessDecisionAudit + /oldValue. The confirmation audit below repeats the same
     * four leaves under its own element.
     */
    public static final String XML_BUSINESS_DECISION_AUDIT  = "businessDecisionAudit";
    public static final String XML_BDA_OLD_VALUE            = "businessDecisionAudit/oldValue";
    public static final String XML_BDA_NEW_VALUE            = "businessDecisionAudit/newValue";
    public static final String XML_BDA_CHANGE_DATE          = "businessDecisionAudit/changeDate";
    public static final String XML_BDA_USER                 = "businessDecisionAudit/user";

    /**
     * The element text begins with "the", unlike the constant name. Each COA path uses that full
     * text as its prefix.
     */
    public static final String XML_CONFIRMATION_AUDIT  = "theConfirmationAudit";
    public static final String XML_COA_OLD_VALUE            = "theConfirmationAudit/oldValue";
    public static final String XML_COA_NEW_VALUE            = "theConfirmationAudit/newValue";
    public static final String XML_COA_CHANGE_DATE          = "theConfirmationAudit/changeDate";
    public static final String XML_COA_USER                 = "theConfirmationAudit/user";

    /**
     * The lifecycleInfo paths cover the template oid, the template name and the state. The history
     * forms are bare names spelled differently: lifeCycleName, with a capital C, does not match
     * the leaf lifecycleTemplateName.
     */
    public static final String XML_ATTR_LIFECYCLETEMPLATEOID = "lifecycleInfo/lifecycleTemplateOid" ;
    public static final String XML_ATTR_LIFECYCLENAME = "lifecycleInfo/lifecycleTemplateName";
    public static final String XML_ATTR_LIFECYCLEHISTORY_LIFECYCLENAME = "lifeCycleName";
    public static final String XML_ATTR_LIFECYCLESTATE = "lifecycleInfo/lifecycleState" ;
    /**
     * The text is just state, while XML_ATTR_LIFECYCLESTATE ends in lifecycleState and
     * XML_LIFECYCLE_STATE is lifecycleState. These three values are all distinct.
     */
    public static final String XML_ATTR_LIFECYCLEHISTORY_LIFECYCLESTATE = "state" ;

    /**
     * Both template flags are paths under templateInfo: templated and enabled.
     */
    public static final String XML_ATTR_TEMPLATEINFOTEMPLATED = "templateInfo/templated";
    public static final String XML_ATTR_TEMPLATEINFOENABLED = "templateInfo/enabled" ;
    // organization support
    public static final String XML_ATTR_CONTAINER_INFO = "container-info";
    /**
     * container, container-path and container-info use hyphens or single words, unlike the
     * camel-case names elsewhere. XML_ATTR_CONTAINER has the same text as CONTAINER further down.
     */
    public static final String XML_ATTR_CONTAINER = "container";
    public static final String XML_ATTR_CONTAINER_PATH = "container-path";
    /**
     * Despite the ATTR in its name, objects/xml-file-id is a two-step path, and its leaf is
     * hyphenated.
     */
    public static final String XML_ATTR_CONTAINER_FILE_ID = "objects/xml-file-id";    
    public static final String XML_ATTR_OBJECT_CONTAINER_PATH = "objectContainerPath";
    /**
     * organizationId and organizationName are spelled with a z. The ORGANISATION constant further
     * down uses an s, so the two spellings are different texts.
     */
    public static final String XML_ATTR_ORGANIZATION_ID      = "organizationId";
    public static final String XML_ATTR_ORGANIZATION_NAME     = "organizationName";
    // share support
    // Tag names of bean in Import XML
    public static final String XML_SHARE_MAP_SET      = "shareMapSet";
    /**
     * The share names are single segments. shareMapSet, shareMap and shareSpec are separate texts,
     * so a prefix check on shareMap would also match shareMapSet.
     */
    public static final String XML_SHARE_MAP          = "shareMap";
    public static final String XML_SHARE_SPEC         = "shareSpec";
    public static final String XML_SHARE_TYPE         = "shareType";
    public static final String XML_SHARE_KEY          = "shareKey";
    public static final String XML_SHARE_TARGET       = "shareTarget";
    
    /**
     * isVersion and isShortcut are flag names whose text starts with "is"; the other share names
     * start with "share" or "source".
     */
    public static final String XML_IS_VERSION         = "isVersion";
    public static final String XML_IS_SHORTCUT        = "isShortcut";
    public static final String XML_SHARE_KIND = "shareKind";
    public static final String XML_SHARE_AUX_DATA = "shareAuxData";
    public static final String XML_SOURCE_CONTAINER   = "sourceContainer";
    public static final String XML_SHARE_MASTER       = "shareMaster";
        
    // baseline support - start
    public static final String XML_LIFECYCLE_STATE    = "lifecycleState";
    /**
     * sandboxBaseline and baselinedObject are bare names, distinct from the ManagedBaseline and
     * BaselineMember tags further down.
     */
    public static final String XML_SANDBOX_BASELINE   = "sandboxBaseline";
    public static final String XML_BASELINED_OBJECT = "baselinedObject";
    // baseline support - end
    
    public static final String XML_ATTR_DESCRIPTION  = "description";
    public static final String XML_ATTR_DEPARTMENT = "department";
    /**
     * The title attribute is docTitle, not title, and the part type and source are partType and
     * partSource. The XML text cannot be inferred from the constant name.
     */
    public static final String XML_ATTR_TITLE = "docTitle";
    public static final String XML_ATTR_DOCTYPE = "docType";
    public static final String XML_ATTR_PARTTYPE = "partType";
    public static final String XML_ATTR_SOURCE = "partSource";
    public static final String XML_ATTR_JOB_AUTHORIZATION_NUMBER    = "jobAuthorizationNumber";
    public static final String XML_ATTR_CONTRACT_NUMBER              = "contractNumber";
    public static final String XML_ATTR_PHASE                        = "phase";
    public static final String XML_ATTR_MINREQUIRED                  = "minRequired";
    public static final String XML_ATTR_MAXALLOWED                   = "maxAllowed";
    public static final String XML_ATTR_PHANTOM                      = "phantom";
    public static final String XML_ATTR_COLLAPSIBLE                  = "collapsible";
    public static final String XML_ATTR_HIDE_PART_IN_STRUCTURE       = "hidePartInStructure";
    public static final String XML_ATTR_SERVICEABLE                  = "serviceable";
    /**
     * servicekit is entirely lower case, unlike serviceable and the other camel-case names beside
     * it, and it must be matched that way.
     */
    public static final String XML_ATTR_SERVICE_KIT                  = "servicekit";
    public static final String XML_ATTR_IS_INTERNAL                  = "isInternal";
    
    //Principal tags
    public static final String XML_ATTR_GROUP_NAME  = "groupName";
    public static final String XML_ATTR_GROUP_TYPE  =   "groupType";
    public static final String XML_ATTR_CLASSTYPE  = "classType";
    /**
     * XML_ATTR_PRINC_NAME has the same text as XML_ATTR_NAME, so principal and object names share
     * one attribute name.
     */
    public static final String XML_ATTR_PRINC_NAME = "name";
    public static final String XML_ATTR_USEREMAIL  ="userEmail";
    public static final String XML_ATTR_DISABLED   ="disabled";
    public static final String XML_ATTR_FULLNAME   ="fullName";
    public static final String XML_ATTR_SURNAME    ="surname";
    /**
     * principalStatus, fullName and the other principal names are single segments. Only groupName
     * and groupType share a prefix.
     */
    public static final String XML_ATTR_PRINCIPALSTATUS = "principalStatus";
    
    public static final String XML_ATTR_QUANTITY_AMOUNT  = "quantityAmount";
    public static final String XML_ATTR_QUANTITY_UNIT = "quantityUnit";
    public static final String XML_ATTR_TRACE_CODE = "traceCode";
    public static final String XML_ATTR_FIND_NUMBER = "findNumber";
    /**
     * lb-componentbean is hyphenated and lower case, unlike the camel-case usage attributes around
     * it.
     */
    public static final String XML_ATTR_LOGICCOMPONENT  = "lb-componentbean";
    public static final String XML_ATTR_ALLOCATION_TYPE  = "allocationType";
    public static final String XML_ATTR_CAD_SYNCHRONIZED  = "cadSynchronized";
    /**
     * The value is spelled occurence. XML_ATTR_OCCURENCES_ATTRIBUTE further down uses the same
     * spelling, so any change must keep the two in step.
     */
    public static final String XML_ATTR_OCCURRENCE  = "occurence";
    public static final String XML_ATTR_OCCURRENCE_GLOBAL_ID  = "occGlobalId";
    public static final String XML_ATTR_TRANSFORM = "transformString";
    public static final String XML_ATTR_BUILDSTATUS = "buildStatus";
    public static final String XML_ATTR_COMPONENTID = "componentId";
    public static final String XML_ATTR_REPLACEMENT_TYPE = "replacementType";
    /**
     * alternateFor and alternates each come in three forms: ufid, bare ObjectReference and
     * objectContainerPath. The substitute roles below follow the same shape.
     */
    public static final String XML_ATTR_ALTERNATEFOR_UFID = "alternateFor/ObjectReference/ufid";
    public static final String XML_ATTR_ALTERNATEFOR_OBJ_REF = "alternateFor/ObjectReference";
    public static final String XML_ATTR_ALTERNATEFOR_OBJ_REF_CONTAINER_PATH = "alternateFor/ObjectReference/objectContainerPath";
    public static final String XML_ATTR_ALTERNATES_UFID = "alternates/ObjectReference/ufid";
    public static final String XML_ATTR_ALTERNATES_OBJ_REF = "alternates/ObjectReference";
    public static final String XML_ATTR_ALTERNATES_OBJ_REF_CONTAINER_PATH = "alternates/ObjectReference/objectContainerPath";
    /**
     * The role text is substituteFor, in the singular, while the reverse role is the plural
     * substitutes.
     */
    public static final String XML_ATTR_SUBSTITUTESFOR_UFID = "substituteFor/ObjectReference/ufid";
    public static final String XML_ATTR_SUBSTITUTESFOR_OBJ_REF = "substituteFor/ObjectReference";
    public static final String XML_ATTR_SUBSTITUTES_UFID = "substitutes/ObjectReference/ufid";
    public static final String XML_ATTR_SUBSTITUTES_OBJ_REF = "substitutes/ObjectReference";
    public static final String XML_ATTR_SUBSTITUTES_OBJ_REF_CONTAINER_PATH = "substitutes/ObjectReference/objectContainerPath";
    /**
     * Substitute quantity and unit are flat names, not paths under substitutes/ObjectReference.
     * The reference designator text carries no substitute prefix.
     */
    public static final String XML_ATTR_SUBSTITUTES_QUANTITY_AMOUT = "substituteQuantityAmount";
    public static final String XML_ATTR_SUBSTITUTES_QUANTITY_UNIT = "substituteQuantityUnit";
    public static final String XML_ATTR_SUBSTITUTES_REFERENCE_DESIGNATOR = "referenceDesignator";
    /**
     * The theMarkUp and theViewable role texts start with "the". Each comes as a /ufid form and a
     * bare ObjectReference form.
     */
    public static final String XML_ATTR_MARKUP_UFID = "theMarkUp/ObjectReference/ufid";
    public static final String XML_ATTR_MARKUP_OBJECT_REF = "theMarkUp/ObjectReference";

    public static final String XML_ATTR_VIEWABLE_UFID = "theViewable/ObjectReference/ufid";
    public static final String XML_ATTR_VIEWABLE_OBJECT_REF = "theViewable/ObjectReference";

    /**
     * representationName is a flat attribute. The two representation roles that follow use
     * role/ObjectReference paths.
     */
    public static final String XML_ATTR_REPRESENTATION_NAME = "representationName" ;
    public static final String XML_ATTR_PUBLISHED_CONTENT_HOLDER = "publishedContentHolder";
    /**
     * The published content holder and representable roles each have ufid, localId,
     * objectContainerPath and bare ObjectReference forms, all written as literals under their role
     * name: for example, representable + /ObjectReference + /localId.
     */
    public static final String XML_ATTR_PUBLISHED_CONTENT_HOLDER_UFID = "publishedContentHolder/ObjectReference/ufid";
    public static final String XML_ATTR_PUBLISHED_CONTENT_HOLDER_LOCID = "publishedContentHolder/ObjectReference/localId";
    public static final String XML_ATTR_REPRESENTABLE = "representable";
    public static final String XML_ATTR_REPRESENTABLE_UFID = "representable/ObjectReference/ufid";
    public static final String XML_ATTR_REPRESENTABLE_LOCID = "representable/ObjectReference/localId";
    public static final String XML_ATTR_PUBLISHED_CONTENT_HOLDER_OBJ_REF_CONTAINER_PATH = "publishedContentHolder/ObjectReference/objectContainerPath";
    public static final String XML_ATTR_REPRESENTABLE_OBJ_REF_CONTAINER_PATH = "representable/ObjectReference/objectContainerPath";
    public static final String XML_ATTR_REPRESENTABLE_OBJ_REF = "representable/ObjectReference";
    public static final String XML_ATTR_PUBLISHED_CONTENT_HOLDER_OBJ_REF = "publishedContentHolder/ObjectReference";
 // DocToDoc and DocToPart (begin)
    public static final String XML_ATTR_USES = "uses";
    /**
     * Besides the usual ObjectReference, localId, ufid and objectContainerPath forms, uses has a
     * customId/number form: uses/ObjectReference/customId/number.
     */
    public static final String XML_ATTR_USES_OBJ_REF = "uses/ObjectReference";    
    public static final String XML_ATTR_USES_LOCID = "uses/ObjectReference/localId"; 
    public static final String XML_ATTR_USES_NUM = "uses/ObjectReference/customId/number";
    public static final String XML_ATTR_USES_UFID = "uses/ObjectReference/ufid"; 
    public static final String XML_ATTR_USES_OBJ_REF_CONTAINER_PATH = "uses/ObjectReference/objectContainerPath";
    /**
     * usedBy is the reverse role of uses. Its paths follow the same role/ObjectReference/leaf
     * layout.
     */
    public static final String XML_ATTR_USEDBY = "usedBy";
    public static final String XML_ATTR_USEDBY_OBJ_REF = "usedBy/ObjectReference";    
    public static final String XML_ATTR_USEDBY_LOCID = "usedBy/ObjectReference/localId";  
    public static final String XML_ATTR_USEDBY_UFID = "usedBy/ObjectReference/ufid";
    public static final String XML_ATTR_USEDBY_OBJ_REF_CONTAINER_PATH = "usedBy/ObjectReference/objectContainerPath";
    
    /**
     * structOrder is a bare attribute and not a path under either usage role.
     */
    public static final String XML_ATTR_USAGE_LINK_STRUCT_ORDER = "structOrder";
        
    //Doc3D to Doc3D begin
    public static final String XML_ATTR_DESCRIBES = "describes";
    /**
     * describes and describedBy form a forward and reverse pair. Each has a bare role name plus
     * ObjectReference, localId, ufid and objectContainerPath paths.
     */
    public static final String XML_ATTR_DESCRIBES_OBJ_REF = "describes/ObjectReference";    
    public static final String XML_ATTR_DESCRIBES_LOCID = "describes/ObjectReference/localId";
    public static final String XML_ATTR_DESCRIBES_UFID = "describes/ObjectReference/ufid";
    public static final String XML_ATTR_DESCRIBES_OBJ_REF_CONTAINER_PATH = "describes/ObjectReference/objectContainerPath";
    
    /**
     * linkDescription is a flat attribute name, with no role prefix.
     */
    public static final String XML_ATTR_DEPENDENCY_LINK_DESC = "linkDescription" ;
    
    public static final String XML_ATTR_DESCRIBEDBY = "describedBy";
    public static final String XML_ATTR_DESCRIBEDBY_OBJ_REF = "describedBy/ObjectReference";    
    public static final String XML_ATTR_DESCRIBEDBY_LOCID = "describedBy/ObjectReference/localId"; 
    public static final String XML_ATTR_DESCRIBEDBY_UFID = "describedBy/ObjectReference/ufid"; 
    public static final String XML_ATTR_DESCRIBEDBY_OBJ_REF_CONTAINER_PATH = "describedBy/ObjectReference/objectContainerPath";
    //Doc3D to Doc3D end
    
    //Doc3D to Part begin
    public static final String XML_ATTR_REFERENCES = "references";
    /**
     * references has a customId/number form, references/ObjectReference/customId/number, alongside
     * ufid and objectContainerPath.
     */
    public static final String XML_ATTR_REFERENCES_OBJ_REF = "references/ObjectReference";    
    public static final String XML_ATTR_REFERENCES_NUM = "references/ObjectReference/customId/number";
    public static final String XML_ATTR_REFERENCES_UFID = "references/ObjectReference/ufid"; 
    public static final String XML_ATTR_REFERENCES_OBJ_REF_CONTAINER_PATH = "references/ObjectReference/objectContainerPath";
    
    /**
     * referencedBy is the reverse role of references and includes a localId path.
     */
    public static final String XML_ATTR_REFERENCEDBY = "referencedBy";
    public static final String XML_ATTR_REFERENCEDBY_OBJ_REF = "referencedBy/ObjectReference";    
    public static final String XML_ATTR_REFERENCEDBY_LOCID = "referencedBy/ObjectReference/localId"; 
    public static final String XML_ATTR_REFERENCEDBY_UFID = "referencedBy/ObjectReference/ufid"; 
    public static final String XML_ATTR_REFERENCEDBY_OBJ_REF_CONTAINER_PATH = "referencedBy/ObjectReference/objectContainerPath";
    //Doc3D to Part end
    // DocToDoc and DocToPart (end)
    
    
    public static final String XML_ATTR_CONFIGLINKTRACES = "configLinkTraces";
    /**
     * The configLink roles add the configLink prefix to the trace and linked-from/linked-to names.
     * Each has ObjectReference, localId and ufid forms.
     */
    public static final String XML_ATTR_CONFIGLINKTRACES_OBJ_REF = "configLinkTraces/ObjectReference";    
    public static final String XML_ATTR_CONFIGLINKTRACES_LOCID = "configLinkTraces/ObjectReference/localId"; 
    public static final String XML_ATTR_CONFIGLINKTRACES_UFID = "configLinkTraces/ObjectReference/ufid"; 
    
    public static final String XML_ATTR_CONFIGLINKTRACEDBY = "configLinkTracedBy";
    public static final String XML_ATTR_CONFIGLINKTRACEDBY_OBJ_REF = "configLinkTracedBy/ObjectReference";    
    public static final String XML_ATTR_CONFIGLINKTRACEDBY_LOCID = "configLinkTracedBy/ObjectReference/localId"; 
    public static final String XML_ATTR_CONFIGLINKTRACEDBY_UFID = "configLinkTracedBy/ObjectReference/ufid"; 
    //Configurable Link with Resource Information (Start)
    public static final String XML_ATTR_CONFIGLINK_LINKED_FROM = "configLinkLinkedFrom";
    /**
     * configLinkLinkedFrom and configLinkLinkedTo mirror each other. Only the From and To segment
     * differs.
     */
    public static final String XML_ATTR_CONFIGLINK_LINKED_FROM_OBJ_REF = "configLinkLinkedFrom/ObjectReference";    
    public static final String XML_ATTR_CONFIGLINK_LINKED_FROM_LOCID = "configLinkLinkedFrom/ObjectReference/localId"; 
    public static final String XML_ATTR_CONFIGLINK_LINKED_FROM_UFID = "configLinkLinkedFrom/ObjectReference/ufid"; 
    
    public static final String XML_ATTR_CONFIGLINK_LINKED_TO = "configLinkLinkedTo";
    public static final String XML_ATTR_CONFIGLINK_LINKED_TO_OBJ_REF = "configLinkLinkedTo/ObjectReference";    
    public static final String XML_ATTR_CONFIGLINK_LINKED_TO_LOCID = "configLinkLinkedTo/ObjectReference/localId"; 
    public static final String XML_ATTR_CONFIGLINK_LINKED_TO_UFID = "configLinkLinkedTo/ObjectReference/ufid"; 
    //Configurable Link with Resource Information (Complete)
    public static final String XML_ATTR_FORMALIZES = "formalizes";
    /**
     * From here the change-object roles come in forward and reverse pairs. Each has a bare role
     * name, role/ObjectReference and role/ObjectReference/localId: for example, formalizes +
     * /ObjectReference + /localId is formalizes/ObjectReference/localId.
     */
    public static final String XML_ATTR_FORMALIZES_OBJ_REF = "formalizes/ObjectReference";    
    public static final String XML_ATTR_FORMALIZES_LOCID = "formalizes/ObjectReference/localId";  
    
    public static final String XML_ATTR_FORMALIZEDBY = "formalizedBy";
    public static final String XML_ATTR_FORMALIZEDBY_OBJ_REF = "formalizedBy/ObjectReference";    
    public static final String XML_ATTR_FORMALIZEDBY_LOCID = "formalizedBy/ObjectReference/localId"; 
    
    public static final String XML_ATTR_ADDRESSES = "addresses";
    public static final String XML_ATTR_ADDRESSES_OBJ_REF = "addresses/ObjectReference";    
    public static final String XML_ATTR_ADDRESSES_LOCID = "addresses/ObjectReference/localId";  
    
    public static final String XML_ATTR_ADDRESSEDBY = "addressedBy";
    public static final String XML_ATTR_ADDRESSEDBY_OBJ_REF = "addressedBy/ObjectReference";    
    /**
     * addressedBy has no 2, while the AddressedBy2 tag does. The two texts also differ in the
     * first letter.
     */
    public static final String XML_ATTR_ADDRESSEDBY_LOCID = "addressedBy/ObjectReference/localId";  
    
    public static final String XML_ATTR_INCLUDES = "includes";
    public static final String XML_ATTR_INCLUDES_OBJ_REF = "includes/ObjectReference";    
    public static final String XML_ATTR_INCLUDES_LOCID = "includes/ObjectReference/localId";  
    
    public static final String XML_ATTR_INCLUDEDIN = "includedIn";
    public static final String XML_ATTR_INCLUDEDIN_OBJ_REF = "includedIn/ObjectReference";    
    /**
     * includedIn differs from the IncludedIn2 tag in the first letter and in the digit.
     */
    public static final String XML_ATTR_INCLUDEDIN_LOCID = "includedIn/ObjectReference/localId";  
    
    public static final String XML_ATTR_RESEARCHES = "researches";
    public static final String XML_ATTR_RESEARCHES_OBJ_REF = "researches/ObjectReference";    
    public static final String XML_ATTR_RESEARCHES_LOCID = "researches/ObjectReference/localId";  
    
    public static final String XML_ATTR_RESEARCHEDBY = "researchedBy";
    public static final String XML_ATTR_RESEARCHEDBY_OBJ_REF = "researchedBy/ObjectReference";    
    public static final String XML_ATTR_RESEARCHEDBY_LOCID = "researchedBy/ObjectReference/localId"; 
    
    public static final String XML_ATTR_DETAILS = "details";
    public static final String XML_ATTR_DETAILS_OBJ_REF = "details/ObjectReference";    
    public static final String XML_ATTR_DETAILS_LOCID = "details/ObjectReference/localId";  
    
    public static final String XML_ATTR_DETAILEDBY = "detailedBy";
    public static final String XML_ATTR_DETAILEDBY_OBJ_REF = "detailedBy/ObjectReference";    
    public static final String XML_ATTR_DETAILEDBY_LOCID = "detailedBy/ObjectReference/localId"; 
    
    public static final String XML_ATTR_ACCEPTS = "accepts";
    public static final String XML_ATTR_ACCEPTS_OBJ_REF = "accepts/ObjectReference";    
    public static final String XML_ATTR_ACCEPTS_LOCID = "accepts/ObjectReference/localId";  
    
    public static final String XML_ATTR_ACCEPTEDSTRATEGY = "acceptedStrategy";
    public static final String XML_ATTR_ACCEPTEDSTRATEGY_OBJ_REF = "acceptedStrategy/ObjectReference";    
    /**
     * acceptedStrategy matches the AcceptedStrategy tag apart from the first letter.
     */
    public static final String XML_ATTR_ACCEPTEDSTRATEGY_LOCID = "acceptedStrategy/ObjectReference/localId"; 
    
    public static final String XML_ATTR_REPORTED = "reported";
    public static final String XML_ATTR_REPORTED_OBJ_REF = "reported/ObjectReference";    
    public static final String XML_ATTR_REPORTED_LOCID = "reported/ObjectReference/localId";  
    
    public static final String XML_ATTR_REPORTEDAGAINST = "reportedAgainst";
    public static final String XML_ATTR_REPORTEDAGAINST_OBJ_REF = "reportedAgainst/ObjectReference";    
    /**
     * reportedAgainst is the reverse of reported, and it matches the ReportedAgainst tag apart
     * from the first letter.
     */
    public static final String XML_ATTR_REPORTEDAGAINST_LOCID = "reportedAgainst/ObjectReference/localId"; 
    
    public static final String XML_ATTR_PROBLEM = "problem";
    public static final String XML_ATTR_PROBLEM_OBJ_REF = "problem/ObjectReference";    
    public static final String XML_ATTR_PROBLEM_LOCID = "problem/ObjectReference/localId";  
    
    public static final String XML_ATTR_PROBLEMPRODUCT = "problemProduct";
    public static final String XML_ATTR_PROBLEMPRODUCT_OBJ_REF = "problemProduct/ObjectReference";    
    /**
     * problemProduct pairs with the bare problem role, and subjectProduct with subject, below.
     */
    public static final String XML_ATTR_PROBLEMPRODUCT_LOCID = "problemProduct/ObjectReference/localId"; 
    
    public static final String XML_ATTR_SUBJECT = "subject";
    public static final String XML_ATTR_SUBJECT_OBJ_REF = "subject/ObjectReference";    
    public static final String XML_ATTR_SUBJECT_LOCID = "subject/ObjectReference/localId";  
    
    public static final String XML_ATTR_SUBJECTPRODUCT = "subjectProduct";
    public static final String XML_ATTR_SUBJECTPRODUCT_OBJ_REF = "subjectProduct/ObjectReference";    
    public static final String XML_ATTR_SUBJECTPRODUCT_LOCID = "subjectProduct/ObjectReference/localId"; 
    
    public static final String XML_ATTR_AFFECTED = "affected";
    public static final String XML_ATTR_AFFECTED_OBJ_REF = "affected/ObjectReference";    
    public static final String XML_ATTR_AFFECTED_LOCID = "affected/ObjectReference/localId"; 
    
    public static final String XML_ATTR_AFFECTEDACTIVITYDATA = "affectedActivityData";
    public static final String XML_ATTR_AFFECTEDACTIVITYDATA_OBJ_REF = "affectedActivityData/ObjectReference";    
    /**
     * affectedActivityData is the reverse of affected and matches the AffectedActivityData tag
     * apart from the first letter.
     */
    public static final String XML_ATTR_AFFECTEDACTIVITYDATA_LOCID = "affectedActivityData/ObjectReference/localId";
    
    public static final String XML_ATTR_CHANGED = "changed";
    public static final String XML_ATTR_CHANGED_OBJ_REF = "changed/ObjectReference";    
    public static final String XML_ATTR_CHANGED_LOCID = "changed/ObjectReference/localId"; 
    
    public static final String XML_ATTR_CHANGERECORD2 = "changeRecord";
    public static final String XML_ATTR_CHANGERECORD2_OBJ_REF = "changeRecord/ObjectReference";    
    /**
     * The role text is changeRecord, without the 2 that appears in the constant name and in the
     * ChangeRecord2 tag.
     */
    public static final String XML_ATTR_CHANGERECORD2_LOCID = "changeRecord/ObjectReference/localId";
    
    /**
     * hangingChangeLink keeps the Link suffix and matches the HangingChangeLink tag apart from the
     * first letter. The extra semicolon is an empty declaration and does not affect the value.
     */
    public static final String XML_ATTR_HANGINGCHANGELINK = "hangingChangeLink";;
    public static final String XML_ATTR_HANGINGCHANGELINK_OBJ_REF = "hangingChangeLink/ObjectReference";
    public static final String XML_ATTR_HANGINGCHANGELINK_LOCID = "hangingChangeLink/ObjectReference/localId";
    
    public static final String XML_ATTR_SUPPORTINGDATAFOR = "supportingDataFor";
    public static final String XML_ATTR_SUPPORTINGDATAFOR_OBJ_REF = "supportingDataFor/ObjectReference";    
    /**
     * supportingDataFor and supportingData form a pair. The For suffix is the only difference
     * between them, so a prefix check on supportingData also matches supportingDataFor.
     */
    public static final String XML_ATTR_SUPPORTINGDATAFOR_LOCID = "supportingDataFor/ObjectReference/localId";
        
    public static final String XML_ATTR_SUPPORTINGDATA = "supportingData";
    public static final String XML_ATTR_SUPPORTINGDATA_OBJ_REF = "supportingData/ObjectReference";    
    public static final String XML_ATTR_SUPPORTINGDATA_LOCID = "supportingData/ObjectReference/localId";
    
    /**
     * The XML role is affectedDataReference, although the constant names stop at DATA. It comes as
     * an ObjectReference form and a ufid form.
     */
    public static final String XML_ATTR_AFFECTED_DATA_OBJ_REF = "affectedDataReference/ObjectReference";
    public static final String XML_ATTR_AFFECTED_DATA_OBJ_REF_UFID = "affectedDataReference/ObjectReference/ufid";
    
    public static final String XML_ATTR_RELEVANT = "relevant";
    public static final String XML_ATTR_RELEVANT_OBJ_REF = "relevant/ObjectReference";    
    /**
     * relevant pairs with relevantRequestData, and relevantAnalysis with relevantAnalysisData.
     * Every text in these four begins with relevant, so a prefix test cannot separate them.
     */
    public static final String XML_ATTR_RELEVANT_LOCID = "relevant/ObjectReference/localId";  
    
    public static final String XML_ATTR_RELEVANTREQUESTDATA = "relevantRequestData";
    public static final String XML_ATTR_RELEVANTREQUESTDATA_OBJ_REF = "relevantRequestData/ObjectReference";    
    public static final String XML_ATTR_RELEVANTREQUESTDATA_LOCID = "relevantRequestData/ObjectReference/localId"; 
    
    public static final String XML_ATTR_RELEVANTANALYSIS = "relevantAnalysis";
    public static final String XML_ATTR_RELEVANTANALYSIS_OBJ_REF = "relevantAnalysis/ObjectReference";    
    public static final String XML_ATTR_RELEVANTANALYSIS_LOCID = "relevantAnalysis/ObjectReference/localId";  
    
    public static final String XML_ATTR_RELEVANTANALYSISDATA = "relevantAnalysisData";
    public static final String XML_ATTR_RELEVANTANALYSISDATA_OBJ_REF = "relevantAnalysisData/ObjectReference";    
    public static final String XML_ATTR_RELEVANTANALYSISDATA_LOCID = "relevantAnalysisData/ObjectReference/localId"; 
    
    /**
     * The effectivity names are flat, with no ObjectReference step, unlike the role paths above.
     * The start and end range are separate names.
     */
    public static final String XML_ATTR_EFF_TARGET = "effTarget" ;
    public static final String XML_ATTR_EFF_CONTEXT = "effContext" ;
    public static final String XML_ATTR_EFF_DELETION_REFERENCE = "deletionReference" ;
    public static final String XML_ATTR_EFF_START_RANGE = "startRange" ;
    public static final String XML_ATTR_EFF_END_RANGE = "endRange";
    
    //Tag names for business Fields
    public static final String XML_BUSINESS_FIELDS = "businessFields";
    public static final String XML_BUSINESS_FIELD = "businessField";
    /**
     * The text value is also used by XML_ATTR_SECURITY_LABEL_VALUE and
     * XML_ATTR_BUSINESS_RULES_VALUE.
     */
    public static final String XML_VALUE = "value";
    public static final String XML_DATATYPE = "datatype";
    public static final String XML_DATATYPE_QUALIFIER = "datatypeQualifier";
    public static final String XML_VALUE_HANDLER = "valueHandler";
    public static final String XML_BUSINESS_FIELD_ID = "businessFieldID";
    public static final String XML_SOLUTION = "solution";
    public static final String XML_NAMESPACE = "namespace";
    public static final String XML_CATEGORY = "category";
    /**
     * XML_NAMESPACE_NAME and XML_BUSINESS_FIELD_ID_NAME both equal name, the same text as
     * XML_ATTR_NAME.
     */
    public static final String XML_NAMESPACE_NAME = "name";
    public static final String XML_BUSINESS_FIELD_ID_NAME = "name";
    /**
     * The text is spelled sharedPersistanceID, and a match must use it exactly as written.
     */
    public static final String XML_SHARED_PERSISTANCE_ID = "sharedPersistanceID";
    public static final String XML_BUSINESS_FIELD_ID_LABEL = "label";
    /**
     * iba and excludedIba are element names. The ibaName, ibaPath, ibaOid, ibaValue and ibaType
     * names that follow share the iba prefix.
     */
    public static final String XML_IBA = "iba";
    public static final String XML_EXCLUDED_IBA = "excludedIba";
    public static final String XML_IBA_NAME = "ibaName";
    public static final String XML_IBA_PATH = "ibaPath";
    public static final String XML_IBA_OID = "ibaOid";
    public static final String XML_IBA_VALUE = "ibaValue";
    public static final String XML_IBA_TYPE = "ibaType";
    public static final String XML_IBA_DEPENDENDENCY = "ibaDependencyId";
    public static final String XML_IBA_TYPE_QUALIFIER = "ibaTypeQualifier";
    public static final String XML_IBA_CREATE_DEFINITION = "ibaCreateDefinition";
    public static final String XML_IBA_DEFINITIONS = "ibaDefinitions";

    /**
     * displayName has the same text as XML_CONTENT_DISPLAY_NAME in the content group.
     */
    public static final String XML_ATTR_DISPLAY_NAME = "displayName";
    public static final String XML_ATTR_PARENT_PATH = "path";
    /**
     * The text is spelled hierachyDisplayName, like the constant name, so a search for the word
     * hierarchy will not find it.
     */
    public static final String XML_ATTR_HIERACHY_DISP_NAME = "hierachyDisplayName";
    
    public static final String XML_ATTR_IBA_LOGICAL_IDENTIFIER = "ibaLogicalIdentifier";

    public static final String XML_IBA_RATIO_DENOMINATOR = "denominator";
    /**
     * precision appears both bare and as unit/precision. The quantity-of-measure leaves name,
     * symbol and description sit under quantityOfMeasure.
     */
    public static final String XML_IBA_UNIT_PRECISION = "unit/precision";
    public static final String XML_IBA_PRECISION = "precision";
    public static final String XML_IBA_UNIT_MEASURE_NAME = "quantityOfMeasure/name";
    public static final String XML_IBA_UNIT_MEASURE_SYMBOL = "quantityOfMeasure/symbol";
    public static final String XML_IBA_UNIT_MEASURE_DESC = "quantityOfMeasure/description";
    
    /**
     * ms-name-value and ms-default-name-value are hyphenated single names. The QOM forms below put
     * name-value under measurementSystem/ and default-MS/ instead.
     */
    public static final String XML_IBA_UNIT_MS_NAME_VALUE = "ms-name-value";
    public static final String XML_IBA_UNIT_DEFAULT_MS_NAME_VALUE = "ms-default-name-value";
    public static final String XML_IBA_REFERENCE_CLASS = "ibaReferenceClass";
    
    public static final String XML_BUSINESS_ENTITY ="BusinessEntity";
    public static final String XML_BUSINESS_ENTITY_ID ="BusinessEntityID";
    public static final String XML_CLASSIFICATION_NODE ="ClassificationNode";
    public static final String XML_COUNTERPART_ID ="counterpartID";
    /**
     * imageHolder/contentId ends in contentId, the same text as XML_CONTENT_ID, but it is a
     * separate literal.
     */
    public static final String XML_IMAGE_HOLDER ="imageHolder/contentId";
    
    public static final String XML_CLASSIFICATION_STRUCT="classificationStruct";
    /**
     * className starts in lower case. XML_COMMONATTR_CLASS_NAME further down is ClassName, and the
     * two differ in case.
     */
    public static final String XML_CLASS_NAME="className";
    
    public static final String XML_WTORGANIZATION = "WTOrganization" ;
    public static final String XML_IBAREFERENCEABLES = "IBAReferenceables" ;
    public static final String XML_WTORGANIZATIONREFERENCEABLE = "WTOrganizationReferenceable" ;
    public static final String XML_DISPLAY_UNITS = "DisplayUnits";
    /**
     * The QOM names flatten quantityOfMeasure/name and its siblings into single camel-case names.
     * They are therefore not interchangeable with XML_IBA_UNIT_MEASURE_NAME and the related paths
     * above.
     */
    public static final String XML_QOM_SYMBOL = "quantityOfMeasureSymbol";
    public static final String XML_QOM_DESC = "quantityOfMeasureDesc";
    public static final String XML_QOM_NAME = "quantityOfMeasureName";    
    /**
     * measurementSystem/name-value and default-MS/name-value are two-step paths that share the
     * leaf name-value.
     */
    public static final String XML_QOM_MS_NAME_VALUE = "measurementSystem/name-value";
    public static final String XML_QOM_DEFAULT_MS_NAME_VALUE = "default-MS/name-value";    
    public static final String XML_MS_NAME = "measurementSystemName";
    public static final String XML_MS_KEY_SYMBOL = "measurementSystemKeySymbol";
    public static final String XML_MS_DESC = "measurementSystemDesc";
    
    //XML File tags
    public static final String XML_WTTYPE_DEFINITIONS = "WTTypeDefinitions";
    public static final String XML_USER_ATTRIBUTEABLE = "userAttributeable";
    public static final String XML_TYPE_INSTANTIABLE="instantiable"; 
    public static final String XML_TYPE_DELETED="deleted";    
    public static final String XML_CONSTRAINT_TAG="constraint";
    public static final String XML_ENFORCE_RULE_CLASS="enforcementRuleClassName";
    public static final String XML_BINDING_RULE_CLASS="bindingRuleClassName";
    public static final String XML_ENFORCE_RULE_DATA="enforcementRuleData";
    /**
     * enforcementRuleDataSize is a separate name from enforcementRuleData. A prefix test on the
     * data name also matches the size name.
     */
    public static final String XML_ENFORCE_RULE_DATA_SIZE="enforcementRuleDataSize";
    public static final String XML_BINDING_RULE_DATA="bindingRuleData";
    /**
     * externalTypeId and typeOid have master variants that add a master prefix and capitalise the
     * next letter: masterExternalTypeId and masterTypeOid.
     */
    public static final String XML_EXTERNAL_TYPE_ID="externalTypeId";
    public static final String XML_TYPE_OID="typeOid";
    public static final String XML_MASTER_EXTERNAL_TYPE_ID="masterExternalTypeId";
    public static final String XML_MASTER_TYPE_OID="masterTypeOid";
    public static final String XML_CONTAINER_DOMAIN_NAME="containerDomainName";
    public static final String XML_LOGICAL_IDENTIFIER="logicalIdentifier";
    /**
     * logicalId and logicalIdentifier are two different texts. XML_ATTR_IBA_LOGICAL_IDENTIFIER is
     * a third, ibaLogicalIdentifier.
     */
    public static final String XML_LOGICAL_ID="logicalId";
    public static final String XML_IDENTIFIED_GROUP="identifiedGroup";
    public static final String XML_ICON_TAG="icon";
    public static final String XML_ICON_NAME="iconName";
    public static final String XML_ATTR_LOCALE = "locale";
    
    public static final String XML_CONTENT = "contentItem";
    public static final String XML_CONTENT_ID = "contentId";
    /**
     * category is the same text as XML_CATEGORY in the business-field group.
     */
    public static final String XML_CONTENT_CATEGORY = "category";
    public static final String XML_CONTENT_SIZE = "size";
    public static final String XML_CONTENT_ROLE = "role";
    public static final String XML_CONTENT_TYPE = "contentType";
    public static final String XML_CONTENT_FILE_NAME = "fileName";
    /**
     * The descriptor text belongs to XML_CONTENT_DESCRIPTION. The word description is a different
     * name, held by XML_ATTR_DESCRIPTION.
     */
    public static final String XML_CONTENT_DESCRIPTION = "descriptor";
    public static final String XML_CONTENT_URL_LOCATION = "urlLocation";
    public static final String XML_CONTENT_EXTERNAL_LOCATION = "externalLocation";
    public static final String XML_CONTENT_COMMENTS = "comments";
    /**
     * displayName has the same text as XML_ATTR_DISPLAY_NAME.
     */
    public static final String XML_CONTENT_DISPLAY_NAME = "displayName";
    public static final String XML_CONTENT_DISTRIBUTABLE = "distributable";
    public static final String XML_CONTENT_LINE_NUMBER = "lineNumber";
    public static final String XML_CONTENT_FILE_VERSION = "fileVersion";
    public static final String XML_CONTENT_TOOL_NAME = "toolName";
    public static final String XML_CONTENT_TOOL_VERSION = "toolVersion";
    
    public static final String XML_CONTENT_STREAM_ID = "streamId";    
    public static final String XML_CONTENT_IS_CHAPTERED_CONTENT  = "isChapteredContent";
    public static final String XML_CONTENT_CHAPTER_DELEGATE="chapterDelegate";
    /**
     * fvFraction is an element name. The next four are bare names with no fvFraction/ prefix.
     */
    public static final String XML_FV_FRACTION = "fvFraction";
    public static final String XML_FV_FRACTION_CHECKSUM = "checksum";
    public static final String XML_FV_FRACTION_FRACTION_INFO = "fractionInfo";
    public static final String XML_FV_FRACTION_FRACTION_SIZE = "fractionSize"; 
    public static final String XML_FV_FRACTION_NAME = "fractionName"; 
    /**
     * These three are capitalised values, unlike the camel-case element names in the content
     * group.
     */
    public static final String CONTENT_TYPE_URL_DATA = "URLData";
    public static final String CONTENT_TYPE_APP_DATA = "ApplicationData";
    public static final String CONTENT_TYPE_EXT_STORED_DATA = "ExternalStoredData";
    
    public static final String XML_NOTEHOLDERNOTELINK = "NoteHolderNoteLink";
    /**
     * noteUsageId and noteOrderIndex are flat names. The note and noteHolder references that
     * follow are role/ObjectReference paths.
     */
    public static final String XML_ATTR_NOTE_USAGEID = "noteUsageId" ;
    public static final String XML_ATTR_NOTE_ORDERINDEX = "noteOrderIndex" ;
    public static final String XML_ATTR_NOTEHOLDER_UFID =  "noteHolder/ObjectReference/ufid";
    public static final String XML_ATTR_NOTE_UFID  = "note/ObjectReference/ufid";
    
    /**
     * The note and noteHolder roles each have ufid, ObjectReference and objectContainerPath forms,
     * written as literals under the role name.
     */
    public static final String XML_ATTR_NOTE_OBJ_REF  = "note/ObjectReference";
    public static final String XML_ATTR_NOTEHOLDER_OBJ_REF  = "noteHolder/ObjectReference";
    public static final String XML_ATTR_NOTE_OBJ_REF_CONTAINER_PATH  = "note/ObjectReference/objectContainerPath";
    public static final String XML_ATTR_NOTEHOLDER_OBJ_REF_CONTAINER_PATH = "noteHolder/ObjectReference/objectContainerPath";
    
    // Security labels
    // Tag names of bean in Import XML
    public static final String XML_SECURITY_LABELS = "SecurityLabels";
    public static final String XML_SECURITY_LABEL = "SecurityLabel";
    /**
     * The label value text is value, the same string as XML_VALUE.
     */
    public static final String XML_ATTR_SECURITY_LABEL_VALUE = "value";
    
    public static final String XML_TAG_REPRESENTATION ="Representation";    
    
    // Details of association resource
    public static final String XML_WT_PART_REF = "WTPartRef" ;
    /**
     * The reference tags add Ref to an object tag text, for example WTPart + Ref is WTPartRef.
     */
    public static final String XML_WT_DOCUMENT_REF = "WTDocumentRef" ;
    public static final String XML_EPM_DOC_REF = "EPMDocRef" ;
    public static final String XML_WT_VARIANCE_REF = "WTVarianceRef";
    /**
     * WTChangeRequest2Ref keeps the 2 of WTChangeRequest2 before the Ref suffix.
     */
    public static final String XML_WT_CHANGE_REQUEST2_REF = "WTChangeRequest2Ref";
    public static final String XML_WT_CHANGE_ISSUE_REF = "WTChangeIssueRef";
    public static final String XML_WT_CHANGE_ORDER2_REF = "WTChangeOrder2Ref";
    public static final String XML_WT_CHANGE_PROPOSAL_REF = "WTChangeProposalRef";
    public static final String XML_WT_CHANGE_ACTIVITY2_REF = "WTChangeActivity2Ref";
    public static final String XML_WT_ANALYSIS_ACTIVITY_REF = "WTAnalysisActivityRef";
    public static final String XML_WT_CHANGE_INVESTIGATION_REF = "WTChangeInvestigationRef";
    
    // Registry in Import XML
    public static final String XML_ATTR_DTD  = "dtd";
    /**
     * occurences/attribute uses the same occurence spelling as XML_ATTR_OCCURRENCE.
     */
    public static final String XML_ATTR_OCCURENCES_ATTRIBUTE  = "occurences/attribute";
    public static final String REGISTRY_MAIN_FILE_NAME  = "main";
    /**
     * BODY is upper case, and main is lower case. Both must be matched exactly as written.
     */
    public static final String REGISTRY_BODY_TAG  = "BODY";
    
    public static final String XML_TAG_USAGE_INFO  = "usageInfo";
    public static final String XML_TAG_ITERATION_INFO  = "iterationInfo";
    
    /**
     * USE_FEDERATION_INFO, CREATE_UFID and the two import-mode keys hold their own constant names
     * as their text.
     */
    public static final String USE_FEDERATION_INFO  = "USE_FEDERATION_INFO";
    public static final String CREATE_UFID  = "CREATE_UFID";
    public static final String INDEX_BASED_IMPORT  = "INDEX_BASED_IMPORT";
    public static final String LABEL_BASED_IMPORT  = "LABEL_BASED_IMPORT"; 
    /**
     * PARTIAL_IMPORT and EMIT_POST_IMPORT_EVENT break that pattern with dotted lower-case text.
     * Code must use the constant, not its name written as a string.
     */
    public static final String PARTIAL_IMPORT = "wt.ixb.import.partialimport";
    public static final String EMIT_POST_IMPORT_EVENT = "wt.ixb.emitpostimportevent";
    /**
     * EXTERNAL_FIND_OBJECTS_INVOCATION returns to the pattern where the text equals the constant
     * name.
     */
    public static final String EXTERNAL_FIND_OBJECTS_INVOCATION = "EXTERNAL_FIND_OBJECTS_INVOCATION";
 
    /**
     * The object stamps are bare names, equal to XML_ATTR_CREATESTAMP and XML_ATTR_MODIFYSTAMP.
     * The master forms put the same leaves under master/, and the forms at the end put them under
     * BACInfo/.
     */
    public static final String XML_ATTR_OBJECT_CREATE_STAMP  = "createStamp";
    public static final String XML_ATTR_OBJECT_MODIFY_STAMP  = "modifyStamp";
    public static final String XML_ATTR_OBJECT_UPDATE_COUNT  = "updateCount";
    public static final String XML_ATTR_MASTER_CREATE_STAMP  = "master/createStamp";
    public static final String XML_ATTR_MASTER_MODIFY_STAMP  = "master/modifyStamp";
    public static final String XML_ATTR_MASTER_UPDATE_COUNT  = "master/updateCount";
    /**
     * master/localId is also the tail of XML_ATTR_MASTER_LOCALID_FULL_PATH.
     */
    public static final String XML_ATTR_MASTER_LOCALID  = "master/localId";
    /**
     * ObjectID/FederationInfo begins the repository, branch and full master localId paths above,
     * each as a separate literal.
     */
    public static final String XML_FEDERATIONINFO                            = "ObjectID/FederationInfo";
    public static final String XML_ADDITIONAL_PERSIST_INFO                            = "additionalPersistInfo" ;
    
    // Tags for "workshare" protocol
    public static final String XML_COLLABORATIONINFO                   = "CollaborationInfo";
    public static final String XML_COLLABORATIONINFO_LOCAL_OBJECT      = "localObject";
    public static final String XML_COLLABORATIONINFO_EXPORTED_TIME     = "exportedTime";
    public static final String XML_COLLABORATIONINFO_LOCATION          = "location";
    public static final String XML_COLLABORATIONINFO_ITERATIONLABEL    = "iterationLabel";
    public static final String XML_COLLABORATIONINFO_ITERATIONPOSITION = "iterationPosition";
    public static final String XML_COLLABORATIONINFO_REVISIONLABEL     = "revisionLabel";
    public static final String XML_COLLABORATIONINFO_REVISIONPOSITION  = "revisionPosition";
    public static final String XML_COLLABORATIONINFO_LCNAME            = "lcName";
    public static final String XML_COLLABORATIONINFO_LCSTATE           = "lcState";
    /**
     * remoteID and repositoryID end in a capitalised ID, unlike localObject and the other
     * collaboration names.
     */
    public static final String XML_COLLABORATIONINFO_REMOTEID          = "remoteID";
    public static final String XML_COLLABORATIONINFO_REPOSITORYID      = "repositoryID";
    public static final String XML_COLLABORATIONINFO_REPOSITORYTYPE    = "repositoryType";
    
    public static final String XML_COLLABORATIONINFO_IBA               = "CollaborationInfoIba";
    /**
     * The text of IBA_ATTRIBUTE_CONTAINER is its own name, unlike the camel-case collaboration
     * names beside it.
     */
    public static final String IBA_ATTRIBUTE_CONTAINER = "IBA_ATTRIBUTE_CONTAINER";
    public static final String XML_COLLABORATIONINFO_ADDITIONAL_INTEREST= "additionalInterest";
 
    /**
     * createdBy/name and modifiedBy/name put the leaf name, the text of XML_ATTR_NAME, under the
     * two user attributes.
     */
    public static final String XML_ATTR_CREATED_BY_NAME                      = "createdBy/name";
    public static final String XML_ATTR_MODIFIED_BY_NAME                     = "modifiedBy/name";
   
    /**
     * modifiedBy/WTPrincipalReference is XML_ATTR_MODIFIEDBY + / + XML_WTPRINCIPALREFERENCE,
     * written as a literal. The createdBy path follows the same shape.
     */
    public static final String XML_ATTR_MODIFIEDBY_REFERENCE = "modifiedBy/WTPrincipalReference" ;
    public static final String XML_ATTR_CREATEDBY_REFERENCE = "createdBy/WTPrincipalReference" ;

    /**
     * The tab characters before the equals sign lie outside the literals, so the texts are just
     * ContentInformation, ContentHolder and displayId.
     */
    public static final String XML_ELE_CONTENT_INFO		= "ContentInformation" ;
    public static final String XML_ELE_CONTENT_HOLDER		= "ContentHolder" ;
    public static final String XML_ELE_DISPLAY_ID		= "displayId" ;
    public static final String ZIP64_FORMAT = "useZip64";
    public static final String XML_TAG_WT_NON_VERSIONED_OBJECT_REFERENCE = "WTNonVersionedObjectReference";
    public static final String XML_TAG_WT_VERSIONED_OBJECT_REFERENCE = "WTVersionedObjectReference";
    // Delta Export Related  - Start
    public static final String DELTA_OBJECTS                                 = "DELTA_OBJECTS" ;
    /**
     * OBJECT_REFERENCE has the text OBJECT_REFERENCE, which is distinct from
     * XML_TAG_OBJECT_REFERENCE, whose text is ObjectReference.
     */
    public static final String OBJECT_REFERENCE                                 = "OBJECT_REFERENCE" ;
    /**
     * deltaType sits under ObjectID, like the localId and ufid paths above.
     */
    public static final String XML_ATTR_DELTA_TYPE =  "ObjectID/deltaType";
    // Delta Export Related  - End
    public static final String XML_COMMON_ATTRIBUTES = "common_attributes" ;
    /**
     * Handler, CommonAttr, AttributeInfo and the other common-attribute names are capitalised,
     * while type is lower case.
     */
    public static final String XML_COMMONATTR_HANDLER =  "Handler";
    public static final String XML_COMMONATTR = "CommonAttr";
    public static final String XML_COMMONATTR_ATTRIBUTE_INFO = "AttributeInfo";
    public static final String XML_COMMONATTR_ATTRIBUTES = "Attributes";
    public static final String XML_COMMONATTR_ATTRIBUTESET = "AttributeSet";
    public static final String XML_COMMONATTR_TYPE_NAME =  "type";
    /**
     * ClassName differs from XML_CLASS_NAME, className, only in the first letter.
     */
    public static final String XML_COMMONATTR_CLASS_NAME =  "ClassName";
    /**
     * container has the same text as XML_ATTR_CONTAINER.
     */
    public static final String CONTAINER                                    = "container";
    /**
     * organisation is spelled with an s, while the organizationId and organizationName texts use a
     * z.
     */
    public static final String ORGANISATION                                 = "organisation";
    /**
     * fullcontainerpath is entirely lower case and distinct from container-path and
     * objectContainerPath.
     */
    public static final String FULLCONTAINERPATH                            = "fullcontainerpath";

    // Business Rules
    public static final String XML_BUSINESS_RULES_CONFIGS = "configs";
    public static final String XML_BUSINESS_RULES_CONFIG = "config";
    /**
     * The rule config name and value are the shared texts name and value, the same as
     * XML_ATTR_NAME and XML_VALUE.
     */
    public static final String XML_ATTR_BUSINESS_RULES_NAME = "name";
    public static final String XML_ATTR_BUSINESS_RULES_VALUE = "value";
    
    // Related to ownership
    public static final String XML_OWNER_REF = "ownerRef";
    public static final String XML_OWNERSHIP = "ownership";

    // ManagedBaseline support - start
    public static final String XML_MANAGEDBASELINE = "ManagedBaseline";
    public static final String XML_ATTR_MANAGEDBASELINE_DIRTY =  "dirty";
    public static final String XML_ATTR_MANAGEDBASELINE_STRICT =  "strict";
    public static final String XML_ATTR_MANAGEDBASELINE_TOPOBJECT = "topObject";
    /**
     * BaselineMembers/ufid uses the plural, while the BaselineMember tag is singular.
     */
    public static final String XML_ATTR_MANAGEDBASELINE_BASELINEMEMBERS = "BaselineMembers/ufid";
    public static final String PRESERVE_BASELINE_MODIFY_STAMP = "preserveBaselineModifyStamp";
    // ManagedBaseline support - end

    public static final String FIND_EXISTING_OBJECTS = "findAmongExistingObjects";
    public static final String GET_MASTER = "getMaster";
    // Supersedence support - start
    public static final String XML_SUPERSEDEGROUP = "SupersedeGroup";
    /**
     * The supersede group names are flat ...Ufid attributes. The SupersedeLink names below use
     * role/ObjectReference paths, so supersededUfid and superseded/ObjectReference/ufid are
     * different texts.
     */
    public static final String XML_ATTR_SUPERSEDEGROUP_UFID = "supersedeGroupUfid";
    public static final String XML_ATTR_SUPERSEDELINKS = "supersedeLinks";
    /**
     * supersedeLinks/supersedeLinkInfo is XML_ATTR_SUPERSEDELINKS + /supersedeLinkInfo, written as
     * a literal.
     */
    public static final String XML_ATTR_SUPRSEDELINKINFO = "supersedeLinks/supersedeLinkInfo";
    public static final String XML_ATTR_SUPERSEDELINK2_UFID = "supersedeLinkUfid" ;
    public static final String XML_ATTR_SUPERSEDED2_UFID = "supersededUfid" ;
    public static final String XML_ATTR_SUPERSEDING2_UFID = "supersedingUfid" ;
    public static final String XML_ATTR_SUPERSEDEREF2_UFID = "supersededReferenceUfid" ;
    
    public static final String XML_SUPERSEDELINK = "SupersedeLink";
    public static final String XML_ATTR_SUPERSEDED_UFID = "superseded/ObjectReference/ufid";
    public static final String XML_ATTR_SUPERSEDED_OBJ_REF = "superseded/ObjectReference";
    public static final String XML_ATTR_SUPERSEDED_OBJ_REF_CONTAINER_PATH = "superseded/ObjectReference/objectContainerPath";
    public static final String XML_ATTR_SUPERSEDING_UFID = "superseding/ObjectReference/ufid";
    public static final String XML_ATTR_SUPERSEDING_OBJ_REF = "superseding/ObjectReference";
    public static final String XML_ATTR_SUPERSEDING_OBJ_REF_CONTAINER_PATH = "superseding/ObjectReference/objectContainerPath";
    /**
     * supersededReference has its own ufid, ObjectReference and objectContainerPath forms. Its
     * flat counterpart is XML_ATTR_SUPERSEDEREF2_UFID, supersededReferenceUfid.
     */
    public static final String XML_ATTR_SUPERSEDED_REFERENCE =  "supersededReference";
    public static final String XML_ATTR_SUPERSEDED_REFERENCE_UFID = "supersededReference/ObjectReference/ufid";
    public static final String XML_ATTR_SUPERSEDED_REFERENCE_OBJ_REF = "supersededReference/ObjectReference";
    public static final String XML_ATTR_SUPERSEDED_REFERENCE_OBJ_REF_CONTAINER_PATH = "supersededReference/ObjectReference/objectContainerPath";
    // Supersedence support - end        
    
    // MLI - authoring language
    public static final String XML_ATTR_AUTHORING_LANGUAGE = "translationInfo/authoringLanguage";
	/**
	 * The text is CachedDeletedBuildRuleDetails, in camel case, not the upper-case constant name.
	 */
	public static final String CACHED_DELETED_BUILD_RULE_DETAILS = "CachedDeletedBuildRuleDetails";
	
    public static final String REMOVE_EXISTING_CONTENT_ITEM = "RemoveExistingContentItem";

	/**
	 * versionPositionRoleA and versionPositionRoleB differ only in the final letter. RoleAObject
	 * and RoleBObject likewise differ in the A or B.
	 */
	public static final String XML_REVISIONLINK_VERSIONPOS_ROLEA = "versionPositionRoleA";
    public static final String XML_REVISIONLINK_VERSIONPOS_ROLEB = "versionPositionRoleB";
    public static final String XML_REVISIONLINK_ROLE_A_OBJECT = "RoleAObject";
    public static final String XML_REVISIONLINK_ROLE_B_OBJECT = "RoleBObject";
    /**
     * oneOffVersionId is the bare leaf of XML_ATTR_ONE_OFF_VERSION_ID, which prefixes it with
     * versionInfo/.
     */
    public static final String XML_REVISIONLINK_ONE_OFF_VERSION_ID = "oneOffVersionId";

	//Business Audit Object CreateStamp support BACInfo
    public static final String XML_ATTR_BAC_CREATESTAMP  = "BACInfo/createStamp";
    /**
     * The BACInfo paths repeat the object stamp leaves, modifyStamp here and updateCount next,
     * under BACInfo/. BACInfo + / + modifyStamp gives this value.
     */
    public static final String XML_ATTR_BAC_MODIFYSTAMP  = "BACInfo/modifyStamp";
    /**
     * BACInfo/updateCount mirrors XML_ATTR_OBJECT_UPDATE_COUNT and XML_ATTR_MASTER_UPDATE_COUNT,
     * with only the prefix changed.
     */
    public static final String XML_ATTR_BAC_UPDATE_COUNT  = "BACInfo/updateCount";
}
