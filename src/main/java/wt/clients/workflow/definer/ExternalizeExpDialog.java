package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import wt.util.WTContext;

public class ExternalizeExpDialog extends JDialog
{
    final JTextField packageNameTextField = new JTextField(30);
    final JCheckBox extLatestIterations;
    final JCheckBox extAllIterations;
    final JCheckBox checkoutBeforeExtern;
    final JButton okButton;
    private boolean externalize;

    public ExternalizeExpDialog(Frame parent, String packageName)
    {
        super(parent, true);
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setTitle(rb.getString("385"));
        packageNameTextField.setText(packageName);
        extLatestIterations = new JCheckBox(rb.getString("387"), true);
        extAllIterations = new JCheckBox(rb.getString("388"));
        checkoutBeforeExtern = new JCheckBox(rb.getString("389"));
        JPanel fields = new JPanel(new GridLayout(0, 1, 5, 5));
        fields.add(new JLabel(rb.getString("386")));
        fields.add(packageNameTextField);
        fields.add(new JLabel(rb.getString("390")));
        fields.add(extLatestIterations);
        fields.add(extAllIterations);
        fields.add(checkoutBeforeExtern);
        getContentPane().add(fields, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        okButton = new JButton(rb.getString("0"));
        JButton cancelButton = new JButton(rb.getString("16"));
        okButton.addActionListener(e -> close(true));
        cancelButton.addActionListener(e -> close(false));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private void close(boolean externalize)
    {
        this.externalize = externalize;
        setVisible(false);
    }

    public boolean isExternalize()
    {
        return externalize;
    }
}
