package wt.clients.widgets;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public class BaseToolBarPanel extends JPanel
{
    public void setEnabled(String command, boolean enabled)
    {
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++)
        {
            if (components[i] instanceof AbstractButton && command.equals(((AbstractButton) components[i]).getActionCommand()))
                components[i].setEnabled(enabled);
        }
    }
}
