package wt.epm.workspaces;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistenceHelper;
import wt.util.WTPropertyVetoException;

public class EPMCheckpointMaster extends _EPMCheckpointMaster {

    static final long serialVersionUID = 1;

    public String getIdentity() {
        return PersistenceHelper.isPersistent(this)
               ? PersistenceHelper.getObjectIdentifier(this).getStringValue()
               : getConceptualClassname();
    }

    public void checkAttributes() throws InvalidAttributeException {
        try {
            seriesValidate(series);
        }
        catch (WTPropertyVetoException e) {
            throw new InvalidAttributeException(e.getLocalizedMessage());
        }
    }
}
