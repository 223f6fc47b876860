package wt.epm.query;

import wt.util.WTException;

public class QueryException extends WTException {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(Throwable nested) {
        super(nested);
    }

    public QueryException(Throwable nested, String message) {
        super(nested, message);
    }

    public static void throwUnique(Throwable t) throws QueryException {
        if (t instanceof QueryException)
            throw (QueryException) t;
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        throw new QueryException(t);
    }
}
