package wt.workflow.definer;

import java.util.List;
import java.util.Vector;

import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.util.WTException;

@RemoteInterface
public interface WfDefinerService {

    public void setEnabled(WfProcessTemplateMaster master, boolean enabled) throws WTException;

    public void setEnabled(WfProcessTemplateMaster master, boolean enabled, boolean allIterations) throws WTException;

    public QueryResult getAllTemplates(WTContainerRef containerRef, boolean includeParents) throws WTException;

    public QueryResult getEnabledTemplates(WTContainerRef containerRef) throws WTException;

    public List getSelectedTemplates(String whereClause) throws WTException;

    public WfProcessDefinition getProcessDefinition(String name, WTContainerRef containerRef) throws WTException;

    public WfProcessTemplate getProcessDefinition(String name, WTContainerRef containerRef, boolean includeParents) throws WTException;

    public WfProcessTemplate getLatestIteration(WfProcessTemplateMaster master) throws WTException;

    public WfTemplateObject copyTemplateObject(WfProcessTemplate template, String name, WTContainerRef containerRef) throws WTException;

    public boolean canCreateWorkflowTemplate(WTUser user, WTContainerRef containerRef) throws WTException;

    public ProcessStepTemplateLink getProcessStepTemplateLink(WfTemplateObject step) throws WTException;

    public Vector getNotificationHTMLTemplates() throws WTException;
}
