package wt.epm;

import java.beans.PropertyChangeEvent;

import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMContextHelper {

    private static final String APPLICATION_KEY = EPMContextHelper.class.getName() + ".application";

    public static EPMApplicationType getApplication() {
        EPMApplicationType application = (EPMApplicationType) MethodContext.getContext().get(APPLICATION_KEY);
        return application != null ? application : EPMApplicationType.getEPMApplicationTypeDefault();
    }

    public static void setApplication(EPMApplicationType application) throws WTPropertyVetoException {
        if (application == null) {
            throw new WTPropertyVetoException("application", new PropertyChangeEvent(EPMContextHelper.class, "application", getApplication(), null));
        }
        MethodContext.getContext().put(APPLICATION_KEY, application);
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
