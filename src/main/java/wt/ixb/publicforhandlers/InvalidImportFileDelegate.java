package wt.ixb.publicforhandlers;

import wt.util.WTException;

public interface InvalidImportFileDelegate
{
    String getErrorMsg(String baseContext) throws WTException;
}
