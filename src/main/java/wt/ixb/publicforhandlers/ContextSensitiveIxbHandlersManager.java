package wt.ixb.publicforhandlers;

import java.io.InputStream;
import java.util.Hashtable;

import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public abstract class ContextSensitiveIxbHandlersManager extends IxbHandlersManager {

  protected Hashtable classHandlersInfo;

  public ContextSensitiveIxbHandlersManager(ExpImporter aExpImporter) {
    super(aExpImporter);
  }

  public ContextSensitiveIxbHandlersManager() {
  }

  public abstract boolean isInContext() throws WTException;

  public abstract InputStream getMapInputStream() throws WTException;

  public abstract String getRootTag();

  public abstract String getParentTag();

  public abstract String getOriginalHandlerTag();

  public abstract String getNewHandlerTag();

  public abstract Class getValidHandlerType();

  public abstract Class[] getValidHandlerTypes();

  protected abstract void initialize() throws WTException;

  public void finalizeImport(Importer importer) throws WTException {
    setExpImporter(importer);
    finalizeImport();
  }
}
