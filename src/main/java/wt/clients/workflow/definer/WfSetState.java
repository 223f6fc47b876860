package wt.clients.workflow.definer;

import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.ResourceBundle;

import wt.lifecycle.State;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfVariableInfo;

final class WfSetState extends Panel {

    private static final String STATE_VARIABLE = "aState";

    private final WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor;
    private final State[] states = State.getStateSet();
    final Label stateLabel = new Label();
    final Choice stateChoice = new Choice();

    WfSetState(WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor) {
        this.wfInternalMethodTemplateEditor = wfInternalMethodTemplateEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        stateLabel.setText(rb.getString("153") + rb.getString("4"));
        add(stateLabel);
        add(stateChoice);
    }

    void initializepanel() throws WTException {
        stateChoice.removeAll();
        for (State state : states)
            stateChoice.add(state.getDisplay(WTContext.getContext().getLocale()));
        WfVariableInfo info = wfInternalMethodTemplateEditor.getWfTemplate().getContextSignature().getVariableInfo(STATE_VARIABLE);
        for (int i = 0; info != null && i < states.length; i++)
            if (states[i].equals(info.getDefaultValue()))
                stateChoice.select(i);
        stateChoice.setEnabled(wfInternalMethodTemplateEditor.isEditable());
    }

    void save() throws WTException {
        ProcessDataInfo signature = wfInternalMethodTemplateEditor.getWfTemplate().getContextSignature();
        WfVariableInfo info = signature.getVariableInfo(STATE_VARIABLE);
        if (info == null) {
            info = WfVariableInfo.newWfVariableInfo();
            info.setName(STATE_VARIABLE);
            info.setTypeName(State.class.getName());
            info.setRequired(false);
            info.setVisible(false);
            info.setDestination(WfDestination.LOCAL);
            signature.addVariableInfo(info);
        }
        if (stateChoice.getSelectedIndex() >= 0)
            info.setDefaultValue(states[stateChoice.getSelectedIndex()]);
    }

    void cancel() throws WTException {
        initializepanel();
    }
}
