package wt.effectivity.engine;

import java.io.Serializable;

import wt.eff.EffRecordable;
import wt.part.WTPart;

public class CIDSInfo implements Serializable {

	static final long serialVersionUID = 1;

	private final EffRecordable effectivityLink;
	private final WTPart linkObject;
	private final WTPart designSolution;

	public CIDSInfo(EffRecordable effectivityLink, WTPart linkObject, WTPart designSolution) {
		this.effectivityLink = effectivityLink;
		this.linkObject = linkObject;
		this.designSolution = designSolution;
	}

	public EffRecordable getEffectivityLink() {
		return effectivityLink;
	}

	public WTPart getLinkObject() {
		return linkObject;
	}

	public WTPart getDesignSoltution() {
		return designSolution;
	}
}
