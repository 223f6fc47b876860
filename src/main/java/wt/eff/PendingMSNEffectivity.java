package wt.eff;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class PendingMSNEffectivity extends _PendingMSNEffectivity {

    static final long serialVersionUID = 1;

    public static PendingMSNEffectivity newPendingMSNEffectivity() throws WTException {
        final PendingMSNEffectivity instance = new PendingMSNEffectivity();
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
