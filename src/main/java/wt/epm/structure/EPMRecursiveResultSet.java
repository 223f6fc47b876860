package wt.epm.structure;

import wt.fc.QueryResult;

public class EPMRecursiveResultSet extends QueryResult {

    static final long serialVersionUID = 1L;
}
