package wt.effectivity.engine;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class CIN implements Serializable, Comparable<CIN> {

	static final long serialVersionUID = 1;

	private String name;

	private Effectivity effectivity;

	private EffTypeValidity[] setOfEffTypeValidity;

	public CIN() {
	}

	public CIN(String name, EffTypeValidity[] setOfEffTypeValidity) {
		this.name = name;
		this.setOfEffTypeValidity = setOfEffTypeValidity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public Effectivity getEffectivity() {
		return effectivity;
	}

	public void setEffectivity(Effectivity effectivity) throws WTPropertyVetoException {
		this.effectivity = effectivity;
	}

	public EffTypeValidity[] getSetOfEffTypeValidity() {
		return setOfEffTypeValidity;
	}

	public void setSetOfEffTypeValidity(EffTypeValidity[] setOfEffTypeValidity) throws WTPropertyVetoException {
		this.setOfEffTypeValidity = setOfEffTypeValidity;
	}

	public int compareTo(CIN other) {
		return name.compareTo(other.name);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CIN))
			return false;
		CIN other = (CIN) obj;
		return name.equals(other.name)
				&& (effectivity == null ? other.effectivity == null : effectivity.equals(other.effectivity));
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name + "(" + effectivity + ")";
	}
}
