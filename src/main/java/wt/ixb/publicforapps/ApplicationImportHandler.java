package wt.ixb.publicforapps;

import java.io.InputStream;
import java.util.List;

import wt.content.ApplicationData;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

public interface ApplicationImportHandler extends ApplicationExpImportHandler {
  public InputStream getContentAsInputStream(String contentName) throws WTException;

  public ApplicationData getContentAsApplicationData(String contentName) throws WTException;

  public void importObjectNotification(Object modifiedObject, boolean contentImport, IxbElement element) throws WTException;

  public void importObjectNotification(List<IxbHndHelper.ElementObjectPair> elementObjectList, boolean contentImport) throws WTException;

  public void finalizeImportObjectNotification(Object modifiedObject) throws WTException;
}
