package wt.configuration;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import wt.fc.QueryResult;
import wt.lifecycle.State;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

public class SerialNumberedConfiguredInstanceConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    private SerialNumberedConfiguredInstanceVersion instance;
    private Timestamp configuration;
    private boolean isTimestamp;
    private State state;

    public static SerialNumberedConfiguredInstanceConfigSpec newSerialNumberedConfiguredInstanceConfigSpec(SerialNumberedConfiguredInstanceVersion instance,
            Timestamp configuration, boolean isTimestamp) throws WTPropertyVetoException {
        SerialNumberedConfiguredInstanceConfigSpec spec = new SerialNumberedConfiguredInstanceConfigSpec();
        spec.instance = instance;
        spec.configuration = configuration;
        spec.isTimestamp = isTimestamp;
        return spec;
    }

    public static SerialNumberedConfiguredInstanceConfigSpec newSerialNumberedConfiguredInstanceConfigSpec(SerialNumberedConfiguredInstanceVersion instance,
            State configuration) throws WTPropertyVetoException {
        SerialNumberedConfiguredInstanceConfigSpec spec = newSerialNumberedConfiguredInstanceConfigSpec(configuration);
        spec.instance = instance;
        return spec;
    }

    public static SerialNumberedConfiguredInstanceConfigSpec newSerialNumberedConfiguredInstanceConfigSpec(State configuration) throws WTPropertyVetoException {
        SerialNumberedConfiguredInstanceConfigSpec spec = new SerialNumberedConfiguredInstanceConfigSpec();
        spec.state = configuration;
        return spec;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        if (isTimestamp && configuration != null) {
            if (querySpec.getConditionCount() > 0) {
                querySpec.appendAnd();
            }
            querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(0), "thePersistInfo.createStamp", SearchCondition.LESS_THAN_OR_EQUAL, configuration),
                    new int[] { 0 });
        }
        if (state != null) {
            if (querySpec.getConditionCount() > 0) {
                querySpec.appendAnd();
            }
            querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(0), "state.state", SearchCondition.EQUAL, state.toString()), new int[] { 0 });
        }
        return querySpec;
    }

    public QueryResult process(QueryResult results) throws WTException {
        return results;
    }

    public Object getRelationalConfigSpec() throws WTException {
        return this;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(instance);
        output.writeObject(configuration);
        output.writeBoolean(isTimestamp);
        output.writeObject(state);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        instance = (SerialNumberedConfiguredInstanceVersion) input.readObject();
        configuration = (Timestamp) input.readObject();
        isTimestamp = input.readBoolean();
        state = (State) input.readObject();
    }
}
