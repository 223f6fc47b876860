package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class MultipleLatestConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    private boolean ownershipIndependent;

    public MultipleLatestConfigSpec() {
        this(false);
    }

    public MultipleLatestConfigSpec(boolean ownershipIndependent) {
        this.ownershipIndependent = ownershipIndependent;
    }

    public boolean isOwnershipIndependent() {
        return ownershipIndependent;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        Class target = querySpec.getClassAt(0);
        if (Iterated.class.isAssignableFrom(target)) {
            if (querySpec.getConditionCount() > 0) {
                querySpec.appendAnd();
            }
            querySpec.appendWhere(VersionControlHelper.getSearchCondition(target, true), 0);
        }
        return querySpec;
    }

    public QueryResult process(QueryResult results) throws WTException {
        WTPrincipal principal = ownershipIndependent ? null : SessionHelper.manager.getPrincipal();
        Map<Object, Object> latest = new LinkedHashMap<Object, Object>();
        results.reset();
        while (results.hasMoreElements()) {
            Object element = results.nextElement();
            if (!(element instanceof Iterated)) {
                latest.put(element, element);
                continue;
            }
            Iterated iteration = (Iterated) element;
            if (!iteration.isLatestIteration()) {
                continue;
            }
            if (!ownershipIndependent && isOthersWorkingCopy(iteration, principal)) {
                continue;
            }
            Object key = Long.valueOf(iteration.getBranchIdentifier());
            Object known = latest.get(key);
            if (known == null || isNewer(iteration, (Iterated) known)) {
                latest.put(key, iteration);
            }
        }
        results.reset();
        return new QueryResult(new ObjectVector(new Vector<Object>(latest.values())));
    }

    private static boolean isOthersWorkingCopy(Iterated iteration, WTPrincipal principal) throws WTException {
        if (!(iteration instanceof Workable) || !WorkInProgressHelper.isWorkingCopy((Workable) iteration)) {
            return false;
        }
        return !(iteration instanceof Ownable) || !OwnershipHelper.isOwnedBy((Ownable) iteration, principal);
    }

    private static boolean isNewer(Iterated candidate, Iterated known) {
        Timestamp candidateStamp = candidate.getPersistInfo() == null ? null : candidate.getPersistInfo().getCreateStamp();
        Timestamp knownStamp = known.getPersistInfo() == null ? null : known.getPersistInfo().getCreateStamp();
        return candidateStamp != null && (knownStamp == null || candidateStamp.after(knownStamp));
    }

    public Object getRelationalConfigSpec() throws WTException {
        return this;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeBoolean(ownershipIndependent);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        ownershipIndependent = input.readBoolean();
    }
}
