package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.ResourceBundle;

import wt.util.WTContext;

public class SaveAsDialog extends Dialog
{
    final TextField newNameTextField = new TextField(30);
    final Button saveButton;
    final Button cancelButton;
    private boolean save;

    public SaveAsDialog(Frame parent, String message)
    {
        super(parent, true);
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new BorderLayout(5, 5));
        Panel fields = new Panel(new GridLayout(0, 1, 5, 5));
        fields.add(new Label(message));
        fields.add(new Label(rb.getString("52")));
        fields.add(newNameTextField);
        add(fields, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        saveButton = new Button(rb.getString("1"));
        cancelButton = new Button(rb.getString("16"));
        saveButton.addActionListener(e -> close(true));
        newNameTextField.addActionListener(e -> close(true));
        cancelButton.addActionListener(e -> close(false));
        buttons.add(saveButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private void close(boolean save)
    {
        this.save = save;
        setVisible(false);
    }

    public boolean isSave()
    {
        return save;
    }

    public String getNewName()
    {
        return newNameTextField.getText();
    }
}
