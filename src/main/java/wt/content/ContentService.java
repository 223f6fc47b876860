/*
 * Declares the content operations a server exposes through the RemoteInterface annotation. These
 * cover preparing HTTP uploads and downloads, waiting on their status, looking up data formats,
 * and reading, updating and copying the content of ContentHolder objects. It also covers fetching
 * thumbnails, download URLs and input streams. Several single-holder methods have bulk
 * counterparts that take a WTSet or WTKeyedMap and return a WTKeyedMap or nothing.
 */
package wt.content;

import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wt.conflict.ConflictResolution;
import wt.container.batch.TransactionContainer;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface ContentService
{

    /**
     * Interface fields are implicitly public, static and final, so these labels cannot be
     * reassigned even though they lack the final modifier.
     */
    public static String NONE = "NONE";
    public static String FILE_SET = "File Set";
    public static String URL = "URL Link";
    public static String UNKNOWN = "Unknown";
    public static String EXTERNAL = "External Storage";

    /**
     * Each prepare method returns an HttpContentOperation, the type that waitForStatus and
     * getHttpContentOperationStatuses accept.
     */
    public abstract HttpContentOperation prepareForUpload(ContentHolder contentholder)
        throws WTException, PropertyVetoException;

    public abstract HttpContentOperation prepareForFullUpload(ContentHolder contentholder)
        throws WTException, PropertyVetoException;

    public abstract HttpContentOperation prepareForUpload(ContentHolder contentholder, Vector vector)
        throws WTException, PropertyVetoException;

    public abstract HttpContentOperation prepareForFullDownload(ContentHolder contentholder)
        throws WTException, PropertyVetoException;

    public abstract HttpContentOperation prepareForDownload(ContentHolder contentholder, Vector vector)
        throws WTException, PropertyVetoException;

    /**
     * Declares InterruptedException, so a caller of either waitForStatus overload must handle the
     * thread being interrupted while it waits.
     */
    public abstract HttpContentOperation waitForStatus(HttpContentOperation httpcontentoperation)
        throws PropertyVetoException, ContentException, InterruptedException, WTException;

    public abstract HttpOperationItem waitForStatus(HttpOperationItem httpoperationitem)
        throws PropertyVetoException, ContentException, InterruptedException, WTException;

    public abstract Vector getFormatNames()
        throws WTException;

    public abstract ContentHolder getContents(ContentHolder contentholder)
        throws WTException, PropertyVetoException;

    public abstract HttpContentOperation getHttpContentOperationStatuses(HttpContentOperation httpcontentoperation)
        throws WTException, PropertyVetoException;

    /**
     * DataFormat can be looked up by format string or by name, or all formats can be fetched as a
     * QueryResult; getDataFormatForExtension further down returns a reference instead of the
     * object.
     */
    public abstract DataFormat getDataFormat(String format)
        throws WTException;

    public abstract DataFormat getFormatByName(String name)
        throws WTException;

    public abstract QueryResult getDataFormats()
        throws WTException;

    /**
     * Each contentUpdate variant takes the holder together with a TransactionContainer and returns
     * a ContentHolder.
     */
    public abstract ContentHolder contentUpdate(ContentHolder contentholder, TransactionContainer transactioncontainer)
        throws WTException, PropertyVetoException;

    public abstract ContentHolder contentUpdateUpload(ContentHolder contentholder, TransactionContainer transactioncontainer)
        throws WTException, PropertyVetoException;

    public abstract ContentHolder contentUpdateDownload(ContentHolder contentholder, TransactionContainer transactioncontainer)
        throws WTException, PropertyVetoException;

    public abstract ApplicationData updateAppData(ContentHolder contentholder, ApplicationData applicationdata)
        throws WTException, PropertyVetoException;

    public abstract ContentItem getPrimary(FormatContentHolder formatcontentholder)
        throws WTException, PropertyVetoException;

    /**
     * copyContent has four overloads: holder to holder, a keyed map for many pairs, and each of
     * these with a ConflictResolution array, which may also throw ContentConflictException.
     */
    public abstract ContentHolder copyContent(ContentHolder contentholder, ContentHolder contentholder1)
        throws WTException, PropertyVetoException;

    public abstract ContentItem copyContentItem(ContentHolder contentholder, ContentItem contentitem)
        throws WTException, PropertyVetoException;

    public abstract QueryResult getContentsByRole(ContentHolder contentholder, ContentRoleType contentroletype)
        throws WTException;

    public abstract ApplicationData getThumbnail(ContentHolder contentholder)
        throws WTException;

    /**
     * Raw HashMap form of getContents; its key and value types are not declared.
     */
    public abstract HashMap getContents(HashMap hashmap)
        throws WTException, PropertyVetoException;

    public abstract ApplicationData get3DThumbnail(ContentHolder contentholder)
        throws WTException;

    public abstract ContentItem getPrimaryContent(ObjectReference objectreference)
        throws WTException;

    public abstract void copyContent(WTKeyedMap wtkeyedmap)
        throws WTException, PropertyVetoException;

    /**
     * Bulk role query: takes a set of holders and returns a keyed map, unlike the QueryResult
     * returned by the single-holder forms.
     */
    public abstract WTKeyedMap getContentsByRole(WTSet wtset, ContentRoleType contentroletype)
        throws WTException;

    public abstract void copyContentItemsNoRoleCheck(WTKeyedMap wtkeyedmap)
        throws WTException, PropertyVetoException;

    public abstract ContentHolder copyContent(ContentHolder contentholder, ContentHolder contentholder1, ConflictResolution aconflictresolution[])
        throws WTException, PropertyVetoException, ContentConflictException;

    public abstract void copyContent(WTKeyedMap wtkeyedmap, ConflictResolution aconflictresolution[])
        throws WTException, PropertyVetoException, ContentConflictException;

    public abstract void dispatchReadContentEvent(ContentHolder contentholder, ApplicationData applicationdata)
        throws WTException, WTPropertyVetoException;

    public abstract ApplicationData updateAppData(ContentHolder contentholder, ApplicationData applicationdata, boolean flag)
        throws WTException, PropertyVetoException;

    public abstract URL getDownloadURL(ContentHolder contentholder, ApplicationData applicationdata)
        throws WTException;

    public abstract ApplicationData getThumbnailSmall(ContentHolder contentholder)
        throws WTException;

    public abstract DataFormatReference getDataFormatForExtension(String extension)
        throws WTException;

    public abstract QueryResult getContentsByRole(ContentHolder contentholder, ContentRoleType contentroletype, boolean flag)
        throws WTException;

    /**
     * Returns a raw Map for one holder and several roles at once.
     */
    public abstract Map getInputStreamsByRoles(ContentHolder contentholder, ContentRoleType acontentroletype[])
        throws WTException;

    public abstract WTKeyedMap getContentsByRoles(WTSet wtset, ContentRoleType acontentroletype[], boolean flag)
        throws WTException;

    /**
     * The category lookup is declared only in bulk form, over a set of holders.
     */
    public abstract WTKeyedMap getContentsByCategory(WTSet wtset, String category)
        throws WTException;
}
