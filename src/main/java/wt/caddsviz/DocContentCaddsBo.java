/*
 * Extracts, for one EPMDocument, a map from each published super-item UID to the UIDs of the items
 * in its GROUP classes, read from a bo_result.xml inside the document's zipped primary content.
 * GetCiDsUidMap drives the whole path. DownloadContent copies the content into a fresh UUID-named
 * folder under the wt.home temp area and records whether the zip holds that XML.
 * GetBOPublishXMLFileStream unzips it there and opens the XML, the inner BO_Publish parser builds
 * the map, and RemoveDownloadContent deletes the folder. The steps share state through
 * localContentFile and the BO_Publish field, so they must run in that order.
 */
package wt.caddsviz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentServerHelper;
import wt.content.HolderToContent;
import wt.epm.EPMDocument;
import wt.fc.ObjectReference;
import wt.log4j.LogR;
import wt.util.FileUtil;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.xml.XMLParser;

public class DocContentCaddsBo
{

    /**
     * Shared by every instance; the error messages below go here, while printStackTrace output
     * goes to standard error.
     */
    private static final Logger log = LogR.getLogger("wt.caddsviz.VisMapCaddsBo");
    /**
     * Copy buffer of 102400 bytes used by DownloadContent.
     */
    private static final int BUFFER_SIZE = 0x19000;
    private static final String CADDS_BO_PUBLISH = "bo_result.xml";
    private static final String CADDS_CONTENT_FILE_EXT = ".zip";
    private static final String WINDCHILL_HOME = "wt.home";
    /**
     * Relative to the wt.home property; getTmpLocation prefixes it, giving <wt.home>/temp/cadds
     * where the separator is '/'.
     */
    private static final String CADDS_TEMP_DIR = (new StringBuilder("temp")).append(File.separator).append("cadds").toString();
    private EPMDocument objEPMDoc;
    /**
     * Set to TRUE only by DownloadContent once the zip is seen to contain bo_result.xml, and it
     * gates the unzip step; note it shares its name with the inner class BO_Publish.
     */
    private Boolean BO_Publish;
    /**
     * The downloaded zip, whose parent is the per-call UUID folder that the unzip writes into and
     * RemoveDownloadContent deletes; null until DownloadContent reaches the copy step.
     */
    private File localContentFile;
    /**
     * Result of the last GetCiDsUidMap; stays null when no XML stream could be opened.
     */
    private HashMap<String, ArrayList> mapSiUidIUid;

    /**
     * Only stores the document; nothing is downloaded until GetCiDsUidMap runs.
     */
    public DocContentCaddsBo(EPMDocument objEPMDoc)
    {
        this.objEPMDoc = objEPMDoc;
        BO_Publish = Boolean.FALSE;
        localContentFile = null;
        mapSiUidIUid = null;
    }

    /**
     * Zip name is the last path segment of the CAD name mapped by nameCADDStoOS1, plus ".zip";
     * dots are kept, so "lib=part.v@2" becomes "lib/part.v.2" and then "part.v.2.zip" where the
     * separator is '/'. Returns an empty string when there is no document.
     */
    private String getCaddsContentFile()
    {
        String contentFile = "";
        if(objEPMDoc != null)
        {
            String osName = (new File(nameCADDStoOS1(objEPMDoc.getCADName()))).getName();
            contentFile = (new StringBuilder(String.valueOf(osName))).append(".zip").toString();
        }
        return contentFile;
    }

    /**
     * On any failure the error is logged and an empty string is returned, so callers then build a
     * path relative to the working directory.
     */
    private static String getTmpLocation()
        throws Exception
    {
        String location = "";
        try
        {
            WTProperties localProperties = WTProperties.getLocalProperties();
            location = (new StringBuilder(String.valueOf(localProperties.getProperty("wt.home")))).append(File.separator).append(CADDS_TEMP_DIR).toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            log.error("CADDS 5 EPM Doc content temp download failed");
        }
        return location;
    }

    /**
     * Unzipped XML location: the UUID folder, then the CAD name mapped by nameCADDStoOS (dots
     * become folders), then _bcd/bo_result.xml; "lib=part.v@2" gives
     * <uuid>/lib/part/v.2/_bcd/bo_result.xml. Needs localContentFile to be set; otherwise the
     * exception is printed and "" is returned.
     */
    private String getTmpLocationXMLFilePath()
    {
        String path = "";
        if(objEPMDoc != null)
        {
            try
            {
                path = (new StringBuilder(String.valueOf(localContentFile.getParent()))).append(File.separator).append(nameCADDStoOS(objEPMDoc.getCADName())).append(File.separator).append("_bcd").append(File.separator).append("bo_result.xml").toString();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Same relative path in zip-entry form, joined with '/' and without the temp folder.
     */
    private String getXMLZipFilePath()
    {
        String path = "";
        if(objEPMDoc != null)
            path = (new StringBuilder()).append(nameCADDStoOS(objEPMDoc.getCADName())).append("/_bcd/").append("bo_result.xml").toString();
        return path;
    }

    /**
     * Copies the primary content to disk and reports whether it holds bo_result.xml. Returns the
     * BO_Publish flag, which stays FALSE when the content is missing, is not ApplicationData, is
     * empty, is copied short, or lacks the entry. WTException is logged and swallowed;
     * IOExceptions from the copy propagate to GetCiDsUidMap.
     */
    private boolean DownloadContent()
        throws Exception
    {
        ContentItem objContentItem = null;
        try
        {
            ObjectReference objRef = ObjectReference.newObjectReference(objEPMDoc);
            objContentItem = ContentHelper.service.getPrimaryContent(objRef);
            if(objContentItem != null && (objContentItem instanceof ApplicationData))
            {
                ApplicationData objAppData = (ApplicationData)objContentItem;
                objAppData.setHolderLink(HolderToContent.newHolderToContent(objEPMDoc, objAppData));
                boolean fileTransferSuceess = Boolean.FALSE.booleanValue();
                // The stored size drives the copy loop; a size of zero skips both the copy and the
                // zip scan.
                long lengthToRead = objAppData.getFileSize();
                if(lengthToRead > 0L)
                {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try
                    {
                        inputStream = ContentServerHelper.service.findContentStream(objAppData);
                        // A new random UUID folder on each call keeps two calls for the same CAD
                        // name from sharing a path.
                        localContentFile = new File(new File(getTmpLocation(), UUID.randomUUID().toString()), getCaddsContentFile());
                        File file = new File(localContentFile.getParent());
                        // mkdirs also creates the temp/cadds chain when it is missing.
                        if(!file.exists())
                            file.mkdirs();
                        outputStream = new FileOutputStream(localContentFile);
                        if(inputStream != null && outputStream != null)
                        {
                            int bytesRead;
                            byte buffer[] = new byte[BUFFER_SIZE];
                            // The loop counts down the stored file size rather than reading to end of
                            // stream; a stream that ends early stops the loop.
                            for(; lengthToRead > 0L; lengthToRead -= bytesRead)
                            {
                                bytesRead = inputStream.read(buffer);
                                if(bytesRead < 0)
                                    break;
                                outputStream.write(buffer, 0, bytesRead);
                            }

                            // Success needs the count to land exactly on zero. A size of 250000
                            // read in full 102400-byte chunks goes 147600, 45200, 0. An early end
                            // of stream leaves the count positive, and extra bytes beyond the
                            // stored size drive it negative; both count as failure.
                            if(lengthToRead == 0L)
                                if(inputStream != null && outputStream != null)
                                    fileTransferSuceess = Boolean.TRUE.booleanValue();
                        }
                    }
                    finally
                    {
                        // Streams are closed on every path, including an exception during the copy.
                        if(inputStream != null)
                            inputStream.close();
                        if(outputStream != null)
                            outputStream.close();
                    }
                }
                if(fileTransferSuceess)
                    try
                    {
                        ZipFile zipFile = null;
                        zipFile = new ZipFile(localContentFile);
                        String entryName = "";
                        Enumeration e = zipFile.entries();
                        // Matches the first non-directory entry named bo_result.xml in any folder,
                        // while GetBOPublishXMLFileStream later opens it only at the
                        // getTmpLocationXMLFilePath location.
                        do
                        {
                            if(!e.hasMoreElements())
                                break;
                            ZipEntry zipEntry = (ZipEntry)e.nextElement();
                            if(!zipEntry.isDirectory())
                            {
                                entryName = zipEntry.getName();
                                // keep only the file name after the last '/'
                                entryName = entryName.substring(entryName.lastIndexOf(47) + 1);
                                if(entryName.equals("bo_result.xml"))
                                {
                                    BO_Publish = Boolean.TRUE;
                                    break;
                                }
                            }
                        } while(true);
                        zipFile.close();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        log.error("CADDS 5 Open EPM Doc Zip File Operation failed.");
                    }
                // Logged whenever the entry was not found, including when the copy did not
                // succeed.
                if(!BO_Publish.booleanValue())
                    log.error("CADDS 5 Zip File Not Found.");
            }
        }
        catch(WTException e)
        {
            e.printStackTrace();
            log.error("CADDS 5 Get EPM Doc Content failed.");
        }
        return BO_Publish.booleanValue();
    }

    /**
     * Extracts the whole zip into its own UUID folder and opens the XML at
     * getTmpLocationXMLFilePath. Returns null when the BO_Publish flag is FALSE or on any failure,
     * which is only printed.
     */
    private InputStream GetBOPublishXMLFileStream()
    {
        FileInputStream inputStream = null;
        if(BO_Publish.booleanValue())
            try
            {
                File tmpFile = new File(localContentFile.getParent());
                FileUtil.unzipFile(localContentFile, tmpFile, false);
                inputStream = new FileInputStream(getTmpLocationXMLFilePath());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        return inputStream;
    }

    /**
     * Deletes the entire parent folder of the zip, which is this document's own folder under the
     * cadds temp directory.
     */
    private void RemoveDownloadContent()
    {
        // Precondition: DownloadContent has already set localContentFile.
        File file = new File(localContentFile.getParent());
        try
        {
            if(file.exists())
                FileUtil.deleteDirectory(file.getPath(), true);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point; each call downloads, parses and deletes afresh. When the XML is absent
     * the cleanup still runs, because it follows the null check. Any exception is logged, and
     * mapSiUidIUid is returned unchanged (null on a first call).
     */
    public HashMap<String, ArrayList> GetCiDsUidMap()
        throws Exception
    {
        try
        {
            DownloadContent();
            InputStream inputStream = GetBOPublishXMLFileStream();
            if(inputStream != null)
            {
                BO_Publish objBO_Publish = new BO_Publish(inputStream);
                mapSiUidIUid = objBO_Publish.ProcessSiUidIUid();
                // Parsing already happened in the BO_Publish constructor, so the stream is no
                // longer needed here.
                inputStream.close();
            }
            RemoveDownloadContent();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            log.error("CADDS 5 Open EPM Doc UNZip File Operation failed.");
        }
        return mapSiUidIUid;
    }

    /**
     * Maps a CAD name to a relative OS path: lowercase, '=' and '.' become separators, '&' becomes
     * '_' and '@' becomes '.'. The '@' step runs last so its dots are not turned into folders:
     * "Part=Sub.Name&x@1" gives "part/sub/name_x.1" where the separator is '/'.
     */
    private String nameCADDStoOS(String cadname)
    {
        cadname = cadname.toLowerCase();
        cadname = cadname.replace('=', File.separatorChar);
        cadname = cadname.replace('.', File.separatorChar);
        cadname = cadname.replace('&', '_');
        cadname = cadname.replace('@', '.');
        return cadname;
    }

    /**
     * Same mapping but '.' is kept, so "Part=Sub.Name&x@1" gives "part/sub.name_x.1"; it only
     * feeds the zip file name.
     */
    private String nameCADDStoOS1(String cadname)
    {
        cadname = cadname.toLowerCase();
        cadname = cadname.replace('=', File.separatorChar);
        cadname = cadname.replace('&', '_');
        cadname = cadname.replace('@', '.');
        return cadname;
    }

    /**
     * Parses bo_result.xml once in its constructor and walks the resulting DOM in
     * ProcessSiUidIUid.
     */
    private class BO_Publish
    {

        private XMLParser myXmlParser;
        private Document doc;
        private static final String BO_NODE_CONTEXT = "CONTEXT";
        private static final String BO_NODE_SUPER_ITEM = "SUPER_ITEM";
        private static final String BO_NODE_CLASS = "CLASS";
        private static final String BO_NODE_ITEM = "ITEM";
        private static final String BO_NODE_ATTR_NAME = "NAME";
        private static final String BO_NODE_ATTR_NAME_VAL_GROUP = "GROUP";
        private static final String BO_NODE_ATTR_UID = "UID";
        private static final String BO_NODE_ATTR_PUBLISH_FLAG = "PUBLISH_FLAG";
        private static final String BO_YES = "YES";
        private static final String BO_NO = "NO";

        /**
         * The parser class comes from the wt.transfer.delegate.TransferDelegate.XMLParser
         * property. Any Throwable is printed and leaves doc null, which ProcessSiUidIUid then
         * turns into an empty map.
         */
        BO_Publish(InputStream inputStream)
        {
            myXmlParser = null;
            doc = null;
            try
            {
                myXmlParser = XMLParser.newXMLParser(WTProperties.getLocalProperties().getProperty("wt.transfer.delegate.TransferDelegate.XMLParser"));
                if(inputStream != null)
                    doc = myXmlParser.createDOMDocument(inputStream);
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }

        /**
         * Expected shape: root, then CONTEXT, then SUPER_ITEM with PUBLISH_FLAG="YES", then CLASS
         * with NAME="GROUP", then ITEM. The map is keyed by the SUPER_ITEM UID, with ITEM UIDs in
         * document order, so one published SUPER_ITEM UID="s1" holding ITEMs "a" and "b" yields
         * {s1=[a, b]}. Whitespace text nodes fail the name checks before any attribute is read.
         */
        public HashMap<String, ArrayList> ProcessSiUidIUid()
            throws Exception
        {
            HashMap map = new HashMap();
            try
            {
                NodeList CaddsBOPublishNodeList = doc.getDocumentElement().getChildNodes();
                int nodes = CaddsBOPublishNodeList == null ? 0 : CaddsBOPublishNodeList.getLength();
                for(int i = 0; i < nodes; i++)
                {
                    if(!CaddsBOPublishNodeList.item(i).getNodeName().equals("CONTEXT"))
                        continue;
                    NodeList ContextNodeList = CaddsBOPublishNodeList.item(i).getChildNodes();
                    int ContextChildNodes = ContextNodeList == null ? 0 : ContextNodeList.getLength();
                    for(int j = 0; j < ContextChildNodes; j++)
                        if(ContextNodeList.item(j).getNodeName().equals("SUPER_ITEM") && ContextNodeList.item(j).getAttributes().getNamedItem("PUBLISH_FLAG").getNodeValue().equals("YES"))
                        {
                            String siUid = ContextNodeList.item(j).getAttributes().getNamedItem("UID").getNodeValue();
                            ArrayList lstIUid = new ArrayList();
                            NodeList iUidNodeList = ContextNodeList.item(j).getChildNodes();
                            int iUidChildNodes = iUidNodeList == null ? 0 : iUidNodeList.getLength();
                            for(int k = 0; k < iUidChildNodes; k++)
                            {
                                if(iUidNodeList.item(k).getNodeName().equals("CLASS"))
                                {
                                    String iUidNodeValue = iUidNodeList.item(k).getAttributes().getNamedItem("NAME").getNodeValue();
                                    if(iUidNodeValue.equals("GROUP"))
                                    {
                                        NodeList groupNodeList = iUidNodeList.item(k).getChildNodes();
                                        int groupChildNodes = groupNodeList == null ? 0 : groupNodeList.getLength();
                                        for(int l = 0; l < groupChildNodes; l++)
                                        {
                                            if(!groupNodeList.item(l).getNodeName().equals("ITEM"))
                                                continue;
                                            String groupNodeValue = groupNodeList.item(l).getAttributes().getNamedItem("UID").getNodeValue();
                                            lstIUid.add(groupNodeValue);
                                        }

                                    }
                                }
                            }

                            // ITEMs from several GROUP classes under one SUPER_ITEM share one
                            // list, and a repeated SUPER_ITEM UID replaces the earlier list.
                            map.put(siUid, lstIUid);
                        }

                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return map;
        }
    }
}
