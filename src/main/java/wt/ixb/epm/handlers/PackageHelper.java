package wt.ixb.epm.handlers;

import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.util.WTException;

public class PackageHelper
{
	private PackageHelper()
	{
	}

	public static boolean isPackageImport(Importer importer) throws WTException
	{
		return IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext());
	}
}
