package wt.facade.suma;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.part.WTPart;

public abstract class ViewSupplierURLActionDelegate implements Externalizable {

    private static final String CLASSNAME = ViewSupplierURLActionDelegate.class.getName();
    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public void writeExternal(final ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
        long rversion = input.readLong();
        if (rversion != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + rversion + " local class " +
                    "externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    public abstract String getURLLabel(Locale locale);

    protected abstract WTPart getSupplierPart(Object part);
}
