package wt.navigation;

/**
 * Tags the end node of a navigation unit, an iteration, that is to be replaced by its master.
 */
public class ReplaceIterationWithMasterEndNodeTag implements NavigationTag {

	private static final long serialVersionUID = 1L;
}
