package wt.adapter.query;

import java.util.Objects;

import wt.fc.PersistenceHelper;
import wt.fc.Persistable;

/**
 * The key of a navigation in the request's navigation cache: the source object, the link class and the role.
 */
public class QueryTreeNavigationMapKey {

    private final Object object;
    private final String className;
    private final String roleName;

    public QueryTreeNavigationMapKey(Persistable object, String className, String roleName) {
        Object id = PersistenceHelper.getObjectIdentifier(object);
        this.object = id != null ? id : object;
        this.className = className;
        this.roleName = roleName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof QueryTreeNavigationMapKey)) {
            return false;
        }
        QueryTreeNavigationMapKey other = (QueryTreeNavigationMapKey) o;
        return object.equals(other.object) && Objects.equals(className, other.className) && Objects.equals(roleName, other.roleName);
    }

    public int hashCode() {
        return Objects.hash(object, className, roleName);
    }
}
