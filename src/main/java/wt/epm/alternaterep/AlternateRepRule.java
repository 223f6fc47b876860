package wt.epm.alternaterep;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface AlternateRepRule extends Persistable {

    EPMRuleActionType getActionType();

    EPMRepRuleType getRepresentationType();

    void setRepresentation(AlternateRepresentation representation) throws WTPropertyVetoException, WTException;

    AlternateRepRule getParent();

    void setParentReference(ObjectReference parentReference) throws WTPropertyVetoException;
}
