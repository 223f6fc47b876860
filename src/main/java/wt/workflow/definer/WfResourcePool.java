package wt.workflow.definer;

import wt.fc.ObjectReference;
import wt.fc.ReferenceFactory;
import wt.util.WTException;

public class WfResourcePool {

    public static String toString(ObjectReference reference) throws WTException {
        return new ReferenceFactory().getReferenceString(reference);
    }

    public static ObjectReference getObjectReference(String referenceString) throws WTException {
        return (ObjectReference) new ReferenceFactory().getReference(referenceString);
    }
}
