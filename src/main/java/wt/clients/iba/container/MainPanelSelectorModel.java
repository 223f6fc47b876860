package wt.clients.iba.container;

import javax.swing.DefaultListModel;

public class MainPanelSelectorModel extends DefaultListModel
{
}
