package wt.occurrence;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface PathOccurrence extends Persistable, PathToOccurrence {

    public String getPathName();

    public ObjectReference getSubPathReference();

    public void setSubPathReference(ObjectReference subPathReference) throws WTPropertyVetoException;

    public PathOccurrence getSubPath();

    public void setSubPath(PathOccurrence subPath) throws WTPropertyVetoException, WTException;

    public UsesOccurrenceReference getUsesReference();

    public void setUsesReference(UsesOccurrenceReference usesReference) throws WTPropertyVetoException;

    public UsesOccurrence getUses();

    public void setUses(UsesOccurrence uses) throws WTPropertyVetoException;

    public ObjectReference getContextReference();

    public void setContextReference(ObjectReference contextReference) throws WTPropertyVetoException;

    public PathOccurrenceMasterContext getContext();

    public void setContext(PathOccurrenceMasterContext context) throws WTPropertyVetoException;
}
