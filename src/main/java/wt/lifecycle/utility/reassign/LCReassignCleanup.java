package wt.lifecycle.utility.reassign;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.utility.UtilityLogger;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class LCReassignCleanup {

	private final UtilityLogger logger;
	private final boolean detailedLogging;

	public LCReassignCleanup(UtilityLogger logger, boolean detailedLogging) {
		this.logger = logger;
		this.detailedLogging = detailedLogging;
	}

	public int doCleanup(LifeCycleManaged lifeCycleManaged, Iterated iterated, Persistable persistable) throws WTException {
		int count = 0;
		LifeCycleState current = lifeCycleManaged.getState();
		QueryResult iterations = VersionControlHelper.service.iterationsOf(iterated);
		while (iterations.hasMoreElements()) {
			Object iteration = iterations.nextElement();
			if (!(iteration instanceof LifeCycleManaged) || ((Iterated) iteration).isLatestIteration()
					|| PersistenceHelper.getObjectIdentifier((Persistable) iteration).equals(PersistenceHelper.getObjectIdentifier(persistable)))
				continue;
			LifeCycleManaged older = (LifeCycleManaged) iteration;
			LifeCycleState synced = LifeCycleState.newLifeCycleState();
			synced.setLifeCycleId(current.getLifeCycleId());
			synced.setState(current.getState());
			synced.setAtGate(current.isAtGate());
			try {
				older.setState(synced);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			PersistenceServerHelper.manager.update(older, false);
			count++;
			if (detailedLogging)
				logger.output("Synchronized the life cycle of the iteration " + older + " with " + persistable);
		}
		return count;
	}
}
