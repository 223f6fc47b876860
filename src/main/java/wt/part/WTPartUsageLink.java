package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.IOException;
import java.io.ObjectInput;

import wt.type.TypeDefinitionInfo;
import wt.util.WTException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="usedBy", type=WTPart.class),
		roleB=@GeneratedRole(name="uses", type=WTPartMaster.class)
		)
public class WTPartUsageLink extends _WTPartUsageLink implements wt.option.ChoiceMappable
{
	static final long serialVersionUID = 1;

	public static WTPartUsageLink newWTPartUsageLink(WTPart usedBy, WTPartMaster uses) throws WTException
	{
		WTPartUsageLink link = new WTPartUsageLink();
		link.initialize(usedBy, uses);
		return link;
	}

	@Override
	public TypeDefinitionInfo getTypeDefinitionInfo()
	{
		return null;
	}

	@Override
	public Object getValue()
	{
		return null;
	}

	@Override
	public void setValue(String key, String value)
	{
	}

	@Override
	public String getFlexTypeIdPath()
	{
		return null;
	}

	boolean readVersion_5258375536568013444L(ObjectInput in, long version, boolean superDone) throws IOException, ClassNotFoundException
	{
		return readOldVersion(in, version, false, superDone);
	}

	boolean readVersion_3904633429282997199L(ObjectInput in, long version, boolean superDone) throws IOException, ClassNotFoundException
	{
		return readOldVersion(in, version, false, superDone);
	}
}
