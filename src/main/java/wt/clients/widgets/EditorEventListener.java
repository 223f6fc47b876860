package wt.clients.widgets;

import java.util.EventListener;

public interface EditorEventListener extends EventListener
{
    void valueUpdated(EditorEvent event);
}
