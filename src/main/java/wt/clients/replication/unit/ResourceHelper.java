/*
 * Reads localized strings from the unit's resource bundle through WTMessage, using the current
 * WTContext locale. getLocalizedMessage fills in arguments. getLocalizedValue passes null
 * arguments and gets the plain text. A cached ResourceBundle is also kept and loaded lazily by
 * initResources.
 */
package wt.clients.replication.unit;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTMessage;

/**
 * Utility class for the modules resources.
 *
 */

public class ResourceHelper {

  private static String RESOURCE = "wt.clients.replication.unit.ReplUnitRB";

  private static ResourceBundle resource = null;

  /**
   * Loads the bundle on first use. If loading fails it stays null and loading is tried again on
   * the next call.
   */
  private static ResourceBundle getLabelsRB() {
    if (resource == null)
      initResources();
    return resource;
  }

  /**
   * Initialize the resource bundle.
   */
  protected static void initResources() {
    try {
      if (resource == null)
        resource = ResourceBundle.getBundle(RESOURCE, getContext().getLocale());
    } catch (MissingResourceException mre) {
      mre.printStackTrace();
    }
  }

  /**
   * Returns the Client's WTContext instance.
   *
   * @return the WTContext the client is running in
   */
  private static WTContext getContext() { return WTContext.getContext(); }

  public static String getLocalizedMessage(String key, Object[] msgarry) {
    return WTMessage.getLocalizedMessage(RESOURCE, key,msgarry, getContext().getLocale());
  }

  /**
   * Same lookup as getLocalizedMessage but with no arguments to fill in. PartHelper.getMaxLength
   * uses it to print its messages.
   */
  public static String getLocalizedValue(String key) {
    return WTMessage.getLocalizedMessage(RESOURCE, key,null, getContext().getLocale());
  }

}
