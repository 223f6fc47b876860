package wt.team;

import wt.util.WTException;

public class TeamException extends WTException {

    static final long serialVersionUID = 1;

    public TeamException(Throwable nestedException) {
        super(nestedException);
    }
}
