package wt.lifecycle;

import wt.container.batch.TransactionContainer;
import wt.container.batch.impl.AttributedRoleBatchContainerImpl;

public class PhaseSuccessionContainerImpl extends AttributedRoleBatchContainerImpl implements PhaseSuccessionContainer {

    static final long serialVersionUID = 1;

    public PhaseSuccessionContainerImpl(TransactionContainer transaction, PhaseTemplate predecessor) {
        super(transaction, PhaseSuccession.class.getName(), "successor", predecessor);
    }
}
