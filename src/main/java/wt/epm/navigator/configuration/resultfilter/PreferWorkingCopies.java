package wt.epm.navigator.configuration.resultfilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.epm.navigator.configuration.ResultFilter;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class PreferWorkingCopies extends AbstractResultFilter {

	public PreferWorkingCopies() {
	}

	/**
	 * Implements the filtering of working copy related objects.
	 * <p>  
	 * For every object master that has a working copy in the results, only
	 * the working copies are kept. Objects of all other masters are kept unchanged.
	 * 
	 * @see wt.epm.navigator.configuration.ResultFilter#filterResults(java.util.List, int)
	 */
	@Override
	public List<Object[]> filterResults(List<Object[]> results, int index) throws WTException {
		// Masters that have a working copy anywhere in the results; it must be complete before the
		// second pass starts.
		Set<ObjectReference> workingCopiesRefs = new HashSet<ObjectReference>();
		
		for (Object[] result : results) {
			// Every row must hold a Workable at index, or the cast fails.
			Workable object = (Workable)result[index];
			if (WorkInProgressHelper.isWorkingCopy(object)) {
				workingCopiesRefs.add(object.getMasterReference());
			}
		}
		
		// The output keeps input order and is never larger than the input.
		List<Object[]> finalResults = new ArrayList<Object[]>(results.size());
		for (Object[] result : results) {
			Workable object = (Workable)result[index];
			
			// Masters with no working copy keep all their rows. For a master with a working copy,
			// only the working-copy rows are kept, so the original and any other versions are
			// dropped.
			if (!workingCopiesRefs.contains(object.getMasterReference())) {
				finalResults.add(result);
			} else if (WorkInProgressHelper.isWorkingCopy(object)) {
				finalResults.add(result);
			}
		}
		
		return finalResults;
	}
	
	/**
	 * Must be overridden from abstract parent class.
	 * 
	 * @see wt.epm.navigator.configuration.ResultFilter#duplicate()
	 */
	@Override
	public ResultFilter duplicate() {
		return new PreferWorkingCopies(this);
	}
	
	protected PreferWorkingCopies(PreferWorkingCopies copyFrom) {
		super(copyFrom);
	}
}
