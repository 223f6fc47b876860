package wt.associativity;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.util.WTException;

public class DefaultEquivalenceBasicControlDelegate implements EquivalenceBasicControlDelegate {

    public void canBeCreated(EquivalenceLink link) throws WTException {
        checkDownstream(link);
    }

    public void canBeUpdated(EquivalenceLink link) throws WTException {
        checkDownstream(link);
    }

    public void canBeDeleted(EquivalenceLink link) throws WTException {
        checkDownstream(link);
    }

    private void checkDownstream(EquivalenceLink link) throws WTException {
        AccessControlHelper.manager.checkAccess(link.getDownstream(), AccessPermission.MODIFY);
    }
}
