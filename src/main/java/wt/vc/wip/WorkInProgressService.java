package wt.vc.wip;

import java.util.Map;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface WorkInProgressService {

    public CheckoutLink checkout(Workable workable, Folder folder, String note) throws WTException, WTPropertyVetoException;

    public WTCollection checkout(WTCollection workables, Folder folder, String note) throws WTException, WTPropertyVetoException;

    public WTCollection checkout(WTCollection workables, Folder folder, String note, boolean checkAccess, WorkInProgressState state) throws WTException, WTPropertyVetoException;

    public CheckoutLink convertCheckout(Workable workingCopy, boolean checkAccess, WorkInProgressState state) throws WTException, WTPropertyVetoException;

    public WTCollection convertCheckout(WTCollection workingCopies, boolean checkAccess, WorkInProgressState state) throws WTException, WTPropertyVetoException;

    public Folder getCheckoutFolder() throws WTException;

    public Workable checkin(Workable workable, String note) throws WTException, WTPropertyVetoException;

    public WTCollection checkin(WTCollection workables, String note) throws WTException, WTPropertyVetoException;

    public WTCollection checkin(WTKeyedMap workablesToNotes, WTValuedMap workablesToFolders) throws WTException, WTPropertyVetoException;

    public Workable undoCheckout(Workable workable) throws WTException, WTPropertyVetoException;

    public WTCollection undoCheckouts(WTCollection workables) throws WTException, WTPropertyVetoException;

    public WTCollection getLocked(WTCollection workables) throws WTException;

    public boolean isLocked(Workable workable) throws WTException;

    public WTCollection allWorkingCopiesOf(Workable workable) throws WTException;

    public Workable workingCopyOf(Workable original) throws WTException;

    public Workable originalCopyOf(Workable workingCopy) throws WTException;

    public WTValuedMap getCheckedOutToWorkingMap(WTCollection checkedOut) throws WTException;

    public WTCollection findPreCheckedInObjects(WTCollection workables) throws WTException;

    public WTValuedMap derivedFroms(WTCollection workables) throws WTException;

    public WTValuedMap getWorkingToOriginalMap(WTCollection workingCopies) throws WTException;

    public WTValuedMap getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(WTCollection workingCopies) throws WTException;

    public QueryResult findCheckedOutObjects(WTContainer container) throws WTException;

    public Map findCheckedOutObjects(WTCollection principals, WTCollection containers) throws WTException;
}
