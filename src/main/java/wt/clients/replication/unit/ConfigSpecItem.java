package wt.clients.replication.unit;

import wt.effectivity.ConfigurationItem;
import wt.lifecycle.State;
import wt.part.WTPartBaselineConfigSpec;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartEffectivityConfigSpec;
import wt.part.WTPartStandardConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;
import wt.vc.views.View;

/**
* Container Class which wraps all the information needed from the ConfigSpec
**/
public class ConfigSpecItem {

	/**
	 * Every accessor below reads or writes through this spec, so a null spec makes them throw
	 * NullPointerException.
	 */
	private WTPartConfigSpec configSpec;

	private String view;
	private View realView; 
	private boolean checkedOut;
	private State state;
	private Baseline baseline;

	/**
	*  Default Constructor
	**/
	public ConfigSpecItem() throws WTException {
		this.view = "";
		this.realView = null;
		this.checkedOut = false;
		this.state = null;
		this.baseline = null;
		try {
			// The container spec must be set first, because the standard and effectivity setters
			// below write into it.
			setConfigSpec(WTPartConfigSpec.newWTPartConfigSpec());
			setPartStandardConfigSpec(WTPartStandardConfigSpec.newWTPartStandardConfigSpec());
			setPartEffectivityConfigSpec(WTPartEffectivityConfigSpec.newWTPartEffectivityConfigSpec());
			// The standard qualification is active by default, so a fresh item resolves by view,
			// state and working copies.
			setStandardActive();		
			// When no views exist, the standard spec keeps its default view.
			View[] views = PartHelper.getViews();
			if ( views.length > 0 ) {
				setView(views[0]);
			}
		} catch ( WTException e ) {
			throw e;
		} catch ( WTPropertyVetoException wte ) {
			// A vetoed property is only printed, so construction still completes with whatever was
			// set before the veto.
			wte.printStackTrace();
		}
	}

	/**
	*  Constructor which takes a configSpec
	**/
	public ConfigSpecItem(WTPartConfigSpec configSpec) {
		this.view = "";
		this.configSpec = null;
		// The passed spec is used as given, and a null here makes every accessor throw later.
		setConfigSpec(configSpec);
	}
	
	/**
	*  Get the current ConfigSpec
	**/
	public WTPartConfigSpec getConfigSpec() {
		return this.configSpec;
	}
		
	/**
	*  Set a ConfigSpec
	**/
	public void setConfigSpec(WTPartConfigSpec configSpec) {
		this.configSpec = configSpec;
	}
	
	/**
	*  Get configurationItem - note this value is derived from the Effectivity ConfigSpec
	**/
	public ConfigurationItem getConfigurationItem() {
		ConfigurationItem returnValue = null;
		WTPartEffectivityConfigSpec partEffectivityConfigSpec = getPartEffectivityConfigSpec();
		if ( partEffectivityConfigSpec != null) {
			// Returns null when no effectivity spec is set, rather than throwing.
			returnValue = partEffectivityConfigSpec.getEffectiveConfigItem(); 
		}
		return returnValue;
	}
	
	/**
	*  Set configurationItem - note this value is derived from the Effectivity ConfigSpec
	**/
	public void setConfigurationItem(ConfigurationItem configurationItem) throws WTPropertyVetoException {
		WTPartEffectivityConfigSpec effectivityConfigSpec = getPartEffectivityConfigSpec();
		// When no effectivity spec exists, the value is silently dropped and no spec is created.
		if ( effectivityConfigSpec != null ) {	
			effectivityConfigSpec.setEffectiveConfigItem(configurationItem);
		}
	}
	
	/**
	*  Get baseline - note this value is derived from the Baseline ConfigSpec
	**/
	public Baseline getBaseline() {
		Baseline returnValue = null;
		WTPartBaselineConfigSpec baselineConfigSpec = getPartBaselineConfigSpec();
		if ( baselineConfigSpec != null ) { 
			try { 
				// A lookup failure yields null, so callers cannot tell a failed read from an unset
				// baseline.
				returnValue = baselineConfigSpec.getBaseline();
			} catch ( WTException wte) {
				// don't worry about it.
			}
		}  
		return returnValue;
	}
		
	/**
	*  Set baseline - note this value is derived from the Baseline ConfigSpec
	**/
	public void setBaseline(Baseline baseline) throws WTPropertyVetoException {
		if ( baseline == null ) {
			// Passing null removes the baseline spec, which makes validate fail while the baseline
			// qualification is active.
			setPartBaselineConfigSpec(null);
		} else {
			// Each call wraps the baseline in a new spec and replaces the previous one.
			setPartBaselineConfigSpec(WTPartBaselineConfigSpec.newWTPartBaselineConfigSpec(baseline));
		}
	}
	
	/**
	*  Get state - note this value is derived from the Standard ConfigSpec
	**/
	public State getState() {
		// Unlike the baseline and effectivity getters, this one has no null guard and throws when
		// the standard spec is missing.
		return (getPartStandardConfigSpec().getLifeCycleState());
	}
		
	/**
	*  Set state - note this value is derived from the Standard ConfigSpec
	**/
	public void setState(State state) {
		getPartStandardConfigSpec().setLifeCycleState(state);
	}
		
	/**
	*  Get view - note this value is derived from the Standard ConfigSpec
	**/
	public View getView() {
		return (getPartStandardConfigSpec().getView());
	}
		
	/**
	*  Set view - note this value is derived from the Standard ConfigSpec
	**/
	public void setView(View view) throws WTPropertyVetoException {
		getPartStandardConfigSpec().setView(view);
	}
	
	/**
	*  Is check out included - note this value is derived from the Standard ConfigSpec
	**/
	public boolean isCheckedOut() {
		return (getPartStandardConfigSpec().isWorkingIncluded());
	}
	
	/**
	*  Set check out included - note this value is derived from the Standard ConfigSpec
	**/
	public void setCheckedOut(boolean checked) throws WTPropertyVetoException {
		getPartStandardConfigSpec().setWorkingIncluded(checked);
	}
		
	public void save(boolean updateHelper) throws WTException {
	
		// The baseline field is only ever set to null in the default constructor, so this branch
		// never runs from the shown code.
		if ( this.baseline != null ) {
		}
				
		if ( updateHelper ) {
			// The spec returned by the helper replaces the local one, so later reads see what the
			// helper stored.
			configSpec = PartHelper.setConfigSpec(getConfigSpec()); 
		}  
	}
	
	/**
	* toString
	**/
	public String toString() {
		// The state, view, checkout and baseline values are read from the spec.
		WTPartStandardConfigSpec standard = getPartStandardConfigSpec();
		return " state: " + (standard != null ? standard.getLifeCycleState() : null) + 
			   " view string: " + (standard != null ? standard.getView() : null) +
			   " checkout: " +  (standard != null && standard.isWorkingIncluded()) + 
			   " baseline: " + getBaseline() +
			   " configspec:  " + this.configSpec.toString();
	}
	
	/**
	*  Set Baseline ConfigSpec
	**/
	public void setPartBaselineConfigSpec(WTPartBaselineConfigSpec baselineConfigSpec) {
		getConfigSpec().setBaseline(baselineConfigSpec);
	}
	
	/**
	*  Get Baseline ConfigSpec
	**/
	public WTPartBaselineConfigSpec getPartBaselineConfigSpec() {
		return getConfigSpec().getBaseline();
	}
	
	/**
	*  Set Effectivity ConfigSpec
	**/
	public void setPartEffectivityConfigSpec(WTPartEffectivityConfigSpec effectivityConfigSpec) {
		getConfigSpec().setEffectivity(effectivityConfigSpec);
	}
	
	/**
	*  Get Effectivity ConfigSpec
	**/
	public WTPartEffectivityConfigSpec getPartEffectivityConfigSpec() {
		return getConfigSpec().getEffectivity();
	}
	
	/**
	*  Set Standard ConfigSpec
	**/
	public void setPartStandardConfigSpec(WTPartStandardConfigSpec standardConfigSpec) {
		getConfigSpec().setStandard(standardConfigSpec);
	}
	
	/**
	*  Get Standard ConfigSpec
	**/
	public WTPartStandardConfigSpec getPartStandardConfigSpec() {
		return getConfigSpec().getStandard();
	}
	
	/**
	*  set Baseline as active
	**/
	public void setBaselineActive() {
		// This only turns baseline on, and never turns it off.
		getConfigSpec().setBaselineActive(true);
	}
	
	/**
	*  is Baseline active
	**/
	public boolean isBaselineActive() {
		return (getConfigSpec().isBaselineActive());
	}
	
	/**
	*  set Standard as active
	**/
	public void setStandardActive() {
		getConfigSpec().setStandardActive(true);
	}
	
	/**
	*  is Standard active
	**/
	public boolean isStandardActive() {
		return (getConfigSpec().isStandardActive());
	}
	/**
	*  set Effectivity as active
	**/
	public void setEffectivityActive() {
		getConfigSpec().setEffectivityActive(true);
	}
	
	/**
	*  is Effectivity active
	**/
	public boolean isEffectivityActive() {
		return (getConfigSpec().isEffectivityActive());
	}
	
	/**
	*  Throws if the Baseline qualification is active but no Baseline ConfigSpec is set
	**/
	public void validate() throws WTException {
		boolean isValid = true;
		String errorMessage = "";
		// Only the baseline qualification is checked, while standard and effectivity always pass.
		if ( isBaselineActive() ) {
			if ( this.getPartBaselineConfigSpec() == null ) {
				isValid = false;
				errorMessage = "A Baseline must be specified if the Baseline qualification is active";
			}
		}
		if ( !isValid ) {
			throw new WTException(errorMessage);
		}
	}
	
}
