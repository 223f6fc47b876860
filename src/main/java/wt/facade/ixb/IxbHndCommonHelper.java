/*
 * Converts federated objects to and from a text form of their UFID,
 * "objectId|repositoryGuid|domain", and resolves such strings back to objects through
 * FederatableServerHelper. Parsing runs through getUfidOfUfidXmlImage, then setGuidPrefix, which
 * may overwrite the start of the repository GUID with a configured prefix, then
 * getRepositoryOfString, which finds or inserts the repository. The prefix is read by
 * getIxbProperty, which checks per-context properties stored in WTContext under
 * ixbLocalPropertyKey before server properties. It is cached in a static field that initialize
 * reloads unconditionally and the getter loads lazily. Most methods log failures and return null
 * instead of throwing.
 */
package wt.facade.ixb;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.log4j.LogR;
import wt.session.SessionContext;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.RemoteObjectInfo;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class IxbHndCommonHelper {
    private static Logger logger = LogR.getLogger("wt.facade.ixb");

    /**
     * This overwrites the cached prefix each time it is called. If getIxbProperty fails it stores
     * null, so the getter will try to load the prefix again later.
     */
    public static void initialize() throws WTException {

        reposGuidPrefixForImport =
                getIxbProperty("import.reposGuidPrefix", "");
        if (logger.isDebugEnabled()) {
            PP("initialize reposGuidPrefixForImport=<" + reposGuidPrefixForImport +
               ">");
        }

    }

    /**
     * Returns null both when the string cannot be parsed and when the lookup throws; such failures
     * are logged only at debug level.
     */
    public static Federatable getObjectOfUfid(String fufid) throws WTException {
        Federatable res = null;
        try {
            Ufid ufid = null;
            if (logger.isDebugEnabled()) {
                PP("getObjecOtfUid fufid=<" + fufid + ">");
            }
            ufid = getUfidOfUfidXmlImage(fufid);
            res =
 FederatableServerHelper.service.findCorrespondingObject(ufid);
            if (logger.isDebugEnabled()) {
                PP("getObjectOfUfid ufid=<" + fufid + ">, res=<" + res + ">");
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                PP("Cannot get object of ufid: " + "ufidString=<" + fufid +
                   ">");
            }
            res = null;
        }

        return res;
    }

    /**
     * For example, "123|abcd|site" splits into oid "123", GUID "abcd" and domain "site", and
     * everything after the second '|' becomes the domain. assertLog only logs, so a string with no
     * '|' goes on to call substring(0, -1), which throws; that exception is caught below and the
     * method returns null.
     */
    public static Ufid getUfidOfUfidXmlImage(String sufid) throws WTException {
        Ufid ufid = null;
        if (sufid == null) {
            return null;
        }
        try {

            int sep1pos = sufid.indexOf('|');
            logger.assertLog(sep1pos > 0, "UFID String");
            int sep2pos = sufid.indexOf('|', sep1pos + 1);
            logger.assertLog(sep2pos > 0, "UFID String");
            String oid = sufid.substring(0, sep1pos);
            String sreposguid = sufid.substring(sep1pos + 1, sep2pos);
            String sreposdom = sufid.substring(sep2pos + 1);

            sreposguid = setGuidPrefix(sreposguid);
            Repository repos =
                getRepositoryOfString(sreposguid, sreposdom);

            ufid = null;
            // If getRepositoryOfString returned null, the call below throws a
            // NullPointerException, which the generic catch turns into a null result. A local
            // repository gets a RemoteObjectInfo with its birth and last-known repository both set
            // to it, while a remote repository uses the two-argument Ufid constructor.
            if (repos.isLocal()) {
                RemoteObjectInfo rinfo = new RemoteObjectInfo();
                rinfo.setObjectId(oid);
                rinfo.setBirthRepository(repos);
                rinfo.setLastKnownRepository(repos);
                ufid = new Ufid();
                ufid.setRemoteInfo(rinfo);
            } else {
                ufid = new Ufid(oid, repos);
            }

        } catch (WTPropertyVetoException wtpve) {
            // Only a property veto is passed on to the caller, wrapped in a WTException; every
            // other failure is logged and yields null.
            throw new WTException(wtpve);
        } catch (Exception e) {
            logger.error("getUfidOfUfidXmlImage: ufid=<" + sufid + ">", e);
            ufid = null;
        }

        return ufid;
    }

    /**
     * The prefix replaces the same number of leading characters, so the GUID keeps its length. For
     * example, prefix "AB" on "xyz123" gives "ABz123". A GUID shorter than the prefix makes
     * substring throw.
     */
    protected static String setGuidPrefix(String sreposguid) throws WTException {
        String guidPrefix = getReposGuidPrefixForImport();
        if (guidPrefix.length() > 0) {
            sreposguid =
                    guidPrefix + sreposguid.substring(guidPrefix.length());
        }
        return sreposguid;
    }


    /**
     * A null value means the prefix has not been loaded yet. An empty string means it was loaded
     * and no prefix applies.
     */
    private static String reposGuidPrefixForImport = null;

    public static String getReposGuidPrefixForImport() throws WTException {
        if (reposGuidPrefixForImport == null) {
            try {
                if (logger.isDebugEnabled()) {
                    PP("getReposGuidPrefixForImport 01");
                }
                reposGuidPrefixForImport =
                        getIxbProperty("import.reposGuidPrefix", "");

                if (logger.isDebugEnabled()) {
                    PP("getReposGuidPrefixForImport 02" +
                       " res=<" + reposGuidPrefixForImport + ">");
                }
            } catch (Exception e) {
                logger.error("Can not get property 'wt.ixb.import.reposGuidPrefix'",
                             e);
            }
        }
        return reposGuidPrefixForImport;
    }
    /**
     * Context properties are found by the identity of this object, so callers must store their
     * Properties in WTContext under this exact key.
     */
    protected static Object ixbLocalPropertyKey = new Object();

    /**
     * The lookup order is: context properties under the bare name, then the context under
     * "wt.ixb." plus the name, then the server under the bare name, then the server under the
     * prefixed name, then the default. For example, "import.reposGuidPrefix" is also tried as
     * "wt.ixb.import.reposGuidPrefix". On an exception the result is null, not the default.
     */
    public static String getIxbProperty(String propertyName,
                                        String defaultValue) throws WTException {
        String res = null;
        try {
            Properties pr = null;
            res = null;
            pr =
                    (Properties)WTContext.getContext().get(ixbLocalPropertyKey);
            if (pr != null) {
                res = pr.getProperty(propertyName);
            }
            if (res == null && pr != null) {
                res = pr.getProperty("wt.ixb." + propertyName);
            }
            if (res == null) {
                WTProperties windchillProperties =
                    WTProperties.getServerProperties();
                res = windchillProperties.getProperty(propertyName);
                if (res == null) {
                    res =
                            windchillProperties.getProperty("wt.ixb." + propertyName);
                }
                if (res == null) {
                    res = defaultValue;
                }
            }

            if (logger.isDebugEnabled()) {
                PP("getIxbProperty propertyName=<" + propertyName +
                   ">, res=<" + res + ">");
            }
        } catch (Exception e) {
            logger.error("getIxbProperty: " + "propertyName=<" +
                         propertyName + ">" + ", defaultValue=<" +
                         defaultValue + ">", e);
            res = null;
        }
        return res;
    }

    @SuppressWarnings("rawtypes")
    public static HashMap getObjectsOfUfids(Collection<String> sufids) throws WTException {
        return getObjectsOfUfidStrings(sufids);
    }

    /**
     * Returns null rather than an empty map when the input is empty. Strings that parse to equal
     * Ufid keys share one map entry, and the later string wins. Strings whose objects are not
     * returned by the service get no entry.
     */
    public static HashMap<String, Federatable> getObjectsOfUfidStrings(Collection<String> ufidStrings) throws WTException {
        HashMap<String, Federatable> res = null;
        String id = null;
        Ufid ufid = null;
        int numUfidStrings = ufidStrings.size();
        if (numUfidStrings > 0) {
            HashMap<Ufid, String> ufidhm =
                new HashMap<Ufid, String>(numUfidStrings);
            for (Iterator iterator = ufidStrings.iterator(); iterator.hasNext();) {
                id = (String)iterator.next();
                ufid = getUfidOfUfidXmlImage(id);
                ufidhm.put(ufid, id);
            }
            int numUfids = ufidhm.size();
            if (numUfids > 0) {
                res = new HashMap<String, Federatable>(numUfids);
                HashMap<Ufid, Federatable> orm =
 FederatableServerHelper.service.findCorrespondingObjectSet(new Vector(ufidhm.keySet()));
                // Each key returned by the service is mapped back to its original string through
                // ufidhm. This depends on the returned keys being equal to the Ufids passed in.
                for (Ufid uf: orm.keySet()) {
                    res.put(ufidhm.get(uf), orm.get(uf));
                }
            }
        }
        return res;
    }

    /**
     * The lock is static, so it is shared by every caller in this JVM, whatever their session.
     */
    private static final Lock repositoryInsertLock = new ReentrantLock();

    /**
     * Synchronizing on the session context makes lookup and creation one step for that session.
     * The shared lock makes repository lookups and inserts from different threads in this JVM run
     * one at a time. Returns null on any failure.
     */
    protected static Repository getRepositoryOfString(String guid, String domain) throws WTException {
        Repository res = null;
        try {
            synchronized (SessionContext.getContext()) {

                repositoryInsertLock.lock();
                try {
                    res = FederatableServerHelper.getRepository(guid);
                    if (res == null) {
                        // An unknown GUID creates and persists a new Repository with the given
                        // domain, so merely parsing a UFID string can write to the database.
                        res = Repository.newRepository(guid, domain);
                        PersistenceServerHelper.manager.insert(res);
                    }
                } finally {
                  // Unlocking in finally makes sure a failed lookup or insert does not leave the
                  // lock held for other threads.
                  repositoryInsertLock.unlock();
                }
            }
        } catch (Exception e) {
            logger.error("getRepositoryOfString: guid=<" + guid + ">" +
                         ", domain=<" + domain + ">", e);
            res = null;
        }
        return res;
    }


    /**
     * Produces the same "oid|guid|domain" form that getUfidOfUfidXmlImage parses, or null when the
     * object has no resolvable UFID.
     */
    public static String getUfidOfObject(Federatable ob) throws WTException {
        String res = null;
        try {
            res = getUfidXmlImage(FederatableServerHelper.service.getUfid(ob));
            if (logger.isDebugEnabled()) {
                PP("getUfidOfObject ob=<" + ob + ">" + ", ufid=<" +
                   res + ">");
            }
        } catch (Exception e) {
            logger.error("getUfidOfObject: ob=<" + ob + ">", e);
            res = null;
        }
        return res;
    }

    /**
     * The result is a Set, so duplicate strings collapse and the link to each object is lost. This
     * method has no catch: an object missing from the service's map makes getUfidXmlImage throw a
     * NullPointerException, which propagates to the caller.
     */
    public static Set<String> getUfidsOfObjects(
        WTCollection ufidsCol) throws WTException {
        Set<String> res = null;
        String ufidStr = null;
        res = new HashSet<String>();
        WTKeyedHashMap ufidHm =
            FederatableServerHelper.service.getUfids(ufidsCol);
        for (Iterator it = ufidsCol.iterator(); it.hasNext();) {
            Object ob = it.next();
            ufidStr = getUfidXmlImage((Ufid)ufidHm.get(ob));
            res.add(ufidStr);
            if (logger.isDebugEnabled()) {
                PP("getUfidOfObject ob=<" + ob + ">" + ", ufid=<" +
                   ufidStr + ">");
            }
        }
        return res;
    }

    /**
     * Unlike getUfidsOfObjects, this keeps each object as the key of its string. It iterates over
     * the service's result rather than the input, so objects without a UFID are simply left out.
     */
    public static WTKeyedHashMap getUfidsOfObjectsMap(
        WTCollection ufidsCol) throws WTException {
        WTKeyedHashMap res = new WTKeyedHashMap();
        String ufidStr = null;
        WTKeyedHashMap ufidHm =
            FederatableServerHelper.service.getUfids(ufidsCol);
        Set ks = ufidHm.entrySet();
        Iterator it = ks.iterator();
        Map.Entry me = null;
        while (it.hasNext()) {
            me = (Map.Entry)it.next();
            ufidStr = getUfidXmlImage((Ufid)me.getValue());
            res.put(me.getKey(), ufidStr);
        }
        return res;
    }

    /**
     * Joins the three parts with '|' and does not escape them. A null part becomes the text
     * "null", and a null ufid throws a NullPointerException.
     */
    public static String getUfidXmlImage(Ufid ufid) throws WTException {
        String res = null;
        String oid = ufid.getObjectId();
        String guid = ufid.getGuid();
        String domain = ufid.getDomain();
        res = oid + '|' + guid + '|' + domain;
        return res;
    }

    /**
     * Returns "guid|lastKnownDomain" for the repository where the object was last known, or null
     * if any step fails.
     */
    public static String getLastKnownRepositoryOfObject(Federatable ob) throws WTException {
        String res = null;
        try {
            Repository repos =
                FederatableServerHelper.service.getUfid(ob).getRemoteInfo().getLastKnownRepository();
            res = getRepositoryXmlImage(repos);
            if (logger.isDebugEnabled()) {
                PP("getLastKnownRepositoryOfObject ob=<" + ob + ">" +
                   ", LastKnownRepository=<" + res + ">");
            }
        } catch (Exception e) {
            logger.error("getLastKnownRepositoryOfObject: ob=<" + ob +
                         ">", e);
            res = null;
        }
        return res;
    }

    public static String getRepositoryXmlImage(Repository repos) throws WTException {
        String res = null;
        if (repos != null) {
            String guid = repos.getGuid();
            String lastKnownDomain = repos.getLastKnownDomain();
            res = guid + '|' + lastKnownDomain;
        }
        return res;
    }

    /**
     * Debug output is routed here with a fixed prefix. Callers check isDebugEnabled first so the
     * message strings are built only when debug logging is on.
     */
    protected static void PP(String t) {

        logger.debug("IxbHndCommonHandler: " + t);
    }

}
