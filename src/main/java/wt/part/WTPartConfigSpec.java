package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public class WTPartConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    WTPartStandardConfigSpec standard;
    WTPartEffectivityConfigSpec effectivity;
    WTPartBaselineConfigSpec baseline;
    boolean standardActive;
    boolean effectivityActive;
    boolean baselineActive;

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

    public WTPartStandardConfigSpec getStandard() {
        return standard;
    }

    public void setStandard(WTPartStandardConfigSpec standard) {
        this.standard = standard;
    }

    public WTPartEffectivityConfigSpec getEffectivity() {
        return effectivity;
    }

    public void setEffectivity(WTPartEffectivityConfigSpec effectivity) {
        this.effectivity = effectivity;
    }

    public WTPartBaselineConfigSpec getBaseline() {
        return baseline;
    }

    public void setBaseline(WTPartBaselineConfigSpec baseline) {
        this.baseline = baseline;
    }

    public boolean isStandardActive() {
        return standardActive;
    }

    public boolean isEffectivityActive() {
        return effectivityActive;
    }

    public boolean isBaselineActive() {
        return baselineActive;
    }

    public void setStandardActive(boolean standardActive) {
        this.standardActive = standardActive;
    }

    public void setEffectivityActive(boolean effectivityActive) {
        this.effectivityActive = effectivityActive;
    }

    public void setBaselineActive(boolean baselineActive) {
        this.baselineActive = baselineActive;
    }

    public ConfigSpec getActive() {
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

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(standard);
        output.writeObject(effectivity);
        output.writeObject(baseline);
        output.writeBoolean(standardActive);
        output.writeBoolean(effectivityActive);
        output.writeBoolean(baselineActive);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        standard = (WTPartStandardConfigSpec) input.readObject();
        effectivity = (WTPartEffectivityConfigSpec) input.readObject();
        baseline = (WTPartBaselineConfigSpec) input.readObject();
        standardActive = input.readBoolean();
        effectivityActive = input.readBoolean();
        baselineActive = input.readBoolean();
    }
}
