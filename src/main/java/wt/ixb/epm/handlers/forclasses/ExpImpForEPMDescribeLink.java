package wt.ixb.epm.handlers.forclasses;

import wt.epm.structure.EPMDescribeLink;
import wt.facade.ixb.IxbElement;
import wt.util.WTException;

public class ExpImpForEPMDescribeLink
{
	public static String getDisplayInformation(IxbElement element) throws WTException
	{
		return element.getTag() + "(" + roleUfid(element, EPMDescribeLink.DESCRIBES_ROLE) + ", " + roleUfid(element, EPMDescribeLink.DESCRIBED_BY_ROLE) + ")";
	}

	private static String roleUfid(IxbElement element, String role) throws WTException
	{
		IxbElement roleElement = element.getElement(role);
		if (roleElement == null)
			return "null";
		String ufid = roleElement.getValue("ObjectID/ufid");
		return (ufid != null) ? ufid : roleElement.getValue("ObjectReference/ufid");
	}
}
