package wt.query;

import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NavigateSpec extends QuerySpec
{
	static final long serialVersionUID = 1;

	private final Class linkClass;
	private final String role;
	private final Object source;

	public NavigateSpec(Class linkClass, String role, Object source) throws WTException, WTPropertyVetoException
	{
		super();
		LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
		RoleDescriptor target = info.getRole(role);
		if (target == null)
			throw new QueryException("Role \"" + role + "\" is not a role of " + linkClass.getName());
		appendClassList(target.getValidClass(), false);
		appendClassList(linkClass, false);
		this.linkClass = linkClass;
		this.role = target.getName();
		this.source = source;
	}

	public Class getLinkClass()
	{
		return linkClass;
	}

	public String getRole()
	{
		return role;
	}

	public Object getSource()
	{
		return source;
	}

	@Override
	public String toString()
	{
		return "NavigateSpec{link=" + linkClass.getName() + " role=" + role + " source=" + source + " " + super.toString() + "}";
	}
}
