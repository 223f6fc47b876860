package wt.effectivity.engine;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import wt.util.Evolvable;
import wt.util.WTPropertyVetoException;

public abstract class _EffectivityConfiguration implements Evolvable {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = EffectivityConfiguration.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = -3952239323300387375L;

	public static final String REQUIREMENT_SEQUENCE = "requirementSequence";
	public static final String CI_NAME = "ciName";
	public static final String LIST_OF_CIN = "listOfCin";
	public static final String HASH_CIN = "hashCin";
	public static final String REQUIREMENT_TREE = "requirementTree";
	public static final String SET_OF_REQUIREMENT_NODES = "setOfRequirementNodes";
	public static final String MSN_VECTOR = "msnVector";
	public static final String MSN_TO_EFF_TYPE_AND_RANK_ARRAY = "msnToEffTypeAndRankArray";
	public static final String LOG_COUNT = "logCount";

	int requirementSequence = 1;
	String ciName;
	ArrayList<CIN> listOfCin;
	HashMap<String, CIN> hashCin;
	RequirementNode requirementTree;
	HashMap<String, RequirementNode> setOfRequirementNodes;
	BitSet msnVector;
	EffTypeRank[][] msnToEffTypeAndRankArray;
	int logCount;

	public int getRequirementSequence() {
		return requirementSequence;
	}

	public void setRequirementSequence(int requirementSequence) throws WTPropertyVetoException {
		this.requirementSequence = requirementSequence;
	}

	public String getCiName() {
		return ciName;
	}

	public void setCiName(String ciName) throws WTPropertyVetoException {
		this.ciName = ciName;
	}

	public ArrayList<CIN> getListOfCin() {
		return listOfCin;
	}

	public void setListOfCin(ArrayList<CIN> listOfCin) throws WTPropertyVetoException {
		this.listOfCin = listOfCin;
	}

	public HashMap<String, CIN> getHashCin() {
		return hashCin;
	}

	public void setHashCin(HashMap<String, CIN> hashCin) throws WTPropertyVetoException {
		this.hashCin = hashCin;
	}

	public RequirementNode getRequirementTree() {
		return requirementTree;
	}

	public void setRequirementTree(RequirementNode requirementTree) throws WTPropertyVetoException {
		this.requirementTree = requirementTree;
	}

	public HashMap<String, RequirementNode> getSetOfRequirementNodes() {
		return setOfRequirementNodes;
	}

	public void setSetOfRequirementNodes(HashMap<String, RequirementNode> setOfRequirementNodes) throws WTPropertyVetoException {
		this.setOfRequirementNodes = setOfRequirementNodes;
	}

	public BitSet getMsnVector() {
		return msnVector;
	}

	public void setMsnVector(BitSet msnVector) throws WTPropertyVetoException {
		this.msnVector = msnVector;
	}

	public EffTypeRank[][] getMsnToEffTypeAndRankArray() {
		return msnToEffTypeAndRankArray;
	}

	public void setMsnToEffTypeAndRankArray(EffTypeRank[][] msnToEffTypeAndRankArray) throws WTPropertyVetoException {
		this.msnToEffTypeAndRankArray = msnToEffTypeAndRankArray;
	}

	public int getLogCount() {
		return logCount;
	}

	public void setLogCount(int logCount) throws WTPropertyVetoException {
		this.logCount = logCount;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeInt(requirementSequence);
		output.writeObject(ciName);
		output.writeObject(listOfCin);
		output.writeObject(hashCin);
		output.writeObject(requirementTree);
		output.writeObject(setOfRequirementNodes);
		output.writeObject(msnVector);
		output.writeObject(msnToEffTypeAndRankArray);
		output.writeInt(logCount);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		requirementSequence = input.readInt();
		ciName = (String) input.readObject();
		listOfCin = (ArrayList<CIN>) input.readObject();
		hashCin = (HashMap<String, CIN>) input.readObject();
		requirementTree = (RequirementNode) input.readObject();
		setOfRequirementNodes = (HashMap<String, RequirementNode>) input.readObject();
		msnVector = (BitSet) input.readObject();
		msnToEffTypeAndRankArray = (EffTypeRank[][]) input.readObject();
		logCount = input.readInt();
	}
}
