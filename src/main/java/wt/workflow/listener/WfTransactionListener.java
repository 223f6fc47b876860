package wt.workflow.listener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fedInfra.collaboration.CollaborationInfo;
import wt.log4j.LogR;
import wt.pom.TransactionListener;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;

public class WfTransactionListener implements TransactionListener
{
	private static final Logger logger = LogR.getLogger(WfTransactionListener.class.getName());

	private final Set<String> importingUfids = new HashSet<String>();
	private final Set<String> preparedMasterUfids = new HashSet<String>();
	private final Map<Federatable, String> entries = new LinkedHashMap<Federatable, String>();
	private final Set<Federatable> processedObjects = new HashSet<Federatable>();

	private WfTransactionListener()
	{
	}

	public static WfTransactionListener getInstance()
	{
		return new WfTransactionListener();
	}

	public void addImportingLatestIteration(IxbElement element) throws WTException
	{
		String ufid = element.getValue("masterUfid") != null ? element.getValue("masterUfid") : element.getValue("ObjectID/ufid");
		if (ufid != null)
			importingUfids.add(ufid);
	}

	public boolean isMasterUfidProcessedInPrepare(String masterUfid)
	{
		return preparedMasterUfids.contains(masterUfid);
	}

	public void addEntry(Federatable object, CollaborationInfo info, boolean fromPrepare, boolean processed)
	{
		String ufid = null;
		try {
			ufid = IxbHndCommonHelper.getUfidOfObject(object instanceof Iterated ? (Federatable) ((Iterated) object).getMaster() : object);
		}
		catch (WTException e) {
			logger.error("No ufid for " + object, e);
		}
		entries.put(object, ufid);
		if (processed)
			processedObjects.add(object);
		if (fromPrepare && ufid != null)
			preparedMasterUfids.add(ufid);
	}

	public void notifyCommit()
	{
		for (Map.Entry<Federatable, String> entry : entries.entrySet()) {
			if (processedObjects.contains(entry.getKey()) || !importingUfids.contains(entry.getValue()))
				continue;
			try {
				terminateRunningProcesses(entry.getKey());
				processedObjects.add(entry.getKey());
			}
			catch (WTException e) {
				logger.error("Workflow processes of " + entry.getKey() + " were not terminated", e);
			}
		}
		clear();
	}

	public void notifyRollback()
	{
		clear();
	}

	private static void terminateRunningProcesses(Persistable object) throws WTException
	{
		if (!PersistenceHelper.isPersistent(object))
			return;
		QueryResult processes = WfEngineHelper.service.getAssociatedProcesses(object, WfState.OPEN_RUNNING, null);
		List<WfProcess> running = new ArrayList<WfProcess>();
		while (processes.hasMoreElements())
			running.add((WfProcess) processes.nextElement());
		for (WfProcess process : running)
			WfEngineHelper.service.changeState(process, WfTransition.TERMINATE);
	}

	private void clear()
	{
		importingUfids.clear();
		preparedMasterUfids.clear();
		entries.clear();
		processedObjects.clear();
	}
}
