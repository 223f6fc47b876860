package wt.clients.workflow.definer;

import java.awt.Checkbox;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;

final class WfConfiguration extends Panel {

    static final String[] OPTIONS = { "recordReassignment", "recordVoting", "ignoreUnresolvedRole", "dedicatedQueue", "recordData" };
    private static final String[] LABELS = { "274", "275", "276", "277", "280" };

    private final WfTemplateObjectEditor wfTemplateObjectEditor;
    final Checkbox[] optionCheckboxes = new Checkbox[OPTIONS.length];

    WfConfiguration(WfTemplateObjectEditor wfTemplateObjectEditor) {
        this.wfTemplateObjectEditor = wfTemplateObjectEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new GridLayout(0, 1));
        add(new Label(rb.getString("278")));
        for (int i = 0; i < OPTIONS.length; i++) {
            optionCheckboxes[i] = new Checkbox(rb.getString(LABELS[i]));
            add(optionCheckboxes[i]);
        }
    }

    public void initialize() throws WTException {
        for (int i = 0; i < OPTIONS.length; i++) {
            optionCheckboxes[i].setState(wfTemplateObjectEditor.getWfTemplate().isExecutionOption(OPTIONS[i]));
            optionCheckboxes[i].setEnabled(wfTemplateObjectEditor.isEditable());
        }
    }

    void save() throws WTException {
        for (int i = 0; i < OPTIONS.length; i++)
            wfTemplateObjectEditor.getWfTemplate().setExecutionOption(OPTIONS[i], optionCheckboxes[i].getState());
    }
}
