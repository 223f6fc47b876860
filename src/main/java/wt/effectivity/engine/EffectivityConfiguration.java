package wt.effectivity.engine;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.util.Evolvable;
import wt.util.WTPropertyVetoException;

/**
 * Effectivity configuration of a configuration item: the tree of requirements built from its CINs.
 */
@GenAsUnPersistable(
		properties = {
				@GeneratedProperty(name = "requirementSequence", type = int.class, initialValue = "1"),
				@GeneratedProperty(name = "ciName", type = String.class),
				@GeneratedProperty(name = "listOfCin", type = ArrayList.class, typeParameter = "<CIN>"),
				@GeneratedProperty(name = "hashCin", type = HashMap.class, typeParameter = "<String, CIN>"),
				@GeneratedProperty(name = "requirementTree", type = RequirementNode.class),
				@GeneratedProperty(name = "setOfRequirementNodes", type = HashMap.class, typeParameter = "<String, RequirementNode>"),
				@GeneratedProperty(name = "msnVector", type = BitSet.class),
				@GeneratedProperty(name = "msnToEffTypeAndRankArray", type = EffTypeRank[][].class),
				@GeneratedProperty(name = "logCount", type = int.class) },
		interfaces = { Evolvable.class }, 
		serializable=Serialization.EVOLVABLE,
		versions = -3952239323300387375L)
public class EffectivityConfiguration extends _EffectivityConfiguration {

	static final long serialVersionUID = 1;

	static final DecimalFormat decimalFormat = new DecimalFormat("0000");

	private static final Logger logger = Logger.getLogger(EffectivityConfiguration.class);

	public EffectivityConfiguration() {
		listOfCin = new ArrayList<>();
		hashCin = new HashMap<>();
		setOfRequirementNodes = new HashMap<>();
		// The root's user object is a plain label, not a Requirement, and it is never placed in
		// setOfRequirementNodes.
		requirementTree = new RequirementNode("CI");
	}

	/**
	 * This is the method for calculating the configuration based on a list of CIN.
	 *
	 * @param setOfCin the vector of CIN
	 * @return the set of new and updated requirements
	 */
	public HashSet calculateConfiguration (Vector setOfCin) throws Exception {
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfiguration");
		if ( logger.isInfoEnabled() )
		logger.info("setOfCin (new) = " + setOfCin);
		
		// Process the set of CIN.
		// Sort them by update and creation.
		ArrayList setOfNewCin = new ArrayList();
		ArrayList setOfUpdatedCin = new ArrayList();
		
		// the CINs left in this list after the loop are the deleted ones
		ArrayList setOfDeletedCin = (ArrayList) listOfCin.clone();
		if ( logger.isInfoEnabled() )
		logger.info("listOfCin (old) = "+listOfCin);
		for (int indexCin = 0; indexCin < setOfCin.size(); indexCin++) {
			CIN cin = (CIN) setOfCin.elementAt(indexCin);
			// discriminate between new and updated CIN
			CIN oldCin = hashCin.get(cin.getName());
			if (oldCin == null) {
				// new CIN
				if ( logger.isInfoEnabled() )
				logger.info("New Cin = "+cin);
				// skip CIN without effectivity
				if (cin.getEffectivity() != null && !cin.getEffectivity().isEmpty())
					setOfNewCin.add(cin);
			}
			else {
				// updated CIN
				if (!cin.equals(oldCin)) {
					if ( logger.isInfoEnabled() )
					logger.info("Updated Cin = "+cin);
					
					setOfUpdatedCin.add(cin);
				}
				else{
					if ( logger.isInfoEnabled() )
					logger.info("Updated cin (but same msn effectivity) = "+cin );
					
					// only the set of eff type validities needs to be updated
					findCIN(cin.getName()).setSetOfEffTypeValidity(cin.getSetOfEffTypeValidity());
				}
				setOfDeletedCin.remove(oldCin);
			}
		}// end for setOfCIN
		HashSet setOfNewAndUpdatedRequirements = new HashSet();
		
		//sort the set of new CIN
		Collections.sort(setOfNewCin);
		
		//Update the configuration on the updated CIN 
		if ( logger.isInfoEnabled() )
		logger.info("# setOfUpdatedCIN = " + setOfUpdatedCin);
		// Updates run before new CINs, and deletions run last. Deletions are applied as an update
		// to an empty effectivity, so the removed slice is taken from every requirement before the
		// CIN leaves the lists.
		calculateConfOnUpdatedCINs(setOfUpdatedCin, setOfNewAndUpdatedRequirements);
		
		//Update the config on new CIN. 
		if ( logger.isInfoEnabled() )
		logger.info("# setOfNewCIN = " + setOfNewCin);
		for (int indexCIN = 0; indexCIN < setOfNewCin.size(); indexCIN++) {
			calculateConfOnNewCIN((CIN) setOfNewCin.get(indexCIN), setOfNewAndUpdatedRequirements);
		}
		
		//Update the config on deleted CIN. 
		if ( logger.isInfoEnabled() )
		logger.info("# setOfDeletedCIN = " + setOfDeletedCin);
		for (int indexCIN = 0; indexCIN < setOfDeletedCin.size(); indexCIN++) {
			//we use a CIN with an empty effectivity to update the configuration
			CIN cin = (CIN) setOfDeletedCin.get(indexCIN);
			
			CIN newCIN = new CIN();
			newCIN.setName(cin.getName());
			newCIN.setEffectivity(new Effectivity());
			calculateConfOnUpdatedCIN(newCIN, setOfNewAndUpdatedRequirements);
			
			listOfCin.remove(cin);
			hashCin.remove(cin.getName());
		}
		//then remove the cin from all leaves
		for (int indexCIN = 0; indexCIN < setOfDeletedCin.size(); indexCIN++) {
			CIN cin = (CIN) setOfDeletedCin.get(indexCIN);
			Iterator iter = setOfRequirementNodes.values().iterator();
			while ( iter.hasNext() ) {
				RequirementNode node = (RequirementNode) iter.next();
				Requirement req = (Requirement) node.getUserObject();
				if ( req.getCinStack().contains(cin) ) {
				node.removeFromParent();
				iter.remove();
				}
			}
		}
		
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfiguration");
		
		logCount ++; 
		return setOfNewAndUpdatedRequirements;
	}
	

	/**
	 * This is for performing the construction of the configuration with a new CIN.
	 */
	public void calculateConfOnNewCIN (CIN cin, HashSet<Requirement> setOfNewAndUpdatedRequirements) throws Exception {
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnNewCIN");
		if ( logger.isInfoEnabled() )
		logger.info("New Cin = " + cin);
		
		try {
			listOfCin.add(cin);
			hashCin.put(cin.getName(), cin);
			Effectivity effNewCIN = cin.getEffectivity();
			if ( logger.isInfoEnabled() )
			logger.info("effNewCIN = "+effNewCIN);
			
			// With no requirements yet, the new CIN's whole effectivity becomes one root
			// requirement.
			if (setOfRequirementNodes.size() == 0) {
				// initial case: all requirements are starting with the new CIN
				Requirement req = new Requirement (getNewRequirementName(), effNewCIN);
				Vector setOfCinStack = new Vector();
				setOfCinStack.add(cin);
				req.setCinStack(setOfCinStack);
				req.setMasterCin(cin);
				req.getEffectivity().setEffContextReference(effNewCIN.getEffContextReference());
				setOfNewAndUpdatedRequirements.add(req);
				
				if ( logger.isInfoEnabled() )
				logger.info("adding first reqNode to root");
				createRequirementNode(req, requirementTree);
				
				
			}
			else {
				// find all requirements whose effectivity intersects the effectivity of the new CIN
				Effectivity effLeft = cin.getEffectivity();
				HashSet setOfReqNodeToBeUpdated = getImpactedRequirements(cin);
				for (Iterator iter = setOfReqNodeToBeUpdated.iterator(); iter.hasNext();) {
					RequirementNode reqNode = (RequirementNode) iter.next();
					Requirement req = (Requirement) reqNode.getUserObject();
					
					// create new requirement as a child (can be created only with a stack length >= length of father)
					Effectivity effReq = req.getEffectivity();
					Effectivity effNewReq = EffUtil.intersection(effReq, effNewCIN);
					Requirement newReq = new Requirement(getNewRequirementName(), effNewReq);
					Vector setOfCinStack = (Vector) req.getCinStack().clone();
					setOfCinStack.add(cin);
					newReq.setCinStack(setOfCinStack);
					newReq.setMasterCin(cin);
					newReq.getEffectivity().setEffContextReference(cin.getEffectivity().getEffContextReference());
					setOfNewAndUpdatedRequirements.add(newReq);
					
					if ( logger.isInfoEnabled() )
					logger.info("adding new reqNode to previous");
					createRequirementNode(newReq, reqNode);
					
					// update old requirement
					req.setEffectivity(EffUtil.restrict(req.getEffectivity(), effNewCIN));
					req.getEffectivity().setEffContextReference(cin.getEffectivity().getEffContextReference());
					setOfNewAndUpdatedRequirements.add(req);
					
					// update total left eff
					effLeft = EffUtil.restrict(effLeft, effNewReq);
				}
				if (!effLeft.isEmpty()) {
					// create a new requirement at the root of the tree
					Requirement newReq = new Requirement (getNewRequirementName(), effLeft);
					Vector setOfCinStack = new Vector();
					setOfCinStack.add(cin);
					newReq.setCinStack(setOfCinStack);
					newReq.setMasterCin(cin);
					newReq.getEffectivity().setEffContextReference(cin.getEffectivity().getEffContextReference());
					setOfNewAndUpdatedRequirements.add(newReq);
					
					if ( logger.isInfoEnabled() )
					logger.info("adding new reqNode to root");
					createRequirementNode(newReq, requirementTree);
					
					if ( logger.isInfoEnabled() )
					logger.info("-----config-----\n" + this );
				}
			}
		}
		catch(Exception ex) {
			logger.error(ex);
			// Only the message is passed on, so the original cause and stack trace are lost to
			// callers.
			throw new Exception(ex.getLocalizedMessage());
		}
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnNewCIN");
	}

	public EffectivityConfiguration(String ciName) {
		this();
		this.ciName = ciName;
	}

   /**
	 * This method is for performing the construction of the configuration with an updated CIN.
     * @param cin the updated CIN
     * @param setOfNewAndUpdatedRequirements used to return the set of new and updated requirements
    */
	public void calculateConfOnUpdatedCIN (CIN cin, HashSet<Requirement> setOfNewAndUpdatedRequirements) {
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnUpdatedCIN");
		if ( logger.isInfoEnabled() )
		logger.info("Updated Cin = "+cin);
		CIN oldCin = findCIN(cin.getName());
		if ( logger.isInfoEnabled() )
		logger.info("Old Cin = "+oldCin );
		Effectivity oldEff = oldCin.getEffectivity();

		// Calculate the changed part of the effectivity
		Effectivity effOfUpdatedCin = cin.getEffectivity();
		// The xor gives only the part that changed, so requirements outside it are left untouched.
		// The CIN is updated before recalculation because the split reads listOfCin.
		Effectivity effXor = EffUtil.xor(oldEff, effOfUpdatedCin);
		try {
			effXor.setEffContextReference(oldEff.getEffContextReference());
			// Setting new CIN
			oldCin.setEffectivity(cin.getEffectivity());
			oldCin.setSetOfEffTypeValidity(cin.getSetOfEffTypeValidity());
			calculateConfOnUpdatedEff(effXor, setOfNewAndUpdatedRequirements);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnUpdatedCIN");
	}

	/**
	 * This method is for performing modifications on the configuration due to a list of updated CINs.
	 *
	 * @param listOfUpdatedCIN The list of updated CINs
	 * @param setOfNewAndUpdatedRequirements the returned set of updated requirements + new requirements
	 */
	public void calculateConfOnUpdatedCINs (ArrayList listOfUpdatedCIN, HashSet<Requirement> setOfNewAndUpdatedRequirements) throws Exception {
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnUpdatedCINs");
		// Merge all updated effectivities making a new big effectivity calculated on update CINs.
		Effectivity bigEffUpdatedCIN = new Effectivity();
		for (int indexCin = 0; indexCin < listOfUpdatedCIN.size(); indexCin++) {
			// retrieve new CIN
			CIN cinUpdate =  (CIN) listOfUpdatedCIN.get(indexCin);
			Effectivity effOfCinUpdate = cinUpdate.getEffectivity();

			// retrieve old CIN + update the list of CINs with the new one.
			CIN oldCin = findCIN(cinUpdate.getName());
			Effectivity oldEff = oldCin.getEffectivity();

			// Calculate EFF XOR
			Effectivity effXor = EffUtil.xor(oldEff, effOfCinUpdate);
			// make the union of all effectivities.
			bigEffUpdatedCIN = EffUtil.union(bigEffUpdatedCIN, effXor);
			// The context reference of the last CIN that has one wins. The old effectivity's
			// reference is preferred over the updated one.
			if (oldEff.getEffContextReference() != null) {
				bigEffUpdatedCIN.setEffContextReference(oldEff.getEffContextReference());
			} else if (effOfCinUpdate.getEffContextReference() != null) {
				bigEffUpdatedCIN.setEffContextReference(effOfCinUpdate.getEffContextReference());
			}

			// Setting new CIN
			oldCin.setEffectivity(cinUpdate.getEffectivity());
			oldCin.setSetOfEffTypeValidity(cinUpdate.getSetOfEffTypeValidity());

		}// end for indexCin

		calculateConfOnUpdatedEff(bigEffUpdatedCIN, setOfNewAndUpdatedRequirements);
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnUpdatedCINs");
	}// end calculateConfOnUpdatedCINs

	   /**
	   * This method is for performing modifications on the configuration due to a set of eff. Update the dependency
	   * of the system due to a set of updates in the model.
	   *
	   * @param effUpdatedEff Total effectivity of all modifications in the modelization
	   * @param setOfNewAndUpdatedRequirements the set of requirement update
	   */

	public void calculateConfOnUpdatedEff (Effectivity effUpdatedEff, HashSet<Requirement> setOfNewAndUpdatedRequirements) throws Exception {
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnUpdatedEff");
		if ( logger.isInfoEnabled() )
		logger.info("Updated eff = "+effUpdatedEff);
		try {
			Vector setOfNewRequirement = new Vector();
			//split the effectivity to create a list of requirements with effectivity arranged
			// according to the set of CINs
			Collection setOfTempRequirement = EffUtil.getSetOfEmpilagesForAnEffectivity(effUpdatedEff, listOfCin);
			if ( logger.isInfoEnabled() )
			logger.info("tempRequirementsCollection.size = "+setOfTempRequirement.size());
			for (Iterator iterTempReq = setOfTempRequirement.iterator(); iterTempReq.hasNext();) {
				Requirement tempReq = (Requirement) iterTempReq.next();
				Effectivity tempReqEff = tempReq.getEffectivity();
				if ( logger.isInfoEnabled() )
				logger.info("tempReq.getCinStack() =" + tempReq.getCinStack());
				if ( logger.isInfoEnabled() )
				logger.info("tempReq.getEffectivity() =" + tempReqEff);

				// boolean for detecting if we extend one eff of the config
				boolean isExtend = false;
				Collection requirementsCollection = setOfRequirementNodes.values();
				if ( logger.isInfoEnabled() )
				logger.info("requirementsCollection.size = " + requirementsCollection.size());
				if ( logger.isInfoEnabled() )
				logger.info("requirementsCollection = " + requirementsCollection);
				for (Iterator iterReq = requirementsCollection.iterator(); iterReq.hasNext();) {
					Requirement req = (Requirement) ((RequirementNode) iterReq.next()).getUserObject();
					Effectivity reqEff = req.getEffectivity();
					
					if ( logger.isInfoEnabled() )
					logger.info("req.getName() =" + req.getName());
					if ( logger.isInfoEnabled() )
					logger.info("req.getCinStack() =" + req.getCinStack());
					// A match means the same CIN stack as an existing node. The changed part of
					// that stack is added to its effectivity. Any other node loses that part, so
					// each effectivity slice belongs to exactly one requirement.
					if (tempReq.equals(req)) {
						// Case 1: updated eff of an existing requirement
					
						// making union because we suppose the requirement is a part of the config
						// and has been added during the creation of the configuration when the
						// new CIN has been created
						// so the union I would like to make should be always valid
						if ( logger.isInfoEnabled() )
						logger.info("== same cin stack !!!");
						if ( logger.isInfoEnabled() )
						logger.info("tempReqEff = "+tempReqEff);
						if ( logger.isInfoEnabled() )
						logger.info("reqEff = "+reqEff);
						Effectivity newReqEff = EffUtil.union(reqEff, tempReqEff);
						if ( logger.isInfoEnabled() )
						logger.info("extendedEff = "+newReqEff);
						if ( !newReqEff.equals(reqEff)) {
							if ( logger.isInfoEnabled() )
							logger.info("extending effectivity of requirement to " + newReqEff);
							req.setEffectivity(newReqEff);
							req.getEffectivity().setEffContextReference(effUpdatedEff.getEffContextReference());
							setOfNewAndUpdatedRequirements.add(req);
							isExtend = true;
						}
					}
					else {
						// Case 2: a leaf requirement is impacted
						// only effectivity may differ => intersect & difference
						if ( logger.isInfoEnabled() )
						logger.info("<> different cin stack");
						Effectivity newReqEff = EffUtil.restrict(reqEff, tempReqEff);
						if ( !newReqEff.equals(reqEff)) {
							if ( logger.isInfoEnabled() )
							logger.info("restricting effectivity of requirement to " + newReqEff);
							req.setEffectivity(newReqEff);
							req.getEffectivity().setEffContextReference(effUpdatedEff.getEffContextReference());
							setOfNewAndUpdatedRequirements.add(req);
						}
					}
				}
				// A temporary requirement with an empty CIN stack covers effectivity that no CIN
				// holds any longer, so no node is created for it.
				if (!isExtend && tempReq.getCinStack().size() != 0) {
					// Case 3: a new leaf requirement (created by some simultaneous operations) must
					// be inserted
					setOfNewRequirement.add(tempReq);
					tempReq.getEffectivity().setEffContextReference(effUpdatedEff.getEffContextReference());
					setOfNewAndUpdatedRequirements.add(tempReq);
				}
			}
			//calculate a position and insert new requirement
			if ( logger.isInfoEnabled() )
			logger.info("requirements to create =" + setOfNewRequirement);
			for (int indexNewReq = 0; indexNewReq < setOfNewRequirement.size(); indexNewReq++) {
				Requirement req = (Requirement) setOfNewRequirement.elementAt(indexNewReq);
				Vector remainingCinStack = new Vector();
				RequirementNode fatherReqNode = findParentNodeForNewRequirement(req, remainingCinStack);
				// lastElement throws on an empty vector, so this relies on the remaining stack
				// never being empty. It holds because the parent's stack is strictly shorter and
				// the requirement's stack is nonempty.
				req.setMasterCin((CIN) remainingCinStack.lastElement());
				// Need a calculation in order to create empty requirements for missing part in the tree
				// if >= 2 CINs (only one can be maintained on the requirement)
				if (remainingCinStack.size() > 1) {
					// Let's remove the last elem which will be the master CIN
					remainingCinStack.remove(remainingCinStack.size() - 1);
					fatherReqNode = createEmptyReqNodes(fatherReqNode, remainingCinStack);
				}
				req.setName(getNewRequirementName());
				if ( logger.isInfoEnabled() )
				logger.info("adding new node for "+req+" as child of "+fatherReqNode);
				createRequirementNode(req, fatherReqNode);
			}
		}
		catch(Exception ex) {
			logger.error(ex);
			throw new Exception(ex.getLocalizedMessage());
		}
		if ( logger.isDebugEnabled() )
		logger.debug("calculateConfOnUpdatedEff");
	}//end.

	   /*
		* Returns the set of requirement nodes whose effectivity intersects the effectivity of the given CIN.
	    * @param cin the new CIN
        * @return HashSet the set of impacted nodes by the new CIN
 	   */
   	public HashSet getImpactedRequirements(CIN cin) {
		HashSet resultSet = new HashSet();
		// find all requirements whose effectivity intersects the effectivity of the CIN
		Effectivity totalEffectivity = cin.getEffectivity();
		for (Iterator iterReq = setOfRequirementNodes.values().iterator(); iterReq.hasNext();) {
			RequirementNode node = (RequirementNode) iterReq.next();
			Requirement req = (Requirement) node.getUserObject();
			if (!EffUtil.intersection(req.getEffectivity(), totalEffectivity).isEmpty()) {
				resultSet.add(node);
			}
		}
		if ( logger.isInfoEnabled() )
		logger.info("Configuration:getImpactedRequirements : resultSet = "+resultSet);
		return resultSet;
	}

	public RequirementNode findParentNodeForNewRequirement(Requirement req, Vector<CIN> remainingCinStack) throws Exception {
		if ( logger.isDebugEnabled() )
		logger.debug("findParentNodeForCinStack");
		if ( logger.isInfoEnabled() )
		logger.info("finding parent node for = "+req);
		RequirementNode result = null;
		RequirementNode parenteNode = null;
		Vector reqCinStack = req.getCinStack();
		PotentialReqNode bestCandidate = null;
		CinStackComparator c = new CinStackComparator();
		for (Iterator iter = setOfRequirementNodes.values().iterator(); iter.hasNext();) {
			RequirementNode node = (RequirementNode) iter.next();
			PotentialReqNode candidate = compareCinStack(node, reqCinStack);
			// Equal scores return 0, so the first node met in map iteration order keeps the place
			// among equal candidates.
			if ( c.compare(candidate, bestCandidate) > 0 ) {
				if ( logger.isInfoEnabled() )
				logger.info(".. new candidate = "+candidate);
				bestCandidate = candidate;
			}
		}
		if ( bestCandidate != null ) {
			parenteNode = bestCandidate.reqNode;
			Vector sc = ((Requirement)parenteNode.getUserObject()).getCinStack();
			// Only the CINs of the new stack that the chosen parent lacks are kept. Their order in
			// reqCinStack is preserved, so the last one becomes the master CIN.
			for (Enumeration cinenum = reqCinStack.elements(); cinenum.hasMoreElements(); ) {		
				CIN reqcin = (CIN)cinenum.nextElement();
				if ( ! sc.contains(reqcin) )
					remainingCinStack.add(reqcin);
			}
		}
		else {
			parenteNode = requirementTree;
			// no parent found: the whole CIN stack remains
			for (Enumeration cinenum = reqCinStack.elements(); cinenum.hasMoreElements(); ) {		
				CIN reqcin = (CIN)cinenum.nextElement();
				remainingCinStack.add(reqcin);
			}
		}
		if ( logger.isInfoEnabled() )
		logger.info("remainingCinStack = "+remainingCinStack);
		if ( logger.isDebugEnabled() )
		logger.debug("findParentNodeForCinStack");
		return parenteNode;
	}

    /**
     * Allocates a unique name to a new requirement.
     * @return A new requirement name
     */
    public String getNewRequirementName() {
        // Names take the form ciName-NNNN, with the sequence starting at 1. For example,
        // "CI1-0001". Five or more digits print in full, and each call uses up one number.
        return ciName + "-"+ decimalFormat.format(requirementSequence++);
    }

	// Builds a chain below req with one empty-effectivity node per remaining CIN, and returns the
	// deepest node. The root has no user requirement, so its stack starts out empty.
	public RequirementNode createEmptyReqNodes(RequirementNode req, Vector remainingCins) throws WTPropertyVetoException {
		Vector cinStack = null;
		if ( req == requirementTree ) {
			cinStack = new Vector();
		}
		else
		cinStack = (Vector) ((Requirement)req.getUserObject()).getCinStack().clone();
        CIN cin = null;
        for (int iCin = 0; iCin < remainingCins.size();iCin ++) {
			cin = (CIN) remainingCins.elementAt(iCin);
			// One cinStack vector is grown, and each new node gets its own copy holding the CINs
			// up to and including its own.
			cinStack.add(cin);
			if ( logger.isInfoEnabled() )
			logger.info("creating a new empty requirement for cin "+cin);
			Requirement newReq = new Requirement(getNewRequirementName(), new Effectivity());
			newReq.setCinStack((Vector) cinStack.clone());
			newReq.setMasterCin(cin);
			newReq.setEffectivity(new Effectivity());
			if ( logger.isInfoEnabled() )
			logger.info("adding new reqNode to previous");
			req = createRequirementNode(newReq, req);
		}
		return req;
	}


	/**
	 * Saves a snapshot of the MSN vector used by the CINs and of the effectivity type ranks of the given AAT.
	 */
	public void saveAATSnapshot(AATLight aat) {
		BitSet setOfMasks = new BitSet();
		// Build the mask for all used buckets
		for (int indexCin = 0; indexCin < listOfCin.size(); indexCin++) {
			CIN cin = (CIN) listOfCin.get(indexCin);
			EffTypeValidity[] setOfEffTypeValidity = cin.getSetOfEffTypeValidity();
			if ( setOfEffTypeValidity != null ) {
			for (int i = 0; i < setOfEffTypeValidity.length; i++) {
				setOfMasks.or(setOfEffTypeValidity[i].getMsnVector());
			}
			}
		}
		this.msnVector = setOfMasks;

		// Extract the msnToEffTypeAndRankArray
		EffTypeRank[][] aatMsnToEffTypeAndRankArray = aat.getMsnToEffTypeAndRankArray();
		// length() is the highest set bit plus one, so each row covers MSN 0 through that bit. For
		// example, bits {2,5} give rows of length 6. The AAT array must have at least this many
		// columns for every type.
		int msnVectorLength = msnVector.length();

		EffTypeRank[][] newAatMsnToEffTypeAndRankArray = new EffTypeRank[CalculatedEffectivityType.getNbTypes()][];
		// each line is sized to msnVectorLength
		for (int effType = 0; effType < CalculatedEffectivityType.getNbTypes(); effType++) {
			EffTypeRank[] etr = new EffTypeRank[msnVectorLength];
			for (int msn = 0; msn < msnVectorLength; msn++) {
				EffTypeRank aatEffTypeRank = aatMsnToEffTypeAndRankArray[effType][msn];
				if ( aatEffTypeRank != null )
				etr[msn] = new EffTypeRank(aatEffTypeRank.getEffTypeId(),
					aatEffTypeRank.getRank());
			}
			newAatMsnToEffTypeAndRankArray[effType] = etr;
		}
		this.msnToEffTypeAndRankArray = newAatMsnToEffTypeAndRankArray;
	}

	public CIN findCIN(String cinName) {
		CIN result = null;
		boolean found = false;
		// Linear scan by name that returns the first match, or null if there is none. Callers
		// dereference the result, so the name must be present.
		for (int i=0; i<listOfCin.size() && !found; i++) {
			CIN cin = (CIN) listOfCin.get(i);
			if (cinName.equals(cin.getName())) {
				result = cin;
				found = true;
			}
		}
		return result;
	}

	/**
	 * Rebuilds the CIN and requirement node lookup tables from the list of CINs and the requirement tree.
	 */
	public void consolidate() {
		for (int i = 0; i < listOfCin.size(); i++) {
			CIN cin = (CIN) listOfCin.get(i);
			hashCin.put(cin.getName(), cin);
		}
		Enumeration breadthFirstEnum = requirementTree.breadthFirstEnumeration();
		RequirementNode root = (RequirementNode) breadthFirstEnum.nextElement();
		while (breadthFirstEnum.hasMoreElements()) {
			RequirementNode child = (RequirementNode) breadthFirstEnum.nextElement();
			Requirement req = (Requirement) child.getUserObject();
			setOfRequirementNodes.put(req.getName(), child);
		}
	}


	public RequirementNode createRequirementNode(Requirement req, RequirementNode requirementNode) {
		RequirementNode newRequirementNode = new RequirementNode(req);
		// Registration is keyed by requirement name, so a duplicate name replaces the earlier map
		// entry while both nodes stay in the tree.
		setOfRequirementNodes.put(req.getName(), newRequirementNode);
		requirementNode.add(newRequirementNode);
		return newRequirementNode;
	}



	private class PotentialReqNode {
		int count;
		int index;
		RequirementNode reqNode;

		PotentialReqNode(RequirementNode r, int count, int index) {
			reqNode = r;
			this.count = count;
			this.index = index;
		}

		public String toString() {
			Requirement req = (Requirement) reqNode.getUserObject();
			return req.getName() + "[" + count + "." + index + "]";
		}
	}


	// Scores a node as a parent for a new requirement's CIN stack. The count stays 0 unless the
	// node's stack is strictly shorter and every one of its CINs appears somewhere in reqCinStack;
	// then count is its stack length. Index is the last position where the CINs matched in the
	// same slot, counted only while every earlier slot also matched. Example: node stack [A,B],
	// req stack [A,B,C] gives count 2, index 1. Node stack [B,A] with the same req gives count 2,
	// index -1.
	private PotentialReqNode compareCinStack(RequirementNode candidate_RequirementNode, Vector reqCinStack) {
		int index = -1;
		int count = 0;
		boolean check = true;
		Requirement req = (Requirement) candidate_RequirementNode.getUserObject();
		if ( logger.isInfoEnabled() )
		logger.info("check potential parent = "+req);
		Vector cinStack = req.getCinStack();
		if (cinStack.size() < reqCinStack.size()) {
			boolean stillMatching = true;
			for (int i = 0; i < cinStack.size() && stillMatching; i++) {
				CIN cin = (CIN) cinStack.elementAt(i);
				int pos = reqCinStack.indexOf(cin);
				if ( logger.isInfoEnabled() )
				logger.info(".. look for "+cin+" in "+cinStack);
				logger.info(".. pos ="+pos);
				if ( pos == -1 )
					stillMatching = false;
				else if ( check && (pos == i) )
					index = i;
				else
					check = false;
			}
			if ( stillMatching ) count = cinStack.size();
		}
		return new PotentialReqNode(candidate_RequirementNode, count, index);
	}

	// Orders PotentialReqNode scores so that a greater result means a better parent. A candidate
	// with count 0 always loses, even against null. Any scored candidate beats null. Otherwise the
	// longer matched stack wins, and on a tie the higher in-place index wins.
	private class CinStackComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			PotentialReqNode c1 = (PotentialReqNode) o1;
			PotentialReqNode c2 = (PotentialReqNode) o2;
			int result = 0;
			// 0 top priority
			if ( c1.count == 0 )
				result = -1;  // not acceptable
			else if ( o2 == null )
				result = 1;
			else {
				// bigger length is priority
				result = new Integer(c1.count).compareTo(new Integer(c2.count));
				// if equals
				if ( result == 0 )
					// bigger index is priority
					result = new Integer(c1.index).compareTo(new Integer(c2.index));
			}
			return result;
		}
	}

}
