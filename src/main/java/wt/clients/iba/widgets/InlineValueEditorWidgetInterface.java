package wt.clients.iba.widgets;

import wt.clients.widgets.ActionAbortedException;
import wt.iba.value.litevalue.AbstractValueView;

public interface InlineValueEditorWidgetInterface
{
    void setWidgetEnabled(boolean enabled);

    AbstractValueView[] getNewValues() throws ActionAbortedException;

    void removeShownValue();
}
