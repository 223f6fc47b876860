package wt.access;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.access.configuration.SecurityLabel;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.access.configuration.SecurityLabelsHelper;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.Cabinet;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.AttributeMapInfo;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.tools.profiler.ProfilerServerHelper;
import wt.tools.profiler.ProfilingKey;
import wt.tools.profiler.ProfilingKeyAdapter;
import wt.tools.profiler.ProfilingListener;
import wt.type.TypeModificationEvent;
import wt.type.TypedUtility;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Implementation of the <code>AccessControlManager</code> interface.
 */
public class StandardAccessControlManager extends StandardManager implements AccessControlManager, AccessControlManagerSvr, Serializable {
	private static final String CLASSNAME = StandardAccessControlManager.class.getName();

	private static boolean enforce;
	
	// true if security label agreements are enabled
	private static boolean agreementsEnabled;

	private static boolean securityLabelsEnabled;

	// the loaded security labels configuration
	private SecurityLabelsConfiguration slConfig;

	// set once the security labels configuration has been loaded at startup
	private boolean securityLabelsLoadComplete = false;

	// Transaction Attribute keys
	protected static final Object MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY = new Object();
	/**
	 * These keys are compared by identity, so only code holding these objects can read or write
	 * their global-map entries.
	 */
	protected static final Object NOT_AUTHORIZED_COMMIT_LISTENER_KEY = new Object();
	
	// Profiling
	private static boolean permissionsProfilingEnabled = false;
	public static ProfilingKey permissionsProfilingKey = new ProfilingKeyAdapter("Access Permissions", "", "Evaluation Criteria");
	private static boolean statusProfilingEnabled = false;
	public static ProfilingKey statusProfilingKey = new ProfilingKeyAdapter("Access Status", "", "Evaluation Criteria");

	// Loggers
    private static final Logger REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");
	private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");
	private static final Logger AUTHORIZATION_LOGGER = LogR.getLogger("wt.access.authorization");

	/**
	 * Simple <code>TransactionCommitListener</code> used to determine when a
	 * NotAuthorized exception gets thrown and the transaction is committed anyway.
	 */
	private class NotAuthorizedCommitListener implements TransactionCommitListener {

		@Override
		public void notifyCommit() {
			// Everything below runs only at trace level. Otherwise a commit costs one level check.
			if (!AUTHORIZATION_LOGGER.isTraceEnabled())
				return;
			try {
				// The key is present only if addNotAuthorizedCommitListener ran in this
				// transaction.
				Boolean o = (Boolean) Transaction.getGlobalMap().get(NOT_AUTHORIZED_COMMIT_LISTENER_KEY);
				if (o != null) {
					AUTHORIZATION_LOGGER.trace("NotAuthorizedException thrown and transaction committed.");
					// The dumped stack is the commit path, not the place where the NotAuthorized
					// exception was thrown.
					Thread.dumpStack();
				}
			} catch (WTException we) {
				AUTHORIZATION_LOGGER.trace("NotAuthorizedCommitListener: Unable to get global transaction map.");
			}
		}

		@Override
		public void notifyRollback() {
		}

		@Override
		public void finishTransaction() throws WTException {
		}

		@Override
		public void beforeCompletion() throws WTException {
		}
	}

	/**
	 * Simple <code>TransactionCommitListener</code> used to find objects in
	 * personal folders whose security label values restrict the owner's access to
	 * them; such objects cause an <code>OwnerLosingAccessException</code>.
	 */
	private class ModifySecurityLabelsCommitListener implements TransactionCommitListener {

		@Override
		public void notifyCommit() {
		}

		@Override
		public void notifyRollback() {
		}

		@Override
		public void finishTransaction() throws WTException {
		}

		@Override
		public void beforeCompletion() throws WTException {
			long timeStart = System.currentTimeMillis();

			// Get the set of ids of objects about to lose access to certain users in the transaction
			Map globalMap = Transaction.getGlobalMap();
			// The set exists whenever this listener was registered, because
			// addModifySecurityLabelsCommitListener stores it in the global map at the same time.
			// It is copied into a WTHashSet so that its ids can be grouped by class with
			// classIterator and subCollection.
			Set<ObjectIdentifier> pendingIdsClasses = (Set<ObjectIdentifier>) globalMap.get(MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY);
			WTHashSet pendingIdsClassesCopy = new WTHashSet(WTHashSet.getInitialCapacity(pendingIdsClasses.size()));
				pendingIdsClassesCopy.addAll(pendingIdsClasses);

			CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
			try {
				// UNION_ALL keeps every row. Because each component is limited to one exact class
				// and that class's ids, the components do not overlap.
				compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
			} catch (WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}

			// Create and fill in a QuerySpec for each class of pending id.
			Iterator classIterator = pendingIdsClassesCopy.classIterator();
			while (classIterator.hasNext()) {
				Class clazz = (Class)classIterator.next();
				QuerySpec querySpec = new QuerySpec();
				int classPosition = querySpec.appendClassList(clazz, false);
				int cabinetPosition = querySpec.appendClassList(Cabinet.class, false);

				// Select the object's classname from the class corresponding to the object's id in the where criteria below
				querySpec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.classname",
						querySpec.getFromClause().getAliasAt(classPosition)),
						new int [] {classPosition}, false);

				// Select the object's id from the class corresponding to the object's id in the where criteria below
				querySpec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.id",
						querySpec.getFromClause().getAliasAt(classPosition)),
						new int [] {classPosition}, false);

				// Exclude subclasses; each class is queried separately.
				try {
					// Each class in the set gets its own component query, so including subclasses
					// here would return a subclass's rows a second time from that subclass's own
					// component.
					querySpec.setDescendantsIncluded(false, classPosition);
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}

				// select the ownership cabinet key
				querySpec.appendSelect(new ClassAttribute(Cabinet.class, "ownership.owner.key.classname", querySpec.getFromClause().getAliasAt(cabinetPosition)),
						new int [] {cabinetPosition}, false);
				querySpec.appendSelect(new ClassAttribute(Cabinet.class, "ownership.owner.key.id", querySpec.getFromClause().getAliasAt(cabinetPosition)),
						new int [] {cabinetPosition}, false);

				// select the objects with the given ids
				querySpec.appendWhere(new SearchCondition(clazz, "thePersistInfo.theObjectIdentifier.id",
						pendingIdsClassesCopy.subCollection(clazz, true).toIdArray()), 
					new int[] {classPosition});
				querySpec.appendAnd();

				// and in personal folders
				querySpec.appendWhere(new SearchCondition(new ClassAttribute(Cabinet.class, "thePersistInfo.theObjectIdentifier.id"), 
						"=", 
						new ClassAttribute(clazz, "folderingInfo.cabinet.key.id")),
						new int [] {cabinetPosition, classPosition});
				querySpec.appendAnd();
				querySpec.appendWhere(new SearchCondition(Cabinet.class, "personalCabinet", "TRUE"), new int[] {cabinetPosition});

				// add the current class's query spec to the set of query specs
				compoundQuerySpec.addComponent(querySpec);
			}

			// These results map object IDs to owner IDs
			WTValuedHashMap resultsMap = new WTValuedHashMap();

			// Each result row pairs a pending object in a personal cabinet with that cabinet's
			// owner. Objects outside personal cabinets produce no row and are never checked.
			PersistenceServerHelper.manager.query(compoundQuerySpec, resultsMap);
			if (resultsMap.size() > 0) {
				Object[] securityLabelValueToTranslate = null;
				WTHashSet objectIdsAboutToLoseAccess = new WTHashSet();

				WTSet objectIds = resultsMap.wtKeySet();
				// Inflate the objects and owners with access enforcement turned off
                boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				// Enforcement is turned off so that inflating objects and owners cannot fail on
				// the current user's own access rights. The finally block restores the old setting
				// even if inflation throws.
				try {
					objectIds.inflate();
					resultsMap.wtValues().inflate();
				}
				finally {
					// Reset access enforce
                    SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
                }

				// Get the owner of each object and the object's name, and see if the "new" access
				// values to which the object will be set should not be allowed given the ownership.
				Iterator iterator = objectIds.persistableIterator();
				while (iterator.hasNext()) {
					Persistable object = (Persistable)iterator.next();

					// Private working copies are not reported
					boolean objectIsWorkingCopy = false;
					if (object instanceof Workable)
						objectIsWorkingCopy = WorkInProgressHelper.isPrivateWorkingCopy((Workable)object);
					
					// Check to see if the object will be conflicting with the owner of the object
					WTPrincipal owner = (WTPrincipal)resultsMap.getPersistable(object);
					// A null result means the owner keeps access. Otherwise index 0 holds the
					// label name and index 1 holds the restricting value, as read below.
					Object[] restriction = getRestrictedBySecurityLabel(owner, (SecurityLabeled)object);
					// Private working copies are still evaluated but are never reported or added
					// to the exception.
					if (restriction != null && !objectIsWorkingCopy) {
						String securityLabel = (String)restriction[0];
						SecurityLabel label = (SecurityLabel)slConfig.getSecurityLabels().get(securityLabel);
						LocalizableMessage securityLabelLM = TypedUtility.getLocalizableMessage(label.getSecurityLabelAttributeTypeId());
						Object securityLabelValueLM = null;
							
						// Custom label values are reported as stored. Other values are converted
						// to the enumerated type from the label's resource class.
						if (label.isCustomLabel())
							securityLabelValueLM = restriction[1];
						else
							securityLabelValueLM = EnumeratedTypeUtil.toEnumeratedType(label.getSecurityLabelValueResourceClass(), 
									(String)restriction[1]);

						if (SECURITY_LABELS_LOGGER.isEnabledFor(Level.ERROR)) {
							Object secLabelLocaleIndep = null;
							// Locale.US gives the same log text whatever the server or user
							// locale.
							if (securityLabelValueLM instanceof LocalizableMessage) {
								secLabelLocaleIndep = ((LocalizableMessage)securityLabelValueLM).getLocalizedMessage(Locale.US);
							}
							else {
								secLabelLocaleIndep = (String)securityLabelValueLM;
							}
							SECURITY_LABELS_LOGGER.error("A security label value could not be set for " + AccessControlUtilities.getObjectString(object) + " in a personal folder owned by user " + owner.getName() + " (" + PersistenceHelper.getObjectIdentifier(owner) + ") because the value \"" + 
								secLabelLocaleIndep + "\" for \"" + securityLabelLM.getLocalizedMessage(Locale.US) + "\" would restrict the user's access rights.");
						}

						if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
							long timeFinished = System.currentTimeMillis();
							long runtime = timeFinished - timeStart;
							SECURITY_LABELS_LOGGER.debug("Time spent checking for loss of access to objects in a personal folder = " + String.valueOf(runtime) + " ms");
						}

						// The message arguments are overwritten for each restricted object, so the
						// exception text names the label and value of the last one found. Every
						// restricted object is still collected.
						securityLabelValueToTranslate = new Object[] {securityLabelLM, securityLabelValueLM};
						objectIdsAboutToLoseAccess.add(object);
					}
				}

				if (!objectIdsAboutToLoseAccess.isEmpty()) {
					OwnerLosingAccessException av = new OwnerLosingAccessException(null, "wt.access.accessResource", "28", securityLabelValueToTranslate);
					// Deflating the set leaves the exception holding references rather than
					// inflated objects.
					objectIdsAboutToLoseAccess.deflate();
					// The exception carries every restricted object, not just the one named in its
					// message.
					av.setObjectIdentifiers(objectIdsAboutToLoseAccess);
					throw av;
				}
			}

			if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
				long timeFinished = System.currentTimeMillis();
				long runtime = timeFinished - timeStart;
				SECURITY_LABELS_LOGGER.debug("Time spent checking for loss of access to objects in a personal folder = " + String.valueOf(runtime) + " ms");
			}
		}
	}

	/* (non-Javadoc)
	 * @see wt.services.StandardManager#performStartupProcess()
	 */
	@Override
	protected void performStartupProcess() throws ManagerException {

		// Load the security labels configuration
        SessionContext sessionContext = SessionContext.newContext();
		try {
			slConfig = new SecurityLabelsConfiguration();
			slConfig.loadSecurityLabelsConfigurationFile();
			securityLabelsEnabled = SecurityLabelsHelper.isSecurityLabelFeatureEnabled();
			if (securityLabelsEnabled) {
				// Agreements are enabled only if labels are enabled, an agreement configuration
				// exists, and that configuration is enabled. A missing configuration counts as
				// disabled.
				agreementsEnabled = slConfig.getAgreementConfiguration() != null ?
					slConfig.getAgreementConfiguration().isEnabled() : false;
			}
			else {
				agreementsEnabled = false;
			}
		} catch (WTException wte) {
			throw new ManagerException(this, wte);
		}
		finally {
			// This restores the caller's session context, which was saved before newContext
			// replaced it, whether or not loading succeeds.
			SessionContext.setContext(sessionContext);
		}
		// This flag is set only after the configuration loads without an exception.
		securityLabelsLoadComplete = true;
		
        // Mark the access control configuration as complete
		AttributeMapInfo.setAccessControlConfigurationComplete();
		
		// These static SecurityLabels fields are shared by all users. numberOfLabels also decides
		// below whether the check-in listeners are registered.
		SecurityLabels.definedLabelsToValues = slConfig.getSecurityLabelsAndValues();
		SecurityLabels.numberOfLabels = SecurityLabels.definedLabelsToValues.size();
		if (enforce) {
			// Labels are defined in the configuration but the feature is off, so they are not in
			// force even though enforcement is on.
			if (!securityLabelsEnabled && (SecurityLabels.numberOfLabels != 0)) {
				REPORT_LOGGER.warn("ACCESS CONTROL MANAGER STARTED, enforce is true, security labels enabled is false");
			}
			else {
				REPORT_LOGGER.info("ACCESS CONTROL MANAGER STARTED, enforce is true");
			}
		} else {
			REPORT_LOGGER.warn("ACCESS CONTROL MANAGER STARTED, enforce is false");
		}


		Map customLabels = slConfig.getCustomSecurityLabels();
		Set<String> customLabelNames = customLabels.keySet();

		if (!customLabelNames.isEmpty()) {
			// The field is null rather than an empty set when no custom labels exist, so readers
			// must check for null.
			SecurityLabels.customLabels = customLabelNames;
		} else {
			SecurityLabels.customLabels = null;
		}


		// Verify and populate non-transient data for labels -- initial values, nonedit status
		SecurityLabels.initialLabelsToValues = new HashMap<>(SecurityLabels.numberOfLabels);
		if (!customLabelNames.isEmpty()) {
			// The external-values map exists only when custom labels exist. Otherwise it is null.
			SecurityLabels.initialLabelsToExternalValues = new HashMap<>(SecurityLabels.numberOfLabels);
		} else {
			SecurityLabels.initialLabelsToExternalValues = null;
		}

		for (String label : SecurityLabels.definedLabelsToValues.keySet()) {
			// The string "NULL" is the sentinel for an unset label value. It is not one of the
			// configured values.
			SecurityLabels.initialLabelsToValues.put(label, "NULL"); // All labels have an initial value of NULL
			if (SecurityLabels.initialLabelsToExternalValues != null) {
				// Custom labels start with an empty external value. All other labels use the
				// "NULL" sentinel.
				String initialValue = customLabelNames.contains(label) ? "" : "NULL";
				SecurityLabels.initialLabelsToExternalValues.put(label, initialValue);
			}
		}
		// Always set nonedit status to false by default
		SecurityLabels.nonEditableStatus = new HashMap<>(SecurityLabels.numberOfLabels);
		for (String label : SecurityLabels.definedLabelsToValues.keySet()) {
			SecurityLabels.nonEditableStatus.put(label, Boolean.FALSE);
		}

		// Populate custom values translation information
		Set<String> currentLabels = customLabels.keySet();
		for (String label : currentLabels) {
			CustomSecurityLabelValueTranslator translator = null;
			try {
				translator = slConfig.getTranslatorClass(label);
			} catch (WTInvalidParameterException wpe) {
				throw new ManagerException(this, wpe);
			}
			if (translator != null) {
				// The translator map is created only when the first translator is found.
				if (SecurityLabels.customLabelToTranslatorMap == null)
					SecurityLabels.customLabelToTranslatorMap = new HashMap<>(customLabels.size());
				SecurityLabels.customLabelToTranslatorMap.put(label, translator);
			}
		}

		// If info-level messages are enabled, log the configured security labels, their values,
		// and the class names of their translators and evaluators.
		if (SECURITY_LABELS_LOGGER.isInfoEnabled()) {
			SECURITY_LABELS_LOGGER.info("Agreements enabled = " + agreementsEnabled);
			StringBuilder builder = new StringBuilder("Configured security labels: ");
			if (SecurityLabels.definedLabelsToValues.isEmpty()) {
				builder.append("None");
			}
			else {
                // Enforcement is off while unrestricted principals and their DNs are resolved for
                // logging. The finally block restores it.
                boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
							try {
					for (Iterator<Map.Entry<String, Set<String>>> i = SecurityLabels.definedLabelsToValues
							.entrySet().iterator(); i.hasNext();) {
						Map.Entry<String, Set<String>> entry = i.next();
						String label = entry.getKey();
						builder.append("\nLabel name: " + label);
						if (SecurityLabelsHelper.isCustomLabel(label)) {
							try {
								builder.append(", translator class = ");
								CustomSecurityLabelValueTranslator translator = slConfig
										.getTranslatorClass(label);
								builder.append(translator == null ? "null" : translator.getClass().getName());
							} catch (WTInvalidParameterException wpe) {
								throw new ManagerException(this, wpe);
							}
						}
						builder.append("\nLabel values:");
						Set<String> values = entry.getValue();
						for (String value : values) {
							// The special string used to indicate a null value is not part of the user-specified security label values;
							// therefore, this line is excluded from the log.
							if (value
									.equals("NULL")) {
								continue;
							}
							builder.append("\n    " + value);
							builder.append(", unrestricted principal = ");
							String dn = null;
							try {
								WTPrincipalReference unrestrictedPrincipal = slConfig.getUnrestrictedPrincipal(label, value);
								// The ALL reference is printed as is, without resolving a DN.
								if (unrestrictedPrincipal != null && !unrestrictedPrincipal.equals(WTPrincipalReference.ALL)) {
									unrestrictedPrincipal = WTPrincipalReference.newWTPrincipalReference(unrestrictedPrincipal);
									dn = ((WTPrincipalReference) unrestrictedPrincipal)
											.getDn();
								}
								// Output is "dn (reference)" when a DN was found, otherwise just
								// the reference.
								builder.append((dn == null) ? unrestrictedPrincipal : dn
										+ " (" + unrestrictedPrincipal + ")");
								builder.append(", evaluator class = ");
								UnrestrictedPrincipalEvaluator evaluator = slConfig
										.getEvaluatorClass(label, value);
								builder.append((evaluator == null) ? "null" : evaluator
										.getClass().getName());
							} catch (WTException wte) {
								throw new ManagerException(this, wte);
							}
						}
					}
				} finally {
                    SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
				}
			}
			SECURITY_LABELS_LOGGER.info(builder.toString());
		}

		// Persistence, check-in and team group events
		MultiEventListener listenForAddedUsers = new MultiEventListener(CLASSNAME);
        this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));
        this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("INSERT"));
		this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("REMOVE"));
		this.getManagerService().addEventListener(listenForAddedUsers, PersistenceManagerEvent.generateEventKey("UPDATE"));
	
		// Check-in events are listened for only when at least one security label is configured at
		// startup.
		if (SecurityLabels.numberOfLabels > 0) {
			this.getManagerService().addEventListener(listenForAddedUsers, WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));
			this.getManagerService().addEventListener(listenForAddedUsers, SandboxServiceCheckinEvent.generateEventKey("POST_SB_CHECKIN_EVENT"));
		}
		// When a container team creates a new team group.
		this.getManagerService().addEventListener(listenForAddedUsers, ContainerTeamServiceEvent.generateEventKey("CREATE_CONTEXT_TEAM_GROUP"));

		// Events when the administrative domain changes and when objects are deleted
		EventListener adminDomain = new EventListener(CLASSNAME);
		this.getManagerService().addEventListener(adminDomain, AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));

		TypeModificationEventListener typeModification = new TypeModificationEventListener(CLASSNAME);
		this.getManagerService().addEventListener(typeModification, TypeModificationEvent.generateEventKey(TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name()));
		this.getManagerService().addEventListener(typeModification, TypeModificationEvent.generateEventKey(TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name()));

		// The same listener instance handles both domain changes and deletions.
		this.getManagerService().addEventListener(adminDomain, PersistenceManagerEvent.generateEventKey("POST_DELETE"));

		// Enable profiling for access permission computation
		ProfilerServerHelper.regProfilingOperation( permissionsProfilingKey, new ProfilingListener() {
			@Override
			public void setEnabled( boolean enabled) {
				// The profiler toggles these flags at run time. Evaluation code reads them to
				// decide whether to profile.
				permissionsProfilingEnabled = enabled;
			}
		});		
		ProfilerServerHelper.regProfilingOperation( statusProfilingKey, new ProfilingListener() {
			@Override
			public void setEnabled( boolean enabled) {
				statusProfilingEnabled = enabled;
			}
		});		
	}


	/* (non-Javadoc)
	 * @see wt.services.Manager#registerEvents(wt.services.ManagerService)
	 */
	@Override
	public void registerEvents(ManagerService managerService) {
		// These event branches are declared so that NOT_AUTHORIZED and MODIFY_SECURITY_LABELS
		// events can be emitted and listened for.
		managerService.addEventBranch(AccessControlEvent.generateEventKey("NOT_AUTHORIZED"),
			AccessControlEvent.class.getName(), "NOT_AUTHORIZED");
		managerService.addEventBranch(AccessControlEvent.generateEventKey("MODIFY_SECURITY_LABELS"),
			AccessControlEvent.class.getName(), "MODIFY_SECURITY_LABELS");
	}

	/**
	 * Adds object identifiers to the transaction's set of objects whose
	 * security labels are being modified and, on first use in the
	 * transaction, registers a <code>TransactionCommitListener</code>
	 * used to verify that security labels being imprinted on objects
	 * aren't restricting a user's access rights.
	 */
	private void addModifySecurityLabelsCommitListener(Set<ObjectIdentifier> oids) throws WTException {
		Map globalMap = Transaction.getGlobalMap();
		Set<ObjectIdentifier> pendingIds = (Set<ObjectIdentifier>)globalMap.get(MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY);
		// The first call in a transaction registers the listener and creates the set. Later calls
		// only add ids, so one listener per transaction checks the accumulated ids at completion.
		// Duplicate ids collapse in the set.
		if (pendingIds == null) {
			Transaction.addTransactionListener(new ModifySecurityLabelsCommitListener());
			// The initial capacity is sized to the first batch only. The set grows as later
			// batches arrive.
			pendingIds = new HashSet<ObjectIdentifier>(oids.size());
			globalMap.put(MODIFY_SECURITY_LABELS_COMMIT_LISTENER_KEY, pendingIds);
		}
		pendingIds.addAll(oids);
	}
	
	/**
	 * Adds an <code>NotAuthorizedCommitListener</code>.
	 */
	private void addNotAuthorizedCommitListener() throws WTException {
		// Without an active transaction there is no global map to mark, so only the stack is
		// dumped and no listener is added.
		if (!PersistentObjectManager.getPom().isTransactionActive()) {
			// no active transaction to attach the commit listener to
			Thread.dumpStack();
			return;
		}		
		Map globalMap = Transaction.getGlobalMap();
		Boolean oldValue = (Boolean)globalMap.get(NOT_AUTHORIZED_COMMIT_LISTENER_KEY);
		// The Boolean marks that the listener is already registered for this transaction, so
		// repeated calls add only one.
		if (oldValue == null) {
			Transaction.addTransactionListener(new NotAuthorizedCommitListener());
			oldValue = Boolean.TRUE;
			globalMap.put(NOT_AUTHORIZED_COMMIT_LISTENER_KEY, oldValue);
		}
	}

}
