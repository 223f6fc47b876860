package wt.clients.widgets;

import wt.util.WTException;

public class ActionAbortedException extends WTException
{
    static final long serialVersionUID = 1;

    public ActionAbortedException()
    {
        super();
    }

    public ActionAbortedException(String message)
    {
        super(message);
    }
}
