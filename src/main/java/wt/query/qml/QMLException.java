package wt.query.qml;

import wt.util.WTException;

public class QMLException extends WTException
{
    static final long serialVersionUID = 1;

    public QMLException(Throwable cause)
    {
        super(cause);
    }

    public QMLException(String message)
    {
        super(message);
    }
}
