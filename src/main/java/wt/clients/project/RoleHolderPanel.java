package wt.clients.project;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;

public abstract class RoleHolderPanel extends Panel
{
    protected CRoleHolder cRoleHolder;
    protected String selectedRole;
    private Applet applet;

    public void setCRoleHolder(CRoleHolder cRoleHolder)
    {
        this.cRoleHolder = cRoleHolder;
        setCRoleHolder();
    }

    protected abstract void setCRoleHolder();

    public void setApplet(Applet applet)
    {
        this.applet = applet;
    }

    public Applet getApplet()
    {
        return applet;
    }

    protected Frame getParentFrame()
    {
        Container parent = getParent();
        while (parent != null && !(parent instanceof Frame))
            parent = parent.getParent();
        return (Frame) parent;
    }
}
