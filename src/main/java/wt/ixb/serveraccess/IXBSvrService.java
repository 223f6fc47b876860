package wt.ixb.serveraccess;

import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.ixb.clientAccess.ObjectImportParameters;
import wt.util.WTException;

public interface IXBSvrService
{
  IXBExpImpStatus doExport(ObjectExportParameters exportParams, boolean aPart) throws WTException;

  IXBExpImpStatus doImport(ObjectImportParameters importParams, boolean aPart) throws WTException;
}
