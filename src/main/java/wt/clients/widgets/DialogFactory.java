package wt.clients.widgets;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class DialogFactory
{
    public static void showErrorDialog(Component parent, String message)
    {
        JOptionPane.showMessageDialog(parent, message, UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
    }

    public static void showFormattedErrorDialog(Component parent, String message)
    {
        JOptionPane.showMessageDialog(parent, (message == null) ? null : message.split("\n"),
                UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
    }
}
