package wt.ixb.clientAccess;

import java.io.Serializable;
import java.util.Locale;

public class IXBHandlerDescription implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String id;
  private String localizedName;
  private String appletClassName;
  private Locale locale;
  private boolean generator;
  private boolean display = true;

  private IXBHandlerDescription(String id, String localizedName, String appletClassName, Locale locale, boolean generator)
  {
    this.id = id;
    this.localizedName = localizedName;
    this.appletClassName = appletClassName;
    this.locale = locale;
    this.generator = generator;
  }

  public static IXBHandlerDescription newGeneratorDesc(String id, String localizedName, String appletClassName, Locale locale)
  {
    return new IXBHandlerDescription(id, localizedName, appletClassName, locale, true);
  }

  public static IXBHandlerDescription newFilterDesc(String id, String localizedName, String appletClassName, Locale locale)
  {
    return new IXBHandlerDescription(id, localizedName, appletClassName, locale, false);
  }

  public String getId()
  {
    return id;
  }

  public boolean isDisplay()
  {
    return display;
  }

  public void setDisplay(Boolean display)
  {
    this.display = display.booleanValue();
  }

  public boolean equals(Object obj)
  {
    return obj instanceof IXBHandlerDescription && generator == ((IXBHandlerDescription) obj).generator
        && id != null && id.equals(((IXBHandlerDescription) obj).id);
  }

  public int hashCode()
  {
    return id == null ? 0 : id.hashCode();
  }

  public String toString()
  {
    return localizedName != null ? localizedName : id;
  }
}
