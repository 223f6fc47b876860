/*
 * Marks structures for transformation by cloning navigation units. When at least one unit in the
 * batch starts at a seed of the TrafoNodesEditor, mark collects every unit reachable through
 * unfiltered end nodes. It then asks the editor to clone the units whose start and end node texts
 * begin with fixed prefixes. setTrafoNodesEditor must be called before mark, which uses the editor
 * for seeds, children, feature checks and cloning.
 */
package wt.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.filter.FilteredStatus;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Marker that traverses the tree below the seeds and clones the navigation units
 * that match the transformation criteria.
 *
 */
public class TrafoStructureModifier implements NavigationMarker, TrafoStructureWorker {
	private static final Logger log = LogR.getLogger(TrafoStructureModifier.class.getName());
	private TrafoNodesEditor trafoHelper = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTrafoNodesEditor(TrafoNodesEditor workerHelper) {
		this.trafoHelper = workerHelper;
	}

	@Override
	public <T extends NavigationUnit> void mark(Collection<T> collection, NavigationMarkerCache cache) throws WTException {

		Collection seeds = trafoHelper.getSeeds();
		boolean seedWasCloned = false;
		// Units not starting at a seed leave the structure unchanged; one seed unit is enough to
		// process the whole batch.
		for (NavigationUnit unit : collection) {
			if (seeds.contains(unit.getStartNode())) {
				seedWasCloned = true;
				break;
			}
		}

		if (seedWasCloned) {
			Collection collection2 = new ArrayList();
			for (NavigationUnit n : collection) {
				buildTree(collection2, n);
			}

			for (NavigationUnit unit : (Collection<NavigationUnit>) collection2) {
				String startText = NavigatedGraph.getObjectInfo(unit.getStartNode(), true);
				String endText = NavigatedGraph.getObjectInfo(unit.getEndNode(), true);
				// indexOf(...) == 0 is a prefix test on the object texts. A unit matching the
				// first pair gets two clones, "1" and "2", and the returned uses occurrences are
				// not kept.
				if (startText.indexOf("LEG ") == 0 && endText.indexOf("LEFT_ACTUATOR ") == 0) {
					System.out.println("Navigation unit to clone\n" + unit);
					trafoHelper.cloneNavigationUnit(unit, "1");
					trafoHelper.cloneNavigationUnit(unit, "2");
					log.info("Simple navigation unit with 2 clones\n" + unit);
				} else if (startText.indexOf("GOLF_CART") == 0 && endText.indexOf("UPPER_SUPPORT ") == 0) {
					trafoHelper.cloneNavigationUnit(unit, "3");
					log.info("PAR navigation unit with 1 clone\n" + unit);
				} else if (trafoHelper.isFeatureEnabled("virtual_units_testing")) {
					if (startText.indexOf("1#") == 0 && endText.indexOf("1.1#") == 0) {
						trafoHelper.cloneNavigationUnit(unit, "1");
						log.info("test navigation unit with 1 clone\n" + unit);
					}
				}
			}
		}
	}

	private void printUnits(Collection<NavigationUnit> collection, String message) {

		System.out.println(message + "#" + collection.size());
		int nr = 0;
		for (NavigationUnit n : collection) {
			System.out.println("\t" + (++nr) + ". " + n);
		}
	}

	private Collection<Persistable> getChildren(Collection<NavigationUnit> collection, String message) {

		// A HashSet keeps each end node once, so the printed count is the number of distinct
		// children.
		Collection children = new HashSet();
		for (NavigationUnit n : collection)
			children.add(n.getEndNode());
		System.out.println(message + "#" + children.size());
		int nr = 0;
		for (Persistable p : (Collection<Persistable>) children)
			System.out.println("\t" + (++nr) + ". " + NavigatedGraph.getObjectInfo(p, true));
		return children;
	}

	/**
	 * Depth-first, parent before children: a unit is added and its end node expanded through the
	 * editor only when that node is not FILTERED, so a filtered node cuts off its whole subtree.
	 */
	private void buildTree(Collection<NavigationUnit> collection2, NavigationUnit n) {
		Persistable source = n.getEndNode();
		Persistable destination = n.getEndNode();
		if (!n.getFilteredStatus(source).equals(FilteredStatus.FILTERED) && !n.getFilteredStatus(destination).equals(FilteredStatus.FILTERED)) {
			collection2.add(n);
			// find children and visit them too and to end of search
			NavigationUnit[] children = trafoHelper.getChildren(source);
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					// The contains check on the list stops a unit reached by two routes from being
					// visited twice, at a linear cost per check.
					if (!collection2.contains(children[i])) {
						this.buildTree(collection2, children[i]);
					}
				}
			}
		}
	}

	@Override
	public NavigationMarkerCache newMarkerCache() {
		// mark does not read its cache argument, so this class never uses the returned object.
		return new TransformMatrixModifierCache();
	}

	@Override
	public void updateCacheForReMark(NavigationMarkerCache cache) throws WTException {
	}

	@Override
	public void setNavigationMarkerInstruction(NavigationMarkerInstruction markerInstruction) {
	}

	@Override
	public void navigationUnitChange(Object collectionId, NavigationUnit unit) throws WTException {
	}

	@Override
	public void registerNavigationChangeUnitListener(NavigationUnitChangeListener listener) throws WTException {
	}

	@Override
	public void registerTagHandler(TagHandler tagHandler) {
	}

	@Override
	public String[] getRequiredCollectionModifiers() {
		return null;
	}

	@Override
	public boolean requiresExpandAll() {
		return true;
	}
}
