package wt.ixb.pdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * This class supports creating the associated classes needed to
 * export objects to Pdx from Windchill.
 */

public class PDXExportHelper {

    /**
     * Property keys are read once in the static initializer below; changing the properties after
     * class load has no effect.
     */
    public static final String AGILE_COMPATIBLE = "pdx.AgileCompatible";
    public static final String XSL_FILE_PATH_KEY = "pdx.export.xslFilePath";
    public static final String DTD_FILE_PATH_KEY = "pdx.export.dtdFilePath";

    public static final String PDX_DIR = "pdx";

    //
    // The wcxml2pdx.xsl and wcxml2pdx_agile.xsl files reside in the PDX_DIR.
    //

    public static final String STANDARD_XSL = "wcxml2pdx.xsl";
    public static final String AGILE_XSL = "wcxml2pdx_agile.xsl";
    public static final String STANDARD_PDX_FILE_NAME = "pdx.xml";
    /**
     * Both modes currently write the same file name, so only the XSL and DTD differ between them.
     */
    public static final String AGILE_PDX_FILE_NAME = "pdx.xml";

    /**
     * Wraps the DTD file text into an internal DTD subset so the PDX output carries its own
     * declarations.
     */
    private static String DTD_HEAD = "<!DOCTYPE ProductDataeXchangePackage [ \n ";
    private static String DTD_TAIL = "]> \n";

    /**
     * Defaults to Agile mode when the property is absent; it also picks the default XSL and DTD
     * below, so it must be read first.
     */
    private static boolean AgileCompatible = true;
    private static String xslFilePath;
    public static String DTD_FILE_PATH;
    public static boolean DEBUG = false;

    static {
        try {
            AgileCompatible =  IxbHndHelper.getIxbProperty(AGILE_COMPATIBLE,
                                                                 AgileCompatible);

            DEBUG = IxbHndHelper.getIxbProperty("pdx.debug.enable",
                                                      false);
            // The chosen XSL depends on AgileCompatible, so this has to follow the read of that
            // property.
            xslFilePath = IxbHndHelper.getSetupFileName(XSL_FILE_PATH_KEY,
                                                             PDX_DIR + File.separator +
                                                             (AgileCompatible ? AGILE_XSL : STANDARD_XSL));

            DTD_FILE_PATH = IxbHndHelper.getSetupFileName(DTD_FILE_PATH_KEY,
                                                             PDX_DIR + File.separator +
                                                               "dtds" + File.separator +
                                                             (AgileCompatible ?
                                                              "Agile_07.dtd" : "IPC_2571.dtd"));
         } catch (Throwable t) {
            t.printStackTrace(System.out);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Exports the objects in the supplied export package to the specified input
     * directory, transforms the result to PDX format and creates a zip of it.
     *
     * @param container Container reference used by the exporter.
     * @param ep Prepared export package.
     * @param exportInputDir Input directory for objects to be transformed.
     * @param localZipDir Directory of the zip to create.
     * @param localZipFileName Name of the zip to create.
     * @exception WTException Export failed.
     */
    public static void doExportToPDX(WTContainerRef container, ExportPackageForPDX ep,
                                     String exportInputDir,File localZipDir,String localZipFileName )
           throws WTException {
        // Called for its side effect only; the returned directory is ignored.
        StandardIXBService.getSaveDirectoryOnServer();
        PDXExportHandler handler = new PDXExportHandler(ep, exportInputDir);
        Exporter exporter = IxbHelper.newExporter(handler, container,
                                              IxbHelper.STANDARD_DTD, (IxbElement) null);
        // Each object is exported through the handler first; the XSL transform and zip below run
        // only after all of them are written.
        for (Persistable tmp : (Iterable<Persistable>) ep.getObjects()) {
            PP("Exporting :" + IxbHndHelper.getDisplayIdentityForIxb(tmp));
            exporter.doExport(tmp);
        }

        PP("Transforming to PDX format...");
        PP("Using XSL file: " + xslFilePath);
        String pdxFileName = AgileCompatible ? AGILE_PDX_FILE_NAME : STANDARD_PDX_FILE_NAME;
        // The transform runs over the files the handler wrote into exportInputDir, so it must come
        // after the export loop and before the zip.
        handler.transformToPDXFormat(xslFilePath,pdxFileName);
        //from the exportInputDir create the zip.
        PP("Creating zip...");
        handler.createZip(localZipDir,localZipFileName);
    }

    /**
     * Exports the objects in the supplied export package to the specified input
     * directory, transforms the result to PDX format and creates a zip of it.
     *
     * Using exchange container
     *
     * @param ep Prepared export package.
     * @param exportInputDir Input directory for objects to be transformed.
     * @param localZipDir Directory of the zip to create.
     * @param localZipFileName Name of the zip to create.
     * @exception WTException Export failed.
     */
    public static void doExportToPDX(ExportPackageForPDX ep, String exportInputDir,
                                     File localZipDir,String localZipFileName )
           throws WTException {
	// Exchange container is the default
        doExportToPDX(WTContainerHelper.service.getExchangeRef (), ep, exportInputDir, localZipDir, localZipFileName);
    }

    /**
     * Get the DTD from the file at DTD_FILE_PATH, wrapped in a DOCTYPE
     * declaration. Returns an empty string if no path is set.
     *
     * @return DTD
     **/
    protected static String getDtdString() throws IOException {
        String dtd = "";
        // DTD_FILE_PATH is public and non-final, so it may have been set to null after init; then
        // an empty string is returned.
        if (DTD_FILE_PATH != null) {
            PP("Getting DTD from file: " + DTD_FILE_PATH);
            StringBuffer dtdBuffer = new StringBuffer(DTD_HEAD);
            // The reader is closed when done, and an IOException part way through the file propagates
            // to the caller.
            BufferedReader in = new BufferedReader(new FileReader(DTD_FILE_PATH));
            try {
                String line = null;
                while ((line = in.readLine()) != null) {
                    dtdBuffer.append(line);
                    dtdBuffer.append("\n");
                }
            } finally {
                in.close();
            }
            dtdBuffer.append(DTD_TAIL);
            dtd += dtdBuffer.toString();
        }
        return dtd;
    }

    protected static void PP(String msg) {
        if (DEBUG)
            System.out.println(msg);
    }


    /**
     *  Format a timestamp as per the PDX specs.
     *
     * @param timestamp Date supplied by caller.
     * @return String representing the formated timestamp required by PDX.
     **/
    public static String toPDXDateTimeFormat(Date timestamp){
       // The 'Z' pattern prints the offset as, say, +0530 with no colon; a new SimpleDateFormat
       // per call avoids sharing this non-thread-safe class.
       DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
       // The formatter uses the context time zone set on the calendar, so the printed text is in
       // that zone.
       Calendar cal = Calendar.getInstance(WTContext.getContext().getTimeZone());
       dateFormat.setTimeZone(cal.getTimeZone());
       cal.setTime(timestamp);
       return dateFormat.format(cal.getTime());
    }


    /**
     *  Format a timestamp specified a long value as per the PDX specs.
     *
     * @param timestamp long representing the timestamp supplied by caller.
     * @return String representing the formated timestamp required by PDX.
     **/
    public static String toPDXDateTimeFormat(long timestamp){
       // The value is epoch milliseconds, for example 0 is 1970-01-01T00:00:00 UTC.
       return toPDXDateTimeFormat(new Date(timestamp));
    }

}
