package wt.occurrence;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface UsesOccurrence extends Persistable {

    public String getName();

    public void setName(String name) throws WTPropertyVetoException;

    public long getUsesOccurrenceIdentifier();

    public void setUsesOccurrenceIdentifier(long usesOccurrenceIdentifier) throws WTPropertyVetoException;

    public long getUsesOccurrenceDataIdentifier();

    public String getUsesOccurrenceGlobalId();

    public void setUsesOccurrenceGlobalId(String usesOccurrenceGlobalId) throws WTPropertyVetoException;

    public OccurrenceableLink getLink();

    public ObjectReference getLinkReference();

    public void setLink(OccurrenceableLink link) throws WTPropertyVetoException;

    public UsesOccurrenceContext getContext();

    public ObjectReference getContextReference();
}
