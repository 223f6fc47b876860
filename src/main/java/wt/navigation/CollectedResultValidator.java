package wt.navigation;

import java.io.Serializable;

import wt.util.WTException;

/**
 * interface contains method validating collected dependentObject as selected for collection 
 * (based on "containing" object for which provided dependent was collected).
 * 
 */
public interface CollectedResultValidator extends Serializable {

	/**
	 * method returning true if object passed in parameter is valid for containing object (this object is collected object)
	 * @param dependent - dependent object
	 * @return true if collected object is valid for dependent object
	 * @throws WTException
	 */
	public boolean isCollectedDependentValid(Object dependent) throws WTException;
}
