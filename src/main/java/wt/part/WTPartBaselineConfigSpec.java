package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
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
        return baselineConfigSpec().appendSearchCriteria(querySpec);
    }

    public QueryResult process(QueryResult results) throws WTException {
        return baselineConfigSpec().process(results);
    }

    private BaselineConfigSpec baselineConfigSpec() throws WTException {
        try {
            return BaselineConfigSpec.newBaselineConfigSpec(getBaseline());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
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
