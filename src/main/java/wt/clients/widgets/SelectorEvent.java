package wt.clients.widgets;

import java.util.EventObject;

public class SelectorEvent extends EventObject
{
    static final long serialVersionUID = 1;

    private final Object object;

    public SelectorEvent(Object source, Object object)
    {
        super(source);
        this.object = object;
    }

    public Object getObject()
    {
        return object;
    }
}
