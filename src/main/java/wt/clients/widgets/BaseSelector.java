package wt.clients.widgets;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public abstract class BaseSelector extends JPanel
{
    protected StatusBarHostInterface statusBarHost = null;
    private final List<Object[]> pushed = new ArrayList<Object[]>();

    public void setStatusBarHost(StatusBarHostInterface host)
    {
        statusBarHost = host;
    }

    public void push(int queue, StatusMessage statusMessage)
    {
        if (statusBarHost != null)
        {
            statusBarHost.push(queue, statusMessage);
            pushed.add(new Object[] {Integer.valueOf(queue), statusMessage});
        }
    }

    public void clearAllStatusMessages()
    {
        for (Object[] entry : pushed)
            statusBarHost.clear(((Integer) entry[0]).intValue(), (StatusMessage) entry[1]);
        pushed.clear();
    }

    public abstract void addValue(Object value);

    public abstract void setSelectedValue(Object value);

    public abstract Object getFirstSelected();
}
