package wt.epm;

import wt.doc.WTDocumentStandardConfigSpec;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.sandbox.SandboxConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.PersistableConfigSpec;

public class EPMDocConfigSpec extends _EPMDocConfigSpec implements PersistableConfigSpec {

    static final long serialVersionUID = 1;

    public static EPMDocConfigSpec newEPMDocConfigSpec() {
        return new EPMDocConfigSpec();
    }

    public static EPMDocConfigSpec newEPMDocConfigSpec(ConfigSpec baseline) throws WTException, WTPropertyVetoException {
        EPMDocConfigSpec spec = new EPMDocConfigSpec();
        spec.setBaseline(baseline);
        spec.setBaselineActive(true);
        return spec;
    }

    public void setBaseline(ConfigSpec baseline) throws WTPropertyVetoException {
        this.baseline = baseline;
    }

    public void setWorkingIncluded(boolean workingIncluded) throws WTPropertyVetoException {
        try {
            latest = WTDocumentStandardConfigSpec.newWTDocumentStandardConfigSpec(workingIncluded);
        }
        catch (WTException e) {
            throw new WTPropertyVetoException(e, e.getLocalizedMessage(), null);
        }
    }

    public void setSandboxConfig(SandboxConfigSpec sandboxConfig) throws WTPropertyVetoException {
        this.sandboxConfig = sandboxConfig;
    }

    public void setLatestActive() {
        setLatestActive(true);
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
}
