package wt.clients.widgets;

import java.util.EventObject;

public class SelectorEvent extends EventObject
{
    static final long serialVersionUID = 1;

    public SelectorEvent(Object source)
    {
        super(source);
    }
}
