/*
 * Applies the filtered statuses held by a FilterByPattern filter to navigation units. A non-empty
 * component map is used first: each child unit of the unit's start node is read from the
 * navigation cache and matched by the component ID of its usage links. Otherwise, the start and
 * end node texts form a pattern key. Failing that, each path to occurrence is looked up by its
 * comma-joined occurrence ID sequence, its first parent uses occurrence, or itself.
 * setNavigationCache must be called before filter whenever the component map is non-empty.
 */
package wt.navigation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.filter.AbstractNavigationFilterDelegate2;
import wt.filter.FilterCache;
import wt.filter.FilteredStatus;
import wt.filter.NavCriteriaContext;
import wt.filter.NavigationFilter2;
import wt.occurrence.PathToOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.vc.Iterated;

public final class FilterByPatternDelegate extends AbstractNavigationFilterDelegate2 implements NavigationCacheWorker {

	private NavigationCache navCache;

	@Override
	public void setNavigationCache(NavigationCache navCache) {
		this.navCache = navCache;

	}

	@Override
	public void filter(NavigationUnit navigatedGraph, NavigationFilter2 filter, FilterCache cache, String traversalId) throws WTException {
		filter(Arrays.asList(navigatedGraph), filter, cache, traversalId);
	}

	@Override
	public void filter(Collection collection, NavigationFilter2 filter, FilterCache cache, String traversalId) throws WTException {

		Map<Object, FilteredStatus> components = ((FilterByPattern) filter).getComponents();
		Map<String, FilteredStatus> patternStatus = ((FilterByPattern) filter).getPattern();
		Set<Object> iterationsToReplaceWithMasterEndNode = ((FilterByPattern) filter).getIterationsToReplaceWithMasterEndNode();

		try {

			// For each navigation unit, set the filtered status either from the component map or from the pattern.
			// When the pattern is used and the end node is an iteration that is to be replaced by its master,
			// the end node also gets a tag that indicates this
			for (NavigationUnit navigatedGraph : (Collection<NavigationUnit>) collection) {

				// A non-empty component map takes precedence over the pattern. This unit gets a
				// status for the end node of every child unit whose usage link component ID has an
				// entry, and links without an entry leave the status untouched.
				if (!components.isEmpty()) {
					NavigationUnit[] units = navCache.getChildren(navigatedGraph.getStartNode());
					for (int i = 0; i < units.length; i++) {
						Set componentIDS = units[i].getElements(WTPartUsageLink.class, true);
						for (Iterator keyItr = componentIDS.iterator(); keyItr.hasNext();) {
							WTPartUsageLink key = (WTPartUsageLink) keyItr.next();
							FilteredStatus status = components.get(key.getComponentId());
							if (status != null)
								navigatedGraph.setFilteredStatus(units[i].getEndNode(), status, null);

						}
					}
					// Skips the end-node tagging at the bottom of the loop, so units handled by
					// component ID never receive a ReplaceIterationWithMasterEndNodeTag.
					continue;
				}

				else {

					// The key is the two toString() results joined with no separator, so a pattern
					// entry must match that exact concatenation; a hit sets the end node's status
					// and skips all per-path lookups.
					FilteredStatus status = patternStatus.get(navigatedGraph.getStartNode().toString() + navigatedGraph.getEndNode().toString());
					if (status != null) {
						navigatedGraph.setFilteredStatus(navigatedGraph.getEndNode(), status, null);
					}

					else {
						Set pathOccurrences = navigatedGraph.getElements(PathToOccurrence.class, true);
						boolean isFilterByPath = ((FilterByPattern) filter).isFilterByPath();
						boolean isFilterByNotFilteredPath = ((FilterByPattern) filter).isFilterByNotFilteredPath();
						boolean isFilterByFilteredPath = ((FilterByPattern) filter).isFilterByFilteredPath();

						for (Iterator pathOcItr = pathOccurrences.iterator(); pathOcItr.hasNext();) {
							PathToOccurrence pathToOc = (PathToOccurrence) pathOcItr.next();

							if (isFilterByPath || isFilterByNotFilteredPath || isFilterByFilteredPath) {
								// Builds the comma-separated key; for example, IDs {"7","12","3"}
								// give "7,12,3".
								String sequence = "";
								String[] pathIDs = pathToOc.getOccIDSequence();
								for (int i = 0; i < pathIDs.length; i++) {
									sequence += (i > 0 ? "," : "") + pathIDs[i];
								}

								FilteredStatus pathStatus = patternStatus.get(sequence);

								// A path missing from the pattern defaults to FILTERED in
								// not-filtered-path mode and to NOT_FILTERED in filtered-path
								// mode. If both flags are set the first branch wins, and in plain
								// path mode a missing path keeps its status.
								if (isFilterByNotFilteredPath && (pathStatus == null))
									pathStatus = FilteredStatus.FILTERED;

								else if (isFilterByFilteredPath && (pathStatus == null))
									pathStatus = FilteredStatus.NOT_FILTERED;

								if (pathStatus != null)
									navigatedGraph.setFilteredStatus(pathToOc, pathStatus, null);

							}

							else {
								// Without any path mode, the status comes from the path's parent
								// uses occurrence when it has one, and otherwise from the path
								// object itself used as the key.
								Set<PartUsesOccurrence> superPUO = navigatedGraph.getParnts(pathToOc, PartUsesOccurrence.class, true);

								if (!superPUO.isEmpty()) {
									// only the first parent uses occurrence decides the status
									PartUsesOccurrence topSuperPUO = (PartUsesOccurrence) superPUO.iterator().next();
									FilteredStatus pathStatus = patternStatus.get(topSuperPUO);

									if (pathStatus != null)
										navigatedGraph.setFilteredStatus(pathToOc, pathStatus, null);
								}

								else {
									FilteredStatus pathStatus = patternStatus.get(pathToOc);

									if (pathStatus != null)
										navigatedGraph.setFilteredStatus(pathToOc, pathStatus, null);

								}
							}
						}
					}
				}

				Persistable endObject = navigatedGraph.getEndNode();
				// Object identifiers, not the objects, are compared against the replacement set,
				// and the non-recursive tag check keeps a repeated filter run from adding a second
				// tag.
				if ((endObject instanceof Iterated) && iterationsToReplaceWithMasterEndNode.contains(PersistenceHelper.getObjectIdentifier(endObject))
						&& navigatedGraph.getTags(endObject, ReplaceIterationWithMasterEndNodeTag.class, false).isEmpty()) {
					navigatedGraph.addTag(endObject, new ReplaceIterationWithMasterEndNodeTag());
				}
			}
		}

		catch (Exception e) {
			// Every exception, a WTException included, is wrapped in a new WTException.
			throw new WTException(e);
		}
		return;
	}

	public NavigationFilter2 getFilterWithDefaultValues(WTCollection seeds, Map seedParameters) throws WTException {

		return null;

	}

	@Override
	public Collection<NavigationUnit> getLookAheadNodes() throws WTException {
		return null;
	}

	@Override
	public NavigationFilter2 getDefaultFilter(WTCollection seeds, NavCriteriaContext navCriteriaContext) throws WTException {
		return null;
	}

	public String getJSONFromFilter(String filter) throws WTException {
		return null;
	}

	@Override
	public String getJSONFromFilter(NavigationFilter2 filter) {
		return null;
	}

	@Override
	public NavigationFilter2 getFilterFromJSON(String JSON) throws WTException {
		return null;
	}

	@Override
	public NavigationFilter2 updateFilterFromJSON(NavigationFilter2 filter, String JSON) throws WTException {
		return null;
	}
}
