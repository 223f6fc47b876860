/*
 * Carries two parallel results: an actual rollup string with its map from WTPart to string, and a
 * warning rollup string with its own map, plus a map keyed by DSCIInfo for each side and a flag
 * for whether warnings are included. Getters return the stored maps themselves and setters store
 * the given reference, so callers and this object share and can change the same maps.
 */
package wt.effectivity.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import wt.part.WTPart;
import wt.util.WTPropertyVetoException;

/**
 * EffectivityRollupInfo represents the effectivity and the warning effectivityRollup that have the current EC.
 */

public class EffectivityRollupInfo implements Serializable{
    
	
	private String effectivityRollup; //Actual EffectivityRollup from Affected&Resulting side
	private Map<WTPart,String> effectivityMap = new HashMap<WTPart,String>(); //Actual EffectivityMap from Affected&Resulting side
	private String warningEffectivityRollup; //Warning EffectivityRollup from Affected&Resulting side
	private Map<WTPart,String> warningEffectivityMap; //Warning EffectivityMap from Affected&Resulting side
	/**
	 * Set and read only through its accessors; nothing here derives it from whether the warning
	 * fields hold data, and it defaults to false.
	 */
	private boolean isWarningEffectivityIncluded; 
	/**
	 * Only the no-argument constructor creates this map and effectivityMapWithLinkInfo; after the
	 * two-argument constructor both stay null until their setters are called.
	 */
	private Map<DSCIInfo,String> warningEffectivityMapWithLinkInfo;
	private Map<DSCIInfo,String> effectivityMapWithLinkInfo;
	
	
	public String getEffectivityRollup() {
		return effectivityRollup;
	}
	
	public void setEffectivityRollup(String effectivityRollup)throws WTPropertyVetoException {
		this.effectivityRollup = effectivityRollup;
	}
	/**
	 * Returns the live map, so entries a caller adds or removes are seen by this object.
	 */
	public Map<WTPart, String> getEffectivityMap() {
		return effectivityMap;
	}
	
	/**
	 * Stores the caller's map reference rather than copying it; the declared
	 * WTPropertyVetoException is never thrown here.
	 */
	public void setEffectivityMap(Map<WTPart, String> effectivityMap)throws WTPropertyVetoException {
		this.effectivityMap = effectivityMap;
	}
	public String getWarningEffectivityRollup() {
		return warningEffectivityRollup;
	}
	
	public void setWarningEffectivityRollup(String warningEffectivityRollup)throws WTPropertyVetoException {
		this.warningEffectivityRollup = warningEffectivityRollup;
	}
	public Map<WTPart, String> getWarningEffectivityMap() {
		return warningEffectivityMap;
	}
	public void setWarningEffectivityMap(Map<WTPart, String> warningEffectivityMap)throws WTPropertyVetoException {
		this.warningEffectivityMap = warningEffectivityMap;
	}
	public boolean isIsWarningEffectivityIncluded() {
		return isWarningEffectivityIncluded;
	}
	public void setIsWarningEffectivityIncluded(boolean isWarningEffectivityIncluded)throws WTPropertyVetoException {
		this.isWarningEffectivityIncluded = isWarningEffectivityIncluded;
	}
	
	/**
	 * effectivityMap is already created at its declaration, so this fills the remaining fields and
	 * leaves the flag at its default.
	 */
	public EffectivityRollupInfo(){
		effectivityRollup = "";
		warningEffectivityMap = new HashMap<WTPart,String>();
		warningEffectivityRollup = "";
		effectivityMapWithLinkInfo = new HashMap<DSCIInfo,String>();
		warningEffectivityMapWithLinkInfo = new HashMap<DSCIInfo,String>();
	}
	
    public EffectivityRollupInfo(Map<WTPart,String> effectivityMap, String effectivityRollup){
      
    	// Copies the entries into the map created at declaration, so later changes to the caller's
    	// map do not reach this object; HashMap.putAll throws NullPointerException for a null
    	// argument.
    	this.effectivityMap.putAll(effectivityMap);
		this.effectivityRollup = effectivityRollup;
		this.warningEffectivityMap = new HashMap<WTPart,String>();
		this.warningEffectivityRollup = "";
	}

	public Map<DSCIInfo, String> getEffectivityMapWithLinkInfo() {
		return effectivityMapWithLinkInfo;
	}

	public void setEffectivityMapWithLinkInfo(
			Map<DSCIInfo, String> effectivityMapWithLinkInfo) {
		this.effectivityMapWithLinkInfo = effectivityMapWithLinkInfo;
	}

	public Map<DSCIInfo, String> getWarningEffectivityMapWithLinkInfo() {
		return warningEffectivityMapWithLinkInfo;
	}

	public void setWarningEffectivityMapWithLinkInfo(
			Map<DSCIInfo, String> warningEffectivityMapWithLinkInfo) {
		this.warningEffectivityMapWithLinkInfo = warningEffectivityMapWithLinkInfo;
	}
}
