/*
 * Builds text identifiers for objects named in effectivity log messages. A flag read once from
 * local properties when the class loads chooses, in several methods, between a readable form and a
 * default form. The readable form uses names, display identity and version. The default form is
 * built from object identifiers and reference strings. Most methods return "<null>" for a null
 * argument, but the EffGroup and ClientEffGroup methods use their argument directly. Composite
 * records are described by joining the default identifiers of their target and context references.
 */
package wt.eff;

import wt.change2.ChangeActivity2;
import wt.change2.ChangeActivityIfc;
import wt.change2.ChangeOrder2;
import wt.change2.ChangeOrderIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.util.WTProperties;
import wt.vc.Versioned;

class LogHelper {

    /**
     * Set from the property wt.eff.debug.internal, defaulting to false; since it is final, a
     * changed property takes effect only when the class is loaded again.
     */
    private static final boolean EFF_DEBUG_INTERNAL;

    static {
        // Any failure reading the properties is rethrown as ExceptionInInitializerError, so the
        // class fails to initialize rather than running with an unset flag.
        try {
            EFF_DEBUG_INTERNAL = WTProperties.getLocalProperties().getProperty("wt.eff.debug.internal", false);
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Example: an open-ended record starting at " 10" yields "Range = 10" followed by the dash and
     * "<open>", because start and end are trimmed; a null context reference prints as "<null>".
     */
    public static String getLogIdentifier(EffRecord effRec) {
        if (effRec != null) {
            String str = "Type = " + effRec.getClass().getName();
            str += "; Target = " + getDefaultLogIdentifier(effRec.getTargetReference());
            str += "; Eff Context = " + ((effRec.getEffContextReference() == null) ? "<null>" : getDefaultLogIdentifier(effRec.getEffContextReference()));
            str += "; Range = " + effRec.getRange().getStart().toString().trim();
            str += EffGroupAssistant.getDash();
            str += ((effRec.getRange().getEnd() != null) ? effRec.getRange().getEnd().toString().trim() : "<open>");
            return str;
        }
        return "<null>";
    }

    /**
     * With the flag off, the default identifier is used; with it on, the call goes to the
     * getLogIdentifier overload that matches the EffRecordable static type.
     */
    public static String getEffRecordableLogIdentifier(EffRecordable effRecordable) {
        if (effRecordable != null) {
            if (EFF_DEBUG_INTERNAL) {
                return getLogIdentifier(effRecordable);
            }
            return getDefaultLogIdentifier(effRecordable);
        }
        return "<null>";
    }

    public static String getEffContextLogIdentifier(EffContext effContext) {
        if (effContext != null) {
            if (EFF_DEBUG_INTERNAL) {
                return getLogIdentifier(effContext);
            }
            return getDefaultLogIdentifier(effContext);
        }
        return "<null>";
    }

    public static String getLogIdentifier(ChangeOrderIfc changeOrder) {
        if (changeOrder != null) {
            // The readable form needs a name and version, which are read only from ChangeOrder2;
            // other implementations get the default identifier even when the flag is on.
            if (EFF_DEBUG_INTERNAL && (changeOrder instanceof ChangeOrder2)) {
                return "\"" + ((ChangeOrder2)changeOrder).getName() + "\" " + getVersionLogIdentifier((ChangeOrder2)changeOrder);
            }
            return getDefaultLogIdentifier(changeOrder);
        }
        return "<null>";
    }

    public static String getLogIdentifier(ChangeActivityIfc changeActivity) {
        if (changeActivity != null) {
            if (EFF_DEBUG_INTERNAL && (changeActivity instanceof ChangeActivity2)) {
                return "\"" + ((ChangeActivity2)changeActivity).getName() + "\" " + getVersionLogIdentifier((ChangeActivity2)changeActivity);
            }
            return getDefaultLogIdentifier(changeActivity);
        }
        return "<null>";
    }

    public static String getLogIdentifier(Persistable persistable) {
        if (persistable != null) {
            if (EFF_DEBUG_INTERNAL) {
                // The display form wraps the identifier in quotes.
                return "\"" + IdentityFactory.getDisplayIdentifier(persistable) + "\"";
            }
            return getDefaultLogIdentifier(persistable);
        }
        return "<null>";
    }

    public static String getVersionLogIdentifier(Versioned versioned) {
        // Gives "version " followed by the version identifier's value, for example "version B".
        return (versioned != null) ? "version " + versioned.getVersionIdentifier().getValue() : "<null>";
    }

    public static String getLogIdentifier(EffAssignment assignment) {
        if (assignment != null) {
            String str = "Id = " + assignment.getId();
            str += "; Target = " + getDefaultLogIdentifier(assignment.getTargetReference());
            str += "; Eff Context = " + ((assignment.getEffContextReference() == null) ? "<null>" : getDefaultLogIdentifier(assignment.getEffContextReference()));
            // Unlike the EffRecord form, the range is printed through its own string form, with no
            // trimming and no open-end marker.
            str += "; Range = " + assignment.getRange();
            return str;
        }
        return "<null>";
    }

    public static String getLogIdentifier(EffGroup effGroup) {
        // The context prints as "<null>" when its reference is absent, and the type is printed by
        // class name.
        return " Target = " + getDefaultLogIdentifier(effGroup.getTargetReference()) + "; Context = " + ((effGroup.getEffContextReference() != null) ? getDefaultLogIdentifier(effGroup.getEffContextReference()) : "<null>") + "; Type = " + effGroup.getType().getName() + " Range = " + effGroup.getRange();
    }

    public static String getLogIdentifier(ClientEffGroup clientEffGroup) {
        return " ChangeableReference = " + getDefaultLogIdentifier(clientEffGroup.getChangeableReference()) + "; LinkReference = " + getDefaultLogIdentifier(clientEffGroup.getLinkReference()) + "; LinkIframeId = " + clientEffGroup.getLinkTargetIframeId() + "; Context = " + ((clientEffGroup.getEffContextReference() != null) ? getDefaultLogIdentifier(clientEffGroup.getEffContextReference()) : "<null>") + "; Type = " + clientEffGroup.getEffFormClass().getName() + " Range = " + clientEffGroup.getRange();
    }

    public static String getLogIdentifier(WTContainerRef containerRef) {
        // Resolves the referenced object and casts it to WTContainer to read its name, so it
        // reaches the container itself and not just the reference.
        return (containerRef != null) ? ("container " + ((WTContainer)containerRef.getObject()).getName()) : "<null>";
    }

    public static String getDefaultLogIdentifier(Persistable persistable) {
        if (persistable != null) {
            // Object identifier text, with " version X" appended when the object is versioned.
            String s = PersistenceHelper.getObjectIdentifier(persistable).toString();
            if (persistable instanceof Versioned) {
                s += " " + getVersionLogIdentifier((Versioned)persistable);
            }
            return s;
        }
        return "<null>";
    }

    public static String getDefaultLogIdentifier(WTReference wtRef) {
        // Uses the reference's own toString, so no object is fetched.
        return (wtRef != null) ? wtRef.toString() : "<null>";
    }
}
