/*
 * Persistable pending date effectivity, annotated as a DateEffForm and PendingEff with basic
 * externalizable serialization. Instances come from the factory method, which runs an empty
 * initialize. Identity and type strings are null, attribute checking accepts everything, and the
 * target is stored only as a reference.
 */
package wt.eff;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.eff.form.DateEffForm;
import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(
interfaces={
    DateEffForm.class, 
    PendingEff.class
},
 serializable=Serialization.EXTERNALIZABLE_BASIC)
public class PendingDateEffectivity extends _PendingDateEffectivity {

    static final long serialVersionUID = 1;

    public static PendingDateEffectivity newPendingDateEffectivity() throws WTException {
        final PendingDateEffectivity instance = new PendingDateEffectivity();
        instance.initialize();
        return instance;
    }

    // Empty hook called by the factory; nothing is set up beyond the constructor.
    protected void initialize() throws WTException {}

    @Override
    public java.lang.String getIdentity() {
        return null;
    }

    @Override
    public java.lang.String getType() {
        return null;
    }

    @Override
    public void checkAttributes() throws InvalidAttributeException {}

    @Override
    public void setTarget(EffRecordable target) throws WTPropertyVetoException, WTException {
        // Stores only the reference that EffHelper builds for the target, not the target object
        // itself.
        setTargetReference(EffHelper.getWTReference(target));

    }

}
