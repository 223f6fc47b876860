package wt.iba.value.litevalue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.WTPropertyVetoException;

public abstract class AbstractContextualValueDefaultView extends AbstractValueView {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -4310650815928064781L;

    private ReferenceValueDefaultView referenceValueDefaultView;

    public ReferenceValueDefaultView getReferenceValueDefaultView() {
        return referenceValueDefaultView;
    }

    public void setReferenceValueDefaultView(ReferenceValueDefaultView referenceValueDefaultView) throws WTPropertyVetoException {
        this.referenceValueDefaultView = referenceValueDefaultView;
        setStateDirty();
    }

    public abstract String getValueAsString();

    protected void setStateDirty() throws WTPropertyVetoException {
        if (getState() == 0) {
            setState(1);
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(referenceValueDefaultView);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(AbstractContextualValueDefaultView instance, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(AbstractContextualValueDefaultView.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        if (!superDone) {
            super.readExternal(input);
        }
        referenceValueDefaultView = (ReferenceValueDefaultView) input.readObject();
        return true;
    }
}
