package wt.iba.value.litevalue;

import wt.fc.PersistenceHelper;
import wt.iba.value.IBAReferenceable;
import wt.lite.AbstractLiteObject;

public class DefaultLiteIBAReferenceable extends AbstractLiteObject implements LiteIBAReferenceable {

    static final long serialVersionUID = 1;

    private String displayString;

    public DefaultLiteIBAReferenceable(IBAReferenceable referenceable) {
        super(PersistenceHelper.getObjectIdentifier(referenceable));
        displayString = referenceable.getIdentity();
    }

    public String getIBAReferenceableDisplayString() {
        return displayString;
    }

    public AbstractLiteObject getReferencedLiteObject() {
        return this;
    }
}
