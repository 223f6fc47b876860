package wt.clients.widgets;

import javax.swing.JPanel;

public abstract class BaseEditor extends JPanel
{
    protected StatusBarHostInterface statusBarHost = null;

    public void setStatusBarHost(StatusBarHostInterface host)
    {
        statusBarHost = host;
    }

    public abstract void setEditable(boolean editable) throws ActionAbortedException;

    public abstract void setMainPanel(JPanel mainPanel) throws ActionAbortedException;

    public abstract boolean updateEditor(Object object, boolean editable);
}
