package wt.adapter.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Restricts an adapter event listener to event targets of the configured classes (or their subclasses).
 */
class TypeFilter {

    private final List<Class> types = new ArrayList<Class>();

    TypeFilter(List<String> typeNames) throws WTException {
        for (String name : typeNames) {
            try {
                types.add(Class.forName(name.trim()));
            } catch (ClassNotFoundException e) {
                throw new WTException(e);
            }
        }
    }

    /**
     * True when the object is not of a configured type.
     */
    boolean filter(Object object) {
        for (Class type : types) {
            if (type.isInstance(object)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the event's target, or one object of a multi-object target, is of a configured type.
     */
    boolean propagate(Object event) throws WTException {
        if (!(event instanceof KeyedEvent)) {
            return true;
        }
        Object target = ((KeyedEvent) event).getEventTarget();
        if (target instanceof WTCollection) {
            for (Iterator it = ((WTCollection) target).persistableIterator(); it.hasNext();) {
                if (!filter(it.next())) {
                    return true;
                }
            }
            return false;
        }
        return !filter(target);
    }
}
