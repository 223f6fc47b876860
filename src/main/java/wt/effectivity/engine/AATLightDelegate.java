package wt.effectivity.engine;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.change2.WTChangeDirective;
import wt.util.WTException;

public interface AATLightDelegate {

	public AATLight getAATLight(TypeIdentifier wtCinTypeId) throws WTException;

	public boolean canHaveValidityForType(TypeIdentifier wtCinTypeId) throws WTException;

	public EffTypeValidity[] getEffTypeValidityArray(WTChangeDirective wtCin) throws WTException;
}
