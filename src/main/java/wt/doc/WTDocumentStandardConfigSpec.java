package wt.doc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class WTDocumentStandardConfigSpec extends LatestConfigSpec {

    static final long serialVersionUID = 1;

    State lifeCycleState;
    boolean workingIncluded;

    public static WTDocumentStandardConfigSpec newWTDocumentStandardConfigSpec(boolean workingIncluded) throws WTException {
        return newWTDocumentStandardConfigSpec(null, workingIncluded);
    }

    public static WTDocumentStandardConfigSpec newWTDocumentStandardConfigSpec(State lifeCycleState, boolean workingIncluded) throws WTException {
        WTDocumentStandardConfigSpec spec = new WTDocumentStandardConfigSpec();
        spec.lifeCycleState = lifeCycleState;
        spec.workingIncluded = workingIncluded;
        return spec;
    }

    public State getLifeCycleState() {
        return lifeCycleState;
    }

    public boolean isWorkingIncluded() {
        return workingIncluded;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        super.appendSearchCriteria(querySpec);
        Class target = querySpec.getClassAt(0);
        if (lifeCycleState != null && LifeCycleManaged.class.isAssignableFrom(target)) {
            if (querySpec.getConditionCount() > 0) {
                querySpec.appendAnd();
            }
            querySpec.appendWhere(new SearchCondition(target, LifeCycleManaged.STATE + ".state", SearchCondition.EQUAL, lifeCycleState.toString()), 0);
        }
        return querySpec;
    }

    public QueryResult process(QueryResult results) throws WTException {
        Vector kept = new Vector();
        results.reset();
        while (results.hasMoreElements()) {
            Object element = results.nextElement();
            if (!workingIncluded && element instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) element)) {
                continue;
            }
            if (lifeCycleState != null && element instanceof LifeCycleManaged && !lifeCycleState.equals(((LifeCycleManaged) element).getLifeCycleState())) {
                continue;
            }
            kept.addElement(element);
        }
        results.reset();
        return super.process(new QueryResult(new ObjectVector(kept)));
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(lifeCycleState);
        output.writeBoolean(workingIncluded);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        lifeCycleState = (State) input.readObject();
        workingIncluded = input.readBoolean();
    }
}
