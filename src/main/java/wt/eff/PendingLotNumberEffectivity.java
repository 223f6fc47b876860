package wt.eff;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class PendingLotNumberEffectivity extends _PendingLotNumberEffectivity {

    static final long serialVersionUID = 1;

    public static PendingLotNumberEffectivity newPendingLotNumberEffectivity() throws WTException {
        final PendingLotNumberEffectivity instance = new PendingLotNumberEffectivity();
        instance.initialize();
        return instance;
    }

    protected void initialize() throws WTException {}

    @Override
    public String getIdentity() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public void checkAttributes() throws InvalidAttributeException {}
}
