package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.baseline.Baseline;
import wt.vc.config.BaselineConfigSpec;
import wt.vc.config.ConfigSpec;

public class WTPartBaselineConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    private Baseline baseline;

    public static WTPartBaselineConfigSpec newWTPartBaselineConfigSpec(Baseline baseline) {
        WTPartBaselineConfigSpec spec = new WTPartBaselineConfigSpec();
        spec.baseline = baseline;
        return spec;
    }

    public Baseline getBaseline() throws WTException {
        return baseline;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        return BaselineConfigSpec.newBaselineConfigSpec(getBaseline()).appendSearchCriteria(querySpec);
    }

    public QueryResult process(QueryResult results) throws WTException {
        return BaselineConfigSpec.newBaselineConfigSpec(getBaseline()).process(results);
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
