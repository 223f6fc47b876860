package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import wt.clients.gui.OkCancelDialog;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.workflow.definer.ProcessCategory;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;

public class ProcessNavigatorFrame extends Frame
{
    private static final String SYSTEM_CABINET = "/System";

    private final ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
    private final WTContainerRef context;
    private WfProcessTemplate template;
    private final boolean editable;
    private final ProcessCategory[] categories = ProcessCategory.getProcessCategorySet();
    private boolean dirty;

    final TextField nameTextField = new TextField(40);
    final Choice categoryChoice = new Choice();
    final TextArea descriptionTextArea = new TextArea(5, 40);
    final Button saveButton = new Button();
    final Button closeButton = new Button();

    public ProcessNavigatorFrame(WfProcessTemplate template, WTContainerRef context, boolean editable)
    {
        this.template = template;
        this.context = context;
        this.editable = editable;
        setTitle(rb.getString("5") + ((template == null) ? "" : " - " + template.getName()));
        setLayout(new BorderLayout(5, 5));
        Panel fields = new Panel(new GridBagLayout());
        addRow(fields, 0, rb.getString("311"), nameTextField);
        addRow(fields, 1, rb.getString("312"), categoryChoice);
        addRow(fields, 2, rb.getString("313"), descriptionTextArea);
        add(fields, BorderLayout.CENTER);
        for (ProcessCategory category : categories)
            categoryChoice.add(category.getDisplay(WTContext.getContext().getLocale()));
        if (template != null) {
            nameTextField.setText(template.getName());
            descriptionTextArea.setText(template.getDescription() == null ? "" : template.getDescription());
            for (int i = 0; i < categories.length; i++)
                if (categories[i] == template.getCategory())
                    categoryChoice.select(i);
        }
        nameTextField.setEditable(editable && template == null);
        descriptionTextArea.setEditable(editable);
        categoryChoice.setEnabled(editable);
        TextListener changed = e -> dirty = true;
        nameTextField.addTextListener(changed);
        descriptionTextArea.addTextListener(changed);
        categoryChoice.addItemListener(e -> dirty = true);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        saveButton.setLabel(rb.getString("1"));
        closeButton.setLabel(rb.getString("148"));
        saveButton.setVisible(editable);
        saveButton.addActionListener(e -> {
            try {
                save();
            }
            catch (WTException ex) {
                Util.displayException(this, ex);
            }
        });
        closeButton.addActionListener(e -> exitPrompting());
        buttons.add(saveButton);
        buttons.add(closeButton);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exitPrompting();
            }
        });
        pack();
    }

    private static void addRow(Panel panel, int row, String label, java.awt.Component field)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.insets = new Insets(5, 5, 0, 5);
        panel.add(new Label(label), gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(field, gbc);
    }

    public WfProcessTemplate getTemplate()
    {
        return template;
    }

    void save() throws WTException
    {
        String name = nameTextField.getText().trim();
        if (name.length() == 0)
            throw new WTException("wt.clients.workflow.definer.DefinerRB", "124", null);
        boolean created = template == null;
        try {
            if (created) {
                if (WfDefinerHelper.service.getProcessDefinition(name, context, false) != null)
                    throw new WTException("wt.clients.workflow.definer.DefinerRB", "259", null);
                WfProcessTemplateMaster master = new WfProcessTemplateMaster();
                master.setName(name);
                master.setContainerReference(context);
                template = new WfProcessTemplate();
                template.setMaster(master);
                template.setIterationInfo(IterationInfo.newIterationInfo());
                template.setContainerReference(context);
                FolderHelper.assignLocation(template, SYSTEM_CABINET, context);
            }
            template.setDescription(descriptionTextArea.getText());
            template.setCategory(categories[categoryChoice.getSelectedIndex()]);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        template = (WfProcessTemplate) (created ? PersistenceHelper.manager.store(template) : PersistenceHelper.manager.modify(template));
        dirty = false;
        setTitle(rb.getString("5") + " - " + template.getName());
        nameTextField.setEditable(false);
        RefreshService.getRefreshService().dispatchRefresh(new RefreshEvent(this, created ? 0 : 1, template));
    }

    public void exitPrompting()
    {
        if (editable && dirty) {
            OkCancelDialog dialog = new OkCancelDialog(this, true, rb.getString("119"));
            dialog.setVisible(true);
            if (dialog.getAction() == OkCancelDialog.OK) {
                try {
                    save();
                }
                catch (WTException e) {
                    Util.displayException(this, e);
                    return;
                }
            }
        }
        dispose();
    }
}
