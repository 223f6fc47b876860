package wt.navigation;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import wt.filter.FilteredStatus;
import wt.part.RTPartPathOccurrence;
import wt.util.WTException;

/**
 * Lets navigation modifiers adjust the filtered status of virtual paths.
 */
public interface VirtualPathFilteredStatusModifier extends Serializable {

	/**
	 * Returns the filtered status value to apply to virtual paths based on the filtered status
	 * values of real paths.
	 *
	 * @param  seedArray a NavigationUnit[] containing the seeds of the structure
	 * @param  changedFilterableAssocs Collection of RTPartPathOccurrence objects
	 * @param  selectedPaths Collection of RTPartPathOccurrence objects
	 * @return a Map whose keys are virtual paths which have updated filtered status and whose associated
	 *         values are the updated filtered status values.
	 * @throws WTException
	 */
	public Map<VirtualRTPartPathOccurrence, FilteredStatus> getVirtualPathsHavingUpdatedFilteredStatus(NavigationUnit[] seedArray, Set<RTPartPathOccurrence> changedFilterableAssocs, Set<RTPartPathOccurrence> selectedPaths) throws WTException;

}
