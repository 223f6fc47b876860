package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.LatestConfigSpec;
import wt.vc.views.Variation1;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewManageable;

public class WTPartStandardConfigSpec extends LatestConfigSpec {

    static final long serialVersionUID = 1;

    View view;
    Variation1 variation1;
    Variation2 variation2;
    State lifeCycleState;
    Boolean workingIncluded;

    public static WTPartStandardConfigSpec newWTPartStandardConfigSpec() throws WTException {
        return new WTPartStandardConfigSpec();
    }

    public static WTPartStandardConfigSpec newWTPartStandardConfigSpec(View view, State lifeCycleState) throws WTException {
        WTPartStandardConfigSpec spec = new WTPartStandardConfigSpec();
        spec.view = view;
        spec.lifeCycleState = lifeCycleState;
        return spec;
    }

    public void setWorkingIncluded(Boolean workingIncluded) {
        this.workingIncluded = workingIncluded;
    }

    public boolean isWorkingIncluded() {
        return !Boolean.FALSE.equals(workingIncluded);
    }

    public State getLifeCycleState() {
        return lifeCycleState;
    }

    public void setLifeCycleState(State lifeCycleState) {
        this.lifeCycleState = lifeCycleState;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) throws WTPropertyVetoException {
        this.view = view;
    }

    public Variation1 getVariation1() {
        return variation1;
    }

    public void setVariation1(Variation1 variation1) throws WTPropertyVetoException {
        this.variation1 = variation1;
    }

    public Variation2 getVariation2() {
        return variation2;
    }

    public void setVariation2(Variation2 variation2) throws WTPropertyVetoException {
        this.variation2 = variation2;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        Class target = querySpec.getClassAt(0);
        if (view != null && ViewManageable.class.isAssignableFrom(target)) {
            appendCondition(querySpec, new SearchCondition(target, ViewManageable.VIEW + ".key.id", SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(view).getId()));
            if (variation1 != null) {
                appendCondition(querySpec, new SearchCondition(target, ViewManageable.VARIATION1, SearchCondition.EQUAL, variation1.toString()));
            }
            if (variation2 != null) {
                appendCondition(querySpec, new SearchCondition(target, ViewManageable.VARIATION2, SearchCondition.EQUAL, variation2.toString()));
            }
        }
        if (lifeCycleState != null && LifeCycleManaged.class.isAssignableFrom(target)) {
            appendCondition(querySpec, new SearchCondition(target, LifeCycleManaged.STATE + ".state", SearchCondition.EQUAL, lifeCycleState.toString()));
        }
        return querySpec;
    }

    public QueryResult process(QueryResult results) throws WTException {
        Vector latest = new Vector();
        results.reset();
        while (results.hasMoreElements()) {
            Object element = results.nextElement();
            if (Boolean.FALSE.equals(workingIncluded) && element instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) element)) {
                continue;
            }
            latest.addElement(element);
        }
        results.reset();
        return super.process(new QueryResult(new ObjectVector(latest)));
    }

    private static void appendCondition(QuerySpec querySpec, SearchCondition condition) throws QueryException {
        if (querySpec.getConditionCount() > 0) {
            querySpec.appendAnd();
        }
        querySpec.appendWhere(condition, 0);
    }

    public Object getRelationalConfigSpec() throws WTException {
        return this;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(view);
        output.writeObject(variation1);
        output.writeObject(variation2);
        output.writeObject(lifeCycleState);
        output.writeObject(workingIncluded);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        view = (View) input.readObject();
        variation1 = (Variation1) input.readObject();
        variation2 = (Variation2) input.readObject();
        lifeCycleState = (State) input.readObject();
        workingIncluded = (Boolean) input.readObject();
    }
}
