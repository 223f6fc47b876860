package wt.clients.beans;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Panel;
import java.awt.TextField;
import java.util.ResourceBundle;

import wt.clients.gui.MessageDialog;
import wt.fc.ReferenceFactory;
import wt.util.WTContext;
import wt.util.WTException;

public class RapidFind extends Panel
{
	private static final String RESOURCE = "wt.clients.beans.BeansRB";

	private Object selectedItem = null;
	private String selectedText = "";

	TextField findField = new TextField();
	Button findButton = new Button();

	public RapidFind()
	{
		setLayout(new BorderLayout(5, 0));
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
		findButton.setLabel(rb.getString("41"));
		findButton.addActionListener(event -> {
			try {
				find();
			}
			catch (WTException e) {
				new MessageDialog(this, true, e.getLocalizedMessage()).setVisible(true);
			}
		});
		add("Center", findField);
		add("East", findButton);
	}

	public Object getSelectedItem() throws WTException
	{
		if (!findField.getText().trim().equals(selectedText))
			find();
		return selectedItem;
	}

	private void find() throws WTException
	{
		String text = findField.getText().trim();
		selectedItem = text.length() == 0 ? null : new ReferenceFactory().getReference(text).getObject();
		selectedText = text;
	}
}
