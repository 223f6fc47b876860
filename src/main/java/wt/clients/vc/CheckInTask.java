package wt.clients.vc;

import java.applet.Applet;
import java.awt.Frame;

import wt.clients.util.RefreshService;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class CheckInTask {

	private static final String RESOURCE = "wt.clients.vc.VcRB";

	private Workable checkinItem;
	private Folder checkInFolder;

	public CheckInTask(Applet applet, Frame parentFrame) {
	}

	public void setCheckinItem(Workable item) {
		checkinItem = item;
	}

	public void setCheckInFolder(Folder folder) {
		checkInFolder = folder;
	}

	public Workable checkin() throws WTException {
		Workable workingCopy = CheckInOutTaskLogic.isWorkingCopy(checkinItem) || !CheckInOutTaskLogic.isCheckedOut(checkinItem) ? checkinItem
				: WorkInProgressHelper.service.workingCopyOf(checkinItem);
		if (workingCopy == null || (checkInFolder == null || CheckInOutTaskLogic.isWorkingCopy(workingCopy) || !FolderHelper.service.inPersonalCabinet((Foldered) workingCopy))
				&& !CheckInOutTaskLogic.isCheckinAllowed(workingCopy))
			throw new NotCheckedOutException(RESOURCE, VcRB.NOT_CHECKED_OUT, new Object[] { IdentityFactory.getDisplayIdentity(checkinItem) });
		Workable checkedIn;
		if (checkInFolder == null) {
			try {
				checkedIn = CheckInOutTaskLogic.checkInObject(workingCopy, null);
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
		else
			checkedIn = CheckInOutTaskLogic.checkInObject(workingCopy, checkInFolder, null);
		RefreshService.getRefreshService().dispatchRefresh(this, 2, workingCopy);
		RefreshService.getRefreshService().dispatchRefresh(this, 1, checkedIn);
		return checkedIn;
	}
}
