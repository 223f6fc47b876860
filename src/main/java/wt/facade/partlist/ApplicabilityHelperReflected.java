/*
 * Calls getE3cApplic and getWncApplic on an optional helper class through reflection, so the code
 * runs whether or not that class can be loaded. The constructor tries to load the class into a
 * static field and records the outcome in the instance's available flag. Each getter then looks
 * the method up by name and invokes it, or returns an empty string when the class was not found.
 */
package wt.facade.partlist;

import wt.fc.Persistable;
import wt.util.WTException;

public class ApplicabilityHelperReflected {
    private boolean available = false;
    private static Class<?> APPLICHELPERCLAZZ = null;
    private static final String CLAZZSTRING = "com.ptc.arbortext.windchill.partlist.ApplicabilityHelper";
    private static Object APPLICHELPEROBJECT = null;
    public static final String TESTWNCAPPLICSTRING = "\"+48\" && \"-48\"";
    public static final String TESTE3CAPPLICSTRING = "[Voltage = \"+48\"; Voltage = \"-48\";]";
    public static final String EMPTYSTRING = "";
    public static final String ERRORMSG = "cannot dynamically call ApplicabilityHelper.getWncApplic()";

    // the helper is only available when its class can be loaded
    public ApplicabilityHelperReflected() {
        try {
            // The class reference is static, so every construction loads it again into the one
            // field shared by all instances.
            this.APPLICHELPERCLAZZ= Class.forName("com.ptc.arbortext.windchill.partlist.ApplicabilityHelper");
            this.setApplicabilityHelperAvailable(true);
        } catch (ClassNotFoundException e) {
            // A failed load leaves the static class field as it was, null unless an earlier
            // instance loaded it.
            this.setApplicabilityHelperAvailable(false);
        }

    }

    public static Class getAppicabilityHelperClass() {
        return APPLICHELPERCLAZZ;
    }

    public Object getAppicabilityHelper() {
        return APPLICHELPEROBJECT;
    }



    public boolean isAvailable() {
        return available;
    }

    public void setApplicabilityHelperAvailable(boolean b) {
        this.available = b;
    }

    // return E3C applicability text
    public String getE3cApplic(Persistable persistable) throws WTException {
        if (isAvailable()) {
            Object res;
            try {
                 // The method is looked up again on every call, with APPLICHELPEROBJECT as the
                 // invocation target.
                 res =  APPLICHELPERCLAZZ.getMethod("getE3cApplic", Persistable.class).invoke(
                         APPLICHELPEROBJECT, persistable);
                 return (String) res;
            } catch (Exception e) {
                // Any reflective failure, including a result that fails the String cast, is
                // wrapped in a WTException carrying ERRORMSG.
                throw new WTException(e, ERRORMSG);
            }
        }
        return EMPTYSTRING;
    }

    public String getWncApplic(Persistable persistable) throws WTException {
        if (isAvailable()) {
            Object res;
            try {
                res =  APPLICHELPERCLAZZ.getMethod("getWncApplic", Persistable.class).invoke(
                        APPLICHELPEROBJECT, persistable);
                return (String) res;
            } catch (Exception e) {
                throw new WTException(e, ERRORMSG);
            }
        }
        return EMPTYSTRING;
    }


}
