package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineMember;

public class BaselineConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    private Baseline baseline;

    public static BaselineConfigSpec newBaselineConfigSpec(Baseline baseline) throws WTException, WTPropertyVetoException {
        BaselineConfigSpec spec = new BaselineConfigSpec();
        spec.setBaseline(baseline);
        return spec;
    }

    public void setBaseline(Baseline baseline) throws WTPropertyVetoException {
        this.baseline = baseline;
    }

    public Baseline getBaseline() {
        return baseline;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        int member = querySpec.appendClassList(BaselineMember.class, false);
        if (querySpec.getConditionCount() > 0) {
            querySpec.appendAnd();
        }
        querySpec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(baseline).getId())), member);
        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(BaselineMember.class, "roleBObjectRef.key.id", querySpec.getClassAt(0),
                "thePersistInfo.theObjectIdentifier.id"), member, 0);
        return querySpec;
    }

    public QueryResult process(QueryResult results) throws WTException {
        return results;
    }

    public Object getRelationalConfigSpec() throws WTException {
        return this;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(baseline);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        baseline = (Baseline) input.readObject();
    }
}
