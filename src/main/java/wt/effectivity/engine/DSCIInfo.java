package wt.effectivity.engine;

import java.io.Serializable;

import wt.eff.EffRecordable;
import wt.part.WTPart;

public class DSCIInfo implements Serializable {

	static final long serialVersionUID = 1;

	private final EffRecordable effectivityLink;
	private final WTPart linkObject;
	private final WTPart configurationItem;

	public DSCIInfo(EffRecordable effectivityLink, WTPart linkObject, WTPart configurationItem) {
		this.effectivityLink = effectivityLink;
		this.linkObject = linkObject;
		this.configurationItem = configurationItem;
	}

	public EffRecordable getEffectivityLink() {
		return effectivityLink;
	}

	public WTPart getLinkObject() {
		return linkObject;
	}

	public WTPart getConfigurationItem() {
		return configurationItem;
	}
}
