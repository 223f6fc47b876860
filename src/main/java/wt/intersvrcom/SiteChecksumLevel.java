package wt.intersvrcom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class maintains the CheckSumMap of all the installable, install and
 * update files, provides method to find out if updates are required by
 * comparing the CheckSumMaps of master and Replica.
 * 
 */
public class SiteChecksumLevel implements Serializable
{
    private static final String RESOURCE = "wt.intersvrcom.intersvrcomResource";

    private static final String CLASSNAME = SiteChecksumLevel.class.getName();

    private HashMap/* <String, ChecksumInfo> */windchillInstallFilesChecksumMap__;

    private HashMap/* <String, ChecksumInfo> */upgradeFilesChecksumMap__;

    private HashMap/* <String, ChecksumInfo> */thirdPartyInstallFilesChecksumMap__;

    private HashMap/* <String, ChecksumInfo> */completedWCInstallFilesChecksumMap__;

    private HashMap/* <String, ChecksumInfo> */completedUpgradeFilesChecksumMap__;

    private HashMap/*
                     * <String, ChecksumInfo>
                     */completed3rdPartyInstallFilesChecksumMap__;

    private boolean updateRequired = true;

    // these constants are defined to differentiate the files types
    protected static final int INSTALL_FILE_TYPE = 0;

    protected static final int UPGRADE_FILE_TYPE = 1;

    protected static final int THIRD_PARTY_FILE_TYPE = 3;

    private static boolean VERBOSE = false;

    private static final Logger logger = LogR.getLogger("wt.intersvrcom");
    static
    {
        try
        {
            WTProperties props = WTProperties.getServerProperties();
            VERBOSE = props.getProperty("wt.intersvrcom.verbose", false);
        
            //Debug only
            if (VERBOSE)
            {
                logger.setLevel(Level.ALL);
            }
        }
        catch (Throwable throwable)
        {
            logger.error("Error in static initializer", throwable);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /**
     * This method populates this instance and returns the same.
     */
    public SiteChecksumLevel populateSiteChecksumLevel(boolean isMasterCalling) throws WTException
    {
        try
        {
            logger.debug("isMasterCalling " + isMasterCalling + " is UltraLight "
                    + StandardInterSvrComService.ULTRA_LIGHT);
            //check if source directory exists, move to completedInstall
            //only if ultra-light is used and it is called for replica
            if (!isMasterCalling && StandardInterSvrComService.ULTRA_LIGHT)
            {
                // Runs before the upgrade directory is read, so on an ultra-light replica the
                // install directory is emptied into the completed-install directory first; any
                // failure here aborts population as a WTException.
                checkAndMoveMD5Files();
            }

            // get the checksums of the upgrade files from CCS
            // and set them into instance var
            this.setUpgradeFilesChecksum(readChecksumFiles(InterSvrComConstants.CCS_UPGRADE_DIR, UPGRADE_FILE_TYPE));

            // One shared empty map backs the install, third-party and both completed
            // install/third-party slots, so a put through any of those getters shows up in all of
            // them; only the upgrade maps are read from disk.
            HashMap repHashMap = new HashMap(1);
            this.set3rdPartyFilesChecksum(repHashMap);
            this.setWindchillInstallFilesChecksum(repHashMap);

            // A master instance leaves the three completed maps null; equals and
            // getMissingEntriesModified read them from the replica instance, and
            // getCollectiveFilesToDownloadMap on a master returns an empty map.
            if (!isMasterCalling)
            {
                // if SiteCheckSumLevel calling for replica
                this.setCompletedUpgradeFilesChecksum(readChecksumFiles(
                        InterSvrComConstants.REPLICA_CCS_COMPLETED_UPGRADE_DIR, UPGRADE_FILE_TYPE));

                // On a replica the completed third-party and completed install maps are this same
                // shared instance, so getModifiedEntries writing into them also writes into this
                // object's current-side maps.
                this.setCompleted3rdPartyFilesChecksum(repHashMap);

                this.setCompletedWCInstallFilesChecksum(repHashMap);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("installedFilesCheckSumMap__  \n" + this.getWindchillInstallFilesChecksum());
                logger.debug("upgradeFilesChecksumMap__  \n" + this.getUpgradeFilesChecksum());
                logger.debug("thirdPatyInstallFilesChecksumMap__  \n" + this.get3rdPartyFilesChecksum());

                if (!isMasterCalling)
                {
                    logger.debug("Completed Windchill InstallFilesChecksumMap__  \n"
                            + this.getCompletedWCInstallFilesChecksum());
                    logger.debug("Completed upgradeFilesChecksumMap__  \n" + this.getCompletedUpgradeFilesChecksum());
                    logger.debug("Completed thirdPatyInstallFilesChecksumMap__  \n"
                            + this.getCompleted3rdPartyFilesChecksum());
                }
            }
            return this;
        }
        catch (WTException exception)
        {
            logger.error(exception.getMessage(), exception);
            throw exception;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new WTException(e);
        }
    }

    /**
     * This method is invoked by populateSiteChecksumLevel to read the checksum
     * files of a directory and convert the content to HashMap. The key in the
     * HashMap would be the file name of the checksum file and Value would be
     * the ChecksumInfo instance which contains information like the checksum
     * loaded from the file and the path of the checksum file
     */
    private static HashMap readChecksumFiles(String dir_path, int fileType) throws WTException
    {
        logger.debug("dir_path " + dir_path);
        HashMap checksumMap = new HashMap();
        File dirObj = new File(dir_path);

        FileInputStream stdin = null;
        InputStreamReader ir = null;
        BufferedReader br = null;

        // mkdirs failure is ignored; the empty map is returned either way.
        if (!dirObj.exists())
        {
            logger.debug("wt.intersvrcom.sitechecksumlevel Directory does not exists " + dir_path + "Creating the same");
            dirObj.mkdirs();
            return checksumMap;
        }

        File[] checksum_files = dirObj.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.endsWith(InterSvrComConstants.CHECKSUM_FILE_EXT))
                {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the path is not a directory or cannot be read; that case
        // also yields an empty map.
        if (checksum_files != null)
        {
            int size = checksum_files.length;
            if (size > 0)
            {
                for (int ii = 0; ii < size; ++ii)
                {
                    String checksum_value = null;
                    br = null;
                    ir = null;
                    stdin = null;
                    try
                    {
                        logger.debug("checksum_files[ii] " + checksum_files[ii].getPath());
                        stdin = new FileInputStream(checksum_files[ii]);
                        ir = new InputStreamReader(stdin);
                        br = new BufferedReader(ir);

                        {
                            // Read first line
                            checksum_value = br.readLine();
                            // The value is kept exactly as read, including any text after the
                            // checksum on that line; comparison in ChecksumInfo.equals ignores
                            // only case.
                            if (checksum_value != null)
                            {
                                logger.debug(":checksum_value = " + checksum_value);

                                ChecksumInfo cksumInfo = new ChecksumInfo(checksum_value, checksum_files[ii].getPath(),
                                        fileType);
                                checksumMap.put(checksum_files[ii].getName(), cksumInfo);
                            }
                        }

                        // close is called on BufferedReader in the "finally"
                        // block below

                        logger.debug("SiteChkSumLevel.readChecksumFiles: " + size + " read.");

                    }
                    catch (FileNotFoundException fnfex)
                    {
                        logger.error(fnfex);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("StdInterSvrSvc.readChecksumFiles: File [" + checksum_files[ii].getName()
                                    + "] was not found.");
                        }
                        // One unreadable file aborts the whole read; entries already gathered are
                        // discarded with the map.
                        throw new WTException("wt.intersvrcom.sitechecksumlevel Directory/File does not exists");
                    }
                    catch (IOException e)
                    {
                        logger.error(e);
                        logger.debug("StdInterSvrSvc.readChecksumFiles: IOException encountered during download");
                        throw new WTException("wt.intersvrcom.sitechecksumlevel Directory does not exists");
                    }
                    finally
                    {
                        if (br != null)
                        {
                            try
                            {
                                br.close();
                            }
                            catch (IOException ioexe)
                            {
                                // Do nothing
                            }
                        }
                    }
                }
            }
        }
        return checksumMap;
    }

    /**
     * return the Windchill install files Map which contains Checksum
     * Information of Installable Files kept in the Site
     */
    protected HashMap/*<String, ChecksumInfo>*/getWindchillInstallFilesChecksum()
    {
        return windchillInstallFilesChecksumMap__;
    }

    /**
     * return the updates Files Map which contains Checksum Information for the
     * updates that are tracked in the Site.
     */
    protected HashMap/* <String, ChecksumInfo> */getUpgradeFilesChecksum()
    {
        return upgradeFilesChecksumMap__;
    }

    /**
     * return the thirdPartyInstall Files Map which contains Checksum
     * Information for the third Party Files.
     */
    protected HashMap/* <String, ChecksumInfo> */get3rdPartyFilesChecksum()
    {
        return thirdPartyInstallFilesChecksumMap__;
    }

    /**
     * return the completed Windchill install files Map which contains Checksum
     * Information of completed Installable Files kept in the Site
     */
    protected HashMap/*<String, ChecksumInfo>*/getCompletedWCInstallFilesChecksum()
    {
        return completedWCInstallFilesChecksumMap__;
    }

    /**
     * return the completed updates Files Map which contains Checksum
     * Information for the updates that are tracked in the replica using the
     * completed upgrade directory.
     */
    protected HashMap/* <String, ChecksumInfo> */getCompletedUpgradeFilesChecksum()
    {
        return completedUpgradeFilesChecksumMap__;
    }

    /**
     * return the completed thirdPartyInstall Files Map which contains Checksum
     * Information for the completed third Party Files.
     */
    protected HashMap/* <String, ChecksumInfo> */getCompleted3rdPartyFilesChecksum()
    {
        return completed3rdPartyInstallFilesChecksumMap__;
    }

    @Override
    public String toString()
    {
        // print all the content in SiteChecksumLevel
        StringBuffer buf = new StringBuffer();
        buf.append("siteChecksumLevel : " + this.hashCode());
        if (this.getWindchillInstallFilesChecksum() != null)
            buf.append("\nWC_INSTALL_MAP = " + this.getWindchillInstallFilesChecksum().toString());
        if (this.getUpgradeFilesChecksum() != null)
            buf.append("\nWC_UPGRADE_MAP = " + upgradeFilesChecksumMap__.toString());
        if (thirdPartyInstallFilesChecksumMap__ != null)
            buf.append("\n3RD_PARTY_MAP = " + thirdPartyInstallFilesChecksumMap__.toString());
        if (this.getCompletedWCInstallFilesChecksum() != null)
            buf.append("\nWC_COMPLETED_INSTALL_MAP = " + this.getCompletedWCInstallFilesChecksum().toString());
        if (this.getCompletedUpgradeFilesChecksum() != null)
            buf.append("\nWC_COMPLETED_UPGRADE_MAP = " + this.getCompletedUpgradeFilesChecksum().toString());
        if (this.getCompleted3rdPartyFilesChecksum() != null)
            buf.append("\nWC_COMPLETED3RD_PARTY_MAP = " + this.getCompleted3rdPartyFilesChecksum().toString());
        buf.append("\n");
        return (buf.toString());
    }

    public SiteChecksumLevel()
    {
        logger.debug("Creating SiteChecksumLevel Instance ");
    }

    /**
     * ChecksumInfo is an instance for keeping the information about the
     * installable File like its checksum value and properties of installable
     * files like its file path, file Type
     */
    protected static class ChecksumInfo implements Serializable
    {

        /** checksum value */
        protected String checksum;

        /**
         * FileName of a file in the Source directory. It would be only used for
         * Installable Files,Updates and OtherInstallable which has a MD5
         * associated
         */
        protected String installableFilePath = null;

        protected String checksumFilePath = null;

        /**
         * boolean variable to distinguish whether the installable required to
         * update on Replica or not
         */
        protected boolean isUpgradeRequired = false;

        // type of the file, one of the *_FILE_TYPE constants
        private int fileType = -1;

        /**
         * With a null fileName only the checksum is set and fileType stays -1. When not
         * ultra-light the installable path is the checksum path cut at the first occurrence of the
         * extension, e.g. "a/b.zip" plus the extension becomes "a/b.zip"; if the extension
         * appeared earlier in the path, the cut would happen there.
         */
        protected ChecksumInfo(String chksum, String fileName, int type)
        {
            this.checksum = chksum;
            if (fileName != null)
            {
                this.checksumFilePath = fileName;
                this.fileType = type;

                if (!StandardInterSvrComService.ULTRA_LIGHT)
                {
                    // the installable path is the checksum file path
                    // without the checksum extension
                    this.installableFilePath = fileName.substring(0, fileName
                            .indexOf(InterSvrComConstants.CHECKSUM_FILE_EXT));
                }
            }
        }

        /*
         * return whether the installable needs to be updated on the replica.
         */
        protected boolean checkIfUpgradeRequired()
        {
            return isUpgradeRequired;
        }

        /*
         * Set the isUpgradeRequired value and return the new status of the
         * isUpgradeRequired of this object
         */
        protected boolean setIfUpgradeRequired(boolean status)
        {
            this.isUpgradeRequired = status;
            return this.isUpgradeRequired;
        }

        @Override
        public String toString()
        {
            String checksumInfoString = "";

            checksumInfoString += "CheckSumInfo :: \n\tChecksum                    : " + this.checksum;
            checksumInfoString += "\n\tFileName of the Installable : " + this.installableFilePath + "\n";
            return checksumInfoString;
        }

        /**
         * This overloads rather than overrides Object.equals, so HashMap and other collections
         * never use it. Only the checksum text is compared, ignoring case; a null argument throws
         * NullPointerException.
         */
        public boolean equals(ChecksumInfo obj)
        {
            if (this.checksum.equalsIgnoreCase(obj.checksum))
                return true;
            return false;
        }
    }

    /**
     * Compare the two instances of masterSiteChecksumLevel and Replica instance
     * of siteChecksumLevel if both are equal return TRUE otherwise FALSE will
     * be retuned freturn boolean true or false
     */
    public boolean equals(SiteChecksumLevel obj)
    {
        SiteChecksumLevel site_chksumLevel = (SiteChecksumLevel) obj;
        HashMap/*<String, ChecksumInfo>*/tempWCInstallMap = site_chksumLevel.getCompletedWCInstallFilesChecksum();
        HashMap/* <String, ChecksumInfo> */tempUpgradeMap = site_chksumLevel.getCompletedUpgradeFilesChecksum();
        HashMap/* <String, ChecksumInfo> */tempThirdPartyMap = site_chksumLevel.getCompleted3rdPartyFilesChecksum();

        if (compareChecksumMap(this.getWindchillInstallFilesChecksum(), tempWCInstallMap))
        {
            logger.debug("wc_install Maps matching");
            if (compareChecksumMap(this.getUpgradeFilesChecksum(), tempUpgradeMap))
            {
                logger.debug("wc_upgrade Maps are matching");
                if (compareChecksumMap(this.get3rdPartyFilesChecksum(), tempThirdPartyMap))
                {
                    logger.debug("wc_3rdParty Maps are matching");
                    return true;
                }
                return false;
            }
            else
            {
                logger.warn("wc_upgrade Maps are NOT matching");
                return false;
            }
        }
        else
        {
            logger.warn("wc_install Maps are NOT matching");
            return false;
        }
    }

    /**
     * find out if replica has any missing entry or entry which are not
     * identical when comparing with Master SiteChecksumLevel instance. This
     * will also mark the missing/modified entries as isUpgradeRequired = true;
     */
    public SiteChecksumLevel getMissingEntriesModified(SiteChecksumLevel replicaSiteChecksumLevel__)
    {
        HashMap/*<String, ChecksumInfo>*/tempWCInstallMap = replicaSiteChecksumLevel__
                .getCompletedWCInstallFilesChecksum();
        HashMap/* <String, ChecksumInfo> */tempUpgradeMap = replicaSiteChecksumLevel__
                .getCompletedUpgradeFilesChecksum();
        HashMap/* <String, ChecksumInfo> */tempThirdPartyMap = replicaSiteChecksumLevel__
                .getCompleted3rdPartyFilesChecksum();

        getModifiedEntries(this.getWindchillInstallFilesChecksum(), tempWCInstallMap);
        getModifiedEntries(this.getUpgradeFilesChecksum(), tempUpgradeMap);
        getModifiedEntries(this.get3rdPartyFilesChecksum(), tempThirdPartyMap);

        return replicaSiteChecksumLevel__;
    }

    /**
     * compare the source map and dest map if any entry in the source map are
     * missing in dest map or entry in the source map and dest map is not
     * identical then it will be included into dest map.
     */
    private static void getModifiedEntries(HashMap/* <String, ChecksumInfo> */srcMap,
            HashMap/* <String, ChecksumInfo> */destMap)
    {
        logger.debug("Before modification ");
        logger.debug(" srcMap = " + srcMap.toString());
        logger.debug(" destMap = " + destMap.toString());

        String key = null;
        ChecksumInfo info_Obj;
        for (Iterator iter = srcMap.keySet().iterator(); iter.hasNext();)
        {
            key = (String) iter.next();
            if (!destMap.containsKey(key))
            {
                info_Obj = (ChecksumInfo) srcMap.get(key);
                info_Obj.setIfUpgradeRequired(true);
                destMap.put(key, info_Obj);
            }
            else
            {
                info_Obj = (ChecksumInfo) srcMap.get(key);
                // A null value in destMap under an existing key reaches ChecksumInfo.equals with
                // null and throws NullPointerException.
                if (!info_Obj.equals((ChecksumInfo) destMap.get(key)))
                {
                    info_Obj.setIfUpgradeRequired(true);
                    destMap.put(key, info_Obj);
                }
            }
        }

        logger.debug("After modification ");
        logger.debug(" srcMap = " + srcMap.toString());
        logger.debug(" destMap = " + destMap.toString());
    }

    /*
     * get installable , non installable and updates files which need to
     * downloaded from CCS to replica.This also depend upon the files type which
     * will be downloded from CCS. Based on file type its correspoding map would
     * be returned.
     */
    protected HashMap/* <String, ChecksumInfo> */getFilesToDownloadMap(int fileType)
    {
        HashMap filesToDownloadMap = null;
        HashMap requiredMap = null;

        // Any other type leaves requiredMap null and the method returns null.
        switch (fileType)
        {
        case INSTALL_FILE_TYPE:
            requiredMap = getWindchillInstallFilesChecksum();
            break;

        case UPGRADE_FILE_TYPE:
            requiredMap = getUpgradeFilesChecksum();
            break;

        case THIRD_PARTY_FILE_TYPE:
            requiredMap = get3rdPartyFilesChecksum();
            break;
        }

        if (requiredMap != null)
        {
            Iterator itor = requiredMap.keySet().iterator();

            String mapKey;
            ChecksumInfo cksumInfo;

            while (itor.hasNext())
            {
                mapKey = (String) itor.next();
                cksumInfo = (ChecksumInfo) requiredMap.get(mapKey);
                if (cksumInfo.isUpgradeRequired)
                {
                    if (filesToDownloadMap == null)
                    {
                        filesToDownloadMap = new HashMap();
                    }
                    filesToDownloadMap.put(mapKey, cksumInfo);
                }
            }
        }

        // Returns null, not an empty map, when nothing is flagged.
        return filesToDownloadMap;
    }

    /*
     * find out collectively files(Installable,install and other data files)
     * need to downloaded from CCS
     */
    protected HashMap/* <String, Integer> */getCollectiveFilesToDownloadMap()
    {
        // Later maps overwrite earlier ones on equal paths, so a path present in both install and
        // upgrade keeps the upgrade type.
        HashMap/*<String, Integer>*/collectiveFilesDownloadMap = new HashMap();
        HashMap/*<String, Integer>*/filesMap = null;
        
        filesMap = getFilesMap(getCompletedWCInstallFilesChecksum());
        if (filesMap != null && filesMap.size() > 0)
        {
            collectiveFilesDownloadMap.putAll(filesMap);
        }

        filesMap = getFilesMap(getCompletedUpgradeFilesChecksum());
        if (filesMap != null && filesMap.size() > 0)
        {
            collectiveFilesDownloadMap.putAll(filesMap);
        }

        filesMap = getFilesMap(getCompleted3rdPartyFilesChecksum());
        if (filesMap != null && filesMap.size() > 0)
        {
            collectiveFilesDownloadMap.putAll(filesMap);
        }
        return collectiveFilesDownloadMap;
    }

    /* helper method for the above method */
    private HashMap/* <String, Integer> */getFilesMap(HashMap/* <String, ChecksumInfo> */srcMap)
    {
        HashMap/*<String, Integer>*/returnMap = null;
        if (srcMap != null)
        {
            Iterator itor = srcMap.keySet().iterator();

            String mapKey;
            ChecksumInfo cksumInfo;

            while (itor.hasNext())
            {
                mapKey = (String) itor.next();
                cksumInfo = (ChecksumInfo) srcMap.get(mapKey);
                if (cksumInfo.isUpgradeRequired)
                {
                    if (returnMap == null)
                    {
                        returnMap = new HashMap();
                    }

                    // Install entries contribute only the checksum file path; other types add both
                    // the installable path and the checksum path with the same type value. In
                    // ultra-light mode installableFilePath is null, so a null key is put.
                    if (cksumInfo.fileType == INSTALL_FILE_TYPE)
                    {
                        // installed files does not have separate checksum
                        // file and actual installable File
                        // but we need to differentiate entry more using fileType
                        // attribute.
                        returnMap.put(cksumInfo.checksumFilePath, cksumInfo.fileType);
                    }
                    else
                    {
                        // download the installable
                        returnMap.put(cksumInfo.installableFilePath, cksumInfo.fileType);
                        //    also download the MD5.
                        returnMap.put(cksumInfo.checksumFilePath, cksumInfo.fileType);
                    }
                }
            }
        }

        return returnMap;
    }

    public boolean isAutoManageCCS()
    {
        return InterSvrComConstants.AUTO_MANAGE_CCS;
    }

    /**
     * Writes a static field shared by every instance in the process, not state of this object.
     */
    public void setAutoManageCCS(boolean manageCCS)
    {
        InterSvrComConstants.AUTO_MANAGE_CCS = manageCCS;
    }

    public void setWindchillInstallFilesChecksum(HashMap/* <String, ChecksumInfo> */installedFilesChecksum)
    {
        this.windchillInstallFilesChecksumMap__ = installedFilesChecksum;
    }

    public void setUpgradeFilesChecksum(HashMap/* <String, ChecksumInfo> */upgradeFilesChecksum)
    {
        this.upgradeFilesChecksumMap__ = upgradeFilesChecksum;
    }

    public void set3rdPartyFilesChecksum(HashMap/* <String, ChecksumInfo> */thirdPartyFilesChecksum)
    {
        this.thirdPartyInstallFilesChecksumMap__ = thirdPartyFilesChecksum;
    }

    public void setCompletedWCInstallFilesChecksum(
            HashMap/* <String, ChecksumInfo> */completedWCINstallFilesChecksum)
    {
        this.completedWCInstallFilesChecksumMap__ = completedWCINstallFilesChecksum;
    }

    public void setCompletedUpgradeFilesChecksum(HashMap/* <String, ChecksumInfo> */completedUpgradeChecksum)
    {
        this.completedUpgradeFilesChecksumMap__ = completedUpgradeChecksum;
    }

    public void setCompleted3rdPartyFilesChecksum(
            HashMap/* <String, ChecksumInfo> */completed3rdPartyFilesChecksum)
    {
        this.completed3rdPartyInstallFilesChecksumMap__ = completed3rdPartyFilesChecksum;
    }

    public boolean isUpdateRequired()
    {
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired)
    {
        this.updateRequired = updateRequired;
    }

    private boolean compareChecksumMap(HashMap map1, HashMap map2)
    {
        // Identical references, including both null, count as equal; one null side falls through
        // and returns false.
        if (map1 == map2)
        {
            return true;
        }
        else if (map2 instanceof Map && map1 instanceof Map)
        {
            Map mapTwo = (Map) map2;
            String key = null;
            ChecksumInfo master, replica;

            // Sizes must match first; with equal sizes a key missing from map2 gives a null
            // replica, and ChecksumInfo.equals then returns false or throws, which is caught below
            // as a mismatch.
            if (mapTwo.size() == map1.size())
            {
                try
                {
                    for (Iterator itor = map1.keySet().iterator(); itor.hasNext();)
                    {
                        key = (String) itor.next();
                        master = (ChecksumInfo) map1.get(key);
                        // A null master value matches only when map2 also maps the same key to
                        // null.
                        if (master == null)
                        {
                            if (mapTwo.get(key) == null && mapTwo.containsKey(key))
                            {
                                continue;
                            }
                            else
                            {
                                return false;
                            }
                        }
                        replica = (ChecksumInfo) mapTwo.get(key);
                        if (!master.equals(replica))
                        {
                            logger.debug(" MasterSite entry " + master.toString() + " NOT matching");
                            return false;
                        }
                    }
                }
                catch (ClassCastException ccextn)
                {
                    return false;
                }
                catch (NullPointerException nlextn)
                {
                    return false;
                }
            }
            else
            {
                if (mapTwo.size() > map1.size())
                {
                    logger.debug("Replica Site has additional Entries than Master for Installable/Updates");
                }
                logger.warn("Replica Site and Master have mismatching Installable/Updates");
                return false;
            }

            return true;
        }
        return false;
    }

    /*
     * If Ultralight option is chosen then there would be possibility of 2
     * directories
     * 
     * one called installDir another called completedInst where completed
     * installable and its task description file and MD5 file are kept.
     * 
     * in next propagation those installables and its description need not be
     * read as siteChecksumLevel class would be instantiated needs to install
     * the installables again, move those installables to completed directory
     */
    private void checkAndMoveMD5Files() throws Exception
    {
        String tmpStr = null;
        File installDir = new File(InterSvrComConstants.CCS_INSTALL_DIR);
        File completedInstall = new File(InterSvrComConstants.REPLICA_CCS_COMPELTED_INSTALL_DIR);
        // Files are moved only when the completed directory is empty; if it already holds files
        // nothing is moved and only an error is logged, so the install directory keeps its files
        // until an administrator clears the completed directory.
        if (installDir.exists())
        {
            File[] completedFiles = null;
            // listFiles returns null if the path is not a readable directory, which would throw
            // NullPointerException here.
            File[] installFiles = installDir.listFiles();
            if (installFiles.length > 0)
            {
                boolean dirCreated = true;

                if (!completedInstall.exists())
                {
                    // mkdir creates one level only, so a missing parent directory makes this fail
                    // with the IOException below.
                    dirCreated = completedInstall.mkdir();
                }

                if (!dirCreated)
                {
                    throw new IOException("Can not create 'CompletedInstall' directory");
                }
                else
                {

                    completedFiles = completedInstall.listFiles();
                    if (completedFiles != null && completedFiles.length == 0)
                    {
                        for (int index = 0; index < installFiles.length; ++index)
                        {
                            tmpStr = installFiles[index].getName();
                            logger.debug("Moving file " + tmpStr);
                            // A failed rename stops the loop part way, leaving some files already
                            // moved and the rest in the install directory.
                            if (!installFiles[index].renameTo(new File(completedInstall, tmpStr)))
                            {
                                // this could not be done atomically
                                throw new WTException("CCS Update. Cleanup: Could not move file ["
                                        + installFiles[index].getCanonicalPath() + "] to directory ["
                                        + completedInstall.getCanonicalPath() + "].");
                            }
                        }
                    }
                    else if (completedFiles != null && completedFiles.length > 0)
                    {
                        logger.error("\n\n\t!!!ERROR !!! Administator please install of new service pack to which master has upgraded, \n\t After successful installation, delete the files from completedInstall directory\n\n");
                    }
                }
            }
        }
    }

    protected static void printOnDebug(String msg)
    {
        if (VERBOSE)
        {
            System.out.println("[SiteChecksumLevel] " + msg);
        }
    }

    /**
     * Simple test driver
     * 
     */
    public static void main(String args[])
    {
        System.out.println(": 00000000 ");
        new SiteChecksumLevel();
    }

}
