package wt.clients.workflow.definer;

import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessCategory;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;

final class WfTemplateObjectIdentity extends Panel {

    private final WfTemplateObjectEditor wfTemplateObjectEditor;
    private final ProcessCategory[] categories = ProcessCategory.getProcessCategorySet();
    final TextField nameTextField = new TextField(40);
    final Choice categoryChoice = new Choice();
    final TextArea descriptionTextArea = new TextArea(5, 40);

    WfTemplateObjectIdentity(WfTemplateObjectEditor wfTemplateObjectEditor) {
        this.wfTemplateObjectEditor = wfTemplateObjectEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new GridBagLayout());
        addRow(0, rb.getString("160"), nameTextField);
        if (wfTemplateObjectEditor.getWfTemplate() instanceof WfProcessTemplate) {
            for (ProcessCategory category : categories)
                categoryChoice.add(category.getDisplay(WTContext.getContext().getLocale()));
            addRow(1, rb.getString("161"), categoryChoice);
        }
        addRow(2, rb.getString("174"), descriptionTextArea);
    }

    private void addRow(int row, String label, java.awt.Component field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.insets = new Insets(5, 5, 0, 5);
        add(new Label(label), gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(field, gbc);
    }

    public void initialize() throws WTException {
        WfTemplateObject template = wfTemplateObjectEditor.getWfTemplate();
        nameTextField.setText(template.getName() == null ? "" : template.getName());
        descriptionTextArea.setText(template.getDescription() == null ? "" : template.getDescription());
        boolean process = template instanceof WfProcessTemplate;
        if (process) {
            for (int i = 0; i < categories.length; i++)
                if (categories[i] == ((WfProcessTemplate) template).getCategory())
                    categoryChoice.select(i);
        }
        nameTextField.setEditable(wfTemplateObjectEditor.isEditable() && !process);
        descriptionTextArea.setEditable(wfTemplateObjectEditor.isEditable());
        categoryChoice.setEnabled(wfTemplateObjectEditor.isEditable());
    }

    void save() throws WTException {
        WfTemplateObject template = wfTemplateObjectEditor.getWfTemplate();
        String name = nameTextField.getText().trim();
        if (name.length() == 0)
            throw new WTException("wt.clients.workflow.definer.DefinerRB", DefinerRB.REQUIRED_NAME, null);
        try {
            if (!(template instanceof WfProcessTemplate)) {
                template.setName(name);
                wfTemplateObjectEditor.setName(name);
            }
            else
                ((WfProcessTemplate) template).setCategory(categories[categoryChoice.getSelectedIndex()]);
            template.setDescription(descriptionTextArea.getText());
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
