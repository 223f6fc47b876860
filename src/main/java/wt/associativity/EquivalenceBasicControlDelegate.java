package wt.associativity;

import wt.util.WTException;

public interface EquivalenceBasicControlDelegate {

    public void canBeCreated(EquivalenceLink link) throws WTException;

    public void canBeUpdated(EquivalenceLink link) throws WTException;

    public void canBeDeleted(EquivalenceLink link) throws WTException;
}
