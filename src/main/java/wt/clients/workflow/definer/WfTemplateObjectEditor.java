package wt.clients.workflow.definer;

import java.awt.Component;
import java.util.Hashtable;

import wt.container.batch.BatchContainerFactory;
import wt.container.batch.TransactionContainer;
import wt.container.batch.impl.GeneralBatchContainerImpl;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;

public abstract class WfTemplateObjectEditor {

    protected WfNodeTemplate node;
    protected String name;
    protected String subtype = "";
    protected WfContainerTemplateEditor container;
    private TransactionContainer transaction = BatchContainerFactory.instantiateTransactionContainer();
    protected GeneralBatchContainerImpl batch = (GeneralBatchContainerImpl) BatchContainerFactory.instantiateGeneralBatchContainer(transaction, "main");
    protected int refreshType;
    protected WTContainerRef context_ref;
    protected ProcessStepTemplateLink processLink;
    private String iconName;
    private boolean editable = true;
    private Component component;

    public WfNodeTemplate getWfTemplate() {
        return node;
    }

    public void setWfTemplate(WfNodeTemplate node) {
        this.node = node;
    }

    public WfNodeTemplate newWfTemplate() {
        getBatchContainer().add(node);
        refreshType = 0;
        return node;
    }

    public void populateWfTemplate(WfNodeTemplate node) {
        this.node = node;
        name = node.getName();
        getBatchContainer().populate(node);
        refreshType = -100;
    }

    public void populateWfTemplate(WfNodeTemplate node, WfContainerTemplateEditor container) {
        join(container);
        populateWfTemplate(node);
        setEditable(container.isEditable());
    }

    public void replaceWfTemplate() {
        getBatchContainer().replace(node);
    }

    public void deleteWfTemplate() {
        getBatchContainer().remove(node);
        if (processLink != null)
            getBatchContainer().remove(processLink);
    }

    public void saveWfTemplate() throws WTException {
        replaceWfTemplate();
    }

    public void pasteCopyMap(Hashtable table, WfContainerTemplateEditor container) throws WTException {
        join(container);
        node = (WfNodeTemplate) table.get("template");
        name = node.getName();
        newWfTemplate();
    }

    private void join(WfContainerTemplateEditor container) {
        this.container = container;
        transaction = container.getTransactionContainer();
        batch = container.getBatchContainer();
    }

    public TransactionContainer getTransactionContainer() {
        return transaction;
    }

    public GeneralBatchContainerImpl getBatchContainer() {
        return batch;
    }

    public int getRefreshType() {
        return refreshType;
    }

    protected WTContainerRef computeContainerRef() {
        if (node instanceof WfProcessTemplate)
            return ((WfProcessTemplate) node).getContainerReference();
        return container == null ? null : container.computeContainerRef();
    }

    public WfContainerTemplateEditor getContainer() {
        return container;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public ProcessDataInfo getContextSignature() {
        return node.getContextSignature();
    }

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
    }
}
