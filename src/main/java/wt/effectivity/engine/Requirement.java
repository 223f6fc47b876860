package wt.effectivity.engine;

import java.io.Serializable;
import java.util.Vector;

import wt.util.WTPropertyVetoException;

public class Requirement implements Serializable {

	static final long serialVersionUID = 1;

	private String name;

	private Effectivity effectivity;

	private Vector cinStack = new Vector();

	private CIN masterCin;

	private String status;

	public Requirement(String name, Effectivity effectivity) {
		this.name = name;
		this.effectivity = effectivity;
	}

	public Requirement(String name, String range, Vector cinStack) {
		this.name = name;
		this.effectivity = new Effectivity(range);
		this.cinStack = cinStack;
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

	public Vector getCinStack() {
		return cinStack;
	}

	public void setCinStack(Vector cinStack) throws WTPropertyVetoException {
		this.cinStack = cinStack;
	}

	public CIN getMasterCin() {
		return masterCin;
	}

	public void setMasterCin(CIN masterCin) throws WTPropertyVetoException {
		this.masterCin = masterCin;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) throws WTPropertyVetoException {
		this.status = status;
	}

	public boolean equals(Object obj) {
		return obj instanceof Requirement && cinStack.equals(((Requirement) obj).cinStack);
	}

	public int hashCode() {
		return cinStack.hashCode();
	}

	public String toString() {
		return name + cinStack + "(" + effectivity + ")";
	}
}
