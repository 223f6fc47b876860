package wt.fedInfra.delete;

import org.apache.log4j.Logger;

import wt.facade.dataops.DeleteCallbackIfc;
import wt.fc.ReferentialIntegrityException;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fedInfra.LogHelper;

public class DeleteCallbackImpl implements DeleteCallbackIfc {

	private static final Logger logger = LogHelper.getLogger();

	public void logException(Exception ex, WTSet objSet) {
		logger.error("Delete of " + objSet + " failed", ex);
	}

	public void logSuccessMsg(String message, WTHashSet deleted) {
		logger.info(message + deleted);
	}

	public void logReferenceException(ReferentialIntegrityException ex) {
		logger.error("Delete refused by referential integrity", ex);
	}

	public void logRealDeleteObjectSet(WTHashSet objSet) {
		if (logger.isDebugEnabled())
			logger.debug("Objects deleted: " + objSet);
	}
}
