package wt.epm.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public class EPMConfigSpecFilter implements ConfigSpec {

    static final long serialVersionUID = 1;

    private ConfigSpec configSpec;
    private EPMFilter filter;

    public EPMConfigSpecFilter() {
    }

    public EPMConfigSpecFilter(ConfigSpec configSpec, EPMFilter filter) {
        this.configSpec = configSpec;
        this.filter = filter;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        return configSpec.appendSearchCriteria(querySpec);
    }

    public QueryResult process(QueryResult results) throws WTException {
        QueryResult processed = configSpec.process(results);
        Collection filtered = filter.filter(new ArrayList(processed.getObjectVectorIfc().getVector()));
        return new QueryResult(new ObjectVector(new Vector(filtered)));
    }

    public Object getRelationalConfigSpec() throws WTException {
        return null;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(configSpec);
        output.writeUTF(filter.getClass().getName());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        configSpec = (ConfigSpec) input.readObject();
        try {
            filter = (EPMFilter) Class.forName(input.readUTF()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
