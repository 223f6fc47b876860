package wt.clients.iba.widgets;

import wt.clients.iba.container.ValueEditorListenerInterface;

public interface InlineWidgetNotifiable
{
    void setParentReference(ValueEditorListenerInterface parent);
}
