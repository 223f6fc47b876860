package wt.sandbox;

import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.query.ArrayExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.baseline.Baselineable;

public class SandboxHelper {

    public static final SandboxService service = ServiceFactory.getService(SandboxService.class);

    private static IOPState stateOf(Object object) {
        if (!(object instanceof Interoperable)) {
            return null;
        }
        InteropInfo info = ((Interoperable) object).getInteropInfo();
        return info == null ? null : info.getIopState();
    }

    public static boolean isAllowableProjBaselineType(VersionReference reference) throws WTException {
        if (reference == null || reference.getKey() == null) {
            return false;
        }
        try {
            return Baselineable.class.isAssignableFrom(Class.forName(((VersionForeignKey) reference.getKey()).getClassname()));
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
    }

    public static boolean isObjectTerminal(Object object) {
        return IOPState.IOP_TERMINAL.equals(stateOf(object));
    }

    public static boolean isObjectAbandoned(Object object) {
        return IOPState.IOP_ABANDONED.equals(stateOf(object));
    }

    public static boolean isObjectDeprecated(Object object) {
        return IOPState.IOP_DEPRECATED.equals(stateOf(object));
    }

    public static boolean isObjectOneOff(Object object) {
        return IOPState.IOP_O_O.equals(stateOf(object));
    }

    public static boolean isObjectNotApplicable(Object object) {
        return stateOf(object) == null;
    }

    public static boolean isSandboxWorkingCopyNoDBHack(Object object) {
        return isObjectOneOff(object);
    }

    public static boolean isObjectHidden(Object object) {
        return isObjectTerminal(object) || isObjectAbandoned(object);
    }

    public static WTSet getOneOffObjectsAfterSentToPDM(WTCollection objects) throws WTException {
        WTSet oneOffs = new WTHashSet();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            if (isObjectOneOff(object)) {
                oneOffs.add(object);
            }
        }
        return oneOffs;
    }

    public static WTSet getHiddenObjects(WTCollection objects) throws WTException {
        WTSet hidden = new WTHashSet();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            if (isObjectHidden(object)) {
                hidden.add(object);
            }
        }
        return hidden;
    }

    public static boolean isCheckedOutToSandbox(Object object) throws WTException {
        return object instanceof Versioned && !isObjectHidden(object) && service.getWorkingCopyOf((Versioned) object) != null;
    }

    public static void addHiddenObjectFilter(QuerySpec querySpec, Class targetClass, int fromIndex, LogicalOperator operator) throws QueryException {
        if (!Interoperable.class.isAssignableFrom(targetClass)) {
            return;
        }
        String iopState = Interoperable.INTEROP_INFO + "." + InteropInfo.IOP_STATE;
        if (querySpec.getConditionCount() > 0) {
            if (LogicalOperator.OR.equals(operator)) {
                querySpec.appendOr();
            } else {
                querySpec.appendAnd();
            }
        }
        querySpec.appendOpenParen();
        querySpec.appendWhere(new SearchCondition(targetClass, iopState, SearchCondition.IS_NULL), new int[] { fromIndex });
        querySpec.appendOr();
        querySpec.appendWhere(new SearchCondition(targetClass, iopState, SearchCondition.NOT_IN,
                new ArrayExpression(new Object[] { IOPState.IOP_TERMINAL.toString(), IOPState.IOP_ABANDONED.toString() })), new int[] { fromIndex });
        querySpec.appendCloseParen();
    }
}
