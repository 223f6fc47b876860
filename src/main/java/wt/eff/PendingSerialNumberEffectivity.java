package wt.eff;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

public class PendingSerialNumberEffectivity extends _PendingSerialNumberEffectivity {

    static final long serialVersionUID = 1;

    public static PendingSerialNumberEffectivity newPendingSerialNumberEffectivity() throws WTException {
        final PendingSerialNumberEffectivity instance = new PendingSerialNumberEffectivity();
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
