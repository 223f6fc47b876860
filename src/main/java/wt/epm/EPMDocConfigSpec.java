package wt.epm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

public class EPMDocConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    ConfigSpec latest = new LatestConfigSpec();
    ConfigSpec baseline;
    boolean latestActive = true;
    boolean baselineActive;

    public static EPMDocConfigSpec newEPMDocConfigSpec() {
        return new EPMDocConfigSpec();
    }

    public static EPMDocConfigSpec newEPMDocConfigSpec(ConfigSpec baseline) throws WTException {
        EPMDocConfigSpec spec = new EPMDocConfigSpec();
        try {
            spec.setBaseline(baseline);
            spec.setBaselineActive(true);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return spec;
    }

    public ConfigSpec getBaseline() {
        return baseline;
    }

    public void setBaseline(ConfigSpec baseline) throws WTPropertyVetoException {
        this.baseline = baseline;
    }

    public void setLatestActive(boolean latestActive) {
        this.latestActive = latestActive;
        if (latestActive) {
            baselineActive = false;
        }
    }

    public void setBaselineActive(boolean baselineActive) throws WTPropertyVetoException {
        this.baselineActive = baselineActive;
        if (baselineActive) {
            latestActive = false;
        }
    }

    public ConfigSpec getActive() {
        return baselineActive && baseline != null ? baseline : latest;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        return getActive().appendSearchCriteria(querySpec);
    }

    public QueryResult process(QueryResult results) throws WTException {
        return getActive().process(results);
    }

    public Object getRelationalConfigSpec() throws WTException {
        return getActive().getRelationalConfigSpec();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(latest);
        output.writeObject(baseline);
        output.writeBoolean(latestActive);
        output.writeBoolean(baselineActive);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        latest = (ConfigSpec) input.readObject();
        baseline = (ConfigSpec) input.readObject();
        latestActive = input.readBoolean();
        baselineActive = input.readBoolean();
    }
}
