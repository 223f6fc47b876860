package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.util.Hashtable;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.engine.WfTransition;

final class WfTemplateObjectTransition extends Panel {

    private final WfTemplateObjectEditor wfTemplateObjectEditor;
    private final WfTransition[] transitions = WfTransition.getWfTransitionSet();
    private final Hashtable<WfTransition, String> conditions = new Hashtable<WfTransition, String>();
    private int shown = 0;
    final Choice transitionChoice = new Choice();
    final TextArea expressionTextArea = new TextArea(8, 50);

    WfTemplateObjectTransition(WfTemplateObjectEditor wfTemplateObjectEditor) {
        this.wfTemplateObjectEditor = wfTemplateObjectEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new BorderLayout(5, 5));
        Panel north = new Panel(new FlowLayout(FlowLayout.LEFT));
        north.add(new Label(rb.getString("88")));
        for (WfTransition transition : transitions)
            transitionChoice.add(transition.getDisplay(WTContext.getContext().getLocale()));
        north.add(transitionChoice);
        add(north, BorderLayout.NORTH);
        add(expressionTextArea, BorderLayout.CENTER);
        transitionChoice.addItemListener(e -> show(transitionChoice.getSelectedIndex()));
    }

    private void show(int index) {
        conditions.put(transitions[shown], expressionTextArea.getText());
        shown = index;
        String expression = conditions.get(transitions[index]);
        expressionTextArea.setText(expression == null ? "" : expression);
    }

    public void initialize() throws WTException {
        conditions.clear();
        for (WfTransition transition : transitions) {
            String expression = wfTemplateObjectEditor.getWfTemplate().getTransitionCondition(transition);
            conditions.put(transition, expression == null ? "" : expression);
        }
        shown = transitionChoice.getSelectedIndex() < 0 ? 0 : transitionChoice.getSelectedIndex();
        expressionTextArea.setText(transitions.length == 0 ? "" : conditions.get(transitions[shown]));
        expressionTextArea.setEditable(wfTemplateObjectEditor.isEditable());
    }

    void save() throws WTException {
        if (transitions.length > 0)
            conditions.put(transitions[shown], expressionTextArea.getText());
        for (WfTransition transition : transitions)
            wfTemplateObjectEditor.getWfTemplate().setTransitionCondition(transition, conditions.get(transition));
    }
}
