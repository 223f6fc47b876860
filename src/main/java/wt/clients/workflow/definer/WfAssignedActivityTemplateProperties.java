package wt.clients.workflow.definer;

import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;

final class WfAssignedActivityTemplateProperties extends WfTemplateObjectPanel {

    WfAssignedActivityTemplateTask wfAssignedActivityTemplateTask;
    WfAssignedActivityTemplateParticipants wfAssignedActivityTemplateParticipants;
    WfAssignedActivityResourcePool wfAssignedActivityResourcePool;
    WfAssignedActivityRoleSetup wfAssignedActivityRoleSetup;

    WfAssignedActivityTemplateProperties(WfAssignedActivityTemplateEditor wfNodeTemplateEditor) {
        super(wfNodeTemplateEditor);
    }

    protected void addTabs() {
        ResourceBundle resources = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        wfTemplateObjectIdentity = new WfTemplateObjectIdentity(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("84"), true, wfTemplateObjectIdentity);
        wfAssignedActivityTemplateTask = new WfAssignedActivityTemplateTask((WfAssignedActivityTemplateEditor) wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("314"), true, wfAssignedActivityTemplateTask);
        wfAssignedActivityTemplateParticipants = new WfAssignedActivityTemplateParticipants((WfAssignedActivityTemplateEditor) wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("219"), true, wfAssignedActivityTemplateParticipants);
        wfAssignedActivityResourcePool = new WfAssignedActivityResourcePool(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("365"), true, wfAssignedActivityResourcePool);
        wfAssignedActivityRoleSetup = new WfAssignedActivityRoleSetup(wfNodeTemplateEditor, wfAssignedActivityTemplateParticipants,
                wfAssignedActivityResourcePool);
        propertiesTabPanel.addTabPanel(resources.getString("362"), true, wfAssignedActivityRoleSetup);
        wfTemplateObjectTiming = new WfTemplateObjectTiming(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("164"), true, wfTemplateObjectTiming);
        wfTemplateObjectVariables = new WfTemplateObjectVariables(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("85"), true, wfTemplateObjectVariables);
        wfTemplateObjectTransition = new WfTemplateObjectTransition(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("86"), true, wfTemplateObjectTransition);
    }

    protected void initialize() throws WTException {
        super.initialize();
        wfAssignedActivityTemplateTask.initialize();
        wfAssignedActivityTemplateParticipants.initialize();
        wfAssignedActivityResourcePool.initialize();
        wfAssignedActivityRoleSetup.initialize();
    }

    protected void save() throws WTException {
        super.save();
        wfAssignedActivityTemplateTask.save();
        wfAssignedActivityTemplateParticipants.save();
        wfAssignedActivityRoleSetup.save();
    }

    protected void cancel() throws WTException {
        super.cancel();
        wfAssignedActivityTemplateTask.initialize();
        wfAssignedActivityTemplateParticipants.initialize();
        wfAssignedActivityResourcePool.initialize();
        wfAssignedActivityRoleSetup.initialize();
    }
}
