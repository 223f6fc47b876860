package wt.navigation;

import java.io.Serializable;
import java.util.Collection;

import wt.util.WTException;

public interface NavigationMarker extends Serializable {

	public <T extends NavigationUnit> void mark(Collection<T> units, NavigationMarkerCache cache) throws WTException;

	public NavigationMarkerCache newMarkerCache();

	public void updateCacheForReMark(NavigationMarkerCache cache) throws WTException;

	public void setNavigationMarkerInstruction(NavigationMarkerInstruction instruction);

	public void navigationUnitChange(Object changedObject, NavigationUnit containingNavigationUnit) throws WTException;

	public void registerNavigationChangeUnitListener(NavigationUnitChangeListener listener) throws WTException;

	public void registerTagHandler(TagHandler tagHandler);

	public String[] getRequiredCollectionModifiers();

	public boolean requiresExpandAll();
}
