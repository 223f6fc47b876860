package wt.epm.navigator.configuration.resultfilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.epm.navigator.configuration.ResultFilter;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.fc.ObjectReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.sandbox.IOPState;
import wt.sandbox.Interoperable;
import wt.util.WTException;

public class InPreferredSolution extends AbstractResultFilter {
	
	private WTContainerRef preferredSolution;
	
	public InPreferredSolution(WTContainerRef preferred) {
		preferredSolution = preferred;
	}
	
	/**
	 * Implements the filtering of master related objects 
	 * according to a replicate's position in a preferred solution. 
	 * <p>
	 * The following rules apply for such an object master with multiple replications:
	 * <ul>
	 * 	<li>If any non-terminal replication is in the preferred solution, only the non-terminal replications in the preferred solution are kept.</li>
	 * 	<li>Otherwise all non-terminal replications in different solutions are kept.</li>
	 * 	<li>Terminal (abandoned or submitted) replications are only kept if the master has no non-terminal replication.</li>
	 * </ul> 
	 * 
	 * @see wt.epm.navigator.configuration.ResultFilter#filterResults(java.util.List, int)
	 */
	@Override
	public List<Object[]> filterResults(List<Object[]> results, int index) throws WTException {
		// First pass: collect masters that have at least one non-terminal replication, split by
		// whether that replication is in the preferred solution.
		Set<ObjectReference> preferedReferences = new HashSet<ObjectReference>();
		Set<ObjectReference> references = new HashSet<ObjectReference>();
		
		// Every row must hold an Interoperable at index, or the cast fails with
		// ClassCastException.
		for (Object[] result : results) {
			Interoperable object = (Interoperable)result[index];
			if (!isTerminal(object)) {
				if (inPreferredSolution(object)) {
					preferedReferences.add(object.getMasterReference());
				} else {
					references.add(object.getMasterReference());
				}
			}
		}
		
		// Second pass keeps the original row order. Both passes must run in this order because the
		// keep decision for a row depends on every other row of the same master.
		List<Object[]> finalResults = new ArrayList<Object[]>(results.size());
		for (Object[] result : results) {
			Interoperable object = (Interoperable)result[index];
			
			if (!isTerminal(object)) {
				// A non-terminal row is dropped only when its master has a preferred non-terminal
				// replication and this row is not that one.
				if (!preferedReferences.contains(object.getMasterReference())) {
					finalResults.add(result);
				} else if (inPreferredSolution(object)) {
					finalResults.add(result);
				}
				
			} else {
				ObjectReference ref = object.getMasterReference();
				// Terminal rows survive only when their master has no non-terminal replication
				// anywhere in the results.
				if (!preferedReferences.contains(ref) && !references.contains(ref)) { 
					finalResults.add(result);
				}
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
		// The copy constructor carries over preferredSolution, so the duplicate filters by the
		// same preferred solution.
		return new InPreferredSolution(this);
	}
	
	protected InPreferredSolution(InPreferredSolution copyFrom) {
		super(copyFrom);
		preferredSolution = copyFrom.preferredSolution;
	}
	
	private boolean inPreferredSolution(WTContained object) {
		// With no preferred solution set, any object in a PDMLink container counts as preferred.
		if (preferredSolution != null) {
			return EPMContainerHelper.isSameSolution(object.getContainerReference(), preferredSolution);
		}
		return EPMContainerHelper.isPDMLinkContainer(object.getContainerReference());
	}
	
	private boolean isTerminal(Interoperable object) {
		IOPState iopState = object.getInteropInfo().getIopState();
		// Both IOP_TERMINAL and IOP_ABANDONED count as terminal.
		return IOPState.IOP_TERMINAL.equals(iopState) || IOPState.IOP_ABANDONED.equals(iopState);  
	}
	
	@Override
	protected String optionsToString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(EPMLogHelper.toString(preferredSolution));
		String options = super.optionsToString();
		// The parent returns an empty string here, so nothing is appended unless that changes.
		if (!options.isEmpty()) buffer.append(", ").append(options);
		return buffer.toString();
	}
}
