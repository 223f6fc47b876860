package wt.clients.widgets;

import java.util.EventListener;

public interface SelectorEventListener extends EventListener
{
    void valueChanged(SelectorEvent event);
}
