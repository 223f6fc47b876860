package wt.navigation;

import java.io.Serializable;
import java.util.Collection;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.part.PartUsesOccurrence;
import wt.util.WTException;

/**
 * Gives access to the facilities needed to perform transformations on the navigated structure.
 *
 */
public interface TrafoNodesEditor extends Serializable {

	/**
	 * Returns the seeds of the navigated structure. Markers test unit start nodes against this
	 * collection.
	 */
	public Collection getSeeds();

	public NavigationUnit[] getChildren(wt.fc.Persistable aNode);

	public boolean isParent(Persistable object);

	public boolean hasClonedPaths();

	/**
	 * Creates a clone of the unit. The string identifies the clone, and the occurrence for the
	 * clone is returned.
	 */
	public PartUsesOccurrence cloneNavigationUnit(NavigationUnit n, String navigationNodeId) throws WTException;

	public String getCollectorId();

	public boolean isMarkChangedByUser();

	public boolean isMarkingPreparation();

	public boolean isWVS();

	/**
	 * Reports whether the named feature is switched on for this collection.
	 */
	public boolean isFeatureEnabled(String featureName);

	/**
	 * Returns the identifier of the WTPart alternate representation to use with this collection.
	 *
	 * @return the WTPart alternate representation to use
	 */
	public ObjectIdentifier getWTPartAlternateRepID();

	/**
	 * Returns the base WTPart alternate representation object to use with this collection.
	 *
	 * @return the WTPart alternate representation to use
	 */
	public Persistable getWTPartAlternateRep() throws WTException;

}
