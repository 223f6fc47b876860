package wt.doc;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.vc.struct.IteratedUsageLink;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="usedBy", type=WTDocument.class),
		roleB=@GeneratedRole(name="uses", type=WTDocumentMaster.class)
		)
public class WTDocumentUsageLink extends IteratedUsageLink
{
	static final long serialVersionUID = 1;
	static final String CLASSNAME = WTDocumentUsageLink.class.getName();

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
}
