/*
 * Builds a ListResourceBundle's contents from the annotated String constants declared on the
 * concrete subclass, checking the class's name, annotations and shape as it does. Each field's
 * value is the key and its RBEntry annotation text is the message, unless the static override
 * table has a value for that class and key. The static initializer fills that table from the
 * wt.util.resource.resourceCustomize bundle before any constructor runs, and every later instance
 * reads it.
 */
package wt.util.resource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

public abstract class WTListResourceBundle extends ListResourceBundle
{
  private static final Logger logger = LogR.getLogger(WTListResourceBundle.class.getName());
  private static final String CATEGORY = "category";
  final Object[][] contents;
  private static final Map<String, Map<String, String>> overrides = new HashMap();

  public WTListResourceBundle() {
    String name = getClass().getName();
    // Names ending in one or two "_xx" parts, such as "FooRB_ja" or "FooRB_en_US", are treated as
    // locale variants and skip the @RBUUID and name-suffix checks.
    if (!name.matches(".*(_\\w\\w){1,2}$"))
    {
      if (!getClass().isAnnotationPresent(RBUUID.class)) {
        throw new RuntimeException("\"" + name + "\"" + " is invalid, must assign @RBUUID!");
      }

      if ((!name.matches(".*(Resource|RB|Messages)$")) && (!getClass().isAnnotationPresent(RBNameException.class)))
      {
        throw new RuntimeException("\"" + name + "\"" + " is invalid, must end with \"Resource\"" + " or \"RB\"" + " or have @RBNameException!");
      }

    }

    if (getClass().getDeclaredMethods().length > 0) {
      throw new RuntimeException(getClass().getName() + " must not have any declared methods!");
    }

    // Pseudo-localized text is produced only for "_ja" subclasses, and only when
    // pseudo-localization is installed.
    boolean pseudo = (ResourceBundleUtil.PSEUDO_INSTALLED) && (name.matches(".*_ja$"));
    // getClass() is the concrete subclass, so only its own fields are scanned, not contents.
    Field[] declaredFields = getClass().getDeclaredFields();
    List list = new ArrayList(declaredFields.length);
    Set keySet = new HashSet();
    Map<String,String> overrideMap = getOverrides(getClass().getName());
    Field[] fields = declaredFields; for(int i =0;i<fields.length;i++){
      Field field = fields[i];
      RBEntry entry = (RBEntry)field.getAnnotation(RBEntry.class);
      if (entry == null) {
        throw new RuntimeException(field.getName() + " must" + " have an RBEntry" + " annotation!");
      }

      // 25 == public | static | final
      if (field.getModifiers() != 25) {
        throw new RuntimeException(field.getName() + " must" + " be public," + " static and" + " final!");
      }

      if (!field.getType().equals(String.class)) {
        throw new RuntimeException(field.getName() + " must" + " be of type String!");
      }

      String key;
      try
      {
        key = (String)field.get(null);
      } catch (IllegalArgumentException e) {
        // A field whose value cannot be read is skipped and contributes no entry.
        continue;
      } catch (IllegalAccessException e) {
        continue;
      }

      if (!keySet.add(key)) {
        throw new RuntimeException("Duplicate key \"" + key + "\"");
      }

      // An override wins over both pseudo text and the annotation text.
      list.add(new Object[] { key, overrideMap.containsKey(key) ? (String)overrideMap.get(key) : pseudo ? ResourceBundleUtil.PSEUDO_MODE.substitute(entry.value()) : entry.value() });

      if ((overrideMap.containsKey(key)) && (logger.isEnabledFor(Level.INFO))) {
        logger.info(getClass().getName() + "." + key + " overridden as \"" + (String)overrideMap.get(key) + "\".");
      }

      if (field.isAnnotationPresent(RBCategory.class))
        list.add(new Object[] { getCategoryKey(key), ((RBCategory)field.getAnnotation(RBCategory.class)).value() });
    }
    // Override keys that no field declares are still added as entries, with a warning.
    for (Map.Entry overrideEntry : overrideMap.entrySet()) {
      String key = (String)overrideEntry.getKey();
      if (!keySet.contains(key)) {
        list.add(new Object[] { key, overrideEntry.getValue() });
        if (logger.isEnabledFor(Level.WARN)) {
          logger.warn(getClass().getName() + "." + key + " added as key" + " does not exist to override.");
        }

      }

    }

    this.contents = ((Object[][])list.toArray(new Object[0][0]));
  }

  public Object[][] getContents()
  {
    return this.contents;
  }

  public byte getCategory(String key) {
    // getObject throws MissingResourceException when no category entry exists, and the value is
    // cast to MessageCategory.
    return ((MessageCategory)getObject(getCategoryKey(key))).getByte();
  }

  private String getCategoryKey(String key) {
    return key + "." + "category";
  }

  private Map<String, String> getOverrides(String className)
  {
    if (overrides.containsKey(className)) {
      return (Map)overrides.get(className);
    }
    return Collections.emptyMap();
  }

  static
  {
    // Defaults an unset logger level to INFO so that override messages are logged.
    if (logger.getLevel() == null) {
      logger.setLevel(Level.INFO);
    }
    ListResourceBundle bundle;
    try {
      bundle = (ListResourceBundle)Class.forName("wt.util.resource.resourceCustomize").newInstance();
    } catch (Exception e) {
      // A missing or failing customization bundle aborts class initialization, so no subclass can
      // then be instantiated.
      throw new ExceptionInInitializerError(e);
    }

    // keys have the form <class>/<key>
    Pattern pattern = Pattern.compile("([^/]*)/(.*)");
    for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements(); ) {
      String fullKey = (String)keys.nextElement();
      // Splits at the first '/', e.g. "a.b.FooRB/MSG_1" gives class "a.b.FooRB" and key "MSG_1".
      // Keys without a '/' are reported and skipped.
      Matcher matcher = pattern.matcher(fullKey);
      if (!matcher.matches()) {
        System.err.println("WARNING!!! \"" + fullKey + "\" in " + "wt.util.resource.resourceCustomize" + " is INVALID.  Use <fully qualified class>.<key>.value.");
      }
      else
      {
        String className = matcher.group(1);
        String key = matcher.group(2);
        if (!overrides.containsKey(className)) {
          overrides.put(className, new HashMap());
        }
        ((Map)overrides.get(className)).put(key, bundle.getString(fullKey));
      }
    }
  }
}
