package wt.clients.widgets;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;

import wt.util.WTContext;

public class IBAUtility
{
    public static void setAppletEnabled(boolean enabled)
    {
        Applet applet = WTContext.getContext().getApplet();
        if (applet != null)
            applet.setEnabled(enabled);
    }

    public static Frame getParentFrame(Component component)
    {
        for (Component c = component; c != null; c = c.getParent())
        {
            if (c instanceof Frame)
                return (Frame) c;
        }
        return null;
    }
}
