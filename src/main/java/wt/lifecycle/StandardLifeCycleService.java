package wt.lifecycle;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAclSpec;
import wt.admin.DomainAdministered;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.team.RoleActorRoleMap;
import wt.team.RolePrincipalMap;
import wt.team.RoleRoleMap;
import wt.team.TeamHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTProperties;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfState;

public class StandardLifeCycleService extends StandardManager implements LifeCycleService, LifeCycleServiceSvr, LifeCycleMethodService, Serializable {

    private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
    private static final String CLASSNAME = StandardLifeCycleService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    static final long serialVersionUID = 1;

    private static final String ROLE_A_ID = "roleAObjectRef.key.id";
    private static final String ROLE_B_ID = "roleBObjectRef.key.id";

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardLifeCycleService newStandardLifeCycleService() throws WTException {
        StandardLifeCycleService service = new StandardLifeCycleService();
        service.initialize();
        return service;
    }

    protected void performStartupProcess() throws ManagerException {
        ServiceEventListenerAdapter listener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object event) throws WTException {
                if (event instanceof KeyedEvent && ((KeyedEvent) event).getEventTarget() instanceof LifeCycleTemplateMaster
                        && PersistenceManagerEvent.PRE_STORE.equals(((KeyedEvent) event).getEventType()))
                    checkName((LifeCycleTemplateMaster) ((KeyedEvent) event).getEventTarget());
                if (!(event instanceof KeyedEvent) || !(((KeyedEvent) event).getEventTarget() instanceof LifeCycleManaged))
                    return;
                LifeCycleManaged object = (LifeCycleManaged) ((KeyedEvent) event).getEventTarget();
                if (PersistenceManagerEvent.PRE_STORE.equals(((KeyedEvent) event).getEventType()))
                    setInitialState(object);
                else
                    addHistory(object, "Enter_Phase");
            }
        };
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
        getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_STORE));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object event) throws WTException {
                Object target = ((KeyedEvent) event).getEventTarget();
                if (target instanceof LifeCycleTemplateMaster)
                    ((LifeCycleTemplateMaster) target).getIdentificationObject().checkIdentity((LifeCycleTemplateMaster) target);
            }
        }, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_MODIFY));
        ServiceEventListenerAdapter wipListener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
                WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) event;
                for (Iterator iter = wipEvent.getTargetMap().entrySet().iterator(); iter.hasNext();) {
                    WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
                    if (entry.getKeyAsPersistable() instanceof LifeCycleTemplate)
                        workInProgress(wipEvent.getEventType(), (LifeCycleTemplate) entry.getKeyAsPersistable(),
                                (LifeCycleTemplate) entry.getValueAsPersistable());
                }
            }
        };
        for (String type : new String[] { WorkInProgressServiceEvent.POST_CHECKOUT, WorkInProgressServiceEvent.PRE_CHECKIN,
                WorkInProgressServiceEvent.POST_CHECKIN, WorkInProgressServiceEvent.PRE_UNDO_CHECKOUT })
            getManagerService().addEventListener(wipListener, WorkInProgressServiceEvent.generateEventKey(type));
    }

    private static void checkName(LifeCycleTemplateMaster master) throws WTException {
        try {
            master.getIdentificationObject().checkIdentity(master);
        } catch (UniquenessException e) {
            throw new VersionControlException(e);
        }
    }

    private void workInProgress(String type, LifeCycleTemplate original, LifeCycleTemplate other) throws WTException, WTPropertyVetoException {
        String key = CLASSNAME + ".workingCopy." + PersistenceHelper.getObjectIdentifier(original).getId();
        if (WorkInProgressServiceEvent.POST_CHECKOUT.equals(type))
            copyPhases(original, other);
        else if (WorkInProgressServiceEvent.PRE_CHECKIN.equals(type))
            MethodContext.getContext().put(key, other);
        else if (WorkInProgressServiceEvent.PRE_UNDO_CHECKOUT.equals(type)) {
            for (Object phase : getPhaseTemplates(other))
                LifeCycleDefinitionHandler.deletePhaseTemplate((PhaseTemplate) phase);
        } else if (MethodContext.getContext().get(key) != null) {
            for (QueryResult linked = links(PhaseLink.class, ROLE_A_ID, (LifeCycleTemplate) MethodContext.getContext().remove(key)); linked.hasMoreElements();) {
                PhaseLink link = (PhaseLink) linked.nextElement();
                PersistenceHelper.manager.store(PhaseLink.newPhaseLink(other, (PhaseTemplate) link.getRoleBObject()));
                PersistenceServerHelper.manager.remove(link);
            }
        }
    }

    private void copyPhases(LifeCycleTemplate from, LifeCycleTemplate to) throws WTException, WTPropertyVetoException {
        Map<PhaseTemplate, PhaseTemplate> copies = new HashMap<PhaseTemplate, PhaseTemplate>();
        for (Object object : getPhaseTemplates(from)) {
            PhaseTemplate phase = (PhaseTemplate) object;
            PhaseTemplate copy = (PhaseTemplate) PersistenceHelper.manager.store(phase.duplicate());
            copies.put(phase, copy);
            PersistenceHelper.manager.store(PhaseLink.newPhaseLink(to, copy));
            for (QueryResult found = PersistenceServerHelper.manager.expand(phase, "criteria", DefaultCriterion.class, true); found.hasMoreElements();)
                PersistenceHelper.manager.store(DefaultCriterion.newDefaultCriterion(copy,
                        (Criterion) PersistenceHelper.manager.store(((Criterion) found.nextElement()).duplicate())));
            for (QueryResult found = PersistenceServerHelper.manager.expand(phase, "aclSpec", AdHocAclLink.class, true); found.hasMoreElements();)
                PersistenceHelper.manager.store(AdHocAclLink.newAdHocAclLink(copy,
                        (AdHocAclSpec) PersistenceHelper.manager.store(((AdHocAclSpec) found.nextElement()).duplicate())));
            for (QueryResult found = TeamHelper.service.findRolePrincipalMap(null, null, phase); found.hasMoreElements();) {
                RolePrincipalMap map = (RolePrincipalMap) ((RolePrincipalMap) found.nextElement()).duplicate();
                map.setWTRoleHolder2(copy);
                PersistenceHelper.manager.store(map);
            }
            for (QueryResult found = TeamHelper.service.findRoleActorRoleMap(null, null, phase); found.hasMoreElements();) {
                RoleActorRoleMap map = (RoleActorRoleMap) ((RoleActorRoleMap) found.nextElement()).duplicate();
                map.setWTRoleHolder2(copy);
                PersistenceHelper.manager.store(map);
            }
            QuerySpec spec = new QuerySpec(RoleRoleMap.class);
            spec.appendWhere(new SearchCondition(RoleRoleMap.class, RoleRoleMap.WTROLE_HOLDER2_REFERENCE + ".key", SearchCondition.EQUAL,
                    PersistenceHelper.getObjectIdentifier(phase)), new int[] { 0 });
            for (QueryResult found = PersistenceHelper.manager.find(spec); found.hasMoreElements();) {
                RoleRoleMap map = (RoleRoleMap) found.nextElement();
                PersistenceHelper.manager.store(RoleRoleMap.newRoleRoleMap(map.getRole(), map.getRoleTarget(), copy));
            }
        }
        for (PhaseTemplate phase : copies.keySet())
            for (QueryResult successions = links(PhaseSuccession.class, ROLE_A_ID, phase); successions.hasMoreElements();) {
                PhaseSuccession succession = (PhaseSuccession) successions.nextElement();
                PhaseSuccession copy = PhaseSuccession.newPhaseSuccession(copies.get(phase), copies.get(succession.getRoleBObject()));
                copy.setName(succession.getName());
                PersistenceHelper.manager.store(copy);
            }
        if (from.getPhaseTemplateId() != null) {
            to.setPhaseTemplateId(ObjectReference.newObjectReference(copies.get(from.getPhaseTemplateId().getObject())));
            PersistenceServerHelper.manager.update(to);
        }
    }

    private void setInitialState(LifeCycleManaged object) throws WTException {
        LifeCycleState lifeCycleState = object.getState();
        if (lifeCycleState == null || lifeCycleState.getLifeCycleId() == null) {
            LifeCycleTemplate template = getLifeCycleTemplate(defaultLifeCycle(), (object instanceof WTContained) ? ((WTContained) object).getContainerReference() : null);
            if (template == null)
                return;
            try {
                lifeCycleState = LifeCycleHelper.setLifeCycle(object, template).getState();
            } catch (WTPropertyVetoException e) {
                throw new LifeCycleException(e);
            }
        }
        if (lifeCycleState.getState() != null)
            return;
        Vector states = findStates((LifeCycleTemplate) lifeCycleState.getLifeCycleId().getObject());
        if (!states.isEmpty())
            lifeCycleState.setState((State) states.firstElement());
    }

    private static String defaultLifeCycle() throws WTException {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.lifecycle.defaultLifeCycle", "Default");
        } catch (IOException e) {
            throw new LifeCycleException(e);
        }
    }

    private LifeCycleHistory addHistory(LifeCycleManaged object, String action) throws WTException {
        LifeCycleState lifeCycleState = object.getState();
        if (lifeCycleState == null || lifeCycleState.getLifeCycleId() == null)
            return null;
        try {
            LifeCycleHistory history = LifeCycleHistory.newLifeCycleHistory();
            history.setAction(action);
            history.setActorName(SessionHelper.manager.getPrincipal().getName());
            history.setLifeCycleName(lifeCycleState.getLifeCycleId().getName());
            history.setState(lifeCycleState.getState());
            PhaseTemplate phase = findPhase((LifeCycleTemplate) lifeCycleState.getLifeCycleId().getObject(), lifeCycleState.getState());
            if (phase != null)
                history.setPhaseName(phase.getName());
            history = (LifeCycleHistory) PersistenceHelper.manager.store(history);
            PersistenceHelper.manager.store(ObjectHistory.newObjectHistory(object, history));
            return history;
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        }
    }

    private PhaseTemplate findPhase(LifeCycleTemplate template, State state) throws WTException {
        for (Object phase : getPhaseTemplates(template))
            if (((PhaseTemplate) phase).getPhaseState() == state)
                return (PhaseTemplate) phase;
        return null;
    }

    private static QueryResult links(Class linkClass, String roleId, Persistable object) throws WTException {
        QuerySpec spec = new QuerySpec(linkClass);
        spec.appendWhere(new SearchCondition(linkClass, roleId, SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(object).getId())), new int[] { 0 });
        return PersistenceHelper.manager.find(spec);
    }

    private static List<LifeCycleTemplate> latestTemplates() throws WTException {
        List<LifeCycleTemplate> templates = new ArrayList<LifeCycleTemplate>();
        QueryResult result = PersistenceHelper.manager.find(new QuerySpec(LifeCycleTemplate.class));
        while (result.hasMoreElements()) {
            LifeCycleTemplate template = (LifeCycleTemplate) result.nextElement();
            if (template.isLatestIteration() && !WorkInProgressHelper.isWorkingCopy(template))
                templates.add(template);
        }
        return templates;
    }

    private static boolean inContext(LifeCycleTemplate template, WTContainerRef context, boolean includeAncestors) {
        WTContainerRef own = template.getContainerReference();
        if (context == null || own == null)
            return context == own;
        WTContainerRef current = context;
        while (current != null) {
            if (current.equals(own))
                return true;
            WTContainer container = includeAncestors ? current.getContainer() : null;
            WTContainerRef parent = (container instanceof WTContained) ? ((WTContained) container).getContainerReference() : null;
            current = current.equals(parent) ? null : parent;
        }
        return false;
    }

    public LifeCycleTemplate getLifeCycleTemplate(String name) throws WTException {
        for (LifeCycleTemplate template : latestTemplates())
            if (template.getName() != null && template.getName().equals(name))
                return template;
        return null;
    }

    public LifeCycleTemplate getLifeCycleTemplate(String name, WTContainerRef context) throws WTException {
        LifeCycleTemplate found = null;
        for (LifeCycleTemplate template : latestTemplates())
            if (template.getName() != null && template.getName().equals(name) && inContext(template, context, true)
                    && (found == null || inContext(found, template.getContainerReference(), true)))
                found = template;
        return found;
    }

    public LifeCycleTemplate getLatestIteration(LifeCycleTemplateMaster master) throws WTException {
        QueryResult result = PersistenceHelper.manager.find(masterSpec(master));
        LifeCycleTemplate latest = null;
        while (result.hasMoreElements()) {
            LifeCycleTemplate template = (LifeCycleTemplate) result.nextElement();
            if (template.isLatestIteration() && (latest == null || WorkInProgressHelper.isWorkingCopy(latest)))
                latest = template;
        }
        return latest;
    }

    private static QuerySpec masterSpec(LifeCycleTemplateMaster master) throws WTException {
        QuerySpec spec = new QuerySpec(LifeCycleTemplate.class);
        spec.appendWhere(new SearchCondition(LifeCycleTemplate.class, "masterReference.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId())), new int[] { 0 });
        return spec;
    }

    public LifeCycleTemplateReference getLifeCycleTemplateReference(String name, WTContainerRef context) throws WTException {
        LifeCycleTemplate template = getLifeCycleTemplate(name, context);
        if (template == null)
            throw new LifeCycleException(RESOURCE, "TEMPLATE_NOT_FOUND", new Object[] { name });
        return LifeCycleTemplateReference.newLifeCycleTemplateReference(template);
    }

    public LifeCycleManaged setLifeCycleState(LifeCycleManaged object, State state) throws WTException {
        return setLifeCycleState(object, state, false);
    }

    public LifeCycleManaged setLifeCycleState(LifeCycleManaged object, State state, boolean terminateRunningProcesses) throws WTException {
        LifeCycleState lifeCycleState = object.getState();
        if (lifeCycleState == null || lifeCycleState.getLifeCycleId() == null)
            throw new LifeCycleException(RESOURCE, "NO_LIFE_CYCLE", new Object[] { object });
        if (!findStates((LifeCycleTemplate) lifeCycleState.getLifeCycleId().getObject()).contains(state))
            throw new LifeCycleException(RESOURCE, "STATE_NOT_IN_LIFE_CYCLE", new Object[] { state, lifeCycleState.getLifeCycleId().getName() });
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            lifeCycleState.setState(state);
            PersistenceServerHelper.manager.update(object);
            addHistory(object, "Set_State");
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null)
                transaction.rollback();
        }
        return object;
    }

    public LifeCycleManaged reassign(LifeCycleManaged object, LifeCycleTemplateReference lctRef) throws WTException {
        LifeCycleState lifeCycleState = object.getState();
        State state = (lifeCycleState == null) ? null : lifeCycleState.getState();
        return reassign(object, lctRef, state);
    }

    private LifeCycleManaged reassign(LifeCycleManaged object, LifeCycleTemplateReference lctRef, State state) throws WTException {
        Vector states = findStates((LifeCycleTemplate) lctRef.getObject());
        LifeCycleState lifeCycleState = LifeCycleState.newLifeCycleState();
        lifeCycleState.setLifeCycleId(lctRef);
        lifeCycleState.setState((state != null && states.contains(state)) ? state : (states.isEmpty() ? null : (State) states.firstElement()));
        try {
            object.setState(lifeCycleState);
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        }
        PersistenceServerHelper.manager.update(object);
        addHistory(object, "Reassign");
        return object;
    }

    public WTList reassign(WTList objects, LifeCycleTemplateReference lctRef, WTContainerRef context, State state) throws WTException {
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            for (Object object : objects.persistableCollection())
                reassign((LifeCycleManaged) object, lctRef, state);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null)
                transaction.rollback();
        }
        return objects;
    }

    public Vector getPhaseTemplates(LifeCycleTemplate template) throws WTException {
        Vector phases = new Vector();
        if (template == null || !PersistenceHelper.isPersistent(template))
            return phases;
        PhaseTemplate phase = (template.getPhaseTemplateId() == null) ? null : (PhaseTemplate) template.getPhaseTemplateId().getObject();
        while (phase != null && !phases.contains(phase)) {
            phases.addElement(phase);
            PhaseTemplate next = null;
            QueryResult successions = links(PhaseSuccession.class, ROLE_A_ID, phase);
            while (successions.hasMoreElements() && next == null) {
                PhaseSuccession succession = (PhaseSuccession) successions.nextElement();
                if (succession.getName() == Transition.NEXT)
                    next = (PhaseTemplate) succession.getRoleBObject();
            }
            phase = next;
        }
        List<PhaseTemplate> others = new ArrayList<PhaseTemplate>();
        QueryResult linked = links(PhaseLink.class, ROLE_A_ID, template);
        while (linked.hasMoreElements()) {
            PhaseTemplate other = (PhaseTemplate) ((PhaseLink) linked.nextElement()).getRoleBObject();
            if (other != null && !phases.contains(other) && !others.contains(other))
                others.add(other);
        }
        others.sort(Comparator.comparingLong(other -> PersistenceHelper.getObjectIdentifier(other).getId()));
        phases.addAll(others);
        return phases;
    }

    public Vector findStates(LifeCycleTemplate template) throws WTException {
        Vector states = new Vector();
        for (Object phase : getPhaseTemplates(template))
            states.addElement(((PhaseTemplate) phase).getPhaseState());
        return states;
    }

    public Vector findAllTemplates() throws WTException {
        return new Vector(latestTemplates());
    }

    public Vector findAllTemplates(WTContainerRef context, boolean enabledOnly, boolean includeAncestors) throws WTException {
        Vector templates = new Vector();
        for (LifeCycleTemplate template : latestTemplates())
            if ((!enabledOnly || template.isEnabled()) && inContext(template, context, includeAncestors))
                templates.addElement(template);
        return templates;
    }

    public Vector findCandidateTemplates(Class contextClass) throws WTException {
        Vector references = new Vector();
        for (LifeCycleTemplate template : latestTemplates()) {
            if (!template.isEnabled())
                continue;
            String supported = template.getSupportedClass();
            try {
                if (supported == null || supported.length() == 0 || Class.forName(supported).isAssignableFrom(contextClass))
                    references.addElement(LifeCycleTemplateReference.newLifeCycleTemplateReference(template));
            } catch (ClassNotFoundException e) {
                logger.debug("Supported class not found: " + supported);
            }
        }
        return references;
    }

    public void setEnabled(LifeCycleTemplate template, boolean enabled) throws WTException {
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) PersistenceHelper.manager.refresh(template.getMaster());
        master.setEnabled(enabled);
        PersistenceServerHelper.manager.update(master);
    }

    public void setRouting(LifeCycleTemplate template, boolean routing) throws WTException {
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) PersistenceHelper.manager.refresh(template.getMaster());
        try {
            master.setRouting(routing);
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        }
        PersistenceServerHelper.manager.update(master);
    }

    private LifeCycleTemplate storeTemplate(LifeCycleTemplate template) throws WTException {
        try {
            LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) template.getMaster();
            if (!PersistenceHelper.isPersistent(master)) {
                if (master.getContainerReference() == null)
                    master.setContainerReference(template.getContainerReference());
                template.setMaster((LifeCycleTemplateMaster) PersistenceHelper.manager.store(master));
            }
            if (template.getIterationInfo() == null)
                template.setIterationInfo(IterationInfo.newIterationInfo());
            IterationInfo info = template.getIterationInfo();
            info.setLatest(true);
            if (info.getBranchId() == 0)
                info.setBranchId(PersistenceHelper.getObjectIdentifier(PersistenceHelper.manager.store(new ControlBranch())).getId());
            if (info.getIdentifier() == null)
                VersionControlHelper.setIterationIdentifier(template, IterationIdentifier.newIterationIdentifier());
            return (LifeCycleTemplate) PersistenceHelper.manager.store(template);
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        }
    }

    public TransactionResult saveLifeCycleTemplate(TransactionContainer transactionContainer) throws WTException {
        return LifeCycleDefinitionHandler.processLifeCycleTemplateTransaction(transactionContainer);
    }

    public LifeCycleTemplate copyTemplate(LifeCycleTemplate template, String name, String folderPath, WTContainerRef context) throws WTException {
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            LifeCycleTemplate copy = LifeCycleTemplate.newLifeCycleTemplate();
            copy.setName(name);
            copy.setDescription(template.getDescription());
            copy.setRouting(template.isRouting());
            copy.setBasic(template.isBasic());
            copy.setSupportedClass(template.getSupportedClass());
            copy.setContainerReference(context);
            copy.setEnabled(template.isEnabled());
            if (folderPath != null)
                FolderHelper.assignLocation(copy, folderPath, context);
            copy = storeTemplate(copy);
            PhaseTemplate previous = null;
            for (Object phase : getPhaseTemplates(template)) {
                PhaseTemplate original = (PhaseTemplate) phase;
                PhaseTemplate copied = new PhaseTemplate();
                copied.setName(original.getName());
                copied.setPhaseState(original.getPhaseState());
                copied.setFinalPhase(original.isFinalPhase());
                copied = (PhaseTemplate) PersistenceHelper.manager.store(copied);
                PersistenceHelper.manager.store(PhaseLink.newPhaseLink(copy, copied));
                if (previous == null) {
                    copy.setPhaseTemplateId(ObjectReference.newObjectReference(copied));
                    PersistenceServerHelper.manager.update(copy);
                } else {
                    PhaseSuccession succession = PhaseSuccession.newPhaseSuccession(previous, copied);
                    succession.setName(Transition.NEXT);
                    PersistenceHelper.manager.store(succession);
                }
                previous = copied;
            }
            transaction.commit();
            transaction = null;
            return copy;
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        } finally {
            if (transaction != null)
                transaction.rollback();
        }
    }

    public boolean canCreateLifeCycleTemplate(WTUser user, WTContainerRef context) throws WTException {
        WTContainer container = (context == null) ? null : context.getContainer();
        if (!(container instanceof DomainAdministered))
            return false;
        return AccessControlHelper.manager.hasAccess(user, LifeCycleTemplate.class.getName(), ((DomainAdministered) container).getDomainRef(), null,
                AccessPermission.CREATE);
    }

    public QueryResult getHistory(LifeCycleManaged object) throws WTException {
        Vector histories = new Vector();
        QueryResult linked = links(ObjectHistory.class, ROLE_A_ID, object);
        while (linked.hasMoreElements())
            histories.addElement(((ObjectHistory) linked.nextElement()).getRoleBObject());
        return new QueryResult(new wt.fc.ObjectVector(histories));
    }

    public Vector getSignatures(LifeCycleHistory history) throws WTException {
        Vector signatures = new Vector();
        QueryResult linked = links(ObjectHistory.class, ROLE_B_ID, history);
        if (!linked.hasMoreElements())
            return signatures;
        Persistable object = ((ObjectHistory) linked.nextElement()).getRoleAObject();
        QuerySpec spec = new QuerySpec(LifeCycleSignature.class);
        spec.appendWhere(new SearchCondition(LifeCycleSignature.class, LifeCycleSignature.SIGNED_OBJECT + ".key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(object).getId())), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        while (result.hasMoreElements()) {
            LifeCycleSignature signature = (LifeCycleSignature) result.nextElement();
            if (history.getPhaseName() == null || history.getPhaseName().equals(signature.getPhaseName()))
                signatures.addElement(signature);
        }
        return signatures;
    }

    public ArrayList getCriterion(LifeCycleHistory history) throws WTException {
        ArrayList criteria = new ArrayList();
        QueryResult linked = links(CriterionHistory.class, ROLE_A_ID, history);
        while (linked.hasMoreElements())
            criteria.add(((CriterionHistory) linked.nextElement()).getCriterion());
        return criteria;
    }

    public ObjectReference getCurrentWorkflow(LifeCycleManaged object) throws WTException {
        Vector processes = findAssociatedProcesses(object, WfState.OPEN_RUNNING);
        return processes.isEmpty() ? null : ObjectReference.newObjectReference((Persistable) processes.lastElement());
    }

    public Vector findAssociatedProcesses(LifeCycleManaged object, WfState state) throws WTException {
        return new Vector(WfEngineHelper.service.getAssociatedProcesses(object, state, null).getObjectVectorIfc().getVector());
    }

    public void createDefaultTransitions(WTCollection templates, boolean replace) throws WTException {
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            for (Object object : templates.persistableCollection())
                chainPhases((LifeCycleTemplate) object, replace);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null)
                transaction.rollback();
        }
    }

    private void chainPhases(LifeCycleTemplate template, boolean replace) throws WTException {
        Vector phases = getPhaseTemplates(template);
        try {
            for (int i = 0; i + 1 < phases.size(); i++) {
                PhaseTemplate phase = (PhaseTemplate) phases.elementAt(i);
                boolean present = false;
                QueryResult successions = links(PhaseSuccession.class, ROLE_A_ID, phase);
                while (successions.hasMoreElements()) {
                    PhaseSuccession succession = (PhaseSuccession) successions.nextElement();
                    if (succession.getName() != Transition.NEXT)
                        continue;
                    if (replace || present)
                        PersistenceHelper.manager.delete(succession);
                    else
                        present = true;
                }
                if (!present) {
                    PhaseSuccession succession = PhaseSuccession.newPhaseSuccession(phase, (PhaseTemplate) phases.elementAt(i + 1));
                    succession.setName(Transition.NEXT);
                    PersistenceHelper.manager.store(succession);
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        }
    }

    public void deleteAllLCIterations(Object template) throws WTException {
        LifeCycleTemplate lifeCycleTemplate = (LifeCycleTemplate) template;
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            if (WorkInProgressHelper.isWorkingCopy(lifeCycleTemplate))
                WorkInProgressHelper.service.undoCheckout(lifeCycleTemplate);
            else {
                for (QueryResult iterations = VersionControlHelper.service.allIterationsOf(lifeCycleTemplate.getMaster()); iterations.hasMoreElements();)
                    deleteIteration((LifeCycleTemplate) iterations.nextElement());
                PersistenceHelper.manager.delete(lifeCycleTemplate.getMaster());
            }
            transaction.commit();
            transaction = null;
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        } finally {
            if (transaction != null)
                transaction.rollback();
        }
    }

    public void deleteLatestLCIteration(Iterated iterated, LifeCycleTemplate template) throws WTException, WTPropertyVetoException {
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            Vector phases = getPhaseTemplates((LifeCycleTemplate) iterated);
            VersionControlHelper.service.rollback(iterated, VersionControlHelper.service.predecessorOf(iterated));
            for (Object phase : phases)
                LifeCycleDefinitionHandler.deletePhaseTemplate((PhaseTemplate) phase);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null)
                transaction.rollback();
        }
    }

    private void deleteIteration(LifeCycleTemplate iteration) throws WTException {
        Vector phases = getPhaseTemplates(iteration);
        PersistenceHelper.manager.delete(iteration);
        for (Object phase : phases)
            LifeCycleDefinitionHandler.deletePhaseTemplate((PhaseTemplate) phase);
    }

    public void updateHistory(String newName, String oldName) throws WTException {
        QuerySpec spec = new QuerySpec(LifeCycleHistory.class);
        spec.appendWhere(new SearchCondition(LifeCycleHistory.class, LifeCycleHistory.LIFE_CYCLE_NAME, SearchCondition.EQUAL, oldName), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        while (result.hasMoreElements()) {
            LifeCycleHistory history = (LifeCycleHistory) result.nextElement();
            try {
                history.setLifeCycleName(newName);
            } catch (WTPropertyVetoException e) {
                throw new LifeCycleException(e);
            }
            PersistenceServerHelper.manager.update(history);
        }
    }
}
