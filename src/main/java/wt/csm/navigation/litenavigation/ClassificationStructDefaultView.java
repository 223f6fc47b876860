package wt.csm.navigation.litenavigation;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;
import wt.iba.definition.litedefinition.ReferenceDefView;

public class ClassificationStructDefaultView implements Serializable {

    static final long serialVersionUID = 1;

    private final ObjectIdentifier objectID;
    private final int updateCount;
    private final String primaryClassName;
    private final ReferenceDefView referenceDefView;

    public ClassificationStructDefaultView(ObjectIdentifier objectID, int updateCount, String primaryClassName, ReferenceDefView referenceDefView) {
        this.objectID = objectID;
        this.updateCount = updateCount;
        this.primaryClassName = primaryClassName;
        this.referenceDefView = referenceDefView;
    }

    public ObjectIdentifier getObjectID() {
        return objectID;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public String getPrimaryClassName() {
        return primaryClassName;
    }

    public ReferenceDefView getReferenceDefView() {
        return referenceDefView;
    }
}
