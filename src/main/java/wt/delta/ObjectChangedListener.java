package wt.delta;

import java.util.EventListener;
import java.util.EventObject;

public interface ObjectChangedListener extends EventListener {

    public void notifyObjectsChanged(EventObject event);
}
