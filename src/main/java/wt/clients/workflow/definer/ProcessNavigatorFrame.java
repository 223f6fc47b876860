package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import wt.clients.gui.OkCancelDialog;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.container.batch.Assertion;
import wt.container.batch.RemoveAssertion;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.ProcessCategory;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfAdHocActivityTemplate;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessDefinition;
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
    private final java.util.List<WfNodeTemplate> nodes = new java.util.ArrayList<WfNodeTemplate>();
    private final java.util.List<NodeTemplateLink> links = new java.util.ArrayList<NodeTemplateLink>();

    final TextField nameTextField = new TextField(40);
    final Choice categoryChoice = new Choice();
    final TextArea descriptionTextArea = new TextArea(5, 40);
    final Button saveButton = new Button();
    final Button closeButton = new Button();
    final Button propertiesButton = new Button();
    final List nodeList = new List(5);
    final Choice nodeTypeChoice = new Choice();
    final TextField nodeNameTextField = new TextField(20);
    final Button addNodeButton = new Button();
    final List linkList = new List(5);
    final Choice fromChoice = new Choice();
    final Choice toChoice = new Choice();
    final Button linkButton = new Button();
    final Button removeLinkButton = new Button();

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
        addRow(fields, 3, rb.getString("314"), nodeList);
        for (String type : new String[] { rb.getString("420"), rb.getString("149"), rb.getString("69"), rb.getString("421") })
            nodeTypeChoice.add(type);
        addNodeButton.setLabel(rb.getString("203"));
        addNodeButton.addActionListener(e -> {
            try {
                addNode(nodeTypeChoice.getSelectedIndex(), nodeNameTextField.getText().trim());
            }
            catch (WTException ex) {
                Util.displayException(this, ex);
            }
        });
        addRow(fields, 4, rb.getString("244"), row(nodeTypeChoice, nodeNameTextField, addNodeButton));
        addRow(fields, 5, rb.getString("425"), linkList);
        linkButton.setLabel(rb.getString("424"));
        linkButton.addActionListener(e -> {
            try {
                link(fromChoice.getSelectedIndex(), toChoice.getSelectedIndex());
            }
            catch (WTException ex) {
                Util.displayException(this, ex);
            }
        });
        removeLinkButton.setLabel(rb.getString("204"));
        removeLinkButton.addActionListener(e -> {
            try {
                removeLink(linkList.getSelectedIndex());
            }
            catch (WTException ex) {
                Util.displayException(this, ex);
            }
        });
        addRow(fields, 6, "", row(fromChoice, toChoice, linkButton, removeLinkButton));
        nodeList.addActionListener(e -> {
            try {
                showNodeProperties(nodeList.getSelectedIndex());
            }
            catch (WTException ex) {
                Util.displayException(this, ex);
            }
        });
        add(fields, BorderLayout.CENTER);
        for (ProcessCategory category : categories)
            categoryChoice.add(category.getDisplay(WTContext.getContext().getLocale()));
        if (template != null) {
            nameTextField.setText(template.getName());
            descriptionTextArea.setText(template.getDescription() == null ? "" : template.getDescription());
            for (int i = 0; i < categories.length; i++)
                if (categories[i] == template.getCategory())
                    categoryChoice.select(i);
            try {
                QuerySpec spec = new QuerySpec(WfNodeTemplate.class);
                spec.appendWhere(new SearchCondition(WfNodeTemplate.class, "parentTemplate.key.id", SearchCondition.EQUAL,
                        Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
                for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();) {
                    WfNodeTemplate node = (WfNodeTemplate) result.nextElement();
                    if (node instanceof WfAssignedActivityTemplate || node instanceof WfBlockTemplate || node instanceof WfInternalMethodTemplate
                            || node instanceof WfProxyTemplate) {
                        nodes.add(node);
                        nodeList.add(node.getName());
                    }
                }
            }
            catch (WTException e) {
                Util.displayException(this, e);
            }
            try {
                QuerySpec spec = new QuerySpec(NodeTemplateLink.class);
                spec.appendWhere(new SearchCondition(NodeTemplateLink.class, "parentTemplate.key.id", SearchCondition.EQUAL,
                        Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
                for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();) {
                    links.add((NodeTemplateLink) result.nextElement());
                    linkList.add(linkName(links.get(links.size() - 1)));
                }
            }
            catch (WTException e) {
                Util.displayException(this, e);
            }
        }
        refreshChoices();
        addNodeButton.setEnabled(editable);
        linkButton.setEnabled(editable);
        removeLinkButton.setEnabled(editable);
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
        propertiesButton.setLabel(rb.getString("32"));
        propertiesButton.setEnabled(template != null);
        propertiesButton.addActionListener(e -> {
            try {
                showProperties();
            }
            catch (WTException ex) {
                Util.displayException(this, ex);
            }
        });
        buttons.add(propertiesButton);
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

    private static Panel row(java.awt.Component... components)
    {
        Panel row = new Panel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        for (java.awt.Component component : components)
            row.add(component);
        return row;
    }

    private void refreshChoices()
    {
        fromChoice.removeAll();
        toChoice.removeAll();
        fromChoice.add(rb.getString("422"));
        for (WfNodeTemplate node : nodes) {
            fromChoice.add(node.getName());
            toChoice.add(node.getName());
        }
        toChoice.add(rb.getString("423"));
        validate();
    }

    private String nodeName(ObjectReference reference)
    {
        long id = reference.getKey().getId();
        if (id == PersistenceHelper.getObjectIdentifier(template).getId())
            return null;
        for (WfNodeTemplate node : nodes)
            if (PersistenceHelper.getObjectIdentifier(node).getId() == id)
                return node.getName();
        return "";
    }

    private String linkName(NodeTemplateLink link)
    {
        String from = nodeName(link.getRoleAObjectRef());
        String to = nodeName(link.getRoleBObjectRef());
        return (from == null ? rb.getString("422") : from) + " -> " + (to == null ? rb.getString("423") : to);
    }

    WfNodeTemplate addNode(int type, String name) throws WTException
    {
        if (template == null || dirty)
            save();
        WfNodeTemplate node;
        if (type == 0) {
            WfAssignedActivityTemplate activity = new WfAssignedActivityTemplate();
            try {
                activity.setContainerReference(context);
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            node = activity;
        }
        else if (type == 3) {
            WfProcessDefinition definition = WfDefinerHelper.service.getProcessDefinition(name, context);
            if (definition == null)
                throw new WTException("wt.clients.workflow.definer.DefinerRB", DefinerRB.NO_SUB_PROCESS, new Object[] { name });
            node = WfProxyTemplate.newWfProxyTemplate(context);
            ((WfProxyTemplate) node).setDefinitionReference(ObjectReference.newObjectReference(definition));
        }
        else {
            WfInternalMethodTemplateEditor editor = new WfInternalMethodTemplateEditor();
            editor.setSubtype(type == 1 ? WfInternalMethodTemplateEditor.ROBOT : WfInternalMethodTemplateEditor.NOTIFY);
            editor.setName(name);
            node = editor.newWfTemplate();
        }
        node.setName(name.length() == 0 ? nodeTypeChoice.getItem(type) + " " + (nodes.size() + 1) : name);
        try {
            node.setParentTemplate(ObjectReference.newObjectReference(template));
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        node = (WfNodeTemplate) PersistenceHelper.manager.store(node);
        if (!(node instanceof WfAssignedActivityTemplate))
            PersistenceHelper.manager.store(ProcessStepTemplateLink.newProcessStepTemplateLink(template, node));
        nodes.add(node);
        nodeList.add(node.getName());
        nodeNameTextField.setText("");
        refreshChoices();
        return node;
    }

    void link(int from, int to) throws WTException
    {
        if (template == null || dirty)
            save();
        NodeTemplateLink link = new NodeTemplateLink();
        try {
            link.setParentTemplate(ObjectReference.newObjectReference(template));
            link.setRoleAObject(from == 0 ? template : nodes.get(from - 1));
            link.setRoleBObject(to == nodes.size() ? template : nodes.get(to));
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        links.add((NodeTemplateLink) PersistenceHelper.manager.store(link));
        linkList.add(linkName(link));
    }

    void removeLink(int index) throws WTException
    {
        if (index < 0)
            return;
        PersistenceHelper.manager.delete(links.remove(index));
        linkList.remove(index);
    }

    public WfProcessTemplate getTemplate()
    {
        return template;
    }

    void save() throws WTException
    {
        String name = nameTextField.getText().trim();
        if (name.length() == 0)
            throw new WTException("wt.clients.workflow.definer.DefinerRB", DefinerRB.REQUIRED_NAME, null);
        boolean created = template == null;
        try {
            if (created) {
                if (WfDefinerHelper.service.getProcessDefinition(name, context, false) != null)
                    throw new WTException("wt.clients.workflow.definer.DefinerRB", DefinerRB.ALREADY_EXISTS, null);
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
        propertiesButton.setEnabled(true);
        RefreshService.getRefreshService().dispatchRefresh(new RefreshEvent(this, created ? 0 : 1, template));
    }

    PropertiesDialog showProperties() throws WTException
    {
        WfProcessTemplateEditor editor = new WfProcessTemplateEditor();
        editor.populateWfTemplate(template);
        editor.setEditable(editable);
        PropertiesDialog dialog = new PropertiesDialog((WfTemplateObjectPanel) editor.getComponent(), null);
        dialog.setVisible(true);
        return dialog;
    }

    PropertiesDialog showNodeProperties(int index) throws WTException
    {
        WfNodeTemplate node = nodes.get(index);
        WfProcessTemplateEditor processEditor = new WfProcessTemplateEditor();
        processEditor.populateWfTemplate(template);
        processEditor.setEditable(editable);
        for (WfNodeTemplate each : nodes)
            processEditor.getBatchContainer().populate(each);
        WfTemplateObjectEditor editor;
        if (node instanceof WfInternalMethodTemplate)
            editor = new WfInternalMethodTemplateEditor();
        else if (node instanceof WfProxyTemplate)
            editor = new WfProxyTemplateEditor();
        else if (node instanceof WfAdHocActivityTemplate)
            editor = new WfAdHocActivityTemplateEditor();
        else if (node instanceof WfAssignedActivityTemplate)
            editor = new WfAssignedActivityTemplateEditor();
        else
            editor = new WfBlockTemplateEditor();
        editor.populateWfTemplate(node, processEditor);
        PropertiesDialog dialog = new PropertiesDialog((WfTemplateObjectPanel) editor.getComponent(), node);
        dialog.setVisible(true);
        return dialog;
    }

    final class PropertiesDialog extends Dialog
    {
        final WfTemplateObjectPanel properties;
        private final WfNodeTemplate node;

        PropertiesDialog(WfTemplateObjectPanel properties, WfNodeTemplate node) throws WTException
        {
            super(ProcessNavigatorFrame.this, rb.getString("55") + " - " + (node == null ? template : node).getName(), false);
            this.properties = properties;
            this.node = node;
            properties.initialize();
            add(properties, BorderLayout.CENTER);
            Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
            Button okButton = new Button(rb.getString("0"));
            Button cancelButton = new Button(rb.getString("16"));
            okButton.setVisible(editable);
            okButton.addActionListener(e -> {
                try {
                    ok();
                }
                catch (WTException ex) {
                    Util.displayException(this, ex);
                }
            });
            cancelButton.addActionListener(e -> {
                try {
                    properties.cancel();
                }
                catch (WTException ex) {
                    Util.displayException(this, ex);
                }
                dispose();
            });
            buttons.add(okButton);
            buttons.add(cancelButton);
            add(buttons, BorderLayout.SOUTH);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            pack();
        }

        void ok() throws WTException
        {
            properties.save();
            if (node != null) {
                for (Enumeration e = properties.wfNodeTemplateEditor.getTransactionContainer().getAssertions(); e.hasMoreElements();) {
                    Assertion assertion = (Assertion) e.nextElement();
                    Object target = assertion.getTarget();
                    if (target == node || !(target instanceof Persistable))
                        continue;
                    if (!(assertion instanceof RemoveAssertion))
                        PersistenceHelper.manager.save((Persistable) target);
                    else if (PersistenceHelper.isPersistent((Persistable) target))
                        PersistenceHelper.manager.delete((Persistable) target);
                }
                properties.wfNodeTemplateEditor.getTransactionContainer().clearAll();
                int index = nodes.indexOf(node);
                nodes.set(index, (WfNodeTemplate) PersistenceHelper.manager.modify(node));
                nodeList.replaceItem(nodes.get(index).getName(), index);
                refreshChoices();
                for (int i = 0; i < links.size(); i++)
                    linkList.replaceItem(linkName(links.get(i)), i);
            }
            descriptionTextArea.setText(template.getDescription() == null ? "" : template.getDescription());
            for (int i = 0; i < categories.length; i++)
                if (categories[i] == template.getCategory())
                    categoryChoice.select(i);
            dirty = true;
            dispose();
        }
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
