package wt.occurrence;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.util.WTPropertyVetoException;

public interface PathOccurrence extends Persistable {

    public ObjectReference getSubPathReference();

    public WTReference getUsesReference();

    public void setUsesReference(UsesOccurrenceReference usesReference) throws WTPropertyVetoException;
}
