package wt.ixb.objectset;

import java.util.Locale;

import wt.facade.ixb.IxbElement;
import wt.util.WTException;

public interface ObjectSetHandler {
   public void initialize(IxbElement xmlDef) throws WTException;

   public String getId() throws WTException;

   public String getLocalizedName(Locale locale) throws WTException;

   public String getAppletClassName() throws WTException;

   public void setParametersAsString(String param) throws WTException;

   public String getParametersAsString() throws WTException;

   public String getLocalizedDescription() throws WTException;
}
