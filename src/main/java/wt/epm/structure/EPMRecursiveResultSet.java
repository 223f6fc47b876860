package wt.epm.structure;

import wt.fc.ObjectVectorIfc;
import wt.fc.QueryResult;

public class EPMRecursiveResultSet extends QueryResult {

    static final long serialVersionUID = 1L;

    public EPMRecursiveResultSet(ObjectVectorIfc rows) {
        super(rows);
    }
}
