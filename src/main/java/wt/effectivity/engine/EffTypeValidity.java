package wt.effectivity.engine;

import java.io.Serializable;
import java.util.BitSet;

import wt.util.WTPropertyVetoException;

public class EffTypeValidity implements Serializable {

	static final long serialVersionUID = 1;

	private final CalculatedEffectivityType effType;

	private final String effTypeId;

	private final BitSet effTypeVector;

	private BitSet msnVector = new BitSet();

	public EffTypeValidity(CalculatedEffectivityType effType, String effTypeId, BitSet effTypeVector) {
		this.effType = effType;
		this.effTypeId = effTypeId;
		this.effTypeVector = effTypeVector;
	}

	public CalculatedEffectivityType getEffType() {
		return effType;
	}

	public String getEffTypeId() {
		return effTypeId;
	}

	public BitSet getEffTypeVector() {
		return effTypeVector;
	}

	public BitSet getMsnVector() {
		return msnVector;
	}

	public void setMsnVector(BitSet msnVector) throws WTPropertyVetoException {
		this.msnVector = msnVector;
	}
}
