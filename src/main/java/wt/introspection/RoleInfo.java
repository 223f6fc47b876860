package wt.introspection;

public interface RoleInfo {

	Class getValidClass() throws WTIntrospectionException;
}
