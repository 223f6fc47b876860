package wt.clients.vc;

import java.applet.Applet;
import java.awt.Frame;

import wt.clients.util.RefreshService;
import wt.folder.Folder;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.Workable;

public class CheckOutTask {

	private final Folder checkoutFolder;
	private Workable checkoutItem;

	public CheckOutTask(Applet applet, Frame parentFrame, Folder checkoutFolder) {
		this.checkoutFolder = checkoutFolder;
	}

	public void setCheckoutItem(Workable item) {
		checkoutItem = item;
	}

	public Workable checkout() throws WTException {
		CheckoutLink link;
		try {
			link = CheckInOutTaskLogic.checkOutObject(checkoutItem, checkoutFolder, null);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		Workable workingCopy = link.getWorkingCopy();
		RefreshService.getRefreshService().dispatchRefresh(this, 1, link.getOriginalCopy());
		RefreshService.getRefreshService().dispatchRefresh(this, 0, workingCopy);
		return workingCopy;
	}
}
