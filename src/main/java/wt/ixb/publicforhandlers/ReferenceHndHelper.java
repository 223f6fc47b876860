package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public class ReferenceHndHelper
{
	public static void cacheFederatedObject(Object object, IxbElement referenceElement, Importer importer, boolean exportedFromBaseline)
		throws WTException
	{
		String ufid = referenceElement.getValue("ObjectID/ufid");
		if (ufid == null)
			ufid = referenceElement.getValue("ObjectID/localId");
		if (ufid != null)
			IxbHndHelper.rememberNewObjectInfoForOldObjectId((Persistable) object, exportedFromBaseline, ufid, importer);
	}

	public static String createTypeTag(Class cls)
	{
		String name = cls.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
