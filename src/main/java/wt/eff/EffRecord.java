package wt.eff;

import wt.eff.form.EffForm;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface EffRecord extends EffForm, Federatable, AdministrativelyLockable {

    EffRecordable getTarget();

    WTReference getTargetReference();

    void setTarget(EffRecordable target) throws WTPropertyVetoException, WTException;

    void setTargetReference(WTReference targetReference) throws WTPropertyVetoException;

    EffTypeModifier getEffTypeModifier();

    void setEffTypeModifier(EffTypeModifier effTypeModifier) throws WTPropertyVetoException;

    EffChangeAudit getCreation();

    ObjectReference getCreationReference();

    void setCreation(EffChangeAudit creation) throws WTPropertyVetoException, WTException;

    void setCreationReference(ObjectReference creationReference) throws WTPropertyVetoException;

    EffChangeAudit getDeletion();

    ObjectReference getDeletionReference();

    void setDeletion(EffChangeAudit deletion) throws WTPropertyVetoException, WTException;

    void setDeletionReference(ObjectReference deletionReference) throws WTPropertyVetoException;
}
