package wt.inf.container;

import java.io.Serializable;

import wt.query.QuerySpec;

public class LookupSpec implements Serializable {

    static final long serialVersionUID = 1;

    private QuerySpec querySpec;
    private WTContainerRef startPoint;

    public LookupSpec() {
    }

    public LookupSpec(QuerySpec querySpec, WTContainerRef startPoint) {
        this.querySpec = querySpec;
        this.startPoint = startPoint;
    }

    public QuerySpec getQuerySpec() {
        return querySpec;
    }

    public WTContainerRef getStartPoint() {
        return startPoint;
    }
}
