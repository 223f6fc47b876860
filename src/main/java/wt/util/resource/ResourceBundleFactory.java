package wt.util.resource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ResourceBundleFactory
{
  private ResourceBundleFactory()
  {
  }

  public static ResourceBundle getBundle(String type, String name, Locale locale)
    throws MissingResourceException
  {
    try {
      return ResourceBundle.getBundle(name, locale);
    } catch (MissingResourceException e) {
      ResourceBundle bundle = SerializedResourceBundle.getSerializedBundle(name, locale);
      if (bundle == null)
        throw new MissingResourceException(type + " " + name + " not found", name, "");
      return bundle;
    }
  }
}
