package wt.epm.annotation;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistenceHelper;

public class EPMStructureAnnotation extends _EPMStructureAnnotation {

    static final long serialVersionUID = 1;

    public static EPMStructureAnnotation newEPMStructureAnnotation() {
        return new EPMStructureAnnotation();
    }

    public String getIdentity() {
        return PersistenceHelper.isPersistent(this)
               ? PersistenceHelper.getObjectIdentifier(this).getStringValue()
               : getConceptualClassname();
    }

    public void checkAttributes() throws InvalidAttributeException {
    }
}
