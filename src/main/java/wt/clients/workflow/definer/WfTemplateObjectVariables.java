package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfVariableInfo;

final class WfTemplateObjectVariables extends Panel {

    private final WfTemplateObjectEditor wfTemplateObjectEditor;
    private final Vector<WfVariableInfo> variables = new Vector<WfVariableInfo>();
    final List variableList = new List(8);
    final TextField nameTextField = new TextField(20);
    final TextField typeTextField = new TextField("java.lang.String", 30);
    final TextField defaultTextField = new TextField(20);
    final Checkbox requiredCheckbox = new Checkbox();
    final Button addButton = new Button();
    final Button removeButton = new Button();

    WfTemplateObjectVariables(WfTemplateObjectEditor wfTemplateObjectEditor) {
        this.wfTemplateObjectEditor = wfTemplateObjectEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new BorderLayout(5, 5));
        add(variableList, BorderLayout.CENTER);
        Panel fields = new Panel(new GridLayout(0, 2, 5, 2));
        fields.add(new Label(rb.getString("160")));
        fields.add(nameTextField);
        fields.add(new Label(rb.getString("354")));
        fields.add(typeTextField);
        fields.add(new Label(rb.getString("355")));
        fields.add(defaultTextField);
        requiredCheckbox.setLabel(rb.getString("96"));
        fields.add(requiredCheckbox);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        addButton.setLabel(rb.getString("203"));
        removeButton.setLabel(rb.getString("204"));
        buttons.add(addButton);
        buttons.add(removeButton);
        Panel south = new Panel(new BorderLayout());
        south.add(fields, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);
        variableList.addItemListener(e -> showSelected());
        addButton.addActionListener(e -> {
            try {
                addVariable();
            }
            catch (WTException ex) {
                Util.displayException(this, ex);
            }
        });
        removeButton.addActionListener(e -> removeVariable());
    }

    public void initialize() throws WTException {
        variables.clear();
        for (WfVariableInfo variable : wfTemplateObjectEditor.getContextSignature().getVariableList())
            variables.addElement(variable);
        refreshList();
        boolean editable = wfTemplateObjectEditor.isEditable();
        addButton.setEnabled(editable);
        removeButton.setEnabled(editable);
    }

    void save() throws WTException {
        ProcessDataInfo dataInfo = wfTemplateObjectEditor.getContextSignature();
        for (WfVariableInfo variable : dataInfo.getVariableList())
            if (!variables.contains(variable))
                dataInfo.removeVariableInfo(variable.getName());
        for (WfVariableInfo variable : variables)
            dataInfo.addVariableInfo(variable);
    }

    private void refreshList() {
        variableList.removeAll();
        for (WfVariableInfo variable : variables)
            variableList.add(variable.getName() + " (" + variable.getTypeName() + ")");
    }

    private void showSelected() {
        int index = variableList.getSelectedIndex();
        if (index < 0)
            return;
        WfVariableInfo variable = variables.elementAt(index);
        nameTextField.setText(variable.getName());
        typeTextField.setText(variable.getTypeName());
        defaultTextField.setText(variable.getDefaultValue() == null ? "" : variable.getDefaultValue().toString());
        requiredCheckbox.setState(variable.isRequired());
    }

    void addVariable() throws WTException {
        String name = nameTextField.getText().trim();
        if (name.length() == 0)
            throw new WTException("wt.clients.workflow.definer.DefinerRB", DefinerRB.REQUIRED_NAME, null);
        String typeName = typeTextField.getText().trim();
        Object defaultValue = null;
        String text = defaultTextField.getText();
        if (text.length() > 0) {
            try {
                defaultValue = Class.forName(typeName).getConstructor(String.class).newInstance(text);
            }
            catch (ReflectiveOperationException e) {
                throw new WTException(e);
            }
        }
        WfVariableInfo variable = WfVariableInfo.newWfVariableInfo();
        variable.setName(name);
        variable.setTypeName(typeName);
        variable.setDefaultValue(defaultValue);
        variable.setRequired(requiredCheckbox.getState());
        variable.setVisible(true);
        for (int i = 0; i < variables.size(); i++)
            if (variables.elementAt(i).getName().equals(name)) {
                variable.setVisible(variables.elementAt(i).isVisible());
                variable.setDestination(variables.elementAt(i).getDestination());
                variables.setElementAt(variable, i);
                refreshList();
                return;
            }
        variables.addElement(variable);
        refreshList();
    }

    private void removeVariable() {
        int index = variableList.getSelectedIndex();
        if (index >= 0) {
            variables.removeElementAt(index);
            refreshList();
        }
    }
}
