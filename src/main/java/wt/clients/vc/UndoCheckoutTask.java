package wt.clients.vc;

import java.applet.Applet;
import java.awt.Frame;

import wt.clients.doc.MessageDialogLauncher;
import wt.clients.gui.OkCancelDialog;
import wt.clients.util.RefreshService;
import wt.identity.IdentityFactory;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class UndoCheckoutTask {

	private static final String RESOURCE = "wt.clients.vc.VcRB";

	private final Frame parentFrame;
	private final Workable item;

	public UndoCheckoutTask(Applet applet, Frame parentFrame, Workable item) {
		this.parentFrame = IterationHistoryTask.frameOf(applet, parentFrame);
		this.item = item;
	}

	public Workable undoCheckout() {
		try {
			Workable workingCopy = CheckInOutTaskLogic.isWorkingCopy(item) ? item : WorkInProgressHelper.service.workingCopyOf(item);
			if (workingCopy == null)
				throw new NotCheckedOutException(RESOURCE, VcRB.NOT_CHECKED_OUT, new Object[] { IdentityFactory.getDisplayIdentity(item) });
			String identity = IdentityFactory.getDisplayIdentity(item).getLocalizedMessage(WTContext.getContext().getLocale());
			String question = WTMessage.getLocalizedMessage(RESOURCE, VcRB.VERIFY_UNDO_CHECKOUT, new Object[] { identity }, WTContext.getContext().getLocale());
			OkCancelDialog confirm = new OkCancelDialog(parentFrame, true, question);
			confirm.setVisible(true);
			if (confirm.getAction() != OkCancelDialog.OK)
				return null;
			Workable original = WorkInProgressHelper.service.undoCheckout(workingCopy);
			RefreshService.getRefreshService().dispatchRefresh(this, 2, workingCopy);
			RefreshService.getRefreshService().dispatchRefresh(this, 1, original);
			return original;
		}
		catch (WTException e) {
			MessageDialogLauncher.launchMessageDialog(parentFrame, "", true, e);
		}
		catch (WTPropertyVetoException e) {
			MessageDialogLauncher.launchMessageDialog(parentFrame, "", true, e);
		}
		return null;
	}
}
