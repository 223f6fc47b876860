package wt.container.batch.impl;

import wt.container.batch.RoleBatchContainer;
import wt.container.batch.TransactionContainer;

public class RoleBatchContainerImpl extends GeneralBatchContainerImpl implements RoleBatchContainer {

    static final long serialVersionUID = 1;

    private final String associationName;
    private final String roleName;
    private final Object fromObject;

    public RoleBatchContainerImpl(TransactionContainer transaction, String associationName, String roleName, Object fromObject) {
        super(transaction);
        this.associationName = associationName;
        this.roleName = roleName;
        this.fromObject = fromObject;
    }

    public String getAssociationName() {
        return associationName;
    }

    public String getRoleName() {
        return roleName;
    }

    public Object getFromObject() {
        return fromObject;
    }
}
