package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public interface CommonAttributeConflictChecker {

	public void checkConflictForAttribute(IxbElement element, Importer importer) throws WTException;
}
