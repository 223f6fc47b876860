package wt.clients.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import wt.clients.gui.WTFolderBrowserDialog;
import wt.folder.Folder;
import wt.util.WTContext;
import wt.util.WTMessage;

public class Rename_SaveAsDialog extends Dialog {

	private static final String RESOURCES = "wt.clients.util.UtilRB";

	private final TextField nameField = new TextField(30);
	private TextField locationField;
	private final Panel fieldPanel = new Panel(new GridBagLayout());
	private boolean save;

	public Rename_SaveAsDialog(Frame parent, String oldName, boolean rename) {
		super(parent, message(rename ? "41" : "42"), true);
		nameField.setText(oldName);
		addRow(new Label(message("43")), nameField, null);
		Button okButton = new Button(message("46"));
		Button cancelButton = new Button(message("47"));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		setLayout(new BorderLayout(5, 5));
		add(fieldPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				save = getNewName().length() > 0;
				if (save)
					setVisible(false);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				save = false;
				setVisible(false);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				save = false;
				setVisible(false);
			}
		});
		pack();
		setLocationRelativeTo(parent);
	}

	private static String message(String key) {
		return WTMessage.getLocalizedMessage(RESOURCES, key, null, WTContext.getContext().getLocale());
	}

	private void addRow(Label label, TextField field, Button button) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = fieldPanel.getComponentCount();
		constraints.anchor = GridBagConstraints.WEST;
		fieldPanel.add(label, constraints);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		fieldPanel.add(field, constraints);
		if (button != null) {
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			fieldPanel.add(button, constraints);
		}
	}

	public void addFolderBrowser(String location) {
		locationField = new TextField(location, 30);
		Button browseButton = new Button(message("45"));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				WTFolderBrowserDialog browser = new WTFolderBrowserDialog((Frame) getOwner(), true);
				browser.setInitializeCabinets(true);
				browser.addAllowedClass(Folder.class);
				browser.show();
				Folder folder = (Folder) browser.getFolderEntry();
				if (folder != null)
					locationField.setText(folder.getFolderPath());
			}
		});
		addRow(new Label(message("44")), locationField, browseButton);
		pack();
	}

	public boolean isSave() {
		return save;
	}

	public String getNewName() {
		return nameField.getText().trim();
	}

	public String getFolderLocation() {
		return locationField == null ? null : locationField.getText().trim();
	}
}
