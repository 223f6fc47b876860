package wt.epm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.sandbox.SandboxConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

public class EPMDocConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    ConfigSpec latest = new LatestConfigSpec();
    ConfigSpec baseline;
    SandboxConfigSpec sandboxConfig;
    boolean latestActive = true;
    boolean baselineActive;
    boolean sandboxActive;

    public static EPMDocConfigSpec newEPMDocConfigSpec() {
        return new EPMDocConfigSpec();
    }

    public static EPMDocConfigSpec newEPMDocConfigSpec(ConfigSpec baseline) throws WTException, WTPropertyVetoException {
        EPMDocConfigSpec spec = new EPMDocConfigSpec();
        spec.setBaseline(baseline);
        spec.setBaselineActive(true);
        return spec;
    }

    public ConfigSpec getBaseline() {
        return baseline;
    }

    public void setBaseline(ConfigSpec baseline) throws WTPropertyVetoException {
        this.baseline = baseline;
    }

    public SandboxConfigSpec getSandboxConfig() {
        return sandboxConfig;
    }

    public void setSandboxConfig(SandboxConfigSpec sandboxConfig) throws WTPropertyVetoException {
        this.sandboxConfig = sandboxConfig;
    }

    public void setLatestActive(boolean latestActive) {
        this.latestActive = latestActive;
        if (latestActive) {
            baselineActive = false;
            sandboxActive = false;
        }
    }

    public void setBaselineActive(boolean baselineActive) throws WTPropertyVetoException {
        this.baselineActive = baselineActive;
        if (baselineActive) {
            latestActive = false;
            sandboxActive = false;
        }
    }

    public boolean isSandboxActive() {
        return sandboxActive;
    }

    public void setSandboxActive(boolean sandboxActive) throws WTPropertyVetoException {
        this.sandboxActive = sandboxActive;
        if (sandboxActive) {
            latestActive = false;
            baselineActive = false;
        }
    }

    public ConfigSpec getActive() {
        if (sandboxActive && sandboxConfig != null)
            return sandboxConfig;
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
        output.writeObject(sandboxConfig);
        output.writeBoolean(latestActive);
        output.writeBoolean(baselineActive);
        output.writeBoolean(sandboxActive);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        latest = (ConfigSpec) input.readObject();
        baseline = (ConfigSpec) input.readObject();
        sandboxConfig = (SandboxConfigSpec) input.readObject();
        latestActive = input.readBoolean();
        baselineActive = input.readBoolean();
        sandboxActive = input.readBoolean();
    }
}
