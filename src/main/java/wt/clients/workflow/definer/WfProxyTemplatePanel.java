package wt.clients.workflow.definer;

import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;

final class WfProxyTemplatePanel extends WfTemplateObjectPanel {

    WfAssignedActivityResourcePool wfAssignedActivityResourcePool;
    WfProxyTemplateRoleSetup wfProxyTemplateRoleSetup;

    WfProxyTemplatePanel(WfProxyTemplateEditor wfProxyTemplateEditor) {
        super(wfProxyTemplateEditor);
    }

    protected void addTabs() {
        ResourceBundle resources = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        wfTemplateObjectIdentity = new WfTemplateObjectIdentity(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("84"), true, wfTemplateObjectIdentity);
        wfAssignedActivityResourcePool = new WfAssignedActivityResourcePool(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("365"), true, wfAssignedActivityResourcePool);
        wfProxyTemplateRoleSetup = new WfProxyTemplateRoleSetup(wfNodeTemplateEditor, null, wfAssignedActivityResourcePool);
        propertiesTabPanel.addTabPanel(resources.getString("362"), true, wfProxyTemplateRoleSetup);
        wfTemplateObjectTiming = new WfTemplateObjectTiming(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("164"), true, wfTemplateObjectTiming);
        wfTemplateObjectVariables = new WfTemplateObjectVariables(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("85"), true, wfTemplateObjectVariables);
        wfTemplateObjectTransition = new WfTemplateObjectTransition(wfNodeTemplateEditor);
        propertiesTabPanel.addTabPanel(resources.getString("86"), true, wfTemplateObjectTransition);
    }

    protected void initialize() throws WTException {
        super.initialize();
        wfAssignedActivityResourcePool.setPoolMap(wfNodeTemplateEditor.getContextSignature().getResourcePool());
        wfAssignedActivityResourcePool.initialize();
        wfProxyTemplateRoleSetup.initialize();
    }

    protected void save() throws WTException {
        super.save();
        wfProxyTemplateRoleSetup.save();
    }

    protected void cancel() throws WTException {
        super.cancel();
        wfAssignedActivityResourcePool.initialize();
        wfProxyTemplateRoleSetup.initialize();
    }
}
