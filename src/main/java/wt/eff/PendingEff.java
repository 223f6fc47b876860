package wt.eff;

import wt.util.WTPropertyVetoException;

public interface PendingEff extends EffRecord {

    boolean isProcessed();

    void setProcessed(boolean processed) throws WTPropertyVetoException;

    PropagationOptions getPropagationOptions();

    void setPropagationOptions(PropagationOptions propagationOptions) throws WTPropertyVetoException;
}
