package wt.epm;

import java.beans.PropertyChangeEvent;

import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMContextHelper {

    public static final Context manager = new Context();

    public static class Context {

        private static final String PREFIX = EPMContextHelper.class.getName() + ".";

        public Object get(Class key) {
            return MethodContext.getContext().get(PREFIX + key.getName());
        }

        public Object put(Class key, Object value) {
            return MethodContext.getContext().put(PREFIX + key.getName(), value);
        }
    }

    public static EPMApplicationType getApplication() {
        EPMApplicationType application = (EPMApplicationType) manager.get(EPMApplicationType.class);
        return application != null ? application : EPMApplicationType.getEPMApplicationTypeDefault();
    }

    public static void setApplication(EPMApplicationType application) throws WTPropertyVetoException {
        if (application == null) {
            throw new WTPropertyVetoException("application", new PropertyChangeEvent(EPMContextHelper.class, "application", getApplication(), null));
        }
        manager.put(EPMApplicationType.class, application);
    }

    public static void fireConstructor(EPMDocument document) throws WTException {
        EPMDocumentMaster master = (EPMDocumentMaster) document.getMaster();
        if (master != null && master.getOwnerApplication() == null) {
            try {
                master.setOwnerApplication(getApplication());
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
    }

    public static void fireVetoableChange(EPMDocument document, String property, Object oldValue, Object newValue) throws WTPropertyVetoException {
        EPMApplicationType owner = document.getOwnerApplication();
        if (owner != null && !owner.equals(getApplication()) && (oldValue == null ? newValue != null : !oldValue.equals(newValue))) {
            throw new WTPropertyVetoException(property, new PropertyChangeEvent(document, property, oldValue, newValue));
        }
    }
}
