package wt.ixb.publicforapps;

import wt.util.WTException;

public interface ApplicationExpImportHandler {
  public void storeLogMessage(String resourceBundle, String messageKey, Object[] params, int importance) throws WTException;

  public void storeLogMessage(String message) throws WTException;
}
