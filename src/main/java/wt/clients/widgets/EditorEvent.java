package wt.clients.widgets;

import java.util.EventObject;

public class EditorEvent extends EventObject
{
    static final long serialVersionUID = 1;

    private final Object object;

    public EditorEvent(Object source, Object object)
    {
        super(source);
        this.object = object;
    }

    public Object getObject()
    {
        return object;
    }
}
