package wt.epm;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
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

    public static EPMDocConfigSpec newEPMDocConfigSpec(ConfigSpec baseline) {
        EPMDocConfigSpec spec = new EPMDocConfigSpec();
        spec.setBaseline(baseline);
        spec.setBaselineActive(true);
        return spec;
    }

    public ConfigSpec getBaseline() {
        return baseline;
    }

    public void setBaseline(ConfigSpec baseline) {
        this.baseline = baseline;
    }

    public void setLatestActive(boolean latestActive) {
        this.latestActive = latestActive;
        if (latestActive) {
            baselineActive = false;
        }
    }

    public void setBaselineActive(boolean baselineActive) {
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
}
