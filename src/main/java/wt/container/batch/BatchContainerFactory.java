package wt.container.batch;

import wt.container.batch.impl.GeneralBatchContainerImpl;
import wt.container.batch.impl.RoleBatchContainerImpl;
import wt.container.batch.impl.TransactionContainerImpl;

public final class BatchContainerFactory {

    private BatchContainerFactory() {
    }

    public static TransactionContainer instantiateTransactionContainer() {
        return new TransactionContainerImpl();
    }

    public static RoleBatchContainer instantiateRoleBatchContainer(TransactionContainer transaction, String name, String associationName,
            String roleName, Object fromObject) {
        return new RoleBatchContainerImpl(transaction, associationName, roleName, fromObject);
    }

    public static BatchContainer instantiateGeneralBatchContainer(TransactionContainer transaction, String name) {
        return new GeneralBatchContainerImpl(transaction);
    }
}
