package wt.clients.util;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.clients.beans.PrincipalSelectionBrowser;
import wt.clients.gui.ExceptionDialog;
import wt.clients.project.CRoleHolder;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTContext;
import wt.util.WTException;

public class ParticipantSelectionDialog extends Dialog
{
	private static final String RESOURCE = "wt.clients.util.UtilRB";
	private static final String PROJECT_RESOURCE = "wt.clients.project.ProjectRB";

	private Applet applet;
	private boolean viewMode;
	private boolean roleToRoleMode;
	private CRoleHolder cRoleHolder;
	private String role;
	private WTContainerRef containerRef;

	List participantList = new List(10);
	Button addButton = new Button();
	Button closeButton = new Button();

	public ParticipantSelectionDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
		ResourceBundle projectRb = ResourceBundle.getBundle(PROJECT_RESOURCE, WTContext.getContext().getLocale());
		setLayout(new BorderLayout());
		add("Center", participantList);
		addButton.setLabel(projectRb.getString("50"));
		closeButton.setLabel(rb.getString("46"));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(addButton);
		buttons.add(closeButton);
		add("South", buttons);
		addButton.addActionListener(event -> addParticipants());
		closeButton.addActionListener(event -> dispose());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
			{
				dispose();
			}
		});
	}

	public void setApplet(Applet applet)
	{
		this.applet = applet;
	}

	public void setViewMode(boolean viewMode)
	{
		this.viewMode = viewMode;
		addButton.setEnabled(!viewMode);
	}

	public void setRoleToRoleMode(boolean roleToRoleMode)
	{
		this.roleToRoleMode = roleToRoleMode;
	}

	public void setContainerRef(WTContainerRef containerRef)
	{
		this.containerRef = containerRef;
	}

	public void setCRoleHolder(CRoleHolder cRoleHolder, String role) throws WTException
	{
		this.cRoleHolder = cRoleHolder;
		this.role = role;
		setTitle(role);
		fillList();
	}

	private void fillList() throws WTException
	{
		participantList.removeAll();
		for (Enumeration principals = cRoleHolder.getPrincipals(role); principals.hasMoreElements();)
		{
			Object principal = principals.nextElement();
			if (principal instanceof WTPrincipalReference)
				participantList.add(((WTPrincipalReference) principal).getName());
		}
	}

	private void addParticipants()
	{
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
		Dialog dialog = new Dialog((Frame) getParent(), getTitle(), true);
		PrincipalSelectionBrowser browser = new PrincipalSelectionBrowser();
		browser.setActorSelectionTabVisible(false);
		browser.setRoleSelectionTabVisible(false);
		try
		{
			WTContext.setContext(applet);
			if (containerRef != null)
				browser.setContainerRef(containerRef);
			Button ok = new Button(rb.getString("46"));
			Button cancel = new Button(rb.getString("47"));
			ok.addActionListener(event -> {
				try
				{
					Vector selected = browser.getSelectedParticipants();
					for (int i = 0; i < selected.size(); i++)
					{
						if (selected.elementAt(i) instanceof WTPrincipal)
							cRoleHolder.addPrincipal(role, (WTPrincipal) selected.elementAt(i));
					}
					fillList();
				}
				catch (WTException e)
				{
					new ExceptionDialog((Frame) getParent(), true, e).setVisible(true);
				}
				dialog.dispose();
			});
			cancel.addActionListener(event -> dialog.dispose());
			Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			dialog.add("Center", browser);
			dialog.add("South", buttons);
			dialog.pack();
			dialog.setVisible(true);
		}
		catch (WTException e)
		{
			new ExceptionDialog((Frame) getParent(), true, e).setVisible(true);
		}
		finally
		{
			WTContext.setContext(null);
		}
	}
}
