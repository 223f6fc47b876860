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
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Identified;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class MoveObjectDialog extends java.awt.Dialog implements RemoteAccess {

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
		setTitle(message("moveTitle", new Object[] { IdentityFactory.getDisplayIdentifier(object) }));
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

	public static Object move(Object object, WTContainerRef target) throws WTException {
		if (!RemoteMethodServer.ServerFlag) {
			try {
				return RemoteMethodServer.getDefault().invoke("move", MoveObjectDialog.class.getName(), null,
						new Class[] { Object.class, WTContainerRef.class }, new Object[] { object, target });
			}
			catch (InvocationTargetException e) {
				throw (e.getTargetException() instanceof WTException) ? (WTException) e.getTargetException() : new WTException(e.getTargetException());
			}
			catch (RemoteException e) {
				throw new WTException(e);
			}
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			Foldered foldered = (Foldered) PersistenceHelper.manager.refresh((Persistable) object);
			Cabinet cabinet = WTContainerServerHelper.getSystemCabinetReadOnly(target.getContainer());
			Iterated moved = (Iterated) PersistenceHelper.manager.refresh(FolderHelper.service.changeFolder(foldered, cabinet));
			if (!target.equals(((WTContained) moved).getContainerReference())) {
				AccessControlHelper.manager.checkAccess(moved, AccessPermission.CHANGE_CONTEXT);
				WTArrayList contained = new WTArrayList();
				for (QueryResult iterations = VersionControlHelper.service.allIterationsOf(moved.getMaster()); iterations.hasMoreElements();)
					contained.add((Persistable) iterations.nextElement());
				contained.add(moved.getMaster());
				for (Iterator i = contained.persistableIterator(); i.hasNext();)
					((WTContained) i.next()).setContainerReference(target);
				((Identified) moved.getMaster()).getIdentificationObject().checkIdentity((Identified) moved.getMaster());
				PersistenceServerHelper.manager.update(contained, false);
				moved = (Iterated) PersistenceHelper.manager.refresh(moved);
			}
			trx.commit();
			trx = null;
			return moved;
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		finally {
			if (trx != null)
				trx.rollback();
		}
	}
}
