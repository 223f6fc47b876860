package wt.change2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ChangeHelper2 {

    private static final String RESOURCE = "wt.change2.change2Resource";

    /**
     * Resolved once when the class loads; every helper call goes through this shared service.
     */
    public static ChangeService2 service = ServiceFactory.getService(ChangeService2.class);

    public static final String CHANGE_SERVICES_LOGGER = "wt.change2";

    private static Logger logger = LogR.getLogger(CHANGE_SERVICES_LOGGER);

    // Property indicating that orphaned change tasks are allowed to be created.
    public static final String ALLOW_ORPHANED_CHANGE_TASK_CREATION = "ALLOW_ORPHANED_CHANGE_TASK_CREATION";

    public static final String hangingChangePrefString = "/wt/change2/hangingChange/TurnOnHangingChange";

    // Marker indicating that the persistables were not added.
    public static final Object PERSISTABLES_NOT_ADDED = new Object();

    // Property that allows overriding of the change preference during upgrading
    public static final String OVERRIDE_CHANGE_PREFERENCE_FOR_MIGRATION = "OVERRIDE_CHANGE PREFERENCE_FOR_MIGRATION";

    /**
     * Return true if the object is in tracking change state, as reported by the change service.
     *
     * @param modObj
     *            The contained object to check; must not be null.
     *
     **/
    public static boolean isTrackingChange(WTContained modObj) throws WTException, ChangeException2 {
        if (modObj == null) {

            // The arguments name the expected type, the argument position and the method, for the
            // message.
            ChangeException2 ce = new ChangeException2(RESOURCE, "23", new Object[] { "WTContained", "1", "ChangeHelper2.isTrackingChange" });
            throw ce;
        }

        return service.getTrackingChange(modObj);
    }

    /**
     * Utility method to set the resolution date on a change item via reflection.
     *
     * @param aTarget
     *            Target object
     * @param aTimestamp
     *            Timestamp to set
     */
    public static void setResolutionDate(VersionableChangeItem aTarget, Timestamp aTimestamp) throws WTPropertyVetoException {
        try {
            // Looked up reflectively because VersionableChangeItem itself does not declare this
            // setter.
            Method m = aTarget.getClass().getMethod("setResolutionDate", new Class[] { Timestamp.class });
            m.invoke(aTarget, new Object[] { aTimestamp });
        } catch (Exception e) {

            // A veto raised by the setter arrives wrapped by reflection
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (cause instanceof WTPropertyVetoException) {
                throw (WTPropertyVetoException) cause;
            }

            logger.debug("Unable to set resolution date on change item", e);
        }
    }

    /**
     * Utility method to get the resolution date from a versionablechangeitem.
     *
     * @param aTarget
     *            the change item to read
     * @return the resolution date, or null if it could not be read
     */
    public static Timestamp getResolutionDate(VersionableChangeItem aTarget) {
        try {
            // Any failure here, including a missing getter, yields null rather than an exception.
            Method m = aTarget.getClass().getMethod("getResolutionDate", new Class[] {});
            return (Timestamp) m.invoke(aTarget, new Object[] {});

        } catch (Exception e) {
            logger.debug("Unable to get the resolution date from the change item", e);
        }

        return null;
    }

}
