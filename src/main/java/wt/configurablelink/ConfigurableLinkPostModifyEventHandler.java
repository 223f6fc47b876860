package wt.configurablelink;

import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTCollection;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

public class ConfigurableLinkPostModifyEventHandler extends ServiceEventListenerAdapter {

    public ConfigurableLinkPostModifyEventHandler(String name) {
        super(name);
    }

    @Override
    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
        if (!(event instanceof PersistenceManagerEvent)) {
            return;
        }
        Object target = ((PersistenceManagerEvent) event).getEventTarget();
        if (target instanceof WTCollection && ((WTCollection) target).containsInstance(ConfigurableRevisionLink.class)) {
            ConfigurableRevisionLinkHistoryHelper.addHistoryByModifyOperation(
                    ((WTCollection) target).subCollection(ConfigurableRevisionLink.class));
        }
    }
}
