package wt.facade.dataops;

import org.apache.log4j.Logger;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.fc.ObjectReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.WTException;

public class ConflictDeleteHelperExceptionDelegate implements DeleteHelperExceptionDelegate {

	private static Logger logger = LogR.getLogger(ConflictDeleteHelperExceptionDelegate.class.getName());

	@Override
	public boolean deleteObjExceptionHandler(WTSet objSet, DeleteCallbackIfc handlerObj, WTException ex, Transaction tx) throws WTException {
		tx.rollback();
		handlerObj.logException(ex, objSet);

		WTSet againDelSet = new WTHashSet(objSet);
		for (ConflictElement element : ((ConflictException) ex).getConflictElements()) {
			for (Object conflicting : element.getConflictingObjects()) {
				againDelSet.remove(conflicting);
			}
		}
		if (againDelSet.size() == objSet.size() || againDelSet.isEmpty()) {
			logger.trace("No object of the delete set is free of the conflicts");
			return false;
		}

		for (ObjectReference ref : (Iterable<ObjectReference>) againDelSet) {
			ref.getObject().getPersistInfo().makePersisted();
		}
		logger.trace("ready to delete the objects free of the conflicts again");
		handlerObj.logRealDeleteObjectSet((WTHashSet) againDelSet);
		DeleteHelper.removeObjectExecute(againDelSet, handlerObj);
		return true;
	}
}
