package wt.csm.navigation.litenavigation;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;

public class ClassificationNodeNodeView implements Serializable {

    static final long serialVersionUID = 1;

    private ObjectIdentifier objectID;
    private String name;
    private int updateCount;
    private ObjectIdentifier parentID;

    public ClassificationNodeNodeView(ObjectIdentifier objectID, String name) {
        this.objectID = objectID;
        this.name = name;
    }

    public ObjectIdentifier getObjectID() {
        return objectID;
    }

    public String getName() {
        return name;
    }

    public ObjectIdentifier getParentID() {
        return parentID;
    }

    public void setParentID(ObjectIdentifier parentID) {
        this.parentID = parentID;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }
}
