package wt.clients.gui;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import wt.access.AccessPermission;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class WTFolderBrowserDialog extends java.awt.Dialog {

	private static final String RESOURCES = "wt.clients.gui.GuiRB";
	private static final String UP = "..";

	private Applet parentApplet;
	private boolean initializeCabinets;
	private Cabinet[] cabinets = new Cabinet[0];
	private final Vector allowedClasses = new Vector();
	private Folder startingFolder;

	private Folder currentFolder;
	private final Vector entries = new Vector();
	private CabinetBased folderEntry;

	private final Label pathLabel = new Label();
	private final List entryList = new List(12, false);
	private final Button okButton = new Button();
	private final Button cancelButton = new Button();

	public WTFolderBrowserDialog(Frame parent, boolean modal) {
		super(parent, WTMessage.getLocalizedMessage(RESOURCES, "folderBrowserTitle", null, WTContext.getContext().getLocale()), modal);
		okButton.setLabel(WTMessage.getLocalizedMessage(RESOURCES, "okButtonLbl", null, WTContext.getContext().getLocale()));
		cancelButton.setLabel(WTMessage.getLocalizedMessage(RESOURCES, "cancelButtonLbl", null, WTContext.getContext().getLocale()));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		setLayout(new BorderLayout(5, 5));
		add(pathLabel, BorderLayout.NORTH);
		add(entryList, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setSize(400, 300);
		entryList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				open(entryList.getSelectedIndex());
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				folderEntry = selection();
				if (folderEntry != null)
					dispose();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				folderEntry = null;
				dispose();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				folderEntry = null;
				dispose();
			}
		});
	}

	public void setParentApplet(Applet applet) {
		parentApplet = applet;
	}

	public void setInitializeCabinets(boolean initialize) {
		initializeCabinets = initialize;
	}

	public void setCabinets(Cabinet[] cabinets) {
		this.cabinets = cabinets == null ? new Cabinet[0] : cabinets;
	}

	public void addAllowedClass(Class allowed) {
		allowedClasses.addElement(allowed);
	}

	public void setStartingFolder(Folder folder) {
		startingFolder = folder;
	}

	public CabinetBased getFolderEntry() {
		return folderEntry;
	}

	public void show() {
		folderEntry = null;
		try {
			if (initializeCabinets) {
				QueryResult result = FolderHelper.service.findCabinets(AccessPermission.READ, false);
				Vector found = new Vector();
				while (result.hasMoreElements())
					found.addElement(result.nextElement());
				cabinets = (Cabinet[]) found.toArray(new Cabinet[found.size()]);
			}
			browse(startingFolder);
		}
		catch (WTException e) {
			new ExceptionDialog(getOwner(), true, e).setVisible(true);
		}
		super.show();
	}

	private boolean isAllowed(Object object) {
		if (allowedClasses.isEmpty())
			return true;
		for (int i = 0; i < allowedClasses.size(); i++)
			if (((Class) allowedClasses.elementAt(i)).isInstance(object))
				return true;
		return false;
	}

	private void browse(Folder folder) throws WTException {
		currentFolder = folder;
		entries.removeAllElements();
		entryList.removeAll();
		if (folder == null) {
			pathLabel.setText("/");
			for (int i = 0; i < cabinets.length; i++)
				addEntry(cabinets[i], cabinets[i].getName() + "/");
			return;
		}
		pathLabel.setText(folder.getFolderPath());
		addEntry(UP, UP);
		QueryResult subFolders = FolderHelper.service.findSubFolders(folder);
		while (subFolders.hasMoreElements()) {
			Folder sub = (Folder) subFolders.nextElement();
			addEntry(sub, sub.getName() + "/");
		}
		QueryResult contents = FolderHelper.service.findFolderContents(folder);
		while (contents.hasMoreElements()) {
			Object member = contents.nextElement();
			if (!(member instanceof Folder) && isAllowed(member))
				addEntry(member, ((CabinetBased) member).getName());
		}
	}

	private void addEntry(Object entry, String label) {
		entries.addElement(entry);
		entryList.add(label);
	}

	private void open(int index) {
		if (index < 0)
			return;
		Object entry = entries.elementAt(index);
		try {
			if (entry == UP)
				browse(currentFolder instanceof FolderEntry ? FolderHelper.getFolder((FolderEntry) currentFolder) : null);
			else if (entry instanceof Folder)
				browse((Folder) entry);
		}
		catch (WTException e) {
			new ExceptionDialog(this, true, e).setVisible(true);
		}
	}

	private CabinetBased selection() {
		int index = entryList.getSelectedIndex();
		Object entry = index < 0 ? currentFolder : entries.elementAt(index);
		if (entry == UP)
			entry = currentFolder;
		return isAllowed(entry) ? (CabinetBased) entry : null;
	}
}
