package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

public class SaveProgress extends Dialog
{
    private final Label progressLabel = new Label("", Label.CENTER);

    public SaveProgress(Frame parent, boolean modal)
    {
        super(parent, modal);
        setLayout(new BorderLayout());
        add(progressLabel, BorderLayout.CENTER);
        setSize(400, 120);
        setLocationRelativeTo(parent);
    }

    public void setProgressText(String text)
    {
        progressLabel.setText(text);
    }
}
