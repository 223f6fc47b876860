package wt.epm;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.FloatingPoint;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.admin.common.impl.TypeAdminHelper;
import com.ptc.core.meta.type.common.TypeInstanceHelper;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionNodeView;
import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.TypeManagementService;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.TypeConstraint;
import com.ptc.core.meta.type.mgmt.server.impl.TypeContainerConstraint;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster;
import com.ptc.core.meta.type.mgmt.server.impl.service.WTTypeManagementDBService;

import java.rmi.RemoteException;
import java.util.Locale;

import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.TypedEPMClass;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;

/**
 * The Class EPMTypeDefinitionEventsHandler handles Type Definition related events for EPMDocument.
 *
 */
public class EPMTypeDefinitionEventsHandler {
    /**
	 * logger for this class
	 */
	private static final EPMLogger logger = EPMLogger.getLogger(EPMTypeDefinitionEventsHandler.class);


    /** The EPMREsource file. */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /** The type management db service. */
    private static final TypeManagementService theTypeManagementDBService = new WTTypeManagementDBService();
    /** The SEC ret key. */
    private static final String SECRET_KEY = "CREATING_DEF_TYPE";

    /** The SEC ret value. */
    private static final Object SECRET_VALUE = new Object();

    /** The instance. */
    private static EPMTypeDefinitionEventsHandler instance = new EPMTypeDefinitionEventsHandler();

    /** The DD factory instance. */
    private static DefinitionDescriptorFactory DD_FACTORY = (DefinitionDescriptorFactory) DefaultServiceProvider
            .getService(DefinitionDescriptorFactory.class, "default");

    /** Whether it is ON Demand */
    private final static boolean ON_DEMAND;

    /** The organizer holding the system attributes. */
    private static final String PTC_ORGANIZER_NAME = "PTC_SYSTEM_ATTRIBUTES";

    /** The note text attribute name. */
    private static final String NOTE_ATTR_NAME = "PTC_NOTE_TEXT";

    /** The dynamic document extended type attribute name. */
    private static final String DYNDOC_ATTR_NAME = "PTC_DD_EXTENDED_DOC_TYPE";

    static {
        try {
            // The property defaults to false when absent. Any failure while reading it stops class
            // initialization.
            ON_DEMAND = WTProperties.getLocalProperties().getProperty("wt.inf.container.onDemand", false);
            logger.debug("-- ON_DEMAND is: " + ON_DEMAND);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Instantiates a new EPM type definition events handler.
     */
    private EPMTypeDefinitionEventsHandler() {
        super();
    }

    /**
     * Gets the single instance of this class.
     *
     * @return the single instance of this class
     */
    static EPMTypeDefinitionEventsHandler getInstance() {
        return instance;
    }

    /**
     * Process pre delete event.
     *
     * @param target the deleted TypeConstraint object
     * @throws WTException the WT exception
     */
    void processPreDeleteEvent(TypeConstraint target) throws WTException {
        checkIfSingleValuedConstraintDeleted(target);

    }

    /**
     * Creates the epm soft type for the given organization.
     *
     */
    private void createEPMSoftType(OrgContainer container) throws WTException {
        if (logger.isTraceEnabled()) {
            String containerName = (container == null) ? null : container.getName();
            logger.trace("-- createEPMSoftType:: for OrgContainer =" + containerName);
        }

        // Outside ON_DEMAND mode this method creates nothing, and upgradeSoftTypesForExistingOrg_
        // still commits an empty transaction and returns true.
        if (!ON_DEMAND) {
            return;
        }

        TypedEPMClass[] types = TypedEPMClass.values();
        WTTypeDefinition[] epmTypes = new WTTypeDefinition[types.length];
        // Only original root type definitions are scanned, to find the predefined EPM types.
        WTTypeDefinition[] roots = (WTTypeDefinition[]) theTypeManagementDBService.getTypeDefinitionOriginalRoots();

        //check if EPM hard Types are existing and what are their type definition ids
        int j = 0;
        logger.trace("-- createEPMSoftType::Extracting EPM types from Root types.");
        for (TypedEPMClass ty : types) {
            for (WTTypeDefinition def : roots) {
                if (ty.isSameTypeDef(def)) {
                    // j advances only on a match, so epmTypes is filled from the front in the
                    // order of TypedEPMClass.values().
                    epmTypes[j++] = def;
                }
            }
        }

        //Create Type Definitions under each EPM type
        for (WTTypeDefinition type: epmTypes) {
            // The domain is looked up once per EPM type with the same container. A container
            // without a domain aborts the whole run, and the caller's transaction then rolls back
            // any types already created.
            String domain = TypeDomainHelper.getDomain(WTContainerRef.newWTContainerRef(container));
            if (domain == null) {
                throw new WTException("Organization container " + container.getName() + "does not contain domain");
            }
            createEPMSoftType(type, domain);
        }
    }

    /**
     * This method can be used to upgrade existing Windchill system to add EPM soft
     * types to existing oraganizations.
     *
     * @param container the organization to be used to create the types
     * @return <code>true</code> on success
     * @throws WTException if the current user is not an administrator, the types exist already or could not be created
     */
    public static boolean upgradeSoftTypesForExistingOrg(OrgContainer container) throws WTException {
        if (logger.isTraceEnabled()) {
            String containerName = (container == null) ? null : container.getName();
            logger.trace("-- upgradeSoftTypesForExistingOrg:: for OrgContainer = " + containerName);
        }
        return getInstance().upgradeSoftTypesForExistingOrg_(container);
    }

    /**
     * This Method will check EPM soft type existence. If types are not existing it
     * will call <code>createEPMSoftType(OrgContainer)</code> in the context of a new transaction.
     *
     * @param context the container where the type is to be checked
     * @return <code>true</code> on success or <code>false</code> otherwise
     * @throws WTException if the types exists already or if for any other reason the types could not be created inside the given context.
     */
    boolean upgradeSoftTypesForExistingOrg_(OrgContainer context) throws WTException {
        // Membership in the site administrators group of the exchange container is required before
        // anything is checked or written.
        if (!isCurrentUserAnAdministrator()){
            throw new WTException("You must login as Site Administrator");
        }
        boolean flag = false;
        // An organization counts as upgraded as soon as any single EPM root has a child soft type
        // in its domain. Partial states are therefore rejected rather than completed.
        if (doEPMSoftTypesExistsFor(WTContainerRef.newWTContainerRef(context))) {
            throw new WTException("Organization container " + context.getName() + " already contains the EPM soft types ");
        }

        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            createEPMSoftType(context);
            trx.commit();
            // Clearing trx after commit is what lets the finally block tell success from failure.
            // Rollback runs only when start, the creation or the commit threw.
            trx = null;
            flag = true;
        } finally {
            if (trx != null) {
                logger.debug("-- upgradeSoftTypesForExistingOrg_::Rollback transaction");
                trx.rollback();
            }
        }
        return flag;
    }

    /**
     * Checks if the given WTContainerRef has EPM types in a given organization.
     *
     * @param container the container where the type is to be checked
     * @return true, if EPM soft types exist under the container
     * @throws WTException if the check could not be done.
     */
    boolean doEPMSoftTypesExistsFor(WTContainerRef container) throws WTException {

        TypeInstanceIdentifier instID = TypeIdentifierUtility.getTypeInstanceIdentifier(container);

        if (logger.isTraceEnabled()) {
            String containerRef = (container == null) ? null : container.getName();
            logger.trace("-- doEPMSoftTypesExistsFor:: for container = " + containerRef);
        }
        // This block repeats the check below only to log a per-root count. It has no effect on the
        // result.
        if (logger.isDebugEnabled()) {
            // for debug only
            TypedEPMClass[] types = TypedEPMClass.values();
            for (TypedEPMClass ty : types) {
                TypeIdentifier typeDefRoot = ty.getRootTypeDefinition();
                TypeIdentifier[] children = EPMSoftTypeServerUtilities.TYPE_MODEL.getChildren(typeDefRoot, instID);
                logger.debug("-- doEPMSoftTypesExistsFor::" + ty.getTypedClassName() + " = "
                        + TypeDomainHelper.filterForDomain(children, container, false, false).length);
            }
            // for debug only
        }

        TypedEPMClass[] types = TypedEPMClass.values();
        for (TypedEPMClass ty : types) {
            TypeIdentifier typeDefRoot = ty.getRootTypeDefinition();
            TypeIdentifier[] children = EPMSoftTypeServerUtilities.TYPE_MODEL.getChildren(typeDefRoot, instID);

            // filterForDomain keeps only children belonging to this container's domain. Soft types
            // of other organizations under the same root do not count.
            int len = TypeDomainHelper.filterForDomain(children, container, false, false).length;
            if (len > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an EPM soft types under a given parent type definition
     *
     * @param parentTypeDefinition the WTTypeDefinition which is parent of the type to be created.
     * @param domain the domain of the type; the exchange domain is used if it is null
     * @throws WTException if the type could not be created under the given parent type.
     */
    private void createEPMSoftType(WTTypeDefinition parentTypeDefinition, String domain) throws WTException {
        try {
            if (isEPMTypeDefinition(parentTypeDefinition)) {
                TypeDefinitionDefaultView[] nodes = getAllChildTypeDefinitionsIds(getRootTypeDefinitionDefaultView(parentTypeDefinition));

                // When ON_DEMAND is true, a type is always created for the organization. Otherwise
                // a type is created only while the EPM root has no descendants yet, so a second
                // run adds nothing.
                if (ON_DEMAND || (!ON_DEMAND && nodes.length == 0)) {
                    if (domain == null) {
                        domain = TypeDomainHelper.getExchangeDomain();
                    }

                    if (logger.isTraceEnabled()){
                        logger.trace("-- createEPMSoftType:: with domain = " + domain + " and under Type Definition " + parentTypeDefinition.getName());}

                    String typeName = domain;
                    String defaultDisplayString = null;

                    if (domain != null && domain.length() > 0) {
                        TypedEPMClass[] types = TypedEPMClass.values();

                        for (TypedEPMClass ty : types) {
                            //Get the Type definition name to be given as a new soft type name
                            if (ty.isSameTypeDef(parentTypeDefinition)) {
                                // Builds the internal soft type name as domain plus the EPM type
                                // name. For example, domain "org1" with type name "X" gives
                                // "org1.X". If no TypedEPMClass matches the parent, the name stays
                                // the bare domain and defaultDisplayString stays null.
                                typeName = typeName + "." + ty.getTypeName();
                                defaultDisplayString = ty.getDisplayName();
                                break;
                            }
                        }

                        if (logger.isTraceEnabled()){
                            logger.trace("-- createEPMSoftType::Type Definition Name = " + typeName);}
                        // The lookup key is the parent name, a bar, then the default display
                        // string. If the factory cannot resolve it, getDisplayName returns this
                        // key itself, so the null fallback on the next line applies only when the
                        // factory yields null.
                        String displayName = getDisplayName(parentTypeDefinition.getName() + "|" + defaultDisplayString);
                        displayName = (displayName == null) ? defaultDisplayString : displayName;

                        // create the type instance
                        WTTypeDefinition epmSoftTypeDef = createType(parentTypeDefinition, typeName, displayName);

                        // The constraint is attached before checkin so that it is part of the
                        // checked-in type. ON_DEMAND also selects which type definition cache is
                        // used to find the new type.
                        addSingleValuedConstraint(epmSoftTypeDef, ON_DEMAND);
                        if (ON_DEMAND) {
                            if (logger.isTraceEnabled()){
                                logger.trace("-- createEPMSoftType::checking in Type Definition  = " + epmSoftTypeDef.getName());}
                            theTypeManagementDBService.checkinTypeDefinition(epmSoftTypeDef);
                        }

                        // Only the EPMDocument root also receives the DynamicDocument branch,
                        // which is the Arbortext type with its BurstConfiguration and Note
                        // children.
                        if (parentTypeDefinition.getName().equals(EPMDocument.class.getName())) {
                            createArbortextSoftType(parentTypeDefinition, domain, ON_DEMAND);
                        }
                    } else {
                        throw new WTException("Invalid exchange domain " + domain
                                + ". Cannot create default EPM type definitions.");
                    }
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("-- createEPMSoftType::parentTypeDefinition :" + parentTypeDefinition.getName() + " is not EPMTypeDefinition");
                }
            }
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        }
    }

    /**
     * This is a DB migration method. Creation of Arbortext dynamic document type is addressed in
     * this.
     *
     * @return boolean indicating status of success.
     * @throws WTException when it was unsuccessful.
     */
    public static boolean doArbortextUpgrade() throws WTException {
        return getInstance().doArbortextUpgrade_();
    }

    /**
     * This is a DB migration method. It adds the system attribute PTC_NOTE_TEXT and associates it
     * with the Note Soft Type.
     *
     * @return boolean indicating status of success.
     * @throws WTException when it was unsuccessful.
     */
    public static boolean doNoteUpgrade() throws WTException {
        return getInstance().doNoteUpgrade_();
    }

    /**
     * Do arbortext upgrade_.
     *
     * @return the boolean
     * @throws WTException the WT exception
     */
    boolean doArbortextUpgrade_() throws WTException {
        boolean result = false;
        if (!isCurrentUserAnAdministrator()){
            throw new WTException("You must login as Site Administrator");
        }
        //check for type defintiion
        WTTypeDefinition epmDocument = (WTTypeDefinition) theTypeManagementDBService
                .refreshOriginalTypeDefinition(EPMDocument.class.getName());
        logger.debug("-- doArbortextUpgrade_::TypeDefinition of EPMDocument retrived :" + ((epmDocument == null) ? null : epmDocument.getName()));

        //check how many nodes
        TypeDefinitionDefaultView[] nodes = getAllChildTypeDefinitionsIds(getRootTypeDefinitionDefaultView(epmDocument));
        // getDescendants is called with false and counts descendants of the EPMDocument root.
        // Exactly 1 means only the default type exists and the Arbortext types are missing. More
        // than 1 is treated as already upgraded and only warns. 0 fails.
        if (nodes.length == 1) {
            //only one node. that is the default one
            Transaction trx = null;
            try {
                trx = new Transaction();
                trx.start();
                // A null domain makes createArbortextSoftType use the exchange domain, and true
                // makes it check the new type in itself.
                createArbortextSoftType(epmDocument, null, true);
                // Root display names are reset in the same transaction, so a failure in either
                // step rolls back both.
                changeRootNames();
                trx.commit();
                trx = null;
                result = true;
            } finally {
                if (trx != null) {
                    trx.rollback();
                    logger.debug("-- doArbortextUpgrade_::Rollback transaction");
                }
            }
        } else if (nodes.length > 1) {
            logger.debug("-- doArbortextUpgrade_::Arbortext soft types already exis as number of nodes under EPMDocument = " + nodes.length);
            System.out.println("WARNING: Arbortext soft types already exist.");
        } else {
            throw new WTException("Cannot create Arbortext Soft type as wt.epm.EPMDocument has "
                    + nodes.length + " sub types while 1 was expected.");
        }
        return result;
    }

    /**
     * Do note upgrade_.
     *
     * @return the boolean
     * @throws WTException the WT exception
     */
    boolean doNoteUpgrade_() throws WTException {
        boolean result = false;
        String domain = null;
        domain = TypeDomainHelper.getExchangeDomain();
        logger.trace("-- doNoteUpgrade_::domian = " + domain);
        // get the preference value
        String internalName = (String) PreferenceHelper.service.getValue(
		"/wt/type/defaultType/DynamicDocument/" + EPMDocument.class.getName(), "WINDCHILL");

        // An empty or blank preference value is treated like a missing one. With domain "d" the
        // default becomes "wt.epm.EPMDocument|d.DynamicDocument".
        if ((internalName == null) || ((internalName != null) && (internalName.trim().equals("")))) {
            System.out.println("WARNING: Prefrence value for Dynamic Document Soft Type not found using default value.");
            internalName = EPMDocument.class.getName() + "|" + domain + "." + "DynamicDocument";
            logger.trace("-- doNoteUpgrade_::Prefrence value for Dynamic Document Soft Type not found\n using default value = " + internalName);
        }

        TypeDefinitionReference dynamicDocDef = EPMSoftTypeServerUtilities.getTypeDefinitionReference(internalName);

        // The DynamicDocument type must already exist, which means the Arbortext upgrade must have
        // run first. Otherwise the method fails with resource message 242.
        if (dynamicDocDef == null) {
            Object[] params = { internalName };
            throw new WTException(EPMRESOURCE, "242", params);
        }

        // Logical identifiers and the PTC_DD_EXTENDED_DOC_TYPE attribute are each committed in
        // their own transactions before the Note type is created. A later failure does not undo
        // them.
        updateLogicalIdentifiers(domain);
        addDynamicDocumentAttribute(domain, dynamicDocDef);

        // The parent is reloaded by branch id so that the Note type is created under the current
        // stored DynamicDocument definition.
        WTTypeDefinition parent = (WTTypeDefinition) theTypeManagementDBService
                .refreshOriginalTypeDefinition(dynamicDocDef.getKey().getBranchId());
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            // True makes createNoteSoftType refresh and check in the Note type itself, since no
            // enclosing creation flow checks it in here.
            createNoteSoftType(parent, domain, true);
            trx.commit();
            trx = null;
            result = true;
        } finally {
            if (trx != null) {
                trx.rollback();
                logger.debug("-- doNoteUpgrade_::Rollback transaction");
            }
        }
        return result;
    }

    /**
     * Creates the Arbortext soft type under a given parent type definition
     *
     * @param parentTypeDefinition the WTTypeDefinition which is parent of the type to be created.
     * @param domain the domain of the type; the exchange domain is used if it is null
     * @param isUpgrade whether the created type has to be checked in
     * @throws WTException if the type could not be created under the given parent type.
     */
    private void createArbortextSoftType(WTTypeDefinition parentTypeDefinition, String domain, boolean isUpgrade)
                                                                                                               throws WTException {
        try {
            if (domain == null) {
                domain = TypeDomainHelper.getExchangeDomain();
            }

            if (logger.isTraceEnabled()) {
                String parentName = (parentTypeDefinition == null) ? null : parentTypeDefinition.getName();
                logger.trace("-- createArbortextSoftType::creating Dynamic document soft type parentTypeDefinition =" + parentName);
                logger.trace("-- createArbortextSoftType::domain =" + domain + ", isUpgrade= " + isUpgrade);
            }

            String typeName = domain;
            String displayName = null;
            // With domain "org1" this gives "org1.DynamicDocument". The display key is resolved as
            // "wt.epm.EPMDocument|wt.epm.DynamicDocument" when the parent is the EPMDocument root.
            typeName = typeName + "." + "DynamicDocument";
            displayName = "wt.epm.DynamicDocument";

            //Get the Display name for New Soft Type as a composition of Organization and Type name.
            String aDisplayString = getDisplayName(parentTypeDefinition.getName() + "|" + displayName);
            displayName = (aDisplayString == null) ? displayName : aDisplayString;

            //Create the new soft type inside the organization with a given base hard type
            WTTypeDefinition epmSoftTypeDef = createType(parentTypeDefinition, typeName, displayName);
            logger.trace("-- createArbortextSoftType::Dynamic document soft type created.");

            logger.trace("-- createArbortextSoftType::Adding SingleValuedConstraint to Dynamic document soft type.");
            addSingleValuedConstraint(epmSoftTypeDef, isUpgrade);

            logger.trace("-- createArbortextSoftType::Creating Burst configuration soft type underneath the ArborText softtype.");

            // The children are created before the parent is checked in below. They hang off the
            // still-open DynamicDocument definition.
            createBurstConfiguration(epmSoftTypeDef,domain, isUpgrade);
            logger.trace("-- createArbortextSoftType::Creating Note soft type underneath the Dynamic Document softtype.");
            // The Note type is passed false here and is not checked in separately; only the
            // upgrade path in doNoteUpgrade_ passes true.
            createNoteSoftType(epmSoftTypeDef, domain, false);

			//Attaching PTC_DD_EXTENDED_DOC_TYPE attribute to the new soft type
			if (logger.isTraceEnabled()){
                logger.trace("-- createArbortextSoftType::Attaching PTC_DD_EXTENDED_DOC_TYPE attribute to Dynamic Document soft type.");}
            // Returns the existing attribute definition if one of this name and class exists, so
            // repeated runs attach the same attribute.
            AttributeDefDefaultView ext = createAttribute(PTC_ORGANIZER_NAME,DYNDOC_ATTR_NAME,
                                                          StringDefView.class.getName(), DYNDOC_ATTR_NAME,
                                                          DYNDOC_ATTR_NAME);
            addIBAsToDefinition(getTypeDefinitionDefaultView(epmSoftTypeDef).toTypeDefinitionNodeView(),
                                new AttributeDefDefaultView[] { ext });

            // Without isUpgrade the type is left for the surrounding creation flow to check in.
            if (isUpgrade) {
                //in case of upgrade check in the node otherwise will be automatically checked in
                if (logger.isTraceEnabled()){
                    logger.trace("-- createArbortextSoftType::Checking in Type Definition " + epmSoftTypeDef.getName() + " as isUpgrade is true.");}
                theTypeManagementDBService.checkinTypeDefinition(epmSoftTypeDef);
            }

        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            } else {
                throw new WTException(e);
            }
        }
    }

    /**
     * Creates the burst configuration.
     *
     * @param epmSoftTypeDef the epm soft type def
     * @param domain the domain
     * @param isUpgrade whether this is called during an upgrade
     * @throws WTException the WT exception
     */
    private void createBurstConfiguration(WTTypeDefinition epmSoftTypeDef,String domain, boolean isUpgrade)
                                                                                                      throws WTException {
        try {
            if (logger.isTraceEnabled()){
                logger.trace("-- createBurstConfiguration::isUpgrade = " + isUpgrade + ", domain = " + domain);}

            String typeName = domain;
            String displayName = null;
            // With domain "org1" this gives "org1.BurstConfiguration", a child of the
            // DynamicDocument type passed in.
            typeName = typeName + "." + "BurstConfiguration";
            displayName = "wt.epm.BurstConfiguration";

            //Get the Display name for New Soft Type as a composition of Organization and Type name, defaultDisplayString
            String aDisplayString = getDisplayName("wt.epm.EPMDocument|wt.epm.DynamicDocument|" + displayName);
            displayName = (aDisplayString == null) ? displayName : aDisplayString;

            createType(epmSoftTypeDef, typeName, displayName);

        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            } else {
                throw new WTException(e);
            }
        }

        logger.trace("-- createBurstConfiguration::BurstConfiguration created");
    }

    /**
     * Creates the general type using the given base hard type.
     *
     * @param parentTypeDefinition the parent type definition
     * @param typeName the type name
     * @param displayName the display name
     * @return the wT type definition
     * @throws Exception the exception
     */
    private WTTypeDefinition createType(WTTypeDefinition parentTypeDefinition, String typeName, String displayName)
                                                                                                                   throws Exception {
        if (logger.isTraceEnabled()){
            logger.trace("-- createType::Type Definition Name " + displayName);}

        //Create the new soft type in DB
        WTTypeDefinition typeDefinition = (WTTypeDefinition) theTypeManagementDBService
                .refreshOriginalTypeDefinition(typeName);
        // If a definition with this name already exists it is returned unchanged, and none of its
        // keys or its parent are touched. Rerunning an upgrade therefore reuses earlier types
        // instead of creating duplicates.
        if (typeDefinition == null) {
            typeDefinition = WTTypeDefinition.newWTTypeDefinition(typeName, "");
            typeDefinition.setDescriptionKey(displayName);
            typeDefinition.setDisplayNameKey(displayName);
            typeDefinition.setHierarchyDisplayNameKey(displayName);
            typeDefinition.setInstantiable(true);
            typeDefinition.setUserAttributeable(false);
            typeDefinition.setAttributeContainer(null);

            typeDefinition.setParent(parentTypeDefinition);
            // The logical identifier is set to the full type name, for example "org1.Note". The
            // same rule is applied later by updateLogicalIdentifiers to types whose identifier is
            // still empty.
            typeDefinition.setLogicalIdentifier(typeDefinition.getName());
            String intHid = null;

            try {
                // The key is set only for the duration of createTypeDefinition and is removed in
                // the finally block. Code running later in the same method context therefore never
                // sees the marker, even when the create throws.
                MethodContext.getContext().put(SECRET_KEY,SECRET_VALUE);
                intHid = theTypeManagementDBService.createTypeDefinition(typeDefinition);

                if (logger.isTraceEnabled()){
                    logger.trace("-- createType::Type Definition created  extHid= " + intHid);}

            } finally {
                MethodContext.getContext().remove(SECRET_KEY);
            }

        } else {
            if (logger.isTraceEnabled()){
                logger.trace("-- createType::TypeDefinition for " + typeName + " not found :NULL");}
        }
        return typeDefinition;
    }

    /**
     * Creates the Note soft type under a given parent type definition
     *
     * @param parentTypeDefinition the WTTypeDefinition which is parent of the type to be created.
     * @param domain the domain of the type
     * @param isUpgrade whether the created type has to be refreshed and checked in
     * @throws WTException if the type could not be created under the given parent type.
     */
    private void createNoteSoftType(WTTypeDefinition parentTypeDefinition, String domain, boolean isUpgrade)
                                                                                                             throws WTException {
        try {
            if (logger.isTraceEnabled()){
                logger.trace("-- createNoteSoftType::isUpgrade = " + isUpgrade + ", domain = " + domain);}

            Locale loc =WTContext.getContext().getLocale();

            String typeName = domain;
            String displayName = null;
            typeName = typeName + "." + "Note";
            displayName = "wt.epm.Note";

            //Get the Display name for New Soft Type as a composition of Organization and Type name, defaultDisplayString
            String aDisplayString = getDisplayName("wt.epm.EPMDocument|wt.epm.DynamicDocument|wt.epm.Note");
            displayName = (aDisplayString == null) ? displayName : aDisplayString;

            WTTypeDefinition noteSoftTypeDef = createType(parentTypeDefinition, typeName, displayName);

            // The attribute display name comes from resource 233 in the current locale, unlike the
            // type display names, which come from the descriptor factory.
            displayName = new WTMessage(EPMRESOURCE, "233", new Object[] {}).getLocalizedMessage();
            if (logger.isTraceEnabled()){
                logger.trace("-- createNoteSoftType::Creating PTC_NOTE_TEXT for Note Soft type.");}
            AttributeDefDefaultView ext = createAttribute(PTC_ORGANIZER_NAME,NOTE_ATTR_NAME,
                                                          StringDefView.class.getName(), displayName,
                                                          displayName);

            TypeDefinitionNodeView softTypeNode = getTypeDefinitionDefaultView(noteSoftTypeDef).toTypeDefinitionNodeView();
            if (logger.isTraceEnabled()){
                logger.trace("-- createNoteSoftType::Adding PTC_NOTE_TEXT on Note Soft type.");}
            addIBAsToDefinition(softTypeNode, new AttributeDefDefaultView[] { ext });
            if (isUpgrade) {
                //in case of upgrade check in the node otherwise will be automatically checked in
                logger.trace("-- createNoteSoftType::Refreshing and Checking in Note soft type in case of upgrade.");
                // The node is refreshed after the attribute update so that checkin acts on the
                // latest iteration rather than the view read before the update.
                softTypeNode = TypeAdminHelper.service.refreshTypeNode(softTypeNode, loc);
                TypeAdminHelper.service.checkinTypeNode(softTypeNode, loc);
            }
            logger.trace("-- createNoteSoftType::Note soft type created.");
        } catch (Exception e) {
            // Every exception, including WTException, is wrapped here, so callers receive a
            // WTException whose cause is the original one.
            throw new WTException(e);
        }

    }

    /**
     * Creates the attribute.
     *
     * @param organizerName the organizer name
     * @param attributeName the attribute name
     * @param attributeType the attribute type
     * @param displayName the display name of the attribute
     * @param description the description of the attribute
     * @return the attribute def default view
     * @throws WTException the WT exception
     */
    public static AttributeDefDefaultView createAttribute(String organizerName, String attributeName,
                                                          String attributeType, String displayName, String description)
                                                                                                                        throws WTException {
        AttributeDefDefaultView ret = null;
        AttributeOrgDefaultView organizerDefView = null;

        if (logger.isTraceEnabled()) {
            logger.trace("-- createAttribute::organizerName = " + organizerName + ", attribute Name = " + attributeName
                    + ", attribute Type = " + attributeType);
        }

        try {
            AttributeOrgNodeView[] ainfos = IBADefinitionHelper.service.getAttributeOrganizerRoots();

            logger.trace("-- createAttribute::searching for organizer " + organizerName);
            // Only top-level organizers are searched, and the first one whose name matches is
            // used. If none matches, a new organizer with that name is created.
            for (int i = 0; i < ainfos.length; i++) {
                if (AttributeOrgNodeView.class.isAssignableFrom(ainfos[i].getClass())) {
                    if (organizerName.equals(ainfos[i].getName())) {
                        organizerDefView = IBADefinitionHelper.service.getAttributeOrgDefaultView(ainfos[i]);
                        break;
                    }
                }
            }

            if (organizerDefView == null) {
                // create one
                logger.trace("-- createAttribute::creating Attribute organizer as organizer " + organizerName
                        + " does not exists");
                AttributeOrgDefaultView aOrgView = new AttributeOrgDefaultView(organizerName, organizerName, null);
                organizerDefView = IBADefinitionHelper.service.createAttributeOrganizer(aOrgView);
            }

            // Check if the Attribute exists or not
            AttributeDefDefaultView aDefView = IBADefinitionHelper.service
                    .getAttributeDefDefaultViewByPath(attributeName);
            // An attribute of the same name but a different view class is an error rather than a
            // silent reuse. attributeType must be the full class name, for example
            // StringDefView.class.getName().
            if (aDefView != null) {
                if (aDefView.getClass().getName().equals(attributeType)) {
                    logger.trace("-- createAttribute::Attribute definition exists, Return existing");
                    return aDefView;
                }
                throw new WTException("Attribute of name " + attributeName + " exists but is not of type "
                        + attributeType);
            }

            // create attribute
            if (logger.isTraceEnabled()){
                logger.trace("-- createAttribute::creating Attribute " + attributeName + " of type " + attributeType);}
            // Only String, Integer and Float attributes can be created. Any other type name fails
            // after the organizer has already been created.
            if (attributeType.equals(StringDefView.class.getName())) {
                aDefView = new StringDefView(attributeName, displayName, description, organizerDefView);
            } else if (attributeType.equals(IntegerDefView.class.getName())) {
                aDefView = new IntegerDefView(attributeName, displayName, description, organizerDefView);
            } else if (attributeType.equals(FloatDefView.class.getName())) {
                aDefView = new FloatDefView(attributeName, displayName, description, organizerDefView);
            } else {
                throw new WTException("Cannot add attribute type other than String, Integer and Float");
            }

            aDefView.setDisplayName(displayName);
            aDefView.setLogicalIdentifier(attributeName);

            ret = IBADefinitionHelper.service.createAttributeDefinition(aDefView);
        } catch (RemoteException e) {
            throw new WTException(e);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        if (logger.isTraceEnabled()){
            logger.trace("-- createAttribute::Attribute " + attributeName + " of type " + attributeType + " created");}
        return ret;
    }

    /**
     * Adds a set of IBAs to the new type.
     *
     * @param typeNode type node info object used for the API which adds attributes.
     * @param aDefViews views for attributes which are to be added to a type.
     * @throws WTException the WT exception
     * @throws RemoteException the remote exception
     */
    public static void addIBAsToDefinition(TypeDefinitionNodeView typeNode, AttributeDefDefaultView[] aDefViews)
                                                                                                            throws WTException,
                                                                                                                RemoteException {

        // A null typeNode, or a node with no default view, makes this a no-op. The node is
        // refreshed first so that the put acts on the current stored state.
        if (typeNode != null) {
            Locale loc = WTContext.getContext().getLocale();
            TypeDefinitionNodeView wNode = TypeAdminHelper.service.refreshTypeNode(typeNode, loc);

            TypeDefinitionDefaultView tDef = TypeAdminHelper.service.getTypeDefDefaultView(wNode, loc);
            if (tDef != null) {
                for (int i = 0; i < aDefViews.length; i++) {
                    if (logger.isTraceEnabled()){
                        logger.trace("-- addIBAsToDefinition::Adding attribute "
                                                         + aDefViews[i].getName() + " to type definition " + wNode.getName());}
                    String aName = aDefViews[i].getName();
                    // Each attribute is bound to the type by its name under the type's external id
                    // and given the type-dependent empty default from getDefaultValue.
                    tDef.put(TypeInstanceHelper.acquireSingleAttributeIdentifier(tDef,
                                                                                 new InstanceBasedAttributeTypeIdentifier(aName,
                                                                                                                          new WCTypeIdentifier(tDef.getExtHid()))),
                             getDefaultValue(aDefViews[i]));
                    if (logger.isTraceEnabled()){
                        logger.trace("-- addIBAsToDefinition::Updating TypeDefinitionDefaultView " + tDef.getName());}
                    // The update returns a new view, and the reassignment is required so that the
                    // next attribute is put on the updated view rather than a stale copy.
                    tDef = TypeAdminHelper.service.updateTypeDefDefaultView(tDef, loc);
                }
                wNode = TypeAdminHelper.service.refreshTypeNode(wNode, loc);
            }
        }
    }

    /**
     * Update the logical identifiers for all the types defined under EPM.
     *
     * @param domain the domain
     * @throws WTException the WT exception
     */
    private void updateLogicalIdentifiers(String domain) throws WTException {
        if (domain == null) {
            domain = TypeDomainHelper.getExchangeDomain();
        }
        final TypedEPMClass[] types = TypedEPMClass.values();
        class Worker {
            Locale LOCALE = WTContext.getContext().getLocale();

            @SuppressWarnings("synthetic-access")
			private void updateLogicalIdentifier(String dom, TypeDefinitionDefaultView[] defaultViews)
			        throws WTException {
				for (int i = 0; i < defaultViews.length; i++) {
				     if (logger.isTraceEnabled()){
				        logger.trace("-- updateLogicalIdentifiers::domain = " + dom + ", TypeDefinitionDefaultView= "
				                    + defaultViews[i].getName() + " and LogicalIdentifier= "
				                     + defaultViews[i].getLogicalIdentifier());}
				     // Only types whose logical identifier is null or empty are touched. Each one
				     // is checked out, updated and checked in within its own transaction, so
				     // earlier types stay updated if a later one fails.
				     if (defaultViews[i].getLogicalIdentifier() == null
				             || defaultViews[i].getLogicalIdentifier().equals("")) {
				            //Checkout the type
				            Transaction trx = null;
				            try {
				                trx = new Transaction();
				                trx.start();
				                TypeDefinitionNodeView node = TypeAdminHelper.service.checkoutTypeNode(dom,
				                        defaultViews[i].toTypeDefinitionNodeView(), LOCALE);
				                // The logical identifier becomes the node's own name, the same
				                // rule createType applies to new types.
				                node.setLogicalIdentifier(node.getName());
				                //Update the node
				                TypeAdminHelper.service.updateTypeNode(dom, node, LOCALE);
				                //Checkin the node.
				                TypeAdminHelper.service.checkinTypeNode(dom, node, LOCALE);
				                trx.commit();
				                trx = null;
				            } catch (RemoteException e) {
				                throw new WTException(e);
				            }
				            finally {
				                if (trx != null) {
				                    logger.debug("-- updateLogicalIdentifiers::Rollback transaction");
				                    trx.rollback();
				                }
				            }
				        }
				    }
            }
        }
        for (TypedEPMClass ty : types) {
            // A fresh Worker per root picks up the context locale at construction.
            Worker worker = new Worker();
            TypeDefinitionDefaultView[] defaultViews = EPMSoftTypeServerUtilities.getTypeDefinitions(ty
                    .getRootTypeDefinitionReference(), true);
            worker.updateLogicalIdentifier(domain, defaultViews);
        }
    }

    /**
     * Adds the dynamic document attribute to the dynamic document type.
     *
     * @param domain the domain
     * @param dynamicDoctypeRef the reference of the dynamic document type
     * @throws WTException the WT exception
     */
    private void addDynamicDocumentAttribute(String domain, TypeDefinitionReference dynamicDoctypeRef)
                                                                                                      throws WTException {
        if (domain == null) {
            domain = TypeDomainHelper.getExchangeDomain();
        }
        Locale loc = WTContext.getContext().getLocale();

        boolean exist = false;
        if (logger.isTraceEnabled()){
            logger.trace("-- addDynamicDocumentAttribute::Checking if the attribute PTC_DD_EXTENDED_DOC_TYPE already exists");}
        // The attribute is added only when it is not already among the soft schema attributes, so
        // the upgrade can run repeatedly.
        AttributeTypeIdentifier[] attrDefs = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(dynamicDoctypeRef);
        for (int i = 0; i < attrDefs.length; i++) {
            if (attrDefs[i].getAttributeName().equals(DYNDOC_ATTR_NAME)) {
                if (logger.isTraceEnabled()){
                    logger.trace("-- addDynamicDocumentAttribute::Attribute PTC_DD_EXTENDED_DOC_TYPE present on the Soft type No need to create.");}
                exist = true;
                break;
            }
        }
        if (!exist) {
            Transaction trx = null;
            try {
                trx = new Transaction();
                if (logger.isTraceEnabled()){
                    logger.trace("-- addDynamicDocumentAttribute::Attribute not found, Creating attribute PTC_DD_EXTENDED_DOC_TYPE");}
                trx.start();
                AttributeDefDefaultView ext = createAttribute(PTC_ORGANIZER_NAME,DYNDOC_ATTR_NAME,
                                                              StringDefView.class.getName(), DYNDOC_ATTR_NAME,
                                                              DYNDOC_ATTR_NAME);
                TypeDefinitionDefaultView tdef = EPMSoftTypeServerUtilities.getTypeDefinition(dynamicDoctypeRef);
                // The type is checked out in the given domain before the attribute is added, and
                // is checked in inside the same transaction.
                TypeDefinitionNodeView softTypeNode = TypeAdminHelper.service.checkoutTypeNode(domain,
                                                                                               tdef.toTypeDefinitionNodeView(),
                                                                                               loc);

                addIBAsToDefinition(softTypeNode, new AttributeDefDefaultView[] { ext });
                TypeAdminHelper.service.checkinTypeNode(domain, softTypeNode, loc);
                trx.commit();
                trx = null;
            } catch (RemoteException e) {
                throw new WTException(e);
            }
            finally {
                if (trx != null) {
                    logger.debug("-- addDynamicDocumentAttribute::Rollback transaction");
                    trx.rollback();
                }
            }
        }
    }

    /**
     * Gets the display name.
     *
     * @param forName the type string which gives hierarchy as 'EPMDocument Custom Doc'
     * @return the display name, or the given name if no display name could be found
     */
    private static String getDisplayName(String forName) {
        WCTypeIdentifier defID = new WCTypeIdentifier(forName);
        try {
            // If the factory throws for any reason, the input string itself is returned as the
            // display name. For example, "wt.epm.EPMDocument|wt.epm.Note" would come back
            // unchanged.
            forName = DD_FACTORY.get(defID.intern(), null, null).getFullDisplay();
        } catch (Exception e) {
            // keep the given name as the display name
        }

        return forName;
    }

    /**
     * Adds Single valued Container Constraint to the new type.
     *
     * @param target the TypeDefiniton for which the constraint has to be added
     * @throws WTException the WT exception
     */
    private static void addSingleValuedConstraint(WTTypeDefinition target, boolean isUpgrade) throws WTException {
        TypeDefinitionDefaultView dtarget = null;
        try {
            if (logger.isTraceEnabled()){
                logger.trace("-- addSingleValuedConstraint::On target = " + target + ", isUpgrade= " + isUpgrade);}
            TypeDefinitionCache tdCache = null;

            // Upgrade runs read from the EPM type definition cache; normal creation reads from the
            // standard cache.
            if (isUpgrade) {
                tdCache = EPMSoftTypeServerUtilities.TYPEDEF_CACHE_FACTORY.getTypeDefinitionCache();
            } else {
                tdCache = StandardTypeDefinitionCache.getInstance();
            }

            Long targetBranchID = new Long(target.getIterationInfo().getBranchId());
            // A type not yet cached by branch id is looked up by its parent and own name instead,
            // for example "wt.epm.EPMDocument|org1.Note".
            if (!tdCache.contains(targetBranchID)) {
                String key = target.getParent().getName() + "|" + target.getName();
                dtarget = tdCache.getTypeDefinition(key, false);
            } else {
                dtarget = tdCache.getTypeDefinition(targetBranchID);
            }

            if (logger.isTraceEnabled()){
                logger.trace("-- addSingleValuedConstraint::TypeDefinitionDefaultView for branchID= " + targetBranchID
                                                 + " is " + ((dtarget == null) ? null : dtarget.getName()));}

            EPMSoftTypeServerUtilities.addConstraint(dtarget, null, 2,
                                                     "com.ptc.core.meta.container.common.impl.SingleValuedConstraint",
                                                     null);
           try {
                dtarget = TypeAdminHelper.service.updateTypeDefDefaultView(dtarget, Locale.getDefault());
            } catch (NotAuthorizedException e) {
                if (logger.isTraceEnabled()){
                    logger.trace("-- addSingleValuedConstraint::NotAuthorizedException, update constraints using TypeManagementConstraintDBService for " + ((dtarget == null) ? null : dtarget.getName()));}
                ((WTTypeManagementDBService) theTypeManagementDBService).getTypeManagementConstraintDBService().updateConstraints(dtarget);

            }
        } catch (RemoteException e) {
            throw new WTException(e);
        }
    }

    /**
     * This method will check whether there is any issue with cut & past operation
     * on EPM Type definition.
     * The parent and child type are EPM types but from different hierarchy.
     * It will throw error in this case.
     *
     * @param target the target (WTTypeDefiniton) which will be get cut
     * @throws WTException the WT exception
     */
    private void validateCutPasteOperation(WTTypeDefinition target) throws WTException {
        // A type with no stored parent is a root and is never checked.
        if (target.getParentReference() == null) {
            logger.trace("-- addSingleValuedConstraint:: Exiting validateCutPasteOperation target.getParentReference() is null");
            return;
        }
        WTTypeDefinition parent = (WTTypeDefinition) target.getParent();
        // target holds the stored parent and newTarget the working copy's parent, that is, the
        // parent after the paste.
        WTTypeDefinition newTarget = (WTTypeDefinition) theTypeManagementDBService
                .refreshWorkingTypeDefinition(target);
        WTTypeDefinition newParent = (WTTypeDefinition) newTarget.getParent();
        // The check applies only when either the old or the new parent disallows children under
        // the EPM rules and the parent reference differs. Even then, an error with message 133 is
        // raised only when the two parent names differ.
        if ((!isChildAllowed(parent) || !isChildAllowed(newParent))
                && (((target.getParentReference() != null || newTarget.getParentReference() != null)
                        && (target.getParentReference() == null || newTarget.getParentReference() == null))
                        || !target.getParentReference().equals(newTarget.getParentReference()))) {
            String parentString = newParent.getName();
            String parentString2 = parent.getName();
            if (!parentString.equals(parentString2)) {
                Object[] params = { target.getName(), parentString, parentString2 };
                throw new WTException(EPMRESOURCE, "133", params);
            }
        }
    }

    /**
     * Checks if particular constraint is deleted and this needs to be restored by throwing an
     * excpetion. This has been implemented so that the internal code work fine.
     *
     * @param target the target (TypeConstraint) which is deleted
     * @throws WTException the WT exception
     */
    private void checkIfSingleValuedConstraintDeleted(TypeConstraint target) throws WTException {
        WTTypeDefinition td = target.getTypeDefinition();
        if (logger.isTraceEnabled()){
            logger.trace("-- checkIfSingleValuedConstraintDeleted:: for TypeConstraint =" + ((target == null) ? null : target.getIdentity()));}
        // Vetoes deleting a single-valued container constraint from any type under an EPM root.
        // The veto applies only when the constraint's binding rule is
        // ContainerConstraintBindingRule and its enforcement rule is SingleValuedConstraint. Other
        // constraints, and constraints on non-EPM types, pass through untouched.
        if (isEPMTypeDefinition(td) && target.getBindingRuleClassName().equals("com.ptc.core.meta.container.common.impl.ContainerConstraintBindingRule")
                && target.getEnforcementRuleClassName().equals("com.ptc.core.meta.container.common.impl.SingleValuedConstraint")) {
            // False here means no other single-valued constraint would remain on td, so the delete
            // is blocked with resource message 134.
            if (!checkIfMutliSingleValuedConstraintsAvailable(td)) {
                Object[] params = { td.getName() };
                throw new WTException(EPMRESOURCE, "134", params);
            }
            if (logger.isTraceEnabled()){
                logger.trace("-- checkIfSingleValuedConstraintDeleted:: Single valued constraint exists for TypeDefinition "
                        + td.getName());}
        }
    }

    /**
     * This checks whether more than 1 Single Valued constraint exists of a given TypeDefinition.
     *
     * @param td the TypeDefinition for which the constraint has to be checked.
     * @return true, if more than 1 constraint exists of a given TypeDefinition.
     * @throws WTException the WT exception
     */
    private boolean checkIfMutliSingleValuedConstraintsAvailable(WTTypeDefinition td) throws WTException {
        if (logger.isTraceEnabled()){
            logger.trace("-- checkIfMutliSingleValuedConstraintsAvailable::  Single valued constraint exists for TypeDefinition "
                            + ((td == null) ? null : td.getName()));}
        boolean result = false;
        ObjectIdentifier tdOid = td.getPersistInfo().getObjectIdentifier();
        QuerySpec qs = new QuerySpec(TypeContainerConstraint.class);
        SearchCondition condition = new SearchCondition(TypeContainerConstraint.class,
                "typeDefinitionReference.key", "=", tdOid);
        qs.appendSearchCondition(condition);
        qs.appendAnd();
        condition = new SearchCondition(TypeContainerConstraint.class, "enforcementRuleClassName", "=",
                "com.ptc.core.meta.container.common.impl.SingleValuedConstraint");
        qs.appendSearchCondition(condition);
        if (logger.isDebugEnabled()){
            logger.debug("-- checkIfMutliSingleValuedConstraintsAvailable:: query = " + qs);}
        // This runs from the pre-delete event, so the constraint being deleted is still stored and
        // is counted here. A count of 1 means it is the last one, and the caller then refuses the
        // delete. A count of 2 or more means one will survive the delete.
        if (PersistenceHelper.manager.find(qs).size() > 1) {
            result = true;
        }
        if (logger.isTraceEnabled()){
            logger.trace("-- checkIfMutliSingleValuedConstraintsAvailable:: found = " + result);}
        return result;
    }

    /**
     * Determines whether the type definition is EPMTypeDefinition or not. It should be Child of one
     * of the EPM Types
     *
     * @param targetTypeDefinition the target TypeDefinition
     * @return true, if the target is EPMTypedefinition i.e., child of any of EPM Type definition.
     * @throws WTException
     */
    private boolean isEPMTypeDefinition(WTTypeDefinition targetTypeDefinition) throws WTException {
        boolean flag = false;

        // Get the root Type definition of current TypeDefinition
        String rootTypeName = null;
        // Resolution goes through the caches first. It falls back to walking getParent on the
        // persisted definition only when the target has no cached view.
        TypeDefinitionDefaultView rootTDDefaultView = getRootTypeDefinitionDefaultView(targetTypeDefinition);
        if (rootTDDefaultView == null) {
            rootTypeName = getRootTypeDefinition(targetTypeDefinition).getName();
        } else {
            rootTypeName = rootTDDefaultView.getName();
        }
        if (logger.isTraceEnabled()) {
             logger.trace("-- isEPMTypeDefinition:: TypeDefinition = " + rootTypeName);
        }

        // Check whether its EPM type definition or not
        TypedEPMClass[] tEPMclzz = TypedEPMClass.values();
        for (TypedEPMClass ty : tEPMclzz) {
            if (rootTypeName.equals(ty.getTypedClassName())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Gets the root type definition.
     *
     * @param targetTypeDefinition the target type definition
     * @return the root type definition
     */
    private WTTypeDefinition getRootTypeDefinition(WTTypeDefinition targetTypeDefinition) {
        if (logger.isTraceEnabled()) {
            logger.trace("-- getRootTypeDefinition:: TypeDefinition = " + ((targetTypeDefinition == null) ? null : targetTypeDefinition.getName()));
        }
        // Recurses until a definition with no parent is reached, so the depth of the type tree
        // bounds the recursion.
        WTTypeDefinition parent = (WTTypeDefinition)targetTypeDefinition.getParent();
        if (parent != null) {
            return getRootTypeDefinition(parent);
        } else {
            return targetTypeDefinition;
        }
    }


    /**
     * returns type definiton default view of given wttypedefinition
     *
     * @param targetTypeDefinition
     * @return typeDefinitionDefaultView
     * @throws WTException
     */
    private TypeDefinitionDefaultView getTypeDefinitionDefaultView(WTTypeDefinition targetTypeDefinition) throws WTException {
        TypeDefinitionDefaultView typeDefinitionDefaultView = null;
        if(targetTypeDefinition != null){
        // Tries the EPM cache and then the standard cache by branch id. A null target returns
        // null.
        Long targetTDwtIterationId = new Long(targetTypeDefinition.getIterationInfo().getBranchId());
        TypeDefinitionCache tdCache = EPMSoftTypeServerUtilities.TYPEDEF_CACHE_FACTORY.getTypeDefinitionCache();
        TypeDefinitionCache typeDefinitionCache = StandardTypeDefinitionCache.getInstance();
        // Get the Type Definition Default view of targetTypeDefinition
        typeDefinitionDefaultView = tdCache.getTypeDefinition(targetTDwtIterationId);
        if (typeDefinitionDefaultView == null) {
                typeDefinitionDefaultView = typeDefinitionCache.getTypeDefinition(targetTDwtIterationId);
        }
        }
        return typeDefinitionDefaultView;
    }

    /**
     * Get the root type definition of a Type Definition.
     * Returns null if the target or its default view is not found.
     *
     * @param targetTypeDefinition the target type definition
     * @return the root type definition
     * @throws WTException
     */
    private TypeDefinitionDefaultView getRootTypeDefinitionDefaultView(WTTypeDefinition targetTypeDefinition) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("-- getRootTypeDefinitionDefaultView:: TypeDefinition = " + ((targetTypeDefinition == null) ? null : targetTypeDefinition.getName()));
        }
        if(targetTypeDefinition != null){
            TypeDefinitionDefaultView typeDefinitionDefaultView = getTypeDefinitionDefaultView(targetTypeDefinition);
            if(typeDefinitionDefaultView == null) {
                return null;
            }
            TypeDefinitionCache tdCache = EPMSoftTypeServerUtilities.TYPEDEF_CACHE_FACTORY.getTypeDefinitionCache();
            TypeDefinitionCache typeDefinitionCache = StandardTypeDefinitionCache.getInstance();
            TypeDefinitionDefaultView parentDefaultView = null;

            // Walks up by branch id, trying the EPM cache first and the standard cache second. It
            // stops at the view with no parent id. If a parent is in neither cache, the result is
            // null.
            while(typeDefinitionDefaultView != null &&  typeDefinitionDefaultView.getParentID() != null){
                    parentDefaultView = typeDefinitionDefaultView;
                    typeDefinitionDefaultView = tdCache.getParent(new Long (parentDefaultView.getBranchId()));
                    if(typeDefinitionDefaultView == null)
                        typeDefinitionDefaultView = typeDefinitionCache.getParent(new Long (parentDefaultView.getBranchId()));
            }
            return typeDefinitionDefaultView;
        }else
            return null;
    }

    /**
     * Checks if the <code>TypeDefinitionMaster</code> is that of an Predefined EPM Type.
     *
     * @param master the target TypeDefinition master
     * @return true, if is epm type master
     */
    private boolean isEPMTypeMaster(WTTypeDefinitionMaster master) {
        String epmTypeMaster = master.getIntHid();
        // For "wt.epm.EPMDocument|org1.Note" the prefix "wt.epm.EPMDocument" is compared. An
        // intHid without a bar is compared whole.
        int index = epmTypeMaster.indexOf("|");
        if (index == -1)
            ;
        else {
            epmTypeMaster = epmTypeMaster.substring(0, index);
        }
        if (logger.isDebugEnabled()){
            logger.debug("-- isEPMTypeMaster:: target.IntHid = " + master.getIntHid()
                    + ", String to compare " + epmTypeMaster);}
        TypedEPMClass[] tsoftClz = TypedEPMClass.values();
        boolean flag = false;
        for (TypedEPMClass ty : tsoftClz) {
            if (epmTypeMaster.equals(ty.getTypedClassName())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Gets the all child type definitions ids.
     *
     * @param parentTypeDefView the parent type definition which gets you all children.
     * @return the all child type definitions ids
     * @throws WTException the WT exception
     */
    private TypeDefinitionDefaultView[] getAllChildTypeDefinitionsIds(TypeDefinitionDefaultView parentTypeDefView)
                                                                                                                 throws WTException {
        if (logger.isTraceEnabled()){
            logger.trace("-- getAllChildTypeDefinitionsIds:: TypeDefinition = " + ((parentTypeDefView == null) ? null : parentTypeDefView.getName()));}
        // Throws on a null view; callers pass the result of getRootTypeDefinitionDefaultView,
        // which can be null.
        Long targetTDwtIterationId = new Long(parentTypeDefView.getBranchId());
        TypeDefinitionCache typeDefinitionCache = StandardTypeDefinitionCache.getInstance();
        TypeDefinitionDefaultView[] defaultViews = typeDefinitionCache.getDescendants(targetTDwtIterationId, false);
        if (logger.isDebugEnabled()){
            logger.debug("-- getAllChildTypeDefinitionsIds:: no of descendants is " + defaultViews.length);}
        return defaultViews;
    }

    /**
     * Checks whether the parent is allowed to have child.
     *
     * @param parent the parent
     * @return true/false
     * @throws WTException the WT exception
     */
    private boolean isChildAllowed(WTTypeDefinition parent) throws WTException {
        if (logger.isTraceEnabled()  && parent != null) {
            logger.trace("-- isChildAllowed:: For parent " + parent.getName());
        }

        // A missing parent imposes no restriction.
        if (parent == null) {
            logger.trace("-- isChildAllowed:: TRUE as parent is null");
            return true;
        }
        // The EPMDocument root itself takes no direct children under this rule. Its descendants,
        // and anything under the model item root, may take children.
        if (TypedEPMClass.EPMDOCUMENT.isSameTypeDef(parent)) {
            logger.trace("-- isChildAllowed:: FALSE as parent is wt.epm.EPMDocument");
            return false;
        }
        // get the Root Type Definition
        WTTypeDefinition parentRoot = getRootTypeDefinition(parent);
        if (TypedEPMClass.EPMDOCUMENT.isSameTypeDef(parentRoot)
                || TypedEPMClass.MODELITEM.isSameTypeDef(parentRoot)) {
            logger.trace("-- isChildAllowed:: TRUE");
            return true;
        } else if (TypedEPMClass.isEPMRootTypeDef(parentRoot)) {
            //Returning false since checking Root Type definitions.
            if (logger.isTraceEnabled()){
                logger.trace("-- isChildAllowed:: FALSE as parent is " + parentRoot.getName());}
            return false;
        } else {
            logger.trace("-- isChildAllowed:: TRUE");
            return true;
        }
    }

    /**
     * Checks whether the target type is Burst configuration type definition. The master of a Burst
     * configuration type has 'wt.epm.EPMDocument|&lt;domain&gt;.DynamicDocument|&lt;domain&gt;.BurstConfiguration'
     * as intHid.
     *
     * @param target the target
     * @return true/false
     * @throws WTException
     */
    private boolean isBurstConfType(WTTypeDefinition target) throws WTException {
        String defaultDisplay = null;
        String domain = null;
        // In ON_DEMAND mode the domain comes from the container named in the type name; otherwise
        // it is the exchange domain.
        if (!ON_DEMAND) {
            domain = TypeDomainHelper.getExchangeDomain();
        } else {
            WTContainerRef containerRef = TypeDomainHelper.getContainerRefFromTypeName(target.getName());
            domain = TypeDomainHelper.getDomain(containerRef);
        }
        // With domain "d" the expected intHid is
        // "wt.epm.EPMDocument|d.DynamicDocument|d.BurstConfiguration". Only the master's intHid is
        // compared.
        defaultDisplay = "wt.epm.EPMDocument|" + domain + "."
                + "DynamicDocument" + "|" + domain + "."
                + "BurstConfiguration";
        return ((defaultDisplay.equals(((WTTypeDefinitionMaster) target.getMaster()).getIntHid())));
    }

    /**
     * Checks whether the target type is Note type definition. The master of a Note type has
     * 'wt.epm.EPMDocument|&lt;domain&gt;.DynamicDocument|&lt;domain&gt;.Note' as intHid.
     *
     * @param target the target
     * @return true/false
     * @throws WTException
     */
    private boolean isNoteConfType(WTTypeDefinition target) throws WTException {
        String defaultDisplay = null;
        String domain = null;
        if (!ON_DEMAND) {
            domain = TypeDomainHelper.getExchangeDomain();
        } else {
            WTContainerRef containerRef = TypeDomainHelper.getContainerRefFromTypeName(target.getName());
            domain = TypeDomainHelper.getDomain(containerRef);
        }
        // With domain "d" the expected intHid is "wt.epm.EPMDocument|d.DynamicDocument|d.Note".
        defaultDisplay = "wt.epm.EPMDocument|" + domain + "." + "DynamicDocument" + "|" + domain + "." + "Note";
        return ((defaultDisplay.equals(((WTTypeDefinitionMaster) target.getMaster()).getIntHid())));
    }

    /**
     * Determines whether the target has asigned instances or not.
     *
     * @param target the target to be assigned
     * @return true, if is assigned
     * @throws WTException the WT exception
     */
    private boolean isAssigned(WTTypeDefinition target) throws WTException {
        WTTypeDefinition parentTD = getRootTypeDefinition(target);
        // Instances are searched in the persistent class of the target's EPM root, since
        // soft-typed objects are stored as that class.
        Class clazz = TypedEPMClass.getTypedClass(parentTD);
        if (logger.isTraceEnabled()){
            logger.trace("-- isAssigned:: fromClass " + parentTD.getName());}

        QuerySpec fromQuery = new QuerySpec();
        fromQuery.setAdvancedQueryEnabled(true);
        int td_Index = fromQuery.appendClassList(WTTypeDefinition.class, false);
        fromQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", td_Index, false);
        fromQuery.appendWhere(new SearchCondition(WTTypeDefinition.class, "thePersistInfo.theObjectIdentifier.id", "=",
                new Long(target.getPersistInfo().getObjectIdentifier().getId())), td_Index, -1);

        fromQuery.appendAnd();

        QuerySpec isAssignedQuery = new QuerySpec();
        int classIndex = isAssignedQuery.appendClassList(clazz, false);

        isAssignedQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", classIndex, false);
        // The EXISTS subquery matches instances whose type reference points at the target's
        // branch. Any iteration of the type therefore counts as assigned.
        isAssignedQuery.appendWhere(new SearchCondition(clazz, "typeDefinitionReference.key.branchId", "=",
                new Long(VersionControlHelper.getBranchIdentifier(target))), classIndex, -1);
        fromQuery.appendWhere(new ExistsExpression(isAssignedQuery));

        QueryResult qr = PersistenceServerHelper.manager.query(fromQuery);
        if (logger.isDebugEnabled()){
            logger.debug("-- isAssigned:: Querry " + fromQuery);}

        if (logger.isDebugEnabled()) {
            logger.debug("-- isAssigned:: Querry result size " + ((qr == null) ? 0 : qr.size()));
        }

        // A non-empty result means at least one object uses the type.
        if (qr.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Change default type names.
     *
     * @throws WTException the WT exception
     */
    private static void changeRootNames() throws WTException {
        try {
            ArrayExpression names = new ArrayExpression(new String[] {
                    EPMDocument.class.getName(), EPMDocumentMaster.class.getName(),
                    EPMMemberLink.class.getName(), EPMReferenceLink.class.getName() });
            QuerySpec qss = new QuerySpec(WTTypeDefinition.class);
            qss.appendWhere(new SearchCondition(new ClassAttribute(WTTypeDefinition.class, "name"), "IN", names));
            qss.appendAnd();
            // Only the latest iteration of each root type is checked.
            qss.appendWhere(VersionControlHelper.getSearchCondition(WTTypeDefinition.class, true));
            if (logger.isDebugEnabled()) {
                logger.debug("-- changeRootNames:: Querry " + qss);
            }

            QueryResult qrr = PersistenceHelper.manager.find(qss);
            while (qrr.hasMoreElements()) {
                WTTypeDefinition rootType = (WTTypeDefinition) qrr.nextElement();
                String strT = getDisplayName(rootType.getName());
                // The master is saved only when its display key differs from the resolved name.
                // The display and hierarchy keys are set to the same value.
                if (!((WTTypeDefinitionMaster) rootType.getMaster()).getDisplayNameKey().equals(strT)) {
                    System.out.println("Changing " + rootType.getName() + " display name to " + strT);
                    ((WTTypeDefinitionMaster) rootType.getMaster()).setDisplayNameKey(strT);
                    ((WTTypeDefinitionMaster) rootType.getMaster()).setHierarchyDisplayNameKey(strT);
                    PersistenceHelper.manager.save(rootType.getMaster());
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Checks if is current user an administrator.
     *
     * @return true, if is current user an administrator
     * @throws WTException the WT exception
     */
    private static boolean isCurrentUserAnAdministrator() throws WTException {
        WTPrincipal currentUser = SessionHelper.manager.getPrincipal();
        if(logger.isDebugEnabled())
            logger.debug("-- isCurrentUserAnAdministrator:: currnet user " +currentUser);
        // Without a session principal the user is never treated as an administrator.
        if (currentUser == null)
            return false;
        // The administrators group is read from the exchange container's context, so only
        // site-level administrators pass.
        WTGroup adminGroup = OrganizationServicesHelper.manager.getGroup(AdministrativeDomainHelper.ADMIN_GROUP_NAME,
                WTContainerHelper.getExchangeRef().getContainer().getContextProvider());
        if (OrganizationServicesHelper.manager.isMember(adminGroup, currentUser)) {
            return true;
        }
        return false;
    }

    private static final String SOFTTYPE_DELETE_ALLOWED =
            "wt.epm.EPMTypeDefinitionEventsHandler.SOFTTYPE_DELETE_ALLOWED";

    /**
     * The flag lives in the current MethodContext. Passing false removes it rather than storing
     * FALSE, and both cases read as false.
     */
    public static void setSoftTypeDeleteAllowed(boolean allowSoftTypeDelete) {
        MethodContext ctx = MethodContext.getContext();
        if (allowSoftTypeDelete)
            ctx.put(SOFTTYPE_DELETE_ALLOWED, Boolean.TRUE);
        else
            ctx.remove(SOFTTYPE_DELETE_ALLOWED);
    }

    public static boolean isSoftTypeDeleteAllowed() {
        MethodContext ctx = MethodContext.getContext();
        // A missing entry reads as not allowed.
        Boolean b = (Boolean) ctx.get(SOFTTYPE_DELETE_ALLOWED);
        return (b != null) ? b.booleanValue() : false;
    }

	/**
	 * Float gets an empty FloatingPoint, Integer gets 0 and String gets an empty string. Any other
	 * view class gets null.
	 */
	private static Object getDefaultValue(AttributeDefDefaultView ibaDef) {
		Object defaultValue = null;
		if(ibaDef instanceof FloatDefView)
			defaultValue = new FloatingPoint();
		else if(ibaDef instanceof IntegerDefView)
			defaultValue = new Long(0L);
		else if(ibaDef instanceof StringDefView)
			defaultValue = new String();
		return defaultValue;
	}
}
