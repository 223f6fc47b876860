package wt.notify;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public interface ObjectSubscriptionListener {

    public void notifyObjectEvent(ObjectIdentifier target, String eventKey) throws WTException;
}
