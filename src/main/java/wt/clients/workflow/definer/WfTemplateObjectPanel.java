package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Panel;

import symantec.itools.awt.TabPanel;
import wt.util.WTException;

abstract class WfTemplateObjectPanel extends Panel {

    protected WfTemplateObjectEditor wfNodeTemplateEditor;
    protected TabPanel propertiesTabPanel;
    protected WfTemplateObjectIdentity wfTemplateObjectIdentity;
    protected WfTemplateObjectTiming wfTemplateObjectTiming;
    protected WfTemplateObjectVariables wfTemplateObjectVariables;
    protected WfTemplateObjectEvents wfTemplateObjectEvents;
    protected WfTemplateObjectTransition wfTemplateObjectTransition;
    protected WfConfiguration wfConfig;

    WfTemplateObjectPanel(WfTemplateObjectEditor wfNodeTemplateEditor) {
        this.wfNodeTemplateEditor = wfNodeTemplateEditor;
        setLayout(new BorderLayout());
        propertiesTabPanel = new TabPanel();
        add(propertiesTabPanel, BorderLayout.CENTER);
        addTabs();
    }

    protected abstract void addTabs();

    protected void initialize() throws WTException {
        initializeTabs();
    }

    protected void save() throws WTException {
        if (wfTemplateObjectIdentity != null)
            wfTemplateObjectIdentity.save();
        if (wfTemplateObjectTiming != null)
            wfTemplateObjectTiming.save();
        if (wfTemplateObjectVariables != null)
            wfTemplateObjectVariables.save();
        if (wfTemplateObjectEvents != null)
            wfTemplateObjectEvents.save();
        if (wfTemplateObjectTransition != null)
            wfTemplateObjectTransition.save();
        if (wfConfig != null)
            wfConfig.save();
    }

    protected void cancel() throws WTException {
        initializeTabs();
    }

    private void initializeTabs() throws WTException {
        if (wfTemplateObjectIdentity != null)
            wfTemplateObjectIdentity.initialize();
        if (wfTemplateObjectTiming != null)
            wfTemplateObjectTiming.initialize();
        if (wfTemplateObjectVariables != null)
            wfTemplateObjectVariables.initialize();
        if (wfTemplateObjectEvents != null)
            wfTemplateObjectEvents.initialize();
        if (wfTemplateObjectTransition != null)
            wfTemplateObjectTransition.initialize();
        if (wfConfig != null)
            wfConfig.initialize();
    }

    public String getHelpTag() {
        return "WorkflowHelp";
    }
}
