package wt.lifecycle;

import java.util.ArrayList;
import java.util.Vector;

import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.util.WTException;
import wt.workflow.engine.WfState;

@RemoteInterface
public interface LifeCycleService {

    public LifeCycleTemplate getLifeCycleTemplate(String name) throws WTException;

    public LifeCycleTemplate getLifeCycleTemplate(String name, WTContainerRef context) throws WTException;

    public LifeCycleTemplate getLatestIteration(LifeCycleTemplateMaster master) throws WTException;

    public LifeCycleTemplateReference getLifeCycleTemplateReference(String name, WTContainerRef context) throws WTException;

    public LifeCycleManaged setLifeCycleState(LifeCycleManaged object, State state) throws WTException;

    public LifeCycleManaged setLifeCycleState(LifeCycleManaged object, State state, boolean terminateRunningProcesses) throws WTException;

    public LifeCycleManaged reassign(LifeCycleManaged object, LifeCycleTemplateReference lctRef) throws WTException;

    public WTList reassign(WTList objects, LifeCycleTemplateReference lctRef, WTContainerRef context, State state) throws WTException;

    public Vector getPhaseTemplates(LifeCycleTemplate template) throws WTException;

    public Vector findStates(LifeCycleTemplate template) throws WTException;

    public Vector findAllTemplates() throws WTException;

    public Vector findAllTemplates(WTContainerRef context, boolean enabledOnly, boolean includeAncestors) throws WTException;

    public Vector findCandidateTemplates(Class contextClass) throws WTException;

    public void setEnabled(LifeCycleTemplate template, boolean enabled) throws WTException;

    public void setRouting(LifeCycleTemplate template, boolean routing) throws WTException;

    public TransactionResult saveLifeCycleTemplate(TransactionContainer transaction) throws WTException;

    public LifeCycleTemplate copyTemplate(LifeCycleTemplate template, String name, String folderPath, WTContainerRef context) throws WTException;

    public boolean canCreateLifeCycleTemplate(WTUser user, WTContainerRef context) throws WTException;

    public QueryResult getHistory(LifeCycleManaged object) throws WTException;

    public Vector getSignatures(LifeCycleHistory history) throws WTException;

    public ArrayList getCriterion(LifeCycleHistory history) throws WTException;

    public ObjectReference getCurrentWorkflow(LifeCycleManaged object) throws WTException;

    public Vector findAssociatedProcesses(LifeCycleManaged object, WfState state) throws WTException;

    public void createDefaultTransitions(WTCollection templates, boolean replace) throws WTException;
}
