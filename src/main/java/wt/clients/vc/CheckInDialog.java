package wt.clients.vc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.util.ResourceBundle;

import wt.clients.gui.ExceptionDialog;
import wt.clients.util.RefreshService;
import wt.identity.IdentityFactory;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.Workable;

public class CheckInDialog extends Dialog {

	private static final String RESOURCE = "wt.clients.vc.VcRB";

	private final Workable checkinItem;
	private final TextArea commentArea = new TextArea(4, 40);

	public CheckInDialog(Frame parent, Workable item) {
		super(parent, true);
		checkinItem = item;
		ResourceBundle resources = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
		setLayout(new BorderLayout());
		add(new Label(resources.getString("commentLabel")), BorderLayout.NORTH);
		add(commentArea, BorderLayout.CENTER);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		Button ok = new Button(resources.getString("okButton"));
		Button cancel = new Button(resources.getString("cancelButton"));
		ok.addActionListener(e -> {
			try {
				checkin();
			}
			catch (WTException x) {
				new ExceptionDialog(this, true, x).setVisible(true);
			}
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		buttons.add(ok);
		buttons.add(cancel);
		add(buttons, BorderLayout.SOUTH);
		pack();
	}

	private void checkin() throws WTException {
		Workable workingCopy = CheckInOutTaskLogic.getWorkingCopy(checkinItem);
		if (workingCopy == null || !CheckInOutTaskLogic.isCheckinAllowed(workingCopy))
			throw new NotCheckedOutException(RESOURCE, VcRB.NOT_CHECKED_OUT, new Object[] { IdentityFactory.getDisplayIdentity(checkinItem) });
		Workable checkedIn;
		try {
			checkedIn = CheckInOutTaskLogic.checkInObject(workingCopy, commentArea.getText());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		RefreshService.getRefreshService().dispatchRefresh(this, 2, workingCopy);
		RefreshService.getRefreshService().dispatchRefresh(this, 1, checkedIn);
	}
}
