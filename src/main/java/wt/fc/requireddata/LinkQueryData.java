package wt.fc.requireddata;

import java.io.Serializable;
import java.util.Arrays;

public class LinkQueryData implements Serializable
{
	static final long serialVersionUID = 1;

	private Class linkClass;
	private long[] roleAIds;
	private long[] roleBIds;

	public LinkQueryData()
	{
	}

	public static LinkQueryData newInstance(Class linkClass, long[] roleAIds, long[] roleBIds)
	{
		LinkQueryData data = new LinkQueryData();
		data.setLinkClass(linkClass);
		data.setRoleAIds(roleAIds);
		data.setRoleBIds(roleBIds);
		return data;
	}

	public Class getLinkClass()
	{
		return linkClass;
	}

	public void setLinkClass(Class linkClass)
	{
		this.linkClass = linkClass;
	}

	public long[] getRoleAIds()
	{
		return roleAIds;
	}

	public void setRoleAIds(long[] roleAIds)
	{
		this.roleAIds = roleAIds;
	}

	public long[] getRoleBIds()
	{
		return roleBIds;
	}

	public void setRoleBIds(long[] roleBIds)
	{
		this.roleBIds = roleBIds;
	}

	@Override
	public String toString()
	{
		return "LinkQueryData[" + (linkClass == null ? null : linkClass.getName()) + ", roleA=" + Arrays.toString(roleAIds)
				+ ", roleB=" + Arrays.toString(roleBIds) + "]";
	}
}
