package wt.lifecycle;

import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.util.WTException;

public class ObjectHistory extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static ObjectHistory newObjectHistory(Persistable object, LifeCycleHistory history) throws WTException {
        ObjectHistory link = new ObjectHistory();
        link.setRoleAObject(object);
        link.setRoleBObject(history);
        return link;
    }
}
