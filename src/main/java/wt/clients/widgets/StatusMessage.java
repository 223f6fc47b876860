package wt.clients.widgets;

public class StatusMessage
{
    private final Object source;
    private final String message;

    public StatusMessage(Object source, String message)
    {
        this.source = source;
        this.message = message;
    }

    public Object getSource()
    {
        return source;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
