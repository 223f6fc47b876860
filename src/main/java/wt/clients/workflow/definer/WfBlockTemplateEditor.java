package wt.clients.workflow.definer;

import java.awt.Component;
import java.util.ResourceBundle;

import wt.util.WTContext;

public class WfBlockTemplateEditor extends WfContainerTemplateEditor {

    public Component getComponent() {
        if (super.getComponent() == null)
            setComponent(new WfTemplateObjectPanel(this) {
                protected void addTabs() {
                    ResourceBundle resources = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
                    wfTemplateObjectIdentity = new WfTemplateObjectIdentity(wfNodeTemplateEditor);
                    propertiesTabPanel.addTabPanel(resources.getString("84"), true, wfTemplateObjectIdentity);
                    wfTemplateObjectTiming = new WfTemplateObjectTiming(wfNodeTemplateEditor);
                    propertiesTabPanel.addTabPanel(resources.getString("164"), true, wfTemplateObjectTiming);
                    wfTemplateObjectVariables = new WfTemplateObjectVariables(wfNodeTemplateEditor);
                    propertiesTabPanel.addTabPanel(resources.getString("85"), true, wfTemplateObjectVariables);
                    wfTemplateObjectTransition = new WfTemplateObjectTransition(wfNodeTemplateEditor);
                    propertiesTabPanel.addTabPanel(resources.getString("86"), true, wfTemplateObjectTransition);
                }
            });
        return super.getComponent();
    }
}
