package wt.navigation;

import java.io.Serializable;
import java.util.List;

import wt.fc.Persistable;
import wt.occurrence.PathToOccurrence;
import wt.util.WTException;

public interface PathFinder extends Serializable {

	public NavigationUnit getNavigationUnitByPathToOccurrence(PathToOccurrence path) throws WTException;

	public List getPathToOccurrenceByOccurrenceIdentifier(String[] occurrenceIds, boolean includeSubstitutes) throws WTException;

	public NavigationUnit[] getChildren(Persistable node);

	public boolean isFirstRequest();

	public String getCollectorId();
}
