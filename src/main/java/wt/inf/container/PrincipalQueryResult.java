package wt.inf.container;

import wt.fc.ObjectVectorIfc;
import wt.fc.QueryResult;

public class PrincipalQueryResult extends QueryResult {

    static final long serialVersionUID = 1;

    public PrincipalQueryResult(ObjectVectorIfc objectVector) {
        super(objectVector);
    }
}
