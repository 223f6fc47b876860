package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.Collator;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.value.IBAValueException;
import wt.util.WTContext;
import wt.util.WTPropertyVetoException;

public class ReferenceValueDefaultView extends AbstractValueView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    private ReferenceDefView referenceDefinition;
    private LiteIBAReferenceable liteIBAReferenceable;

    public ReferenceValueDefaultView() {
    }

    public ReferenceValueDefaultView(ReferenceDefView referenceDefinition) throws IBAValueException {
        try {
            setReferenceDefinition(referenceDefinition);
            setState(3);
        } catch (WTPropertyVetoException wpve) {
            throw new IBAValueException(wpve.getLocalizedMessage());
        }
    }

    public ReferenceDefView getReferenceDefinition() {
        return referenceDefinition;
    }

    public void setReferenceDefinition(ReferenceDefView referenceDefinition) throws WTPropertyVetoException {
        this.referenceDefinition = referenceDefinition;
    }

    public LiteIBAReferenceable getLiteIBAReferenceable() {
        return liteIBAReferenceable;
    }

    public void setLiteIBAReferenceable(LiteIBAReferenceable liteIBAReferenceable) throws WTPropertyVetoException {
        this.liteIBAReferenceable = liteIBAReferenceable;
        if (getState() == 0) {
            setState(1);
        }
    }

    public AttributeDefDefaultView getDefinition() {
        return getReferenceDefinition();
    }

    public String getLocalizedDisplayString() {
        return liteIBAReferenceable == null ? null : liteIBAReferenceable.getIBAReferenceableDisplayString();
    }

    public int compareTo(AbstractValueView o) throws IBAValueException {
        if (!(o instanceof ReferenceValueDefaultView)) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv8", new Object[] { String.valueOf(o) });
        }
        String mine = getLocalizedDisplayString();
        String other = o.getLocalizedDisplayString();
        if (mine == null || other == null) {
            throw new IBAValueException("wt.iba.value.litevalue.litevalueResource", "lv10", null);
        }
        Collator collator = Collator.getInstance(WTContext.getContext().getLocale());
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(mine, other);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(referenceDefinition);
        output.writeObject(liteIBAReferenceable);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(ReferenceValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        referenceDefinition = (ReferenceDefView) input.readObject();
        liteIBAReferenceable = (LiteIBAReferenceable) input.readObject();
    }
}
