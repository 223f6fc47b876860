package wt.fc;

import wt.introspection.LinkInfo;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class LinkVector extends ObjectVector
{
	static final long serialVersionUID = 1;

	private final Object source;
	private final boolean onlyOtherSide;
	private final LinkInfo linkInfo;
	private final String role;

	public LinkVector(Object source, boolean onlyOtherSide, LinkInfo linkInfo, String role)
	{
		super();
		this.source = source;
		this.onlyOtherSide = onlyOtherSide;
		this.linkInfo = linkInfo;
		this.role = role;
	}

	public Object getSource()
	{
		return source;
	}

	@Override
	public void addElement(Object row)
	{
		if (!(row instanceof Object[]))
		{
			super.addElement(row);
			return;
		}
		Object[] columns = (Object[]) row;
		if (onlyOtherSide || columns.length < 2)
		{
			super.addElement(columns[0]);
			return;
		}
		BinaryLink link = (BinaryLink) columns[1];
		if (linkInfo.isRoleA(role))
			link.setRoleAObject((Persistable) columns[0]);
		else
			link.setRoleBObject((Persistable) columns[0]);
		super.addElement(link);
	}
}
