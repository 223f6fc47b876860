package wt.delta;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.util.WTException;

public class DeltaManagerNoDiff extends DeltaManagerImpl {
    private static final String CLASSNAME = DeltaManagerNoDiff.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final long serialVersionUID = 1L;

    public DeltaManagerNoDiff(String contextName, String parentName, WTCollection objects) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("DeltaManagerNoDiff called with: currentContext=" + contextName + " parent=" + parentName + " objectssize="
                    + (objects == null ? 0 : objects.size()));
        }
        this.createContextTarget(contextName, parentName, "UNKNOWN");
        if (objects != null) {
            this.getDeltaListManager().add(DeltaType.NEW, objects);
        }
    }
}
