/*
 * Server-side static helpers for content. They find ContentHolder objects linked to given
 * ApplicationData or replicated items, look up ApplicationData and Streamed rows by stream id, and
 * create or copy the links between stream data and FvFraction chapter records. Each lookup builds
 * a QuerySpec and runs it through PersistenceHelper.manager or PersistenceServerHelper.manager.
 * All methods share one logger, whose level the static initializer raises when the
 * wt.content.DEBUG property is true. The class is also Externalizable but carries no state: it
 * writes only a version number, and on reading it accepts the current number or one older number.
 */
package wt.content;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fv.master.ReplicatedItem;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class ContentServerHelper
    implements Externalizable
{
    /**
     * Class name reported in the InvalidClassException that is raised for an unknown stream
     * version.
     */
    private static final String CLASSNAME;
    /**
     * Content server manager, looked up from the default ManagerServiceFactory when the class
     * loads.
     */
    public static final ContentServiceSvr service;
    static final long serialVersionUID = 1L;
    /**
     * Written as the only value of the external form; readExternal compares the first long it
     * reads against this number.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Earlier version number that readOldVersion still accepts without reading any further data.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5349383116015660523L;
    /**
     * Set from the wt.content.DEBUG property in the static initializer; when true, the shared
     * logger is opened to every level.
     */
    private static boolean DEBUG;
    private static Logger logger;
    private static final String RESOURCE = "wt.content.contentResource";

    public ContentServerHelper()
    {
    }

    /**
     * The external form is just this one long, because the helper holds no instance fields;
     * readExternal expects it first.
     */
    public void writeExternal(ObjectOutput objectoutput)
        throws IOException
    {
        objectoutput.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Reads the version long and hands it to readVersion, which decides whether the stream is
     * accepted.
     */
    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long versionUid = objectinput.readLong();
        readVersion(this, objectinput, versionUid, false, false);
    }

    // Older stream formats are accepted and, for blobbed objects, flagged for rewrite in the current format.
    protected boolean readVersion(ContentServerHelper contentserverhelper, ObjectInput objectinput, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // The current version has no payload, so the reader returns true without consuming more
        // input.
        if(versionUid == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(objectinput, versionUid, superDone);
        int i = 1;
        // Any other number goes to readOldVersion, which either accepts it or throws; the rewrite
        // request below runs only if nothing was thrown.
        boolean success = readOldVersion(objectinput, versionUid, passThrough, superDone);
        // Only reads through a PDSObjectInput request the rewrite; plain Java deserialization of
        // the older version just succeeds.
        if(objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    /**
     * Accepts only OLD_FORMAT_VERSION_UID and returns true; any other value raises
     * InvalidClassException, whose message names both the stream's version and the local version.
     * The passThrough and superDone flags are not consulted.
     */
    private boolean readOldVersion(ObjectInput objectinput, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean success = true;
        if(versionUid == OLD_FORMAT_VERSION_UID)
            return success;
        else
            throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUid).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }

    /**
     * Returns the text after the last slash or backslash, built by prepending characters while
     * scanning from the end. For example, "docs/spec/a.txt" gives "a.txt", a path without
     * separators comes back whole, and a path ending in a separator gives an empty string; a null
     * path fails in toCharArray with a NullPointerException.
     */
    public static String getFileName(String path)
    {
        char chars[] = path.toCharArray();
        String name = new String();
        logger.debug((new StringBuilder()).append("DEBUG: getFileName path = ").append(path).append(" length = ").append(chars.length).toString());
        // Walk backwards until the last path separator.
        for(int i = 0; i < chars.length; i++)
        {
            logger.debug((new StringBuilder()).append("DEBUG: getFileName in loop 1 - ").append(i).toString());
            // Index chars.length - i - 1 moves from the last character toward the first; for a
            // length of 5, i = 0 reads index 4.
            char c = chars[(chars.length - i) - 1];
            if(c == '\\' || c == '/')
                break;
            String character = String.valueOf(c);
            logger.debug((new StringBuilder()).append("DEBUG: getFileName in loop - ").append(character).toString());
            // Prepending keeps the original order: reading "c" and then "b" yields "bc".
            name = character.concat(name);
        }

        logger.debug((new StringBuilder()).append("DEBUG: getFileName returning name = ").append(name).toString());
        return name;
    }

    /**
     * The current format has nothing beyond the version number, so this always reports success.
     */
    private boolean readVersion957977401221134810L(ObjectInput objectinput, long versionUid, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean success = true;
        return success;
    }

    /**
     * Collects the holders of the given content items with two independent queries, one per kind
     * of item; items of neither kind are ignored. A null or empty input returns an empty
     * collection. A failure in either query is logged and swallowed, so the caller may get only
     * the holders found by the other query.
     */
    public static WTCollection getRelatedContentHolderCollection(WTCollection contentItems)
        throws WTException
    {
        WTCollection holders = new WTArrayList();
        if(contentItems == null || contentItems.isEmpty())
            return holders;
        WTCollection appDatas = new WTArrayList();
        ArrayList streamIds = new ArrayList();
        // Splits the input: ApplicationData objects are matched by their own ids, and replicated
        // items by their stream ids.
        Iterator iterator = contentItems.persistableIterator(ApplicationData.class, true);
        do
        {
            if(!iterator.hasNext())
                break;
            appDatas.add(iterator.next());
        } while(true);
        iterator = contentItems.persistableIterator(ReplicatedItem.class, true);
        do
        {
            if(!iterator.hasNext())
                break;
            ReplicatedItem replicateditem = (ReplicatedItem)iterator.next();
            // Stream ids are boxed as Long so the list can feed the ArrayExpression of the second
            // query.
            streamIds.add(Long.valueOf(replicateditem.getStreamId()));
        } while(true);
        // Holders linked directly to the given ApplicationData objects.
        if(!appDatas.isEmpty())
            try
            {
                QuerySpec queryspec = new QuerySpec();
                // Only the holder class is selectable, so each result row has the ContentHolder at
                // index 0; the link class only takes part in the join.
                int holderIndex = queryspec.addClassList(ContentHolder.class, true);
                int linkIndex = queryspec.addClassList(HolderToContent.class, false);
                // Join condition: the holder's object id equals the link's role A id.
                SearchCondition searchcondition = new SearchCondition(ContentHolder.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleAObjectRef.key.id");
                queryspec.appendWhere(searchcondition, new int[] {
                    holderIndex, linkIndex
                });
                queryspec.appendAnd();
                // Role B of the link is the content side; it is matched against the ids of the
                // collected ApplicationData.
                ClassAttribute classattribute = new ClassAttribute(HolderToContent.class, "roleBObjectRef.key.id");
                SearchCondition searchcondition1 = new SearchCondition(classattribute, "IN", new ArrayExpression(appDatas.toIdArray()));
                queryspec.appendWhere(searchcondition1, new int[] {
                    linkIndex, -1
                });
                QueryResult queryresult = PersistenceHelper.manager.find((StatementSpec)queryspec);
                do
                {
                    if(!queryresult.hasMoreElements())
                        break;
                    Persistable row[] = (Persistable[])queryresult.nextElement();
                    holders.add(row[0]);
                } while(true);
            }
            catch(Exception exception)
            {
                // The error is only logged; the method goes on to the stream-id query and returns
                // whatever it has gathered.
                logger.error(exception.getMessage(), exception);
            }
        // Holders whose ApplicationData shares a stream with the given replicated items.
        if(!streamIds.isEmpty())
            try
            {
                QuerySpec queryspec1 = new QuerySpec();
                int holderIndex = queryspec1.addClassList(ContentHolder.class, true);
                int linkIndex = queryspec1.addClassList(HolderToContent.class, false);
                // ApplicationData joins as a third class so its streamId column can be filtered;
                // again only the holder is selected.
                int appDataIndex = queryspec1.addClassList(ApplicationData.class, false);
                SearchCondition searchcondition2 = new SearchCondition(ContentHolder.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleAObjectRef.key.id");
                queryspec1.appendWhere(searchcondition2, new int[] {
                    holderIndex, linkIndex
                });
                queryspec1.appendAnd();
                // Second join: the ApplicationData id equals the link's role B id, which ties each
                // holder to content rows.
                searchcondition2 = new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id");
                queryspec1.appendWhere(searchcondition2, new int[] {
                    appDataIndex, linkIndex
                });
                queryspec1.appendAnd();
                // Matches any ApplicationData stored on the same stream as one of the given
                // replicated items.
                SearchCondition searchcondition3 = new SearchCondition(new ClassAttribute(ApplicationData.class, "streamId"), "IN", new ArrayExpression(streamIds.toArray()));
                queryspec1.appendWhere(searchcondition3, new int[] {
                    appDataIndex, -1
                });
                QueryResult queryresult1 = PersistenceHelper.manager.find((StatementSpec)queryspec1);
                do
                {
                    if(!queryresult1.hasMoreElements())
                        break;
                    Persistable row[] = (Persistable[])queryresult1.nextElement();
                    holders.add(row[0]);
                } while(true);
            }
            catch(Exception exception1)
            {
                // Logged and swallowed like the first query, so the holders already gathered are
                // still returned.
                logger.error(exception1.getMessage(), exception1);
            }
        return holders;
    }

    /**
     * Single-id form of the array query; it returns the first row in creation-stamp order, or null
     * when no ApplicationData has that stream id.
     */
    public static ApplicationData getApplicationData(long streamId)
        throws WTException
    {
        ApplicationData aapplicationdata[] = getApplicationData(new long[] {
            streamId
        });
        return aapplicationdata == null || aapplicationdata.length < 1 ? null : aapplicationdata[0];
    }

    /**
     * Loads every ApplicationData whose streamId is in the array, sorted on the creation stamp.
     * The result array is sized from QueryResult.size(), and element 0 of each row is the
     * ApplicationData because it is the only selected class. When nothing matches, the result is
     * an empty array.
     */
    public static ApplicationData[] getApplicationData(long streamIds[])
        throws WTException
    {
        Object obj = null;
        ApplicationData aapplicationdata[] = null;
        try
        {
            QuerySpec queryspec = new QuerySpec();
            int appDataIndex = queryspec.appendClassList(ApplicationData.class, true);
            ClassAttribute classattribute = new ClassAttribute(ApplicationData.class, "streamId");
            SearchCondition searchcondition = new SearchCondition(classattribute, "IN", new ArrayExpression(streamIds));
            queryspec.appendWhere(searchcondition, new int[] {
                appDataIndex, -1
            });
            OrderBy orderby = new OrderBy(new ClassAttribute(ApplicationData.class, "thePersistInfo.createStamp"), false);
            // The ordering is attached at the ApplicationData's position in the from clause, which
            // is the same position as appDataIndex.
            queryspec.appendOrderBy(orderby, queryspec.getFromClause().getPosition(ApplicationData.class));
            if(logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append("qs = ").append(queryspec).toString());
            QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
            aapplicationdata = new ApplicationData[queryresult.size()];
            for(int j = 0; queryresult.hasMoreElements(); j++)
            {
                Object row[] = (Object[])queryresult.nextElement();
                aapplicationdata[j] = (ApplicationData)row[0];
            }

            return aapplicationdata;
        }
        catch(WTException wterror)
        {
            // Query failures are logged here and then rethrown unchanged to the caller.
            logger.error("Error in getApplicationData", wterror);
            throw wterror;
        }
    }

    /**
     * Maps each requested stream id to its Streamed object; ids with no row are simply absent. A
     * null or empty array returns null, not an empty map, so callers must check for null. If two
     * rows shared a stream id, the later one would replace the earlier one in the map.
     */
    public static Map<Long, Streamed> getStreamedObject(long streamIds[])
        throws WTException
    {
        if(streamIds == null || streamIds.length == 0)
            return null;
        QuerySpec queryspec = new QuerySpec(Streamed.class);
        ClassAttribute classattribute = new ClassAttribute(Streamed.class, "streamId");
        SearchCondition searchcondition = new SearchCondition(classattribute, "IN", new ArrayExpression(streamIds));
        queryspec.appendWhere(searchcondition, new int[0]);
        logger.debug((new StringBuilder()).append(" getStreamedObject : qs = ").append(queryspec).toString());
        QueryResult queryresult = PersistenceHelper.manager.find((StatementSpec)queryspec);
        Map<Long, Streamed> map = new HashMap<Long, Streamed>();
        do
        {
            if(!queryresult.hasMoreElements())
                break;
            // With a single-class QuerySpec passed to find, each element is the Streamed object
            // itself rather than an array row.
            Streamed streamed = (Streamed)queryresult.nextElement();
            map.put(streamed.getStreamId(), streamed);
        } while(true);
        return map;
    }

    /**
     * Builds a one-element array, so the map returned by the array form is never null here; the
     * result is null when no Streamed has the id.
     */
    public static Streamed getStreamedObject(long streamId)
        throws WTException
    {
        long streamIds[] = new long[1];
        streamIds[0] = streamId;
        Map map = getStreamedObject(streamIds);
        return (Streamed)map.get(Long.valueOf(streamId));
    }

    /**
     * List form: a null or empty list returns null, as the array form does; otherwise the Longs
     * are unboxed with ArrayUtils.toPrimitive, which throws NullPointerException if any element is
     * null.
     */
    public static Map<Long, Streamed> getStreamedObject(List<Long> list)
        throws WTException
    {
        if(list == null || list.isEmpty())
            return null;
        else
            return getStreamedObject(ArrayUtils.toPrimitive(list.toArray(new Long[0])));
    }

    /**
     * Convenience form that wraps one ApplicationData and its chapters into a keyed map.
     */
    public static void storeChapterInfo(ApplicationData applicationdata, WTCollection wtcollection)
        throws WTPropertyVetoException, WTException
    {
        WTKeyedHashMap wtkeyedhashmap = new WTKeyedHashMap();
        wtkeyedhashmap.put(applicationdata, wtcollection);
        storeChapterInfo(wtkeyedhashmap);
    }

    /**
     * For each ApplicationData key, stores its FvFraction collection first. It then builds one
     * link from the data's Streamed object and one from the ApplicationData itself to each stored
     * fraction. The links from all keys are stored together in a single call after the loop.
     */
    public static void storeChapterInfo(WTKeyedHashMap wtkeyedhashmap)
        throws WTPropertyVetoException, WTException
    {
        WTCollection links = new WTArrayList();
        for(Iterator iterator = wtkeyedhashmap.keySet().iterator(); iterator.hasNext();)
        {
            // The key set of a WTKeyedHashMap yields ObjectReference entries, so each one is
            // resolved to its ApplicationData before the value lookup.
            ObjectReference objectreference = (ObjectReference)iterator.next();
            ApplicationData applicationdata = (ApplicationData)objectreference.getObject();
            WTCollection fractions = (WTCollection)wtkeyedhashmap.get(applicationdata);
            // Links are built from the returned stored collection rather than from the input, so
            // they point at the persisted fractions.
            WTCollection storedFractions = (WTCollection)PersistenceHelper.manager.store(fractions);
            links.addAll(createStreamedToFvFractionLinks(applicationdata, storedFractions));
            links.addAll(createAppDataToFvFractionLinks(applicationdata, storedFractions));
        }

        PersistenceHelper.manager.store(links);
    }

    /**
     * Resolves the ApplicationData's stream data reference to its Streamed object once, then makes
     * one unsaved link from it to each fraction; the caller stores the links.
     */
    private static WTCollection createStreamedToFvFractionLinks(ApplicationData applicationdata, WTCollection wtcollection)
        throws WTException
    {
        WTCollection links = new WTArrayList();
        Streamed streamed =(Streamed)applicationdata.getStreamData().getObject();
        for(Iterator iterator = wtcollection.persistableCollection().iterator(); iterator.hasNext();)
        {
            FvFraction fvfraction = (FvFraction)iterator.next();
            StreamedToFvFractionLink streamedtofvfractionlink = StreamedToFvFractionLink.newStreamedToFvFractionLink(streamed, fvfraction);
            links.add(streamedtofvfractionlink);
        }

        return links;
    }

    /**
     * Same shape as the Streamed links, but each link has the ApplicationData itself on the other
     * end.
     */
    private static WTCollection createAppDataToFvFractionLinks(ApplicationData applicationdata, WTCollection wtcollection)
        throws WTException, WTPropertyVetoException
    {
        WTCollection links = new WTArrayList();
        for(Iterator iterator = wtcollection.persistableCollection().iterator(); iterator.hasNext();)
        {
            FvFraction fvfraction = (FvFraction)iterator.next();
            AppDataToFvFractionLink appdatatofvfractionlink = AppDataToFvFractionLink.newAppDataToFvFractionLink(applicationdata, fvfraction);
            links.add(appdatatofvfractionlink);
        }

        return links;
    }

    /**
     * Gives the target Streamed (second argument) links to the same FvFraction objects the source
     * (first argument) is linked to; the fractions themselves are shared, not duplicated. Nothing
     * happens when the target already has any such link or the source has none.
     */
    public static void copyStreamedToFvFractionLnks(Streamed streamed, Streamed streamed1)
        throws WTException
    {
        // The target is checked first, so a target with existing chapters never has the source's
        // chapters mixed in.
        QueryResult queryresult = PersistenceServerHelper.expand(streamed1, "contains", StreamedToFvFractionLink.class, true);
        if(queryresult != null && queryresult.size() > 0)
        {
            if(logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append("Streamed obj to copy to ").append(streamed1).append(" already has FvFractions. Hence no FvFractions have been copied from ").append(streamed).toString());
            return;
        }
        queryresult = PersistenceServerHelper.expand(streamed, "contains", StreamedToFvFractionLink.class, true);
        if(queryresult == null || queryresult.size() == 0)
            return;
        WTCollection newLinks = new WTArrayList();
        // The expand result holds the fraction objects on the far side of the source's links,
        // which is why each element is cast to FvFraction below.
        WTCollection fractions = new WTArrayList(queryresult);
        logger.debug((new StringBuilder()).append("Copying StreamedToFvFractionLinks from ").append(streamed).append(" to ").append(streamed1).toString());
        for(Iterator iterator = fractions.persistableCollection().iterator(); iterator.hasNext();)
        {
            FvFraction fvfraction = (FvFraction)iterator.next();
            StreamedToFvFractionLink streamedtofvfractionlink = StreamedToFvFractionLink.newStreamedToFvFractionLink(streamed1, fvfraction);
            newLinks.add(streamedtofvfractionlink);
        }

        // All new links are stored in one call; the stored collection is kept only for the debug
        // log.
        WTCollection storedLinks = (WTCollection)PersistenceHelper.manager.store(newLinks);
        if(logger.isDebugEnabled())
        {
            logger.debug((new StringBuilder()).append("Copied chapters ").append(fractions).toString());
            logger.debug((new StringBuilder()).append("Created new StreamedToFvFractionLink ").append(storedLinks).toString());
        }
    }

    static 
    {
        // Runs once when the class loads. The service and logger are set before the try block; a
        // failure while reading the wt.content.DEBUG property is rethrown as
        // ExceptionInInitializerError, which leaves the class unusable.
        CLASSNAME = ContentServerHelper.class.getName();
        service = (ContentServiceSvr)ManagerServiceFactory.getDefault().getManager(ContentServiceSvr.class);
        DEBUG = false;
        logger = LogR.getLogger("wt.content");
        try
        {
            // Defaults to false when the property is absent.
            DEBUG = WTProperties.getLocalProperties().getProperty("wt.content.DEBUG", false);
            if(DEBUG)
                logger.setLevel(Level.ALL);
        }
        catch(Throwable throwable)
        {
            System.err.println("Error initializing " + ContentHttp.class.getName());
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }
}
