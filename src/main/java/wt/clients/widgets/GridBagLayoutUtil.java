package wt.clients.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridBagLayoutUtil extends GridBagLayout
{
    public void constrain(Container container, Component component, int gridx, int gridy, int gridwidth, int gridheight,
            int fill, int anchor, double weightx, double weighty, int top, int left, int bottom, int right)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = gridx;
        c.gridy = gridy;
        c.gridwidth = gridwidth;
        c.gridheight = gridheight;
        c.fill = fill;
        c.anchor = anchor;
        c.weightx = weightx;
        c.weighty = weighty;
        c.insets = new Insets(top, left, bottom, right);
        setConstraints(component, c);
        container.add(component);
    }
}
