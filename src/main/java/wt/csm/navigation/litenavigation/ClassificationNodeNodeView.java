package wt.csm.navigation.litenavigation;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;

public class ClassificationNodeNodeView implements Serializable {

    static final long serialVersionUID = 1;

    private ObjectIdentifier objectID;
    private String name;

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
}
