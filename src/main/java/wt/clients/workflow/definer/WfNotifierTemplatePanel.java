package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;

final class WfNotifierTemplatePanel extends WfInternalMethodTemplatePanel {

    WfNotifierMessage wfNotifierMessage;
    WfNotifierRecipients wfNotifierRecipients;

    WfNotifierTemplatePanel(WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor) {
        super(wfInternalMethodTemplateEditor);
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        removeAll();
        setLayout(new BorderLayout());
        add(propertiesTabPanel, BorderLayout.CENTER);
        wfTemplateObjectIdentity = new WfTemplateObjectIdentity(wfInternalMethodTemplateEditor);
        propertiesTabPanel.addTabPanel(rb.getString("84"), true, wfTemplateObjectIdentity);
        wfNotifierMessage = new WfNotifierMessage(wfInternalMethodTemplateEditor);
        propertiesTabPanel.addTabPanel(rb.getString("77"), true, wfNotifierMessage);
        wfNotifierRecipients = new WfNotifierRecipients(wfInternalMethodTemplateEditor);
        propertiesTabPanel.addTabPanel(rb.getString("106"), true, wfNotifierRecipients);
    }

    protected void initialize() throws WTException {
        wfTemplateObjectIdentity.initialize();
        wfNotifierMessage.initialize();
        wfNotifierRecipients.initialize();
    }

    protected void save() throws WTException {
        wfTemplateObjectIdentity.save();
        wfNotifierMessage.save();
        wfNotifierRecipients.save();
        wfNodeTemplateEditor.replaceWfTemplate();
    }

    protected void cancel() throws WTException {
        initialize();
    }
}
