package wt.folder;

import wt.fc.CachedObjectReference;
import wt.util.WTException;

public class CabinetReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public CabinetReference() {
    }

    public static CabinetReference newCabinetReference() {
        return new CabinetReference();
    }

    public static CabinetReference newCabinetReference(Cabinet cabinet) throws WTException {
        CabinetReference reference = new CabinetReference();
        reference.setObject(cabinet);
        return reference;
    }

    public static CabinetReference newCabinetReference(CabinetReference reference) {
        CabinetReference copy = new CabinetReference();
        if (reference.isObjectInflated())
            copy.setObject(reference.getObject());
        else
            copy.setKey(reference.getKey());
        return copy;
    }

    public Cabinet getCabinet() {
        return (Cabinet) getObject();
    }

    public String getName() {
        return getCabinet().getName();
    }

    public boolean isPersonalCabinet() {
        return getCabinet().isPersonalCabinet();
    }
}
