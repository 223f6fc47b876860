package wt.ixb.epm.handlers.forclasses;

import wt.epm.structure.EPMReferenceLink;
import wt.facade.ixb.IxbElement;
import wt.util.WTException;

public class ExpImpForEPMReferenceLink
{
	public static String getDisplayInformation(IxbElement element) throws WTException
	{
		return element.getTag() + "(" + roleUfid(element, EPMReferenceLink.REFERENCED_BY_ROLE) + ", " + roleUfid(element, EPMReferenceLink.REFERENCES_ROLE) + ")";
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
