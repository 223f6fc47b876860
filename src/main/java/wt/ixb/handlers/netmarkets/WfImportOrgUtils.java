package wt.ixb.handlers.netmarkets;

import wt.facade.ixb.IxbElement;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public final class WfImportOrgUtils
{
	private WfImportOrgUtils ()
	{
	}

	public static Object getObjectFromApplication (IxbElement localIdElm, Importer importer) throws WTException
	{
		String oid = ((NMHandler) importer.getApplicationImportHandler()).getObjectIdentifier(localIdElm.getValue());
		return oid == null ? null : getObjectFromOID(oid);
	}

	public static Object getObjectFromOID (String oid) throws WTException
	{
		WTReference reference = new ReferenceFactory().getReference(oid);
		return reference == null ? null : reference.getObject();
	}
}
