package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.series.MultilevelSeries;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public class LatestConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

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
            ObjectReference master = iteration.getMasterReference();
            Object key = (master == null || master.getKey() == null) ? iteration : master.getKey();
            Object known = latest.get(key);
            if (known == null || isNewer(iteration, (Iterated) known)) {
                latest.put(key, iteration);
            }
        }
        results.reset();
        return new QueryResult(new ObjectVector(new Vector<Object>(latest.values())));
    }

    private static boolean isNewer(Iterated candidate, Iterated known) {
        if (candidate instanceof Versioned && known instanceof Versioned) {
            MultilevelSeries candidateSeries = VersionControlHelper.seriesOf((Versioned) candidate);
            MultilevelSeries knownSeries = VersionControlHelper.seriesOf((Versioned) known);
            if (candidateSeries != null && knownSeries != null && !candidateSeries.getValue().equals(knownSeries.getValue())) {
                return knownSeries.lessThan(candidateSeries);
            }
        }
        Timestamp candidateStamp = candidate.getPersistInfo() == null ? null : candidate.getPersistInfo().getCreateStamp();
        Timestamp knownStamp = known.getPersistInfo() == null ? null : known.getPersistInfo().getCreateStamp();
        return candidateStamp != null && (knownStamp == null || candidateStamp.after(knownStamp));
    }

    public Object getRelationalConfigSpec() throws WTException {
        return this;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    }
}
