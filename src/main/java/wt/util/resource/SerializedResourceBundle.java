/*
 * Holds a bundle's key/value map, read from a per-locale serialized resource file and cached in a
 * static table keyed by bundle name plus locale string. getSerializedBundle finds the file through
 * LocalizedResource, deserializes it through readExternal, caches it, names it, and then links
 * parent bundles through setupParent unless the wt.L10N.complete property is true. Lookups, key
 * enumeration and containsKey read the own map first and then fall back to that parent chain. The
 * static initializer must set L10N_COMPLETE before any bundle loads.
 */
package wt.util.resource;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Reader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.meta.LocalizedValues;
import wt.util.LocaleUtilities;
import wt.util.LocalizedResource;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

public class SerializedResourceBundle extends ResourceBundle implements Externalizable
{
  private static final String CLASSNAME = SerializedResourceBundle.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);
  public static final String BUNDLE_EXTENSION = "RB.ser";
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 212031079120363061L;
  protected static final long OLD_FORMAT_VERSION_UID = -4536138527393748060L;
  /**
   * Own entries only; parent entries are reached through ResourceBundle.parent. Null until set by
   * a constructor, setContents or readExternal.
   */
  private Map<String, Object> lookup;
  /**
   * Shared by all callers under the class lock of the synchronized getSerializedBundle; entries
   * are never evicted except after a failed load.
   */
  private static Hashtable<String, SerializedResourceBundle> cacheList = new Hashtable<String, SerializedResourceBundle>();
  private String name = "";
  private static final boolean L10N_COMPLETE;

  /**
   * Writes the format marker 1L, the entry count, then each key followed by its value;
   * readExternal reads back in exactly this order. A null map is written as count 0 and read back
   * as an empty Hashtable.
   */
  public void writeExternal(ObjectOutput output) throws IOException
  {
    output.writeLong(1L);
    if (this.lookup == null) {
      output.writeInt(0);
    } else {
      output.writeInt(this.lookup.size());
      for (String key : this.lookup.keySet()) {
        output.writeObject(key);
        Object value = this.lookup.get(key);
        output.writeObject(value);
      }
    }
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    // Any other marker goes to readOldVersion, which accepts only OLD_FORMAT_VERSION_UID and
    // otherwise throws InvalidClassException.
    if (version != 1L)
      readOldVersion(input, version, false, true);
    else {
      int count = input.readInt();
      if (count == 0) {
        this.lookup = new Hashtable();
        return;
      }
      boolean pseudo = ResourceBundleUtil.PSEUDO_INSTALLED;
      // Sized so count entries fit without rehashing, e.g. count 300 gives capacity 401, whose
      // 0.75 threshold is 300.75.
      this.lookup = new Hashtable(count * 4 / 3 + 1, 0.75F);
      for (int index = 0; index < count; index++) {
        String key = (String)input.readObject();
        Object value = input.readObject();
        // With pseudo-localization installed and not in mixed mode, each ".display" value is taken
        // as LocalizedValues and every property string is replaced with its substituted form
        // before the entry is stored.
        if ((pseudo) && (ResourceBundleUtil.PSEUDO_MODE != ResourceBundleUtil.PseudoMode.mixed) && (key
          .endsWith(".display")))
        {
          Map properties = ((LocalizedValues)value).getProperties();
          for (Object iterator = properties.entrySet().iterator(); ((Iterator)iterator).hasNext(); ) { Map.Entry entry = (Map.Entry)((Iterator)iterator).next();
            properties.put(entry.getKey(), ResourceBundleUtil.PSEUDO_MODE.substitute((String)entry.getValue()));
          }
        }
        this.lookup.put(key, value);
      }
    }
  }

  public SerializedResourceBundle()
  {
  }

  public SerializedResourceBundle(Map<String, Object> lookup) {
    this.lookup = lookup;
  }

  public SerializedResourceBundle(Reader reader) {
  }

  public static ResourceBundle getSerializedBundle(String name)
    throws MissingResourceException
  {
    return getSerializedBundle(name, null);
  }

  /**
   * Synchronized so the cache check, load and put happen as one step; the nested calls made by
   * setupParent reenter the same lock.
   */
  public static synchronized ResourceBundle getSerializedBundle(String name, Locale locale)
    throws MissingResourceException
  {
    if (locale == null)
    {
      locale = WTContext.getContext().getLocale();
    }

    SerializedResourceBundle bundle = (SerializedResourceBundle)cacheList.get(name + LocaleUtilities.toString(locale));
    if (bundle == null) {
      // E.g. name "a.b.CRB" becomes the resource path "a/b/CRB.RB.ser", which LocalizedResource
      // opens for the given locale. When no stream is found the method returns null and caches
      // nothing.
      LocalizedResource resource = new LocalizedResource(name.replace('.', '/') + '.' + "RB.ser");

      InputStream stream = null;
      try {
        stream = resource.openResource(locale);
        if (stream != null) {
          bundle = (SerializedResourceBundle)new ObjectInputStream(stream).readObject();
          // Cached before setupParent runs, so a parent lookup that resolves to the same cache key
          // returns this bundle, which setupParent then ignores.
          cacheList.put(name + LocaleUtilities.toString(locale), bundle);
          if (!locale.getLanguage().trim().isEmpty())
            bundle.name = (name + "_" + LocaleUtilities.toString(locale));
          else {
            bundle.name = name;
          }
          if (!L10N_COMPLETE) {
            bundle.setupParent(name, locale.toString());
          }
        }
      }
      catch (Exception e) {
        // Any failure, including one from the parent lookup, drops the cache entry so the next
        // call retries the load. WTException details come from toString, others from getMessage.
        cacheList.remove(name + LocaleUtilities.toString(locale));
        if (logger.isDebugEnabled()) {
          logger.debug(e.toString());
        }
        if ((e instanceof WTException))
        {
          throw new MissingResourceException(name + "_" + LocaleUtilities.toString(locale) + ": " + e.toString(), name + "_" + LocaleUtilities.toString(locale), "");
        }

        throw new MissingResourceException(name + "_" + LocaleUtilities.toString(locale) + ": " + e.getMessage(), name + "_" + LocaleUtilities.toString(locale), "");
      }
      finally
      {
        if (stream != null)
          try {
            stream.close();
          }
          catch (IOException ignored) {
          }
      }
    }
    return bundle;
  }

  private boolean readOldVersion(ObjectInput input, long version, boolean flag1, boolean flag2)
    throws IOException, ClassNotFoundException
  {
    boolean compatible = true;
    if (version == OLD_FORMAT_VERSION_UID)
      compatible = true;
    else {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    return compatible;
  }

  protected void setContents(Map<String, Object> lookup) {
    this.lookup = lookup;
  }

  protected Object handleGetObject(String key)
  {
    return this.lookup.get(key);
  }

  public Enumeration<String> getKeys()
  {
    // With a parent, own keys are returned first, then parent keys that have no non-null local
    // value, so a key is not repeated.
    Object result;
    if (this.parent != null) {
      final Iterator myKeys = this.lookup.keySet().iterator();
      final Enumeration parentKeys = this.parent.getKeys();
      result = new Enumeration<String>()
      {
        // next key to hand out; own keys first, then parent keys not present locally
        String temp = null;

        public boolean hasMoreElements() {
          // The first call primes temp, and the null that nextElement returns on that priming call
          // is discarded.
          if (this.temp == null) {
            nextElement();
          }
          return this.temp != null;
        }

        public String nextElement() {
          String current = this.temp;
          if (myKeys.hasNext()) {
            this.temp = ((String)myKeys.next());
          } else {
            this.temp = null;
            while ((this.temp == null) && (parentKeys.hasMoreElements()))
            {
              this.temp = ((String)parentKeys.nextElement());

              if (SerializedResourceBundle.this.lookup.get(this.temp) != null)
                this.temp = null;
            }
          }
          return current;
        }

      };
    }
    else {
      result = Collections.enumeration(this.lookup.keySet());
    }

    return (java.util.Enumeration)result;
  }

  public Iterator keys()
  {
    return this.lookup.keySet().iterator();
  }

  protected void setupParent(String baseName, String suffix)
    throws IOException, ClassNotFoundException, WTException
  {
    // E.g. locale "en_US" gives suffix "_en_US". An empty suffix has no underscore, so the loop
    // does not run and no parent is set.
    if ((suffix.length() > 1) && (!suffix.startsWith("_"))) {
      suffix = '_' + suffix;
    }
    // Each pass trims the suffix with trimTail and tries that locale; the loop stops at the first
    // loaded bundle other than this one, or once no underscore is left. A MissingResourceException
    // from the lookup is not caught here.
    while (suffix.lastIndexOf('_') >= 0) {
      suffix = WTStringUtilities.trimTail(suffix, '_');
      Locale locale = LocaleUtilities.makeLocale(suffix);
      if (logger.isDebugEnabled()) {
        logger.debug("Searching for parent " + baseName + suffix);
      }
      ResourceBundle parentBundle = getSerializedBundle(baseName, locale);
      if ((parentBundle != null) && (parentBundle != this)) {
        setParent(parentBundle);
        break;
      }
    }
  }

  public String toString()
  {
    return this.name;
  }

  public static void main(String[] args) {
    ResourceBundleUtil.main(args);
  }

  /**
   * A key mapped to null counts as absent. A SerializedResourceBundle parent is asked recursively;
   * any other parent's keys are scanned one by one.
   */
  public boolean containsKey(String key)
  {
    if (key == null)
      return false;
    if (this.lookup.get(key) != null) {
      return true;
    }
    if (this.parent != null) {
      if ((this.parent instanceof SerializedResourceBundle)) {
        return ((SerializedResourceBundle)this.parent).containsKey(key);
      }
      Enumeration parentKeys = this.parent.getKeys();
      while (parentKeys.hasMoreElements()) {
        if (key.equals(parentKeys.nextElement())) {
          return true;
        }
      }
    }
    return false;
  }

  static
  {
    boolean complete = false;
    try {
      // Defaults to false. An IOException is printed and also leaves it false, so parent chains
      // are still built.
      complete = WTProperties.getLocalProperties().getProperty("wt.L10N.complete", false);
    } catch (IOException e) {
      System.out.println("Exception in SerializedResource Initializer: " + e);
    }

    L10N_COMPLETE = complete;
  }
}
