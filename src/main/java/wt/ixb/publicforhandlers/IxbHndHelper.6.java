package wt.ixb.publicforhandlers;

import com.ptc.core.meta.common.AnalogSet;
import com.ptc.core.meta.common.DiscreteSet;
import com.ptc.core.meta.common.FloatingPoint;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.conflict.ConflictServerHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.Streamed;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.service.ClassificationHelper;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.epm.attributes.EPMIBAConstraintFactory;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.Folder;
import wt.folder.FolderException;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.iba.value.DefaultAttributeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.IxbJarRepository;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.util.IXBOwnershipHelper;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.units.FloatingPointWithUnits;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Static helpers for import/export handlers: relocating folders, comparing content,
 * resolving classification paths, and managing IXB jar readers, writers and temporary files.
 */
public class IxbHndHelper
    extends IxbHndCommonHelper
    implements IxbHndHelperConstants
{
	private static List<String> tempDeprecatedapiList;
	
	public static class ElementObjectPair
    {
        public IxbElement element;
        public Object object;
        public ElementObjectPair()
        {
        }
        public ElementObjectPair(IxbElement e, Object o)
        {
            element = e;
            object = o;
        }
    }

    /**
     * Moves one imported object to the folder named in its XML element. It acts only when the move
     * flag is on and the object is Foldered. Otherwise the object comes back unchanged.
     */
    public static wt.fc.Persistable moveLocationIfNecessary(wt.fc.Persistable o, IxbElement element, Importer importer)
        throws WTException
    {
        boolean b = getIxbProperty("wt.ixb.import.changeFolderAsInXML", false);
        // A flag in the importer's general context overrides the wt.ixb.import.changeFolderAsInXML
        // property. The property's default is false.
        Boolean gVal = (Boolean) importer.generalContext.get("changeFolderAsInXML");
        if (gVal != null) b = gVal.booleanValue();
        log("moveLocationIfNecessary = "+b);
        if (!b || (!(o instanceof Foldered)))
            return o;

        WTContainerRef ctxt = getContainerRefFromImporter(element, importer);
        String domainName = element.getValue("domainName");
        // A masked domain name cannot be looked up, so the container's default domain is used in
        // its place.
        if ("(Secured information)".equals(domainName))
        {
            domainName = ctxt.getReferencedContainer().getDefaultDomain().getName();
        }
        AdminDomainRef domain = getDomainRef(domainName, ctxt);
        String path = getFolderPathWithReplacedCabinet(element, ctxt, importer, true);
        // With no folder path in the element there is nowhere to move to, so the object stays
        // where it is.
        if (path == null || path.isEmpty())
        {
            return o;
        }
        Folder targetFolder = getFolder(path, domain, ctxt);
        log("Moving location of object to " + targetFolder);
        try
        {
            o = FolderHelper.service.changeFolder((Foldered) o, targetFolder);
        }
        catch (FolderException fe)
        {
            LogHelper.IxbUserException uExc = new LogHelper.IxbUserException(fe.getLocalizedMessage(false));
            uExc.setStackTrace(fe.getStackTrace());
            LogHelper.devExc(uExc, fe.getLocalizedMessage(false));
        }
        return o;
    }

    /**
     * Bulk form of the single-object move. elementObjectPairs is read by the same index as
     * wtObjects, so both lists must be the same length and in the same order.
     */
    public static WTList moveLocationIfNecessary(WTList wtObjects, List<ElementObjectPair> elementObjectPairs, Importer importer)
        throws WTException
    {
        WTValuedHashMap targetFolders = new WTValuedHashMap();
        boolean b = getIxbProperty("wt.ixb.import.changeFolderAsInXML", false);
        Boolean gVal = (Boolean) importer.generalContext.get("changeFolderAsInXML");
        if (gVal != null) b = gVal.booleanValue();
        log("moveLocationIfNecessary = "+b);
        if (b)
        {
            int wtObjectsCount = (wtObjects == null) ? 0 : wtObjects.size();
            for (int i = 0; i < wtObjectsCount; i++)
            {
                wt.fc.Persistable o = wtObjects.getPersistable(i);
                if (o instanceof Foldered)
                {
                    ElementObjectPair elementObjectPair = (ElementObjectPair) elementObjectPairs.get(i);

                    WTContainerRef ctxt = getContainerRefFromImporter(elementObjectPair.element, importer);
                    String domainName = elementObjectPair.element.getValue("domainName");
                    if ("(Secured information)".equals(domainName))
                    {
                        domainName = ctxt.getReferencedContainer().getDefaultDomain().getName();
                    }
                    AdminDomainRef domain = getDomainRef(domainName, ctxt);
                    String path = getFolderPathWithReplacedCabinet(elementObjectPair.element, ctxt, importer, true);
                    if (path == null || path.isEmpty())
                    {
                        continue;
                    }
                    Folder fd = getFolder(path, domain, ctxt);
                    Foldered foldered = (Foldered) o;

                    // Objects already in the target folder are skipped, so only real moves are
                    // queued.
                    if (!foldered.getLocation().equals(fd.getFolderPath()))
                    {
                        // Checked-out objects are never queued for a move.
                        if (!(foldered instanceof Workable) ||
                            (foldered instanceof Workable &&
                             !WorkInProgressHelper.isCheckedOut((Workable) foldered)))
                        {
                            if (foldered instanceof Versioned)
                            {
                                // For versioned objects, only the latest iteration is queued.
                                if (VersionControlHelper.isLatestIteration((Iterated) foldered))
                                {
                                    targetFolders.put(foldered, fd);
                                }
                            }
                            else
                            {
                                targetFolders.put(foldered, fd);
                            }
                        }
                    }
                }

                wtObjects.set(i, o);
            }
        }
        // All queued moves go through a single changeFolder call on the whole map.
        if (!targetFolders.isEmpty())
        {
            FolderHelper.service.changeFolder(targetFolders);
        }
        // The list is refreshed even when the flag is off or nothing moved, so callers always get
        // current persisted state.
        CollectionsHelper.manager.refresh(wtObjects);
        return wtObjects;
    }

    /**
     * Returns the element's folderPath. The cabinet is rewritten only when isRunningInPDMLink
     * holds for the container. A null or empty path is returned as is.
     */
    public static String getFolderPathWithReplacedCabinet(IxbElement element, WTContainerRef ctxt, Importer importer, boolean replaceFlag)
        throws WTException
    {
        String folderPath = element.getValue("folderPath");
        if (folderPath != null && !folderPath.isEmpty())
        {
            if (isRunningInPDMLink(ctxt))
            {
                folderPath = replaceCabinet(folderPath);
            }
            return folderPath;
        }
        return folderPath;
    }

    /**
     * Replaces the cabinet part of the folder path with the default cabinet,
     * unless the path is in the system cabinet.
     */
    private static String replaceCabinet(String folderPath)
    {
        String cabinet = WTContainerHelper.DEFAULT_CABINET_NAME;
        String cabinetSubstring = getCabinetSubstring(folderPath);
        if (WTContainerHelper.SYSTEM_CABINET_NAME.equals(cabinetSubstring))
        {
            cabinet = cabinetSubstring;
        }
        // A leading slash is added only if the cabinet name lacks one, so the result always starts
        // with '/'.
        if (cabinet.charAt(0) != '/')
        {
            cabinet = "/" + cabinet;
        }
        String subFolder = getSubFolderSubstring(folderPath);
        String result;
        if (subFolder != null && !subFolder.isEmpty())
        {
            result = cabinet + "/" + subFolder;
        }
        else
        {
            result = cabinet;
        }
        return result;
    }

    /**
     * Expects a path that starts with '/', because the first character is skipped. Example:
     * "/Cab/A" gives "Cab", and "/Cab" gives "Cab".
     */
    private static String getCabinetSubstring(String folderPath)
    {
        int pos = folderPath.indexOf('/', 1);
        String cabinet;
        if (pos < 0)
        {
            cabinet = folderPath.substring(1);
        }
        else
        {
            cabinet = folderPath.substring(1, pos);
        }
        return cabinet;
    }

    private static String getSubFolderSubstring(String folderPath)
    {
        int pos = folderPath.indexOf('/', 1);
        String subFolder;
        // A slash that is the last character yields no subfolder. Example: "/Cab/" and "/Cab" both
        // give "", and "/Cab/A/B" gives "A/B".
        if (pos >= 0 && pos != folderPath.length() - 1)
        {
            subFolder = folderPath.substring(pos + 1, folderPath.length());
        }
        else
        {
            subFolder = "";
        }
        return subFolder;
    }

    /**
     * FloatingPoint values print as a plain double. Values with units print as "value units".
     * Anything else uses string concatenation, so null gives "null".
     */
    public static String getAttributeValueAsString(Object value)
    {
        Object unusedValue = null;
        String result;
        if (value instanceof FloatingPoint)
        {
            result = Double.toString(((FloatingPoint) value).getValue());
        }
        else if (value instanceof FloatingPointWithUnits)
        {
            FloatingPointWithUnits withUnits = (FloatingPointWithUnits) value;
            result = withUnits.getValue() + " " + withUnits.getUnits();
        }
        else
        {
            result = "" + value;
        }
        return result;
    }

    /**
     * Example: an analog range 1..5 gives "[1|5]". A discrete set {a, b} gives "[a|b]", and an
     * empty set gives "[]".
     */
    public static String getConstrRuleDataAsString(Serializable ruleData)
    {
        Object unusedValue = null;
        StringBuffer buff = new StringBuffer();
        String result;
        if (ruleData instanceof AnalogSet)
        {
            Comparable lowerBound = ((AnalogSet) ruleData).getBoundingRange().getLowerBoundValue();
            Comparable upperBound = ((AnalogSet) ruleData).getBoundingRange().getUpperBoundValue();
            buff.append('[').append(getAttributeValueAsString(lowerBound)).append('|')
                .append(getAttributeValueAsString(upperBound)).append(']');
            result = buff.toString();
        }
        else if (ruleData instanceof DiscreteSet)
        {
            Object[] elements = ((DiscreteSet) ruleData).getElements();
            buff.append('[');
            Object[] values = elements;
            for (Object value: values)
            {
                buff.append(getAttributeValueAsString(value)).append('|');
            }
            // drop the trailing separator, keeping the opening bracket of an empty set
            if (values.length > 0)
            {
                buff.deleteCharAt(buff.length() - 1);
            }
            buff.append(']');
            result = buff.toString();
        }
        else
        {
            result = "" + ruleData;
        }
        return result;
    }

    /**
     * Walks a slash-separated classification path from a root node. Empty tokens are skipped, so
     * "/A/B/" resolves the same as "A/B". Returns null for a null or empty path, or when any node
     * is missing.
     */
    public static ClassificationNodeDefaultView getClassificationNodeDefaultViewByPath(String path)
        throws WTException
    {
        try
        {
            if (path != null && !"".equals(path))
            {
                StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
                String rootName = tokenizer.hasMoreElements() ? (String) tokenizer.nextElement() : null;
                boolean isNull = true;
                QuerySpec qs = new QuerySpec(ClassificationNode.class);
                // The first token must name a node with no parent, which marks it as a root.
                qs.appendWhere(new SearchCondition(ClassificationNode.class, "name", "=", rootName));
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(ClassificationNode.class, "parentReference.key.classname", isNull));
                QueryResult qr = PersistenceHelper.manager.find(qs);
                if (qr.size() <= 0)
                {
                    LogHelper.userLog("classification_root_node_not_found", rootName);
                    // A backslash in the name gets an extra hint message, since only '/' separates
                    // path levels.
                    if (rootName != null && rootName.contains("\\"))
                    {
                        LogHelper.userLog("classification_node_path_message");
                    }
                    return null;
                }
                ClassificationNodeNodeView nodeView = ClassificationObjectsFactory.newClassificationNodeNodeView((ClassificationNode) qr.nextElement());
                Object unusedValue = null;
                while (tokenizer.hasMoreElements())
                {
                    String childName = (String) tokenizer.nextElement();
                    ClassificationNodeNodeView[] children = ClassificationHelper.service.getClassificationNodeChildren(nodeView);
                    ClassificationNodeNodeView found = null;
                    for (ClassificationNodeNodeView child: children)
                    {
                        // Child names must match exactly, case included. The first match wins.
                        if (child.getName().equals(childName))
                        {
                            found = child;
                            break;
                        }
                    }
                    if (found == null)
                    {
                        LogHelper.userLog("classification_node_not_found", childName);
                        if (childName != null && childName.contains("\\"))
                        {
                            LogHelper.userLog("classification_node_path_message");
                        }
                        return null;
                    }
                    nodeView = found;
                }
                return ClassificationHelper.service.getClassificationNodeDefaultView(nodeView);
            }
            return null;
        }
        catch (RemoteException re)
        {
            throw new WTException(re);
        }
    }

    public static void setContainerConstraintParameter(DefaultAttributeContainer container)
        throws WTPropertyVetoException
    {
        container.setConstraintParameter(getContainerConstraintParameter());
    }

    /**
     * Builds a new Vector on every call, holding "CSM" followed by the edit-file-based attributes
     * factory.
     */
    public static Object getContainerConstraintParameter()
        throws WTPropertyVetoException
    {
        Vector cp = new Vector();
        cp.add("CSM"); //$NON-NLS-1$
        cp.add(new EPMIBAConstraintFactory.EditFileBasedAttributes());
        return (Object) cp;
    }

    /**
     * A version level above 1 counts as a view version. Example: "2" gives true, while "1", a
     * missing value or a non-numeric value gives false.
     */
    public static boolean isViewVersion(IxbElement element)
        throws WTException
    {
        boolean viewVersion = false;
        String versionLevel = (element == null)? null: element.getValue("versionInfo/versionLevel");
        if (versionLevel != null)
        {
            try
            {
                viewVersion = Integer.parseInt(versionLevel) > 1;
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        return viewVersion;
    }

    /**
     * Compares each ApplicationData size in the XML with the size of the imported content, and
     * returns false at the first mismatch. As a side effect it fills streamIdToContentId, which
     * compareContentChecksums later reads. Because it stops early, a false result can leave that
     * map partly filled.
     */
    public static boolean compareContentSizeFromXML(IxbElement previousVersion, Importer importer, HashMap<Long, String> streamIdToContentId)
        throws WTException
    {
        IxbElement contentItem = null;

        try
        {
            Enumeration contentItems = previousVersion.getElements("contentItem");
            for (; contentItems.hasMoreElements();)
            {
                contentItem = (IxbElement) contentItems.nextElement();
                if (!contentItem.getValue("contentType").equals("ApplicationData"))
                {
                    continue;
                }

                String contentId = contentItem.getValue("contentId");

                long createdSize = ((ApplicationImportHandlerTemplate) importer.getApplicationImportHandler()).getSize(contentId);

                long xmlSize = 0;

                String xmlSizeStr = contentItem.getValue("size");
                // " ((null))" is treated like a missing size. It is logged, not compared, so it
                // never causes a mismatch.
                if (xmlSizeStr != null && !xmlSizeStr.equals(" ((null))"))
                {
                    xmlSize = Long.parseLong(xmlSizeStr);
                    log("Size of Previous Iteration for Content Id <" + contentId + "> is: " + xmlSize);
                    log("Size from XML for Content Id <" + contentId + "> is: " + createdSize);

                    if (xmlSize != createdSize)
                    {
                        return false;
                    }
                }
                else
                {
                    LogHelper.userError("CONTENT_SIZE_NOT_FOUND", new Object[]
                        {
                            contentId
                        });
                }

                String streamId = contentItem.getValue("streamId");
                // Items without a stream id are logged and left out of the map.
                if (streamId == null)
                {
                    LogHelper.userError("NO_STREAM_ID_FOR_CONTENT_ID", new Object[]
                        {
                            contentId
                        });
                    continue;
                }
                streamIdToContentId.put(Long.valueOf(streamId), contentId);
            }
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }

        return true;
    }

    /**
     * Compares checksums of the previous iteration's ApplicationData with the imported content,
     * matched through the stream id map built by compareContentSizeFromXML. Returns false at the
     * first mismatch.
     */
    public static boolean compareContentChecksums(Versioned srcVer, IxbElement tgtVer, Importer importer, HashMap<Long, String> streamIdToContentId)
        throws WTException
    {
        InputStream inputStream = null;
        try
        {
            ContentHolder holder = (ContentHolder) srcVer;
            holder = ContentHelper.service.getContents(holder);
            ArrayList al = new ArrayList(ContentHelper.getContentListAll(holder));
            int contentCount = al.size();

            for (int i = 0; i < contentCount; i++)
            {
                ContentItem item = (ContentItem) (al.get(i));
                if (!(item instanceof ApplicationData))
                {
                    continue;
                }

                inputStream = ((Streamed) (((ApplicationData) item).getStreamData()).getObject()).retrieveStream();
                long prevIterationCheckSum = wt.content.ChecksumHelper.getChecksum(inputStream);

                long streamId = ((ApplicationData) item).getStreamId();

                String contentId = streamIdToContentId.get(Long.valueOf(streamId));
                if (contentId == null)
                {
                    LogHelper.userError("NO_CONTENT_ID_FOR_STREAM_ID", new Object[]
                        {
                            streamId
                        });
                }
                inputStream = importer.getAapplicationImportHandler().getContentAsInputStream(contentId);
                long xmlCheckSum = wt.content.ChecksumHelper.getChecksum(inputStream);

                log("Checksum of Previous Iteration for Content Id <" + contentId + "> is: " + prevIterationCheckSum);
                log("Checksum from XML for Content Id <" + contentId + "> is: " + xmlCheckSum);

                // A checksum of -1 is logged as an error, but the comparison still goes ahead.
                if ((xmlCheckSum == -1) || (prevIterationCheckSum == -1))
                {
                    LogHelper.userError("ERROR_GETTING_CHECKSUM_FOR_CONTENT_ID", new Object[]
                        {
                            contentId
                        });
                }
                if (xmlCheckSum != prevIterationCheckSum)
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }
        finally
        {
            // Only the stream held at the moment the loop ends, or at an exception, is closed
            // here.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    LOGGER.warn("Error while closing the stream", e);
                }
            }
        }
        return true;
    }

    /**
     * Replaces the owning repository of the given object.
     *
     * @param object
     *            The object whose owning repository needs to be changed.
     * @param repository
     *            The repository which will be assigned ownership of the object.
     */
    public static void updateOwningRepository(Federatable object, Repository repository)
        throws WTException
    {
        FederatableServerHelper.replaceOwningRepository(object, repository);
    }

    /*
     * C O N T A I N E R M A P P I N G
     */
    private static String IXB_TEMP_DIR;
    private static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");
    protected static final Logger LOGGER_DEPRECATION = LogR.getLogger("wt.ixb.handlers.deprecationwarning");

    
    private static Map<String, String> ContainerMapping = new HashMap();


    /**
     * Builds "rk/CABINET:cab/path", with the cabinet prefix removed from the path. Example: rk
     * "R", path "/Default/Docs", cabinet "/Default" gives "R/CABINET:Default//Docs". A path equal
     * to the cabinet becomes "/" and gives "R/CABINET:Default//".
     */
    public static String constructValueToBeMapped(String rk, String path, String cabinetPath)
    {
        StringBuffer valueMapBuff = new StringBuffer();
        char _separator = '/';
        if (rk != null)
        {
            valueMapBuff.append(rk);
        }

        // A null path adds nothing, so the cabinet is ignored as well.
        if (path != null)
        {
            if (cabinetPath != null)
            {
                if (path.startsWith(cabinetPath))
                {
                    path = path.substring(cabinetPath.length());
                }
                if (cabinetPath.startsWith("/"))
                {
                    cabinetPath = cabinetPath.substring("/".length());
                }
                valueMapBuff.append("/").append("CABINET:").append(cabinetPath);
            }
            if (path.length() == 0)
            {
                path = "/";
            }
            valueMapBuff.append(_separator).append(path);
        }
        return valueMapBuff.toString();
    }

    /**
     * Rewrites each token of the context path that starts with a mapped prefix followed by '='
     * into the mapped key and the reference id; tokens mapped to Site are dropped.
     */
    public static String normalizeContext(String context)
    {
        StringBuffer valueMapBuff = new StringBuffer();
        String[] tokens = context.split("/");
        nextToken:
        for (String token: tokens)
        {
            if (!token.isEmpty())
            {
                Iterator it = ContainerMapping.entrySet().iterator();
                // The first matching prefix wins. HashMap iteration order is unspecified, so
                // prefixes that overlap can resolve either way.
                while (it.hasNext())
                {
                    Map.Entry<String, String> ent = (Map.Entry<String, String>) it.next();

                    final String KEY = ent.getKey();
                    final String DELIM = '=' + "";
                    final String PREFIX = ent.getValue();
                    if (token.startsWith(PREFIX))
                    {
                        int refIdPos = token.indexOf(DELIM);
                        // A token with no '=' after its first character is not mapped by this
                        // entry, and the next entry is tried.
                        if (refIdPos <= 0) continue;
                        // The reference id starts one character after the prefix, so the '=' is
                        // expected right after it.
                        String refId = token.substring(PREFIX.length() + DELIM.length());

                        if (KEY.length() > 0 && !"Site".equals(KEY))
                        {
                            valueMapBuff.append("/").append(KEY);
                        }

                        if (!"Site".equals(KEY))
                        {
                            valueMapBuff.append("/").append(refId);
                        }
                        continue nextToken;
                    }
                }
            }
        }
        return valueMapBuff.toString();
    }

    public static void cleanUpHandlerCaches(Importer importer)
        throws WTException
    {
        Map locksMap = IXBOwnershipHelper.getLockMap();
        ((ExpImpForLocalIdAttr) importer.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class)).removeObjectIdLocks(locksMap,
                importer);
    }

    public static boolean isContentOnlyContext(ExpImporter importer)
        throws WTException
    {        
    	return ExportImportFormatType.CONTENT_ONLY.equals(importer.getContextData().getFormatType());
    }

    /**
     * The writer methods synchronize on the class. Each call still returns a new writer.
     */
    public synchronized static IXBJarWriter getIXBJarWriterInstance(File file)
        throws IOException
    {
        return getIXBJarWriterInstance(file, false);
    }

    public synchronized static IXBJarWriter getIXBJarWriterInstance(File file, boolean writeContent)
        throws IOException
    {
        // The FileOutputStream opened here is handed to the writer and is not closed by this
        // method.
        return getIXBJarWriterInstance(new FileOutputStream(file), writeContent);
    }

    public synchronized static IXBJarWriter getIXBJarWriterInstance(OutputStream outputStream)
        throws IOException
    {
        return getIXBJarWriterInstance(outputStream, false);
    }

    /**
     * @param outputStream
     *            the stream the writer writes to
     * @return An instance of writer.
     */
    public synchronized static IXBJarWriter getIXBJarWriterInstance(OutputStream outputStream, boolean writeContent)
        throws IOException
    {
        return new IXBJarWriter(outputStream, writeContent);
    }

    public synchronized static IXBJarReader getIXBJarReaderInstance(File file)
        throws IOException
    {
        return new IXBJarReader(file);
    }

    public synchronized static IXBJarReader getIXBJarReaderInstance(String path)
        throws IOException
    {
        return new IXBJarReader(path);
    }

    public synchronized static IxbReadRepository getIxbJarRepositoryReaderInstance(File file)
        throws IOException, WTException
    {
        return new IxbJarRepository(file);
    }

    public synchronized static IxbReadRepository getIxbJarRepositoryReaderInstance(String filePath)
        throws IOException, WTException
    {
        return new IxbJarRepository(filePath);
    }

    /**
     * Deletes only files whose absolute path contains IXB_TEMP_DIR. A null file, a missing file, a
     * file outside that directory or a failed delete is only logged. Exceptions are never thrown.
     */
    public static void deleteIXBTempFile(File file)
    {
        try
        {
            boolean deleteSuccess = false;
            if (file != null && file.exists())
            {
                if (file.getAbsolutePath().contains(IXB_TEMP_DIR))
                {
                    deleteSuccess = file.delete();
                }
            }
            if (!deleteSuccess)
            {
                LogHelper.devLog("deleteIXBTempFile:: Unable to delete temp file: " + file);
            }

        }
        catch (Exception e)
        {
            LogHelper.devLog("deleteIXBTempFile:: Error while deleting file: " + file);
        }

    }

    public static void deleteIXBTempFiles(List<File> files)
    {
        if (files != null)
        {
            for (File f: files)
            {
                deleteIXBTempFile(f);
            }
        }
    }

    public static boolean isNumberConflictResolverPresent()
    {
        if (ConflictServerHelper.getInputConflictResolutions(new Object(), IXBConflictType.NUMBER_NOT_FOUND_CONFLICT) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Inserts "[index]" before the last extension. Example: "data.jar" with index 2 gives
     * "data[2].jar", and "archive" gives "archive[2]". A dot at position 0 is not treated as an
     * extension, so ".cfg" gives ".cfg[2]".
     */
    public static String getChunkFileName(String path, int index)
    {
        String fileName = path;
        String ext = "";
        int pos = path.lastIndexOf('.');
        if (pos > 0)
        {
            fileName = path.substring(0, pos);
            ext = path.substring(pos);
        }
        return getChunkFileName(fileName, index, ext);
    }

    public static String getChunkFileName(String fileName, int index, String ext)
    {
        return fileName + '[' + index + ']' + ext;
    }

    /**
     * getMethod finds only public methods, inherited ones included. It throws
     * NoSuchMethodException when no such method exists. A method counts as overridden when it is
     * declared in any class other than baseClass.
     */
    public static boolean isOverridden(Class baseClass, Class childClass, String methodName, Class<?>... parameterTypes)
        throws NoSuchMethodException
    {
        int i = 0;
        boolean overridden = !baseClass.equals(childClass.getMethod(methodName, parameterTypes).getDeclaringClass());
        // Overrides of methods in the deprecated API list also log a deprecation warning. The
        // return value is the same either way.
        if(overridden && tempDeprecatedapiList.contains(methodName))
        {
        	LOGGER_DEPRECATION.warn( 
                    getDeprecatedApiLogMsg(methodName, childClass.getName()));
        }
        return overridden;
       
    }
}
