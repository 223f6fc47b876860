package wt.navigation;

import java.util.Set;

import wt.fc.Persistable;
import wt.filter.FilteredStatus;

public interface NavigationUnit {

	Persistable getStartNode();

	Persistable getEndNode();

	boolean hasChildren(Object obj);

	boolean hasParents(Object obj);

	<T> Set<T> getElements(Class<T> clazz, boolean includeSubClasses);

	<T> Set<T> getElements(Class<T> clazz, boolean includeSubClasses, FilteredStatus fs);

	<T> Set<T> getParnts(Object chld, Class<T> clazz, boolean includeSubClasses);

	<T> Set<T> getParnts(Object chld, Class<T> clazz, boolean includeSubClasses, FilteredStatus fs);

	<T> Set<T> getChildrn(Object parnt, Class<T> clazz, boolean includeSubClasses);

	<T> Set<T> getChildrn(Object parnt, Class<T> clazz, boolean includeSubClasses, FilteredStatus fs);

	boolean setFilteredStatus(Object obj, FilteredStatus newStatus, FilteredStatusDetails detail);

	FilteredStatus getFilteredStatus(Object obj);

	FilteredStatusDetails getFilteredStatusDetails(Object obj);

	boolean isUpdateAllowed(Object obj, FilteredStatus fs);

	boolean isMarkedAsTraverse(Object obj);

	boolean isMarkedAsRetain(Object obj);

	boolean isMarkedAsFiltered(Object obj);

	boolean hasTags(Object obj);

	<T extends NavigationTag> Set<T> getTags(Object obj, Class<T> clazz, boolean subtypes);

	boolean addTag(Object obj, NavigationTag tag);

	boolean removeTag(Object obj, NavigationTag tag);
}
