package wt.effectivity.engine;

import java.io.Serializable;
import java.util.BitSet;

import wt.fc.WTReference;

public class Effectivity implements Serializable {

	static final long serialVersionUID = 1;

	private BitSet binaryVector;

	private WTReference effContextReference;

	public Effectivity() {
		binaryVector = new BitSet();
	}

	public Effectivity(BitSet binaryVector) {
		this.binaryVector = (binaryVector == null) ? new BitSet() : binaryVector;
	}

	public Effectivity(String range) {
		binaryVector = EffUtil.rangeToBinaryVector(range);
	}

	public BitSet getBinaryVector() {
		return binaryVector;
	}

	public String getRange() {
		return EffUtil.binaryVectorToRange(binaryVector);
	}

	public boolean isEmpty() {
		return binaryVector.isEmpty();
	}

	public boolean isValidMSN(int msn) {
		return msn > 0 && binaryVector.get(msn - 1);
	}

	public void setValidMSN(int msn) {
		binaryVector.set(msn - 1);
	}

	public WTReference getEffContextReference() {
		return effContextReference;
	}

	public void setEffContextReference(WTReference effContextReference) {
		this.effContextReference = effContextReference;
	}

	public boolean equals(Object obj) {
		return obj instanceof Effectivity && binaryVector.equals(((Effectivity) obj).binaryVector);
	}

	public int hashCode() {
		return binaryVector.hashCode();
	}

	public String toString() {
		String range = getRange();
		return range == null ? "" : range;
	}
}
