package wt.access.agreement;
import com.ptc.core.meta.common.TypeIdentifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.SecurityLabeled;
import wt.access.agreement.cache.AgreementCache;
import wt.access.configuration.AgreementConfiguration;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.access.configuration.SecurityLabelsHelper;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUp;

/**
 * A module service used to perform actions associated with authorization agreements.
 * 
 */
public class StandardAgreementService extends StandardManager implements AgreementService, AgreementServiceSvr {

    protected static final Logger log;
    
    ///// Agreement Cache ////////////////////////////////////////////////////////////////////////////////////////////
    private static AgreementCache agreementCache = null;
        
    private static final String AGREEMENT_CABINET_DESCRIPTION;
    /**
     * Compared against the configured path to decide whether to use the container's default domain
     * reference or a path lookup. It is also the fallback when the configuration gives no cabinet
     * domain.
     */
    private static final String DEFAULT_DOMAIN_PATH = "/" + AdministrativeDomainHelper.DEFAULT_DOMAIN;
    
    ///// Agreement feature status, approved lifecycle state, and group which manages agreements ////////////////////
    private enum AgreementFeatureStatus
    {
        /**
         * Only ENABLED turns the feature on. DISABLED_PERSISTED_AGREEMENTS_EXIST is set only when
         * the configuration is not viable but agreements are already stored.
         */
        DISABLED, DISABLED_PERSISTED_AGREEMENTS_EXIST, ENABLED
    }
    
    /**
     * These four fields are written only by configureAgreementService. When agreements are not
     * enabled, they keep their reset values: DISABLED or the persisted-agreements status, a null
     * state, an empty path and a null group.
     */
    private AgreementFeatureStatus agreementFeatureStatus = AgreementFeatureStatus.DISABLED;
    private State approvedLifecycleState = null;
    private String agreementCabinetDomainPath = "";
    private WTPrincipalReference agreementManagersGroupRef = null;

    ///// Evaluates the status of a collection of agreements /////////////////////////////////////////////////////////
    @Override
    public Map<ObjectIdentifier, AgreementStatus> getAgreementStatus(WTCollection agreements)
    throws WTException
    {
        if (log.isDebugEnabled()) {
            log.debug("=> getAgreementStatus - IN: Number of agreements: "
                      + (agreements == null ? 0 : agreements.size()));
        }

        // Make sure the required parameters are present.
        if (agreements == null) {
            log.error("getAgreementStatus: agreements parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "agreements" });
        }
        // An empty collection returns a new empty map without checking whether agreements are
        // enabled.
        if (agreements.size() == 0) {
            if (log.isDebugEnabled()) {
                log.debug("getAgreementStatus: agreements was empty.");
            }
            return new HashMap<ObjectIdentifier, AgreementStatus>();
        }
        
        Map<ObjectIdentifier, AgreementStatus> returnMap = null;
        // If agreements are disabled, all of the agreements are INACTIVE; otherwise evaluate which agreements are
        // active and which agreements aren't.
        if (isAgreementsEnabled()) {
            // Enabled agreements are judged against the configured approved state, which may be
            // null (see configureAgreementService).
            returnMap = AgreementDataModelManager.getAgreementStatus(agreements, approvedLifecycleState);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("getAgreementStatus: Agreements are disabled, so all are INACTIVE.");
            }
            returnMap = new HashMap<ObjectIdentifier, AgreementStatus>();
            // Only ObjectIdentifier keys are mapped. Other query keys are logged and left out, so
            // the map can hold fewer entries than the collection.
            for (Iterator it = agreements.queryKeyIterator(); it.hasNext();)
            {
                QueryKey qk = (QueryKey) it.next();
                if (qk instanceof ObjectIdentifier) {
                    returnMap.put((ObjectIdentifier) qk, AgreementStatus.INACTIVE);
                } else {
                    log.error("getAgreementStatus: Expected an ObjectIdentifier QueryKey and instead got: " + qk);
                }
            }
        }
        
        if (log.isTraceEnabled()) {
            StringBuilder logMessageBuilder = new StringBuilder();
            logMessageBuilder.append("getAgreementStatus: returnMap:\n");
            for (Map.Entry entry : returnMap.entrySet()) {
                logMessageBuilder.append(" **** Agreement OID:    " + (ObjectIdentifier) entry.getKey() + "\n");
                logMessageBuilder.append(" **** Agreement Status: " + (AgreementStatus) entry.getValue() + "\n");
                logMessageBuilder.append(" -----------------------------------------------\n");
            }
            log.trace(logMessageBuilder);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("<= getAgreementStatus - OUT: Number of agreements: " + 
                      (returnMap == null ? 0 : returnMap.size()));
        }
        return returnMap;
    }

    ///// getAgreementCabinet methods ////////////////////////////////////////////////////////////////////////////////
    
    protected AdminDomainRef getAgreementCabinetDomainRef(WTContainerRef containerRef)
    throws WTException
    {
        if (containerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "containerRef" });
        }
        AdminDomainRef agreementCabinetDomainRef = null;

        String domainPath = getAgreementCabinetDomainPath();
        log.debug(" getAgreementCabinetDomainRef domainPath: " + domainPath);
        // The domain lookup runs with enforcement off, so the result does not depend on the
        // session user's rights. The finally block restores the caller's setting.
        boolean enforce  = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // For the default path the container's own default domain is used directly. Any other
            // path is looked up within the container, and the result is null if no domain is
            // found.
            if (DEFAULT_DOMAIN_PATH.equals(domainPath))
            {
                agreementCabinetDomainRef = containerRef.getReferencedContainer().getDefaultDomainReference();
            }
            else
            {
                AdministrativeDomain cabinetDomain = AdministrativeDomainHelper.manager.getDomain(domainPath,
                                                                                                  containerRef);
                log.debug(" getAgreementCabinetDomainRef cabinetDomain: " + cabinetDomain);
                if (cabinetDomain != null) {
                    agreementCabinetDomainRef = AdminDomainRef.newAdminDomainRef(cabinetDomain);
                }
            }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        log.debug(" getAgreementCabinetDomainRef agreementCabinetDomainRef: " + agreementCabinetDomainRef);
        return agreementCabinetDomainRef;
    }

    /**
     * Returns the name of the domain where the cabinet that stores the agreements
     * will be created. This property is set in the configuration file.
     * 
     * @return The name of the domain where the cabinet that stores the agreements
     * will be created.
     */
    protected String getAgreementCabinetDomainPath() {
        return agreementCabinetDomainPath;
    }
    
    /**
     * Returns the name of the cabinet where authorization agreements will be
     * created.
     * 
     * @return The name of the cabinet where authorization agreements will be
     * created.
     */
    @Override
    public String getAgreementCabinetName() {
        // The same fixed name is used to look up the cabinet and as the default name when creating
        // one. If it changes, getOrCreateAuthorizationAgreementCabinet will no longer find
        // cabinets stored under the old name and will create another.
        return "Agreements";
    }

    @Override
    public Cabinet createAuthorizationAgreementCabinet(WTContainerRef containerRef)
    throws WTException
    {
        // The casts pick the three-argument overload. Null name and domain mean the fixed cabinet
        // name and the configured domain.
        return createAuthorizationAgreementCabinet(containerRef, (String) null, (AdminDomainRef) null);
    }
    
    @Override
    public Cabinet createAuthorizationAgreementCabinet(WTContainerRef containerRef,
                                                       String cabinetName, AdminDomainRef domainRef)
    throws WTException
    {
        log.debug("createAuthorizationAgreementCabinet - containerRef: " + containerRef);
            // Make sure the required parameters are present.
        if (containerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "containerRef" });
        }
        Cabinet agreementCabinet = null;
        
        String agreementCabinetName = cabinetName;
        if (agreementCabinetName == null) agreementCabinetName = getAgreementCabinetName();

        // An explicit domainRef is used as given. Only a null one is derived from the configured
        // path, and an AgreementException is thrown if that path names no domain in the container.
        if (domainRef == null)
        {
            domainRef = getAgreementCabinetDomainRef(containerRef);
            if (domainRef == null)
            {
                Object[] params = new Object[] { getAgreementCabinetDomainPath(), containerRef.getName() };
                throw new AgreementException("wt.access.agreement.agreementResource", "ADMIN_DOMAIN_DOES_NOT_EXIST",
                                             params);
            }
        }
        
        // The folder service creates the cabinet with enforcement off. This method does not check
        // whether a cabinet with that name already exists.
        boolean originalEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // Create the cabinet through the folder service.
            log.debug("Call Folder service to create cabinet: " + agreementCabinetName + "; for container: " + containerRef + " and domain: " + domainRef);
            agreementCabinet = FolderHelper.service.createCabinet(agreementCabinetName, domainRef,
                                                                  AGREEMENT_CABINET_DESCRIPTION, containerRef);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(originalEnforce);
        }
        return agreementCabinet;
    }
    
    @Override
    public CabinetReference getAuthorizationAgreementCabinetReference(WTContainerRef containerRef)
    throws WTException
    {
        log.debug("getAuthorizationAgreementCabinetReference - containerRef: " + containerRef);
        // Make sure the required parameters are present.
        if (containerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "containerRef" });
        }
        Cabinet agreementCabinet = null;
        String agreementCabinetName = getAgreementCabinetName();
        try
        {
            WTList pcList = new WTArrayList(1);
            pcList.add(containerRef);
            
            List<String> cabinetNames = new ArrayList<String>(1);
            cabinetNames.add(agreementCabinetName);
            
            log.debug("Call Folder service to get cabinet: " + agreementCabinetName + "; for container: " + containerRef);
            // One container and one name are passed, so index 0 holds the only possible match.
            agreementCabinet = (Cabinet) FolderHelper.service.getCabinetsByName(pcList, cabinetNames)
                                                             .getPersistable(0);
            log.debug("agreementCabinet: " + agreementCabinet);
        }
        catch (FolderNotFoundException ex)
        {
            // Cabinet doesn't exist; return null below.
            if (log.isDebugEnabled()) {
                // A missing cabinet is not an error here. The method returns null, which
                // getOrCreateAuthorizationAgreementCabinet uses as the signal to create one.
                log.debug("getAuthorizationAgreementCabinetReferenceCabinet - Cabinet: " + agreementCabinetName + 
                          "; not found for containerRef: " + containerRef);
            }
        }
        return agreementCabinet != null ? CabinetReference.newCabinetReference(agreementCabinet) : null;
    }
    
    @Override
    public boolean hasAgreementCabinetAccess(WTContainerRef inContainerRef, AccessPermission accessPermission)
    throws WTException {
        
        // Input parameters.
        if (log.isDebugEnabled()) {
            log.debug("hasAgreementCabinetAccess - containerRef: " + inContainerRef + "permission: " + accessPermission);
        }
        if (inContainerRef == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "containerRef" });
        }
        if (accessPermission == null) {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "permission" });
        }
        boolean hasAccess = false;
        
        // Determine the domain of the agreement cabinet on the context.
        AdminDomainRef agreementCabinetDomainRef = getAgreementCabinetDomainRef(inContainerRef);
        if (agreementCabinetDomainRef == null) {
            Object[] params = new Object[] { getAgreementCabinetDomainPath(), inContainerRef.getName() };
            throw new AgreementException("wt.access.agreement.agreementResource", "ADMIN_DOMAIN_DOES_NOT_EXIST",
                                         params);
        }
        // Access is checked for the session principal against the Cabinet type in the agreement
        // cabinet's domain, not against a particular cabinet object. The result therefore holds
        // even before the cabinet exists.
        WTPrincipal user = SessionHelper.getPrincipal();
        hasAccess = 
            AccessControlHelper.manager.hasAccess(user, Cabinet.class.getName(),  
                                                  agreementCabinetDomainRef, null, accessPermission);
        return hasAccess;
    }
    
    @Override
    public CabinetReference getOrCreateAuthorizationAgreementCabinet(WTContainerRef containerRef)
    throws WTException {
        if (log.isDebugEnabled()) {
            log.debug("getOrCreateAuthorizationAgreementCabinet - containerRef: " + containerRef);
        }
         // Make sure the required parameters are present.
         if (containerRef == null) {
             throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                 new Object[] { "containerRef" });
         }
         // The lookup is by the fixed cabinet name only, and a cabinet is created only when that
         // lookup returns null.
         CabinetReference agreementCabinetRef = getAuthorizationAgreementCabinetReference(containerRef);

         if (agreementCabinetRef == null)
         {
             if (log.isDebugEnabled()) {
                 log.debug("getOrCreateAuthorizationAgreementCabinet: A cabinet was not found, so a new one is being created.");
             }
             // There is no cabinet; create one.
             Cabinet agreementCabinet = createAuthorizationAgreementCabinet(containerRef);
             agreementCabinetRef = CabinetReference.newCabinetReference(agreementCabinet);
         }
         if (log.isDebugEnabled()) {
             log.debug("getOrCreateAuthorizationAgreementCabinet: Returning cabinet: " + agreementCabinetRef);
         }
         return agreementCabinetRef;
    }
    
    ///// hasAuthorization method to determine whether a principal has access to a labeled object on the context /////
    @Override
    public HasAuthorizationResult hasAuthorization(AdditionalEvaluationParameters agreementEvaluationParameters,
                                                   SecurityLabeled labeledObject, WTPrincipal principal)
    throws WTException
    {
        // If no agreement parameters are present or if the list is empty, throw an exception.
        if (agreementEvaluationParameters == null || agreementEvaluationParameters.isEmpty())
        {
            log.error("hasAuthorization: agreementEvaluationParameters parameter is null or empty");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19",
                                                  new Object[] { "agreementEvaluationParameters" });
        }

        // Make sure the required parameters are present.
        if (labeledObject == null) {
            log.error("hasAuthorization: labeledObject parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "labeledObject" });
        }
        if (principal == null) {
            log.error("hasAuthorization: principal parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "principal" });
        }

        // Run the agreement work with access enforcement turned off.
        boolean originalEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        // Access enforcement stays off for the bypass tests, the MarkUp and DerivedImage lookups
        // and the evaluator. The finally block restores the caller's setting on every return path,
        // including the early null return and the fallback result.
        try
        {
            // A MarkUp or DerivedImage that is being created within this transaction is not checked.
            if (AgreementAuthorizedObjectUtilities.isNewMarkUp(labeledObject) ||
                AgreementAuthorizedObjectUtilities.isNewDerivedImage(labeledObject))
            {
                if (log.isDebugEnabled()) {
                    log.debug("hasAuthorization: Agreement checking has been bypassed because the " +
                              "SecurityLabeled object is a MarkUp or DerivedImage that is being " +
                              "created within this transaction.  Returning null.");
                }
                // A null result means no agreement check was made. Callers must treat null as "not
                // evaluated", not as a denial.
                return null;
            }
            Class implementingClass = AgreementServerUtilities.getImplementingClass(labeledObject);
            // If a MarkUp was passed in, find the associated SecurityLabeled object and use that one
            // in the checking.
            if (MarkUp.class.isAssignableFrom(implementingClass)) {
                if (log.isDebugEnabled()) {
                    log.debug("hasAuthorization: A MarkUp was passed in; find the SecurityLabeled object\n" +
                              "associated with it.  MarkUp: " + labeledObject);
                }
                labeledObject =
                    AgreementAuthorizedObjectUtilities.getSecurityLabeledObjectForMarkUp(labeledObject);
                // Recomputed so the DerivedImage test below sees the object the MarkUp resolved
                // to. A MarkUp whose associated object is a DerivedImage is therefore resolved a
                // second time.
                implementingClass = AgreementServerUtilities.getImplementingClass(labeledObject);
            }
            // Same as above but for DerivedImage.
            if (DerivedImage.class.isAssignableFrom(implementingClass)) {
                if (log.isDebugEnabled()) {
                    log.debug("hasAuthorization: A DerivedImage was passed in; find the SecurityLabeled object\n" +
                              "associated with it.  DerivedImage: " + labeledObject);
                }
                labeledObject = 
                    AgreementAuthorizedObjectUtilities.getSecurityLabeledObjectForDerivedImage(labeledObject);
            }
            // If the labeledObject is null, the lookup of the associated object failed.  Return the
            // security label for the first agreement in the passed-in set of agreement parameters.
            if (labeledObject == null)
            {
                log.error("hasAuthorization: The SecurityLabeled object associated with the " +
                          "DerivedImage or MarkUp cannot be found.");
                // Return the first agreement and security labels in the set.
                TypeIdentifier typeId = (TypeIdentifier) agreementEvaluationParameters.getAgreementTypes().iterator().next();
                Map<String, String> secLabels = agreementEvaluationParameters.getSecurityLabelsAndValues(typeId);
                Map.Entry<String, String> firstEntry = secLabels.entrySet().iterator().next();
                return new AgreementServiceSvr.HasAuthorizationResult(typeId, firstEntry.getKey(), 
                                                                      firstEntry.getValue());
            }
            
            // Evaluate the agreements that apply to the object for the principal.
            HasAuthorizationResult result = 
                new DefaultAgreementAuthorizationEvaluator(agreementEvaluationParameters, labeledObject, principal)
                                                          .hasAuthorizingAgreement();
            return result;
            
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(originalEnforce);
        }
    }

    ///// Default implementation stuff ///////////////////////////////////////////////////////////////////////////////
    /**
     * Creates a new StandardAgreementService.
     * 
     * @throws WTException
     * @return The new StandardAgreementService
     */
    public static StandardAgreementService newStandardAgreementService() throws WTException
    {
        // The instance is usable only after initialize; the constructor alone does not set it up.
        final StandardAgreementService instance = new StandardAgreementService();
        instance.initialize();
        return instance;
    }
    
    /**
     * Sets the Administrator, configures the service from the Security Labels configuration
     * file, creates the agreement cache, starts the agreement schedule queue and registers
     * the event listeners.
     * 
     * @throws wt.services.ManagerException
     */
    @Override
    protected void performStartupProcess ()
      throws ManagerException
    {
        if (log.isDebugEnabled()) {
            log.debug("=> performStartupProcess - IN");
        }
        // A fresh context is created so that setAdministrator does not change the caller's
        // identity. The finally block puts the original context back whether startup succeeds,
        // returns early or fails.
        final SessionContext originalContext = SessionContext.newContext();
        try {
            try {
                SessionHelper.manager.setAdministrator();
            } catch (UserNotFoundException unf) {
                log.error("Agreement Service: failed to set Administrator (ok if installation)");
                // Startup returns early here without configuring the service, creating the cache,
                // starting the queue or registering listeners. The feature status then keeps its
                // initial DISABLED value and agreementCache stays null.
                return;
            }
            
            // Configuration must come before the cache is created, because the cache's instantiate
            // flag is read from the feature status that configuration sets.
            configureAgreementService();

            // The agreement cache is instantiated only if agreements are enabled.
            boolean agreementsEnabled = isAgreementsEnabled();
            if (log.isDebugEnabled()) {
                log.debug("performStartupProcess: Starting the agreement cache: instantiate = " + agreementsEnabled);
            }
            agreementCache = AgreementServiceCache.newAgreementCache(agreementsEnabled);
            
            // Start the queue-based scheduler.
            startAgreementScheduleQueue();

            // Register event listeners to track persistent updates to the data model.
            registerEventListeners();
        }
        catch (Exception e1) {
                // Any failure in configuration, cache creation, the queue or the listeners is
                // wrapped, so the manager fails to start rather than running half-configured.
                throw new ManagerException(this, e1, "Couldn't initialize Agreement Service.");
            }
            finally
            {
                // Reset session identity to original value
                SessionContext.setContext(originalContext);
            }

            
            if (log.isDebugEnabled()) {
            log.debug("<= performStartupProcess - OUT");
        }
    }

    /**
     * Configures this service based on the settings in the Security Labels configuration
     * file.
     * 
     * @throws WTException 
     */
    private void configureAgreementService()
    throws WTException
    {
        if (log.isDebugEnabled()) {
            log.debug("=> configureAgreementService - IN");
        }
        
        // All four fields are reset first so that a later run of this method leaves no values from
        // an earlier enabled configuration. viableHierarchy becomes true only in the fully enabled
        // branch.
        boolean viableHierarchy = false;
        agreementFeatureStatus = AgreementFeatureStatus.DISABLED;
        approvedLifecycleState = null;
        agreementCabinetDomainPath = "";
        agreementManagersGroupRef = null;
        if (SecurityLabelsHelper.isSecurityLabelFeatureEnabled())
        {
            SecurityLabelsConfiguration configuration =
                SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
            AgreementConfiguration agreementConfiguration = configuration.getAgreementConfiguration();

            // The Agreements are enabled if the configuration isn't null AND the 'enabled' 
            // attribute of the configuration is true.
            if (agreementConfiguration == null)
            {
                if (log.isDebugEnabled()) {
                    log.debug("configureAgreementService: Agreements are disabled because the " +
                              "AgreementConfiguration\nsection is missing from the Security Labels configuration file.");
                }
            }
            else
            {
                // If the section exists, but is disabled (i.e., the value of the enabled attribute is
                // false, disable agreements.
                if (agreementConfiguration.isEnabled() == false)
                {
                    if (log.isDebugEnabled()) {
                        log.debug("configureAgreementService: Agreements are disabled because the " +
                                  "AgreementConfiguration\nsection is not enabled in the Security " +
                                  "Labels configuration file.");
                    }
                }
                else
                {
                    // See if at least one security label value has at least one agreement type mapped to it.
                    boolean enforce  = SessionServerHelper.manager.setAccessEnforced(false);
                    boolean noAgreementTypesConfigured = false;
                    try
                    {
                        // The valid agreement types are read with enforcement off, so the result
                        // does not depend on what the session user may see. Agreements are enabled
                        // only if at least one security label value maps to at least one agreement
                        // type.
                        noAgreementTypesConfigured = configuration.getValidAgreementTypes().isEmpty();
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(enforce);
                    }

                    if (noAgreementTypesConfigured)
                    {
                        log.error("configureAgreementService: Agreements are disabled because no agreement types are " +
                        "associated with any security label values.");
                    }
                    else
                    {
                        viableHierarchy = true;
                        agreementFeatureStatus = AgreementFeatureStatus.ENABLED;
                        // A null lifecycle state or manager group does not disable agreements;
                        // both are only reported below. With a null state, every agreement is
                        // evaluated against a null approved state.
                        approvedLifecycleState = agreementConfiguration.getAgreementLifecycleState();
                        agreementManagersGroupRef = agreementConfiguration.getAgreementManagersGroup();
                        agreementCabinetDomainPath =  agreementConfiguration.getAgreementCabinetDomain();
                        // If the agreement cabinet domain path is null, set it to the default domain.
                        if (agreementCabinetDomainPath == null)
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("configureAgreementService: The agreement cabinet domain path " +
                                    "was not set in the configuration file.\n      The default domain path " +
                                    "will be used: " + DEFAULT_DOMAIN_PATH);
                            }
                            agreementCabinetDomainPath = DEFAULT_DOMAIN_PATH;
                        }

                        if (log.isDebugEnabled()) {
                            log.debug("configureAgreementService: " +
                                "Agreements are enabled:\n" +
                                "      approvedLifecycleState     = " + approvedLifecycleState + "\n" + 
                                "      agreementManagersGroupRef  = " + agreementManagersGroupRef + "\n" + 
                                "      agreementCabinetDomainPath = " + agreementCabinetDomainPath);
                        }
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("configureAgreementService: Agreements are disabled because the " +
                          "security labels feature is disabled.");
            }
        }

        if (viableHierarchy)
        {
            // Report required values that aren't set (the agreement cabinet domain path
            // has the default domain as its fallback).
            if (approvedLifecycleState == null)
            {
                log.error("configureAgreementService: The approved lifecycle state was not set properly in the\n" +
                          "      Security Labels configuration file.  This has the effect of making all agreements\n" +
                          "      in the system look as if they're not approved, and therefore no agreements will\n" +
                          "      be evaluated during access checks.");
            }
            if (agreementManagersGroupRef == null)
            {
                log.error("configureAgreementService: The group defining the agreement managers was not set properly " +
                          "in the\n      Security Labels configuration file.  This has the effect disabling the " +
                          "agreements UI and\n      prevents write access to agreements for all users, including " +
                          "administrators.  Existing\n      agreements will still be evaluated during access checks.");
            }
        }
        else
        {
            // Determine if persisted agreements exist on this system.
            if (agreementsExist())
            {
                agreementFeatureStatus = AgreementFeatureStatus.DISABLED_PERSISTED_AGREEMENTS_EXIST;
            }
            else
            {
                agreementFeatureStatus = AgreementFeatureStatus.DISABLED;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("<= configureAgreementService - OUT");
        }
    }

    ///// Determines whether persisted instances of agreements exist on this server. /////////////////////////////
    private boolean agreementsExist()
    throws WTException
    {
        return AgreementDataModelManager.agreementsExist();
    }
    
    ///// Indicates whether the passed-in agreement has an approved lifecycle state. /////////////////////////////
    @Override
    public boolean isInApprovedState(ObjectReference agreement) throws WTException
    {
        // Make sure the required parameters are present.
        if (agreement == null) {
            log.error("isInApprovedState: agreement parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "agreement" });
        }
        boolean result = false;
        // If agreements are not enabled, they are NOT in an approved state.
        if (isAgreementsEnabled())
        {
            result = AgreementServerUtilities.isInApprovedState(agreement, approvedLifecycleState);
        }

        return result;
    }

    public boolean isInApprovedState(AuthorizationAgreement agreement) throws WTException
    {
        // Make sure the required parameters are present.
        if (agreement == null) {
            log.error("isInApprovedState: agreement parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "agreement" });
        }
        boolean result = false;
        // If agreements are not enabled, they are NOT in an approved state.
        if (isAgreementsEnabled())
        {
            result = AgreementServerUtilities.isInApprovedState(agreement, approvedLifecycleState);
        }

        return result;
    }

    /**
     * Indicates whether the Security Labels and Agreements
     * feature is enabled for this system.
     * 
     * @return Whether the feature is enabled for this system.
     */
    @Override
    public boolean isAgreementsEnabled()
    {
        // DISABLED_PERSISTED_AGREEMENTS_EXIST counts as disabled here.
        return (agreementFeatureStatus == AgreementFeatureStatus.ENABLED);
    }

    ///// Determines whether the specified agreement requires CREATE or MODIFY access. ///////////////////////////
    private AccessPermission requiresCreateOrModify(AuthorizationAgreement agreement) throws WTException
        {
        // Make sure the required parameters are present.
        if (agreement == null) {
            log.error("requiresCreateOrModify: agreement parameter is null");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", 
                                                  new Object[] { "agreement" });
        }
            if (log.isDebugEnabled()) {
            log.debug("requiresCreateOrModify: Checking agreement " + agreement);
            }

        boolean isCreate = false;
        
        // Check if the agreement is persisted; if it isn't persisted, user needs CREATE
        PersistInfo pInfo = agreement.getPersistInfo();
        // An agreement with no PersistInfo or no identifier has never been stored, so it needs
        // CREATE.
        ObjectIdentifier agreementOid = (pInfo == null) ? null : pInfo.getObjectIdentifier();

        // An agreement persisted only within this transaction also needs CREATE.
        isCreate = (agreementOid == null) ? true : PersistenceServerHelper.isPersistedInTransaction(agreementOid);
        
        if (log.isDebugEnabled())
        {
            log.debug("requiresCreateOrModify: Agreement (" + agreement + ") " +
                      "persisted in this transaction: " + isCreate);
        }


        return isCreate ? AccessPermission.CREATE : AccessPermission.MODIFY;
    }
}
