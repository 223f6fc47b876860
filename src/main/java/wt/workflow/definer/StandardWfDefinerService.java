package wt.workflow.definer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;

public class StandardWfDefinerService extends StandardManager implements WfDefinerService, Serializable {

    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardWfDefinerService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardWfDefinerService newStandardWfDefinerService() throws WTException {
        StandardWfDefinerService instance = new StandardWfDefinerService();
        instance.initialize();
        return instance;
    }

    public void setEnabled(WfProcessTemplateMaster master, boolean enabled) throws WTException {
        master.setEnabled(enabled);
        PersistenceHelper.manager.save(master);
    }

    public void setEnabled(WfProcessTemplateMaster master, boolean enabled, boolean allIterations) throws WTException {
        setEnabled(master, enabled);
    }

    public QueryResult getAllTemplates(WTContainerRef containerRef, boolean includeParents) throws WTException {
        Vector templates = new Vector();
        for (WfProcessTemplate template : latestTemplates(containerRef, includeParents, false))
            templates.add(WorkInProgressHelper.isCheckedOut(template, SessionHelper.manager.getPrincipal())
                    ? WorkInProgressHelper.service.workingCopyOf(template) : template);
        return new QueryResult(new ObjectVector(templates));
    }

    public QueryResult getEnabledTemplates(WTContainerRef containerRef) throws WTException {
        return new QueryResult(new ObjectVector(new java.util.Vector(latestTemplates(containerRef, true, true))));
    }

    public List getSelectedTemplates(String selection) throws WTException {
        List templates = new ArrayList();
        if (selection == null)
            return templates;
        ReferenceFactory factory = new ReferenceFactory();
        for (String oid : selection.trim().split("[,;\\s]+")) {
            if (oid.length() == 0)
                continue;
            WTReference reference = factory.getReference(oid);
            Object object = reference.getObject();
            if (object instanceof WfProcessTemplateMaster)
                object = getLatestIteration((WfProcessTemplateMaster) object);
            if (object instanceof WfProcessTemplate)
                templates.add(object);
        }
        return templates;
    }

    public WfProcessDefinition getProcessDefinition(String name, WTContainerRef containerRef) throws WTException {
        for (WfProcessTemplate template : latestTemplates(containerRef, true, false))
            if (name.equals(template.getName()))
                return (WfProcessDefinition) template.getMaster();
        return null;
    }

    public WfProcessTemplate getProcessDefinition(String name, WTContainerRef containerRef, boolean includeParents) throws WTException {
        for (WfProcessTemplate template : latestTemplates(containerRef, includeParents, false))
            if (name.equals(template.getName()))
                return template;
        return null;
    }

    public boolean canCreateWorkflowTemplate(WTUser user, WTContainerRef containerRef) throws WTException {
        return AccessControlHelper.manager.hasAccess(user, WfProcessTemplate.class.getName(),
                containerRef.getContainer().getDefaultDomainReference(), null, AccessPermission.CREATE);
    }

    public WfTemplateObject copyTemplateObject(WfProcessTemplate template, String name, WTContainerRef containerRef) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            WfProcessTemplateMaster master = new WfProcessTemplateMaster();
            master.setName(name);
            master.setEnabled(template.isEnabled());
            master.setContainerReference(containerRef);
            master.getIdentificationObject().checkIdentity(master);
            WfProcessTemplate copy = (WfProcessTemplate) template.duplicate();
            copy.setMaster(master);
            copy.setIterationInfo(IterationInfo.newIterationInfo());
            copy.setCheckoutInfo(null);
            copy.setLock(null);
            copy.setContainerReference(containerRef);
            copy = (WfProcessTemplate) PersistenceHelper.manager.store(copy);
            copyParts(PersistenceHelper.getObjectIdentifier(template).getId(), copy);
            trx.commit();
            trx = null;
            return copy;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trx != null)
                trx.rollback();
        }
    }

    public ProcessStepTemplateLink getProcessStepTemplateLink(WfTemplateObject step) throws WTException {
        if (!PersistenceHelper.isPersistent(step))
            return null;
        QuerySpec spec = new QuerySpec(ProcessStepTemplateLink.class);
        spec.appendWhere(new SearchCondition(ProcessStepTemplateLink.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(step).getId())), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        return result.hasMoreElements() ? (ProcessStepTemplateLink) result.nextElement() : null;
    }

    public Vector getNotificationHTMLTemplates() throws WTException {
        Vector names = new Vector();
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            String directory = properties.getProperty("wt.workflow.notifyRobotTemplateDirectory",
                    properties.getProperty("wt.codebase.location") + File.separator + "templates" + File.separator + "workNotification");
            String[] files = new File(directory).list();
            if (files != null) {
                Arrays.sort(files);
                for (String file : files)
                    if (file.endsWith(".html"))
                        names.addElement(file);
            }
        } catch (IOException e) {
            throw new WTException(e);
        }
        return names;
    }

    protected void performStartupProcess() throws ManagerException {
        ServiceEventListenerAdapter listener = new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
                WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) event;
                for (Iterator iter = wipEvent.getTargetMap().entrySet().iterator(); iter.hasNext();) {
                    WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
                    if (entry.getKeyAsPersistable() instanceof WfProcessTemplate)
                        workInProgress(wipEvent.getEventType(), (WfProcessTemplate) entry.getKeyAsPersistable(),
                                (WfProcessTemplate) entry.getValueAsPersistable());
                }
            }
        };
        for (String type : new String[] { WorkInProgressServiceEvent.POST_CHECKOUT, WorkInProgressServiceEvent.PRE_CHECKIN,
                WorkInProgressServiceEvent.POST_CHECKIN, WorkInProgressServiceEvent.PRE_UNDO_CHECKOUT })
            getManagerService().addEventListener(listener, WorkInProgressServiceEvent.generateEventKey(type));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object event) throws Exception {
                if (((PersistenceManagerEvent) event).getEventTarget() instanceof WfProcessTemplate)
                    removeParts(PersistenceHelper.getObjectIdentifier(((PersistenceManagerEvent) event).getTarget()).getId());
            }
        }, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));
    }

    private static void workInProgress(String type, WfProcessTemplate original, WfProcessTemplate other) throws WTException, WTPropertyVetoException {
        String key = CLASSNAME + ".workingCopy." + PersistenceHelper.getObjectIdentifier(original).getId();
        if (WorkInProgressServiceEvent.POST_CHECKOUT.equals(type))
            copyParts(PersistenceHelper.getObjectIdentifier(original).getId(), other);
        else if (WorkInProgressServiceEvent.PRE_CHECKIN.equals(type))
            MethodContext.getContext().put(key, Long.valueOf(PersistenceHelper.getObjectIdentifier(other).getId()));
        else if (WorkInProgressServiceEvent.PRE_UNDO_CHECKOUT.equals(type))
            removeParts(PersistenceHelper.getObjectIdentifier(other).getId());
        else if (MethodContext.getContext().get(key) != null) {
            long working = ((Long) MethodContext.getContext().remove(key)).longValue();
            copyParts(working, other);
            removeParts(working);
        }
    }

    private static void copyParts(long templateId, WfProcessTemplate copy) throws WTException, WTPropertyVetoException {
        Map<Long, Persistable> nodes = new HashMap<Long, Persistable>();
        nodes.put(templateId, copy);
        for (Object node : parts(WfNodeTemplate.class, templateId)) {
            WfNodeTemplate nodeCopy = (WfNodeTemplate) ((WfNodeTemplate) node).duplicate();
            nodeCopy.setParentTemplate(ObjectReference.newObjectReference(copy));
            nodes.put(PersistenceHelper.getObjectIdentifier((Persistable) node).getId(), PersistenceHelper.manager.store(nodeCopy));
        }
        for (Object link : parts(NodeTemplateLink.class, templateId)) {
            NodeTemplateLink linkCopy = (NodeTemplateLink) ((NodeTemplateLink) link).duplicate();
            linkCopy.setParentTemplate(ObjectReference.newObjectReference(copy));
            linkCopy.setRoleAObject(nodes.get(((NodeTemplateLink) link).getRoleAObjectRef().getKey().getId()));
            linkCopy.setRoleBObject(nodes.get(((NodeTemplateLink) link).getRoleBObjectRef().getKey().getId()));
            PersistenceHelper.manager.store(linkCopy);
        }
        for (Object link : parts(ProcessStepTemplateLink.class, templateId)) {
            ProcessStepTemplateLink linkCopy = (ProcessStepTemplateLink) ((ProcessStepTemplateLink) link).duplicate();
            linkCopy.setRoleAObject(copy);
            linkCopy.setRoleBObject(nodes.get(((ProcessStepTemplateLink) link).getRoleBObjectRef().getKey().getId()));
            PersistenceHelper.manager.store(linkCopy);
        }
    }

    private static void removeParts(long templateId) throws WTException {
        for (Object link : parts(ProcessStepTemplateLink.class, templateId))
            PersistenceServerHelper.manager.remove((Persistable) link);
        for (Object link : parts(NodeTemplateLink.class, templateId))
            PersistenceServerHelper.manager.remove((Persistable) link);
        for (Object node : parts(WfNodeTemplate.class, templateId))
            PersistenceServerHelper.manager.remove((Persistable) node);
    }

    private static List parts(Class partClass, long templateId) throws WTException {
        QuerySpec spec = new QuerySpec(partClass);
        spec.appendWhere(new SearchCondition(partClass, partClass == ProcessStepTemplateLink.class ? "roleAObjectRef.key.id" : "parentTemplate.key.id",
                SearchCondition.EQUAL, Long.valueOf(templateId)), new int[] { 0 });
        List parts = new ArrayList();
        for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();)
            parts.add(result.nextElement());
        return parts;
    }

    public WfProcessTemplate getLatestIteration(WfProcessTemplateMaster master) throws WTException {
        QuerySpec spec = new QuerySpec(WfProcessTemplate.class);
        spec.appendWhere(new SearchCondition(WfProcessTemplate.class, "masterReference.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId())), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        WfProcessTemplate latest = null;
        while (result.hasMoreElements()) {
            WfProcessTemplate template = (WfProcessTemplate) result.nextElement();
            if (template.isLatestIteration() && (latest == null || WorkInProgressHelper.isWorkingCopy(latest)))
                latest = template;
        }
        return latest;
    }

    private static List<WfProcessTemplate> latestTemplates(WTContainerRef containerRef, boolean includeParents, boolean onlyEnabled)
            throws WTException {
        List<WfProcessTemplate> templates = new ArrayList<WfProcessTemplate>();
        List<WTContainerRef> visited = new ArrayList<WTContainerRef>();
        for (WTContainerRef current = containerRef; current != null && !visited.contains(current);) {
            visited.add(current);
            QuerySpec spec = new QuerySpec(WfProcessTemplate.class);
            spec.appendWhere(WTContainerHelper.getWhereContainerIs(current), new int[] { 0 });
            QueryResult result = PersistenceHelper.manager.find(spec);
            while (result.hasMoreElements()) {
                WfProcessTemplate template = (WfProcessTemplate) result.nextElement();
                if (template.isLatestIteration() && !WorkInProgressHelper.isWorkingCopy(template)
                        && (!onlyEnabled || template.isEnabled()))
                    templates.add(template);
            }
            WTContainer container = includeParents ? current.getContainer() : null;
            current = (container instanceof WTContained) ? ((WTContained) container).getContainerReference() : null;
        }
        return templates;
    }
}
