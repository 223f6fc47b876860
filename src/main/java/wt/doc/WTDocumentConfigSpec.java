package wt.doc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public class WTDocumentConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    WTDocumentStandardConfigSpec standard;
    ConfigSpec baseline;
    boolean standardActive;
    boolean baselineActive;

    public static WTDocumentConfigSpec newWTDocumentConfigSpec() throws WTException {
        return newWTDocumentConfigSpec(null, WTDocumentStandardConfigSpec.newWTDocumentStandardConfigSpec(true));
    }

    public static WTDocumentConfigSpec newWTDocumentConfigSpec(ConfigSpec baseline, WTDocumentStandardConfigSpec standard) throws WTException {
        WTDocumentConfigSpec spec = new WTDocumentConfigSpec();
        spec.baseline = baseline;
        spec.standard = standard;
        spec.baselineActive = baseline != null;
        spec.standardActive = baseline == null && standard != null;
        return spec;
    }

    public ConfigSpec getActive() {
        if (baselineActive && baseline != null)
            return baseline;
        return standardActive ? standard : null;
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
        output.writeObject(baseline);
        output.writeBoolean(standardActive);
        output.writeBoolean(baselineActive);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        standard = (WTDocumentStandardConfigSpec) input.readObject();
        baseline = (ConfigSpec) input.readObject();
        standardActive = input.readBoolean();
        baselineActive = input.readBoolean();
    }
}
