package wt.clients.gui;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import wt.fc.Identified;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WTMessage;

public class MoveObjectDialog extends java.awt.Dialog {

	private static final String RESOURCES = "wt.clients.gui.GuiRB";
	private static final int UPDATE = 1;

	private final MoveObjectPanel movePanel = new MoveObjectPanel();
	private final Button okButton = new Button();
	private final Button cancelButton = new Button();

	public MoveObjectDialog(Frame parent, boolean modal) {
		super(parent, modal);
		okButton.setLabel(message("okButtonLbl", null));
		cancelButton.setLabel(message("cancelButtonLbl", null));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		setLayout(new BorderLayout(5, 5));
		add(buttons, BorderLayout.SOUTH);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ok();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});
	}

	private static String message(String key, Object[] inserts) {
		return WTMessage.getLocalizedMessage(RESOURCES, key, inserts, WTContext.getContext().getLocale());
	}

	public static Set getContainerReferences(WTContainerRef ref) {
		Set references = new LinkedHashSet();
		WTContainerRef parent = (ref == null) ? null : ref.getParentRef();
		while (parent != null && !parent.equals(ref) && !references.contains(parent)) {
			references.add(parent);
			parent = parent.getParentRef();
		}
		return references;
	}

	public void setParentApplet(Applet applet) {
		movePanel.setParentApplet(applet);
	}

	public void setParentFrame(Frame frame) {
		movePanel.setParentFrame(frame);
	}

	public void setSelectedObject(Object object) {
		movePanel.setSelectedObject(object);
		String identity;
		try {
			identity = object instanceof Identified ? ((Identified) object).getIdentificationObject().getIdentity() : String.valueOf(object);
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
		setTitle(message("moveTitle", new Object[] { identity }));
	}

	public void addMoveObjectPanel() {
		movePanel.displayContext();
		add(movePanel, BorderLayout.CENTER);
		pack();
		Frame frame = movePanel.getParentFrame();
		setLocationRelativeTo(frame != null ? frame : getOwner());
	}

	MoveObjectPanel getMoveObjectPanel() {
		return movePanel;
	}

	private void ok() {
		MoveObjectPanel.ContainerRef choice = (movePanel.moveContext == null) ? null : (MoveObjectPanel.ContainerRef) movePanel.moveContext.getSelectedItem();
		if (choice != null) {
			try {
				Object moved = move(movePanel.getSelectedObject(), choice.getContext());
				movePanel.dispatchRefresh(moved, UPDATE);
			}
			catch (WTException e) {
				new ExceptionDialog(this, true, e).setVisible(true);
				return;
			}
		}
		dispose();
	}

	private static Object move(Object object, WTContainerRef target) throws WTException {
		Foldered foldered = (Foldered) PersistenceHelper.manager.refresh((Persistable) object);
		Cabinet cabinet = WTContainerServerHelper.getSystemCabinetReadOnly(target.getContainer());
		return FolderHelper.service.changeFolder(foldered, cabinet);
	}
}
