package wt.clients.lifecycle.administrator;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;

public class LifeCycleDefinitionFrame extends Frame {

    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.clients.lifecycle.administrator.LifeCycleAdminRB";

    LifeCycleDefinitionPanel lifeCycleDefinitionPanel = new LifeCycleDefinitionPanel();
    Button okButton = new Button();
    Button saveButton = new Button();
    Button cancelButton = new Button();
    Applet applet;

    public LifeCycleDefinitionFrame() {
        ResourceBundle resources = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
        setLayout(new BorderLayout());
        add(lifeCycleDefinitionPanel, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        okButton.setLabel(resources.getString("26"));
        saveButton.setLabel(resources.getString("27"));
        cancelButton.setLabel(resources.getString("10"));
        okButton.addActionListener(e -> {
            if (save()) {
                dispose();
            }
        });
        saveButton.addActionListener(e -> save());
        cancelButton.addActionListener(e -> dispose());
        buttons.add(okButton);
        buttons.add(saveButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        setSize(700, 450);
    }

    public LifeCycleDefinitionPanel getLifeCycleDefinitionPanel() {
        return lifeCycleDefinitionPanel;
    }

    public void setApplet(Applet applet) {
        this.applet = applet;
    }

    public void setCLifeCycleTemplate(CLifeCycleTemplate cLifeCycleTemplate) throws WTException {
        lifeCycleDefinitionPanel.setCLifeCycleTemplate(cLifeCycleTemplate);
    }

    public void setViewMode(boolean viewMode) {
        lifeCycleDefinitionPanel.setViewMode(viewMode);
        okButton.setVisible(!viewMode);
        saveButton.setVisible(!viewMode);
        validate();
    }

    private boolean save() {
        try {
            lifeCycleDefinitionPanel.save();
            return true;
        }
        catch (WTException e) {
            Util.displayException(this, e);
            return false;
        }
    }
}
