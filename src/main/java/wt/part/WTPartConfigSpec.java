package wt.part;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.sandbox.SandboxConfigSpec;
import wt.vc.config.ConfigSpec;
import wt.vc.config.PersistableConfigSpec;

public class WTPartConfigSpec extends _WTPartConfigSpec implements PersistableConfigSpec {

    static final long serialVersionUID = 1;

    public static WTPartConfigSpec newWTPartConfigSpec() throws WTException {
        return newWTPartConfigSpec(null, null, WTPartStandardConfigSpec.newWTPartStandardConfigSpec());
    }

    public static WTPartConfigSpec newWTPartConfigSpec(WTPartBaselineConfigSpec baseline) throws WTException {
        return newWTPartConfigSpec(baseline, null, null);
    }

    public static WTPartConfigSpec newWTPartConfigSpec(WTPartBaselineConfigSpec baseline, WTPartEffectivityConfigSpec effectivity,
            WTPartStandardConfigSpec standard) throws WTException {
        WTPartConfigSpec spec = new WTPartConfigSpec();
        spec.baseline = baseline;
        spec.effectivity = effectivity;
        spec.standard = standard;
        spec.baselineActive = baseline != null;
        spec.effectivityActive = effectivity != null;
        spec.standardActive = standard != null;
        return spec;
    }

    public static WTPartConfigSpec newWTPartConfigSpec(SandboxConfigSpec sandbox) throws WTException {
        WTPartConfigSpec spec = new WTPartConfigSpec();
        spec.sandbox = sandbox;
        spec.sandboxActive = sandbox != null;
        return spec;
    }

    public ConfigSpec getActive() {
        if (sandboxActive)
            return sandbox;
        return baselineActive ? baseline : standard;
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
}
