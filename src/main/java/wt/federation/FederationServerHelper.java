/*
 * Provides the server-side federation service instance and static helpers for proxy objects. These
 * helpers find and cache the class implementing Federated for a given class, and judge from
 * refresh and expiration timestamps whether a proxy is stale or expired. initializeProxy sets
 * those timestamps from a service's intervals, and hasExpired and isStale later compare them with
 * the current clock, with -1 meaning never. As an Externalizable, the class writes only a version
 * identifier; on read it accepts the current or one older identifier, and it requests a rewrite of
 * stored data when the older format is read through a PDSObjectInput.
 */
package wt.federation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTProperties;

public class FederationServerHelper
        implements Externalizable
{
  private static final String RESOURCE = "wt.federation.federationResource";
  private static final String CLASSNAME = FederationServerHelper.class.getName();

  /**
   * Created once when the class loads.
   */
  public static final FederationServiceSvr service = new StandardFederationService();

  /**
   * Maps each class passed to getFederatedSubclass to its result, storing the class itself when no
   * match is found, so each search runs at most once per class unless two threads race.
   */
  private static Hashtable subclassCache = new Hashtable();

  private static boolean VERBOSE;

  /**
   * VERBOSE comes from the wt.federation.verbose property, default false; any failure here is
   * rethrown as ExceptionInInitializerError.
   */
  static
  {
    try
    {
      WTProperties localProperties = WTProperties.getLocalProperties();
      VERBOSE = localProperties.getProperty("wt.federation.verbose", false);
    }
    catch (Throwable t)
    {
      System.err.println("Error initializing " + CLASSNAME);
      t.printStackTrace(System.err);

      throw new ExceptionInInitializerError(t);
    }
  }

  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  protected static final long OLD_FORMAT_VERSION_UID = 2415256434587054217L;
	
	
  public FederationServerHelper()
  {
  }

  public void writeExternal(ObjectOutput output)
      throws IOException
  {
    // Only the version identifier is written; no other state is stored.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
  {
    long versionID = input.readLong();

    // The two false arguments mean this is neither a local blob read nor a removal.
    readVersion(this, input, versionID, false, false);
  }

  protected boolean readVersion(FederationServerHelper theFederationServerHelper, java.io.ObjectInput input,
                                long theVID, boolean localBlob, boolean isRemoval)
      throws IOException, ClassNotFoundException
  {
    boolean successfulRead = true;

    if (theVID == EXTERNALIZATION_VERSION_UID)
    {
      successfulRead = readVersion957977401221134810L(input, theVID, isRemoval);
    }
    else
    {
      // Any other identifier goes to readOldVersion, which accepts OLD_FORMAT_VERSION_UID and
      // throws InvalidClassException otherwise.
      successfulRead = readOldVersion(input, theVID, localBlob, isRemoval);

      // make sure we have the very latest version
      if ( input instanceof PDSObjectInput )
      {
        // Old-format data read through a PDSObjectInput is flagged so it gets rewritten in the
        // current format.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }
    return successfulRead;
  }

  private boolean readOldVersion(ObjectInput input, long theVID, boolean localBlob, boolean isRemoval)
      throws IOException, ClassNotFoundException
  {
    boolean successfulRead = true;

    if (theVID == OLD_FORMAT_VERSION_UID)
    {
      // the old format carries no additional data
    }
    else
    {
      throw new InvalidClassException(CLASSNAME,
          "Local class not compatible: stream classdesc externalizationVersionUID=" + theVID + " local class externalizationVersionUID=" +
          EXTERNALIZATION_VERSION_UID);
    }

    return successfulRead;
  }

  public static Class getFederatedSubclass(Class c)
      throws FederationServicesException
  {
    try
    {
      // Only the cache access is locked; the search runs outside the lock, so two threads may
      // compute and store the same result.
      synchronized (subclassCache)
      {
        Class ret = (Class) subclassCache.get(c);
        if (ret != null)
        {
          return ret;
        }
      }
      // getInterfaces returns only directly declared interfaces, so Federated inherited through a
      // superclass or another interface does not match.
      Class interfaces[] = c.getInterfaces();
      for (int i = 0; i < interfaces.length; i++)
      {
        if (interfaces[i].equals(Federated.class))
        {
          synchronized (subclassCache)
          {
            subclassCache.put(c, c);
            return c;
          }
        }
      }
      // Only immediate descendants known to introspection are checked, and the first one directly
      // declaring Federated wins.
      ClassInfo[] childInfos = WTIntrospector.getClassInfo(c).getDirectDescendentInfos();
      for (int j = 0; j < childInfos.length; j++)
      {
        Class child = Class.forName(childInfos[j].getClassname());
        interfaces = child.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
        {
          if (interfaces[i].equals(Federated.class))
          {
            synchronized (subclassCache)
            {
              subclassCache.put(c, child);
              return child;
            }
          }
        }
      }
      // No match was found, so c itself is cached and returned.
      synchronized (subclassCache)
      {
        subclassCache.put(c, c);
        return c;
      }
    }
    catch (WTIntrospectionException ex)
    {
      // An introspection failure is treated the same as no match.
      synchronized (subclassCache)
      {
        subclassCache.put(c, c);
      }
      return c;
    }
    catch (Exception ex)
    {
      // Other failures are wrapped in FederationServicesException unless they already are one.
      if (ex instanceof FederationServicesException)
        throw ((FederationServicesException) ex);
      throw new FederationServicesException(ex);
    }
  }

  public static boolean hasExpired(Federated x)
      throws FederationServicesException
  {

    long now = System.currentTimeMillis();
    long expirationTime = x.getExpirationTime();

    // A value of -1 means the proxy never expires; reaching the exact expiration millisecond
    // counts as expired.
    if ((expirationTime != -1) && (now >= expirationTime))
    {
      if (VERBOSE)
      { System.out.println("FederationServerHelper.hasExpired: expired proxy " + x + " with source " + x.getSourceObjectId() + " of " + x.getServiceId() +
                         "\n    expiration time was " + expirationTime + ", current time is " + now);
      }
      return true;
    }

    return false;
  }

  public static void initializeProxy(Federated proxy, FederatedService service)
      throws FederationServicesException
  {
    try
    {
      // Both timestamps derive from one clock reading: with now = 1000, a refresh interval of 500
      // and an expiration interval of 2000, refresh becomes 1500 and expiration 3000.
      long now = System.currentTimeMillis();
      long refreshInterval = service.getProxyRefreshInterval();
      if (refreshInterval == -1L)
      {
        proxy.setRefreshTime(-1L);
      }
      else
      {
        proxy.setRefreshTime(now + refreshInterval);
      }
      long expirationInterval = service.getProxyExpirationInterval();
      if (expirationInterval == -1L)
      {
        proxy.setExpirationTime(-1L);
      }
      else
      {
        proxy.setExpirationTime(now + expirationInterval);
      }
    }
    catch (Exception ex)
    {
      if (ex instanceof FederationServicesException)
        throw ((FederationServicesException) ex);
      throw new FederationServicesException(ex);
    }
  }

  public static boolean isStale(Federated x)
      throws FederationServicesException
  {

    // An expired proxy is always reported as stale.
    if (hasExpired(x))
      return true;

    long now = System.currentTimeMillis();
    long refreshTime = x.getRefreshTime();

    if ((refreshTime != -1) && (now >= refreshTime))
    {
      if (VERBOSE)
      { System.out.println("FederationServerHelper.isStale: stale proxy " + x + " with source " + x.getSourceObjectId() + " of " + x.getServiceId() +
                         "\n    refresh time was " + refreshTime + ", current time is " + now);
      }
      return true;
    }
    return false;
  }

  /**
   * The current format carries nothing beyond the identifier, so there is nothing more to read.
   */
  private boolean readVersion957977401221134810L(ObjectInput input, long theVID, boolean isRemoval)
          throws IOException, ClassNotFoundException
  {
    boolean successfulRead = true;
    return successfulRead;
  }
}
