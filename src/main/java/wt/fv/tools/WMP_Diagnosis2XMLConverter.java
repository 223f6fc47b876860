/*
 * Writes a diagnosis report as XML listing mastered objects, each with its content holders and
 * their primary content items, and totals the items' disk sizes. createXML drives a fixed order:
 * Report start, executionStats, one masterObject per key of the WMP_Stats map, summary, Report
 * end; the inherited writer must be initialized first. Each masterObject call returns the summed
 * size of its items, which createXML adds into the grand total. Meanwhile
 * noOfDuplicatePrimaryFiles counts the items, so the summary reflects everything written before
 * it. Sizes are written through the float overload of output, which renders whole kilobytes.
 */
package wt.fv.tools;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.log4j.LogR;
import wt.util.WTException;

public class WMP_Diagnosis2XMLConverter extends Info2XMLConverter {
    private  String utilityVersion = "X10_01";
    /**
     * Counts every non-null primary content item written; nothing here resets it, so a second
     * createXML on the same instance adds to the earlier count.
     */
    private int noOfDuplicatePrimaryFiles = 0;
    private static Logger logger = null;
    /**
     * Shared argument holder; only the user name is read, for executionStats.
     */
    private static WMP_Argument cmdLineArgs = WMP_Argument.getInstance();

    static {
        logger = LogR.getLogger("wt.fv.tools");
    }

    /**
     * Null keys and keys with no mastered object are skipped silently. Any SAX failure is logged
     * at debug level and rethrown as WTException, leaving the document unfinished.
     */
    public void createXML(WMP_Stats wmpStatsObj)
    throws WTException{
        if (!isInitialized()) {
            throw new WTException("XML Writer not initialized");
        }
        long start    = System.currentTimeMillis();

        //generate basic start of the XML
        try {
            generateXMLStart("Report");
        } catch (SAXException se) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception opening XML");
            }
            throw new WTException(se);
        }

        //SAX event start for general statistics
        try {
            generateSAXEventsForExecutionStats();
        } catch(SAXException e){
            if (logger.isDebugEnabled()) {
                logger.debug("Exception generating XML for Execution stats"+e);
            }
            throw new WTException(e);
        }


        // Running sum of the per-master sizes, in whatever units getDiskSize returns; written in
        // the summary.
        float disksizeTotalForAllContentFiles = 0.0f;

        Set masteredObjMapKeySet = wmpStatsObj.getMasteredObjMapKeySet();
        Iterator masteredObjKeys = masteredObjMapKeySet.iterator();
        while(masteredObjKeys.hasNext()){
            Long currMasteredKey = (Long)masteredObjKeys.next();
            if(currMasteredKey == null){
                continue;
            }
            WMP_Mastered currMasteredObj = wmpStatsObj.getMasteredObj(currMasteredKey);
            if(currMasteredObj == null){
                continue;
            }
            float sizeForAllPrimCIsMasObj = 0.0f;
            //generate SAX events for mastered object
            try{
                sizeForAllPrimCIsMasObj = generateSAXEventsForMasteredObj(currMasteredKey, currMasteredObj);
                disksizeTotalForAllContentFiles+=sizeForAllPrimCIsMasObj;
            } catch(SAXException e){
                if (logger.isDebugEnabled()) {
                    logger.debug("Exception generating XML for WMP_Mastered"+e);
                }
                throw new WTException(e);
            }
        }

        //generate SAX events for Summary
        try {
            generateSAXEventsforSummary(disksizeTotalForAllContentFiles);
        } catch(SAXException e){
            if (logger.isDebugEnabled()) {
                logger.debug("Exception generating XML for Summary data"+e);
            }
            throw new WTException(e);
        }



        //generate basic end of the XML
        try {
            generateXMLEnd("Report");
        } catch (SAXException se) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception closing XML");
            }
            throw new WTException(se);
        }

        if (logger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            logger.debug("Time spent in createXML() = " 
                + String.valueOf(end - start));
        }        
    }
    /**
     * Writes one masterObject element and returns the summed disk size of its primary items, 0 if
     * it has none; null holders and null items are skipped.
     */
    float generateSAXEventsForMasteredObj(Long currMasteredKey, WMP_Mastered currMasteredObj) throws SAXException {
        float diskSizeForAllPrimCIs = 0.0f;
        outputParentStart("masterObject");
        if(currMasteredObj == null){
            return 0.0f;
        }
        //attributes of masteredObj
        output("masterId",currMasteredObj.getIdentifier());       
        output("masterDisplayIdentity",currMasteredObj.getDisplayIdentity());

        List ctntHolderLst = currMasteredObj.getContentHolderList();
        Iterator itrCtntHolderLst = ctntHolderLst.iterator();
        while(itrCtntHolderLst.hasNext()){
            WMP_ContentHolder currContentHolder= (WMP_ContentHolder)itrCtntHolderLst.next();
            if(currContentHolder == null){
                continue;
            }
            outputParentStart("contentHolder");

            //attributes of content holder
            String chClassNameA2A2 = currContentHolder.getChClassNameA2A2();
            output("type",chClassNameA2A2); 
            output("id",currContentHolder.getChIdentifier());

            // Context, folder, version and iteration are written only when the holder reports that
            // property, so these child elements are optional.
            if(currContentHolder.isContained()){
                output("context",currContentHolder.getContainerName());
            }

            if(currContentHolder.isFoldered()){
                output("folderLocation",currContentHolder.getFolderLoc());
            }                   

            if(currContentHolder.isVersioned()){
                output("version",currContentHolder.getVersion());    
            }

            if(currContentHolder.isIterated()){
                output("iteration",currContentHolder.getIteration());          
            }            

            //attributes of content items
            List primarycIsList = currContentHolder.getContentItemList();
            //content items for the current content holder
            if (primarycIsList != null) {
                Iterator itrPrimaryCInfoList = primarycIsList.iterator();
                while (itrPrimaryCInfoList.hasNext()) {
                    WMP_ContentItem currPrimaryCI = (WMP_ContentItem) itrPrimaryCInfoList.next();
                    if(currPrimaryCI == null){
                        continue;
                    }
                    // Counted before any of the item is written, so the total includes an item
                    // whose output later fails.
                    noOfDuplicatePrimaryFiles++;

                    //content item
                    outputParentStart ("primaryContentItem");

                    //fileName/url/displayName
                    if (currPrimaryCI.isAppData()) {
                        String rawFileName = currPrimaryCI.getFileName();
                        if("wt.epm.EPMDocument".equals(chClassNameA2A2)){
                            // For EPM documents the stored file name may be the {$CAD_NAME}
                            // placeholder, which is replaced by the holder's CAD name.
                            if(rawFileName.equals("{$CAD_NAME}")){
                                output ( "fileName", currContentHolder.getCadName());
                            }
                            else{
                                output ( "fileName", rawFileName);                           
                            }
                        }
                        else{
                            output ( "fileName", rawFileName);
                        }
                    } else {
                        output ( "displayName", currPrimaryCI.getDisplayName());                           
                    }

                    // Always N in this report.
                    output("deleteThisItem", "N");                    

                    //content item attributes
                    outputParentStart ("attributes");
                    output ( "id", currPrimaryCI.getCiIdentifier());
                    // Exactly one location element is written: stream id for files, URL for URL
                    // data, otherwise the external storage location.
                    if (currPrimaryCI.isAppData()) {
                        output ( "streamId", currPrimaryCI.getStreamedObjRefStr());
                    } else if(currPrimaryCI.isUrlData()) {
                        output ( "urlLocation", currPrimaryCI.getUrlLocation());
                    } else {
                        output ( "externalStorageLocation", currPrimaryCI.getExternalLocation());
                    }

                    output ( "description", currPrimaryCI.getDescription());
                    output ( "modifyTime", currPrimaryCI.getModifyTime());
                    output ( "modifiedBy", currPrimaryCI.getModifiedBy());
                    // Summed as a float before formatting, so the totals keep fractions that each
                    // item's text rounds away.
                    float fileSize= currPrimaryCI.getDiskSize();
                    diskSizeForAllPrimCIs+=fileSize;
                    output ( "diskSize", fileSize);
                    outputParentEnd ("attributes");

                    outputParentEnd ("primaryContentItem");
                }
            }

            //content holder details closing tag
            outputParentEnd("contentHolder");
        }

        //content item size for all taken together
        output ( "diskSizeOfContentFiles", diskSizeForAllPrimCIs);

        //mastered object closing tag
        outputParentEnd("masterObject");

        return diskSizeForAllPrimCIs;
    }    

    void generateSAXEventsForExecutionStats()
    throws SAXException{
        outputParentStart("executionStats");
        output("executionDate",getNow());
        output("reportVersion",utilityVersion);

        String theUser = cmdLineArgs.getUserName();
        // The executing user is written only when set and non-empty.
        if(theUser != null && !(theUser.equals(""))){
        	output("toolExecutedBy",theUser);
        }
        outputParentEnd("executionStats");    	
    }
    void generateSAXEventsforSummary(float disksizeTotalForAllContentFiles )
    throws SAXException{
        outputParentStart("summary");
        // Must run after all masters are written, since both values are accumulated while writing
        // them.
        output("no_of_duplicate_primary_files", noOfDuplicatePrimaryFiles);
        output("disk_size_for_all_duplicate_primary_content_files", disksizeTotalForAllContentFiles);  
        outputParentEnd("summary");    	

    }
    /**
     * Generic method to convert float to "KB" String
     * 
     * @param tag
     * @param value
     * @throws SAXException
     */
    void output(String tag, float value)
    throws SAXException
    {
        // A new formatter per call with no fraction digits rounds to a whole number using
        // DecimalFormat's default half-even mode: 12.5 gives 12 KB and 13.5 gives 14 KB. The
        // default locale's grouping applies, so 1536.6 gives 1,537 KB in an English locale.
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(0);
        formatter.setMinimumFractionDigits(0);
        formatter.setDecimalSeparatorAlwaysShown(false);

        String fileSize1= formatter.format(value)+" KB";

        output(tag, fileSize1);   	
    }    


}
