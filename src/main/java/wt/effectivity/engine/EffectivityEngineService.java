package wt.effectivity.engine;

import com.ptc.core.meta.common.TypeIdentifier;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;

import wt.change2.ChangeAction;
import wt.change2.WTChangeDirective;
import wt.eff.CalculatedEffRecordable;
import wt.eff.EffContext;
import wt.eff.EffRecordable;
import wt.method.RemoteInterface;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface EffectivityEngineService {

	public void calculateConfiguration(WTPartMaster targetCI) throws WTException;

	public CIN createCinFromWtCin(WTChangeDirective wtCin, Effectivity wtReqEffectivity) throws WTException;

	public ChangeAction createWtRequirement(WTPartMaster targetCI, Requirement newReq) throws WTException;

	public WTChangeDirective findWtCIN(String cinNumber) throws WTException;

	public AATLight getAATLight(TypeIdentifier wtCinTypeId) throws WTException;

	public Vector getSetOfCIN(WTPartMaster targetCI) throws WTException;

	public Hashtable getSetOfReq(WTPartMaster targetCI) throws WTException;

	public EffectivityConfiguration readConfiguration(WTPartMaster targetCI) throws WTException;

	public void saveConfiguration(WTPartMaster targetCI, EffectivityConfiguration targetConfiguration) throws WTException;

	public void storeWtRequirements(WTPartMaster targetCI, EffectivityConfiguration targetConfig) throws WTException;

	public String getCalculatedEffectivityRange(CalculatedEffRecordable recordable) throws WTException;

	public CalculatedEffRecordable updateCalculatedEffectivity(CalculatedEffRecordable recordable, EffContext context, String range)
			throws WTPropertyVetoException, WTException;

	public EffectivityRollupInfo getRollupForDesignSolution(WTPart designSolution) throws WTException;

	public EffectivityRollupInfo getRollupForDesignSolution(WTPart designSolution, boolean returnLinkPartMasterInMap) throws WTException;

	public void undoFulfillChangeAction(ChangeAction aThisRealAddress) throws WTException;

	public void generateChangeActionsForAllCIs() throws WTException;

	public Map<EffRecordable, Effectivity> getCalculatedEffectivity(Set<EffRecordable> recordables) throws WTException, WTPropertyVetoException;

	public EffectivityRollupInfo getRollupForLowerLevelPart(WTPart lowerLevelPart) throws WTException;

	public void writeEffectivityLog(WTPartMaster targetCI, EffectivityConfiguration targetConfig, AATLight currentAATLight) throws WTException;

	public Document getEffectivityLog(WTPartMaster targetCI) throws WTException;
}
