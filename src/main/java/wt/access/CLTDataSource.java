/*
 * Reads security label updates from the first sheet of a spreadsheet and supplies them one row at
 * a time as an SLUpdateDataSource. The constructor loads the localized label names and value maps
 * before it opens and checks the sheet, because the header checks and row translation both read
 * those maps. getNextSLUpdateRow reports and skips rows that fail or are ignored, and it skips
 * blank rows. It updates the shared counters as it goes and returns the next usable row, or null
 * once the sheet is exhausted. Label columns are matched by their localized headings, and the
 * cells are translated to stored label names and values.
 */
package wt.access;

import com.ptc.windchill.ixb.importer.ImportSourceFactory;
import com.ptc.windchill.ixb.importer.ImportSourceFormat;
import com.ptc.windchill.ixb.importer.xls.ListXlsSheetParser;
import com.ptc.windchill.ixb.importer.xls.XlsSheet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;

import wt.access.configuration.SecurityLabelsHelper;
import wt.fc.ObjectIdentifier;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.vc.Iterated;

class CLTDataSource extends SLUpdateDataSource {

    /**
     * Destination for per-row status records, supplied by the caller.
     */
    private UpdateSLsReportLogger REPORT_LOGGER = null;
    /**
     * Shared with the caller and incremented for each row read, failed or ignored.
     */
    private SLUpdateResultCounts totalResultsCounter = null;

    /**
     * Maps each label's localized column heading to its stored label name.
     */
    Map<String, String> localizedSLNames = null;
    /**
     * Maps a stored label name to its own map from localized value to stored value; custom labels
     * keep the incoming text and are not looked up here.
     */
    Map<String, Map<String, String>> slNameToLocalizedValues = null;
    /**
     * A cell equal to this marker leaves that label out of the row's map, which means no change
     * for that label.
     */
    String noChangeValue = null;

    private String spreadSheetFileName = null;
    /**
     * Created once in the constructor and advanced by getNextSLUpdateRow; each row maps a column
     * heading to its cell text.
     */
    private Iterator<Map<String, String>> spreadsheetRowIterator = null;

    CLTDataSource(String spreadSheetFileName, String noChangeValue, UpdateSLsReportLogger report_logger,
            SLUpdateResultCounts totalResultsCounter) throws WTInvalidParameterException, WTException {
        this.noChangeValue = noChangeValue;
        this.REPORT_LOGGER = report_logger;
        this.totalResultsCounter = totalResultsCounter;

        this.spreadSheetFileName = spreadSheetFileName;
        localizedSLNames = UpdateSecurityLabelsHelper.setLocalizedSLNames();
        slNameToLocalizedValues = UpdateSecurityLabelsHelper.setSLNameToLocalizedValuesMap();

        // Must come after the two maps are set, since the header check reads localizedSLNames.
        spreadsheetRowIterator = getSpreadsheetRowIterator();

    }

    @Override
    protected SLUpdateChunk newSLUpdateChunk(boolean useNaturalOrder) {
        // Chunks for this source are CLTUpdateChunk instances, and the ordering flag is passed
        // through to them.
        return new CLTUpdateChunk(useNaturalOrder);
    }

    @Override
    protected SLUpdateRow getNextSLUpdateRow() throws WTException {
        SLUpdateRow nextRow = null;
        while (spreadsheetRowIterator.hasNext() && nextRow == null) {
            totalResultsCounter.incrementDataSourceCount(1);
            Map<String, String> row = spreadsheetRowIterator.next();
            String oidStr = row.get("Object Identifier");
            ObjectIdentifier oid = null;
            Map<String, String> labelsMap = null;

            // Map the row's security label columns to their stored names and values
            try {
                labelsMap = getSecurityLabelsMap(row);
            } catch (Throwable t) {
                // Label translation errors, such as an unknown value, fail the row before its
                // identifier is checked, and the report shows the exception's message.
                totalResultsCounter.incrementFailureCount(1);
                AttributeList aListError = new AttributeList();
                aListError.add(new Attribute("Status", "Failure"));
                aListError.add(new Attribute("Message", t.getLocalizedMessage()));
                aListError.add(new Attribute("Object Identifier", oidStr));
                REPORT_LOGGER.error(aListError);
                continue;
            }

            if (oidStr != null && !oidStr.trim().isEmpty()) {

                // Check for valid OID
                try {
                    oid = ObjectIdentifier.newObjectIdentifier(oidStr);
                } catch (Throwable t) {
                    totalResultsCounter.incrementFailureCount(1);
                    AttributeList aListError = new AttributeList();
                    aListError.add(new Attribute("Status", "Failure"));
                    aListError.add(new Attribute("Message", "The specified Object Identifier is invalid."));
                    aListError.add(new Attribute("Object Identifier", oidStr));
                    REPORT_LOGGER.error(aListError);
                    continue;
                }

                Class<?> nextClass = null;
                try {
                    // The class must load and implement SecurityLabeled; other classes are counted
                    // as ignored, with a report line only when trace is enabled.
                    nextClass = Class.forName(oid.getClassname());
                    if (!SecurityLabeled.class.isAssignableFrom(nextClass)) {
                        // Ignore this object as it can't be security labeled
                        totalResultsCounter.incrementIgnoredCount(1);
                        if (REPORT_LOGGER.isTraceEnabled()) {
                            AttributeList aListTrace = new AttributeList(1);
                            aListTrace.add(new Attribute("Status", "Ignored"));
                            aListTrace.add(new Attribute("Message", "The object cannot have security labels applied."));
                            aListTrace.add(new Attribute("Object Identifier", oid));
                            REPORT_LOGGER.error(aListTrace);
                        }
                        continue;
                    }
                } catch (ClassNotFoundException t) {
                    // An identifier whose class does not load is reported with the same message as
                    // one that does not parse.
                    totalResultsCounter.incrementFailureCount(1);
                    AttributeList aListError = new AttributeList();
                    aListError.add(new Attribute("Status", "Failure"));
                    aListError.add(new Attribute("Message", "The specified Object Identifier is invalid."));
                    aListError.add(new Attribute("Object Identifier", oid));
                    REPORT_LOGGER.error(aListError);
                    continue;
                }
                // The row records whether the object is an Iterated type along with its identifier
                // and translated labels.
                boolean isIteration = Iterated.class.isAssignableFrom(nextClass);
                nextRow = new SLUpdateRow(oid, isIteration, labelsMap);
            } else {
                // labelsMap cannot be null here, because a failed translation skips the row with
                // continue.
                if (!labelsMap.isEmpty()) {
                    // Labels were given but no OID
                    totalResultsCounter.incrementFailureCount(1);
                    AttributeList aListError = new AttributeList();
                    aListError.add(new Attribute("Status", "Failure"));
                    aListError.add(new Attribute("Message", "Missing Object Identifier information."));
                    REPORT_LOGGER.error(aListError);
                }
            }

        }
        return nextRow;
    }

    @Override
    protected boolean validateRow(SLUpdateRow row, boolean principalHasManageAdmin) throws WTException {
        // Accepts every row; this source does its checks while reading rows in getNextSLUpdateRow.
        return true;
    }

    /**
     * Builds a map from stored label name to stored value for one row, skipping labels whose cell
     * is absent or equals the no-change marker. Custom labels keep the cell text, and other labels
     * must find the text in that label's localized value map or a TARGET_SL_INVALID exception
     * names the column and value. Example: with noChangeValue "x", a cell "x" adds nothing, while
     * a recognized localized value adds its stored name with its stored value.
     */
    private Map<String, String> getSecurityLabelsMap(Map<String, String> inLabelsMap) throws WTException {
        Map<String, String> labelsMap = new HashMap<>();
        String nextStoredValue = "";

        for (String slName : localizedSLNames.keySet()) {
            String nextStoredName = localizedSLNames.get(slName);
            String nextIncomingValue = inLabelsMap.get(slName);
            if (nextIncomingValue != null && !nextIncomingValue.equals(noChangeValue)) {
                if (SecurityLabelsHelper.isCustomLabel(nextStoredName)) {
                    labelsMap.put(nextStoredName, nextIncomingValue);
                } else {
                    // Relies on every non-custom stored name having a value map.
                    Map<String, String> slValuesMap = slNameToLocalizedValues.get(nextStoredName);
                    if (slValuesMap.containsKey(nextIncomingValue)) {
                        nextStoredValue = slValuesMap.get(inLabelsMap.get(slName));
                        labelsMap.put(nextStoredName, nextStoredValue);
                    } else {
                        throw new WTException(RESOURCE, "TARGET_SL_INVALID", new Object[] { slName, nextIncomingValue });
                    }
                }
            }
        }

        return labelsMap;
    }

    /**
     * Picks the format from the file extension, ignoring case; ".xlsx" does not end with ".xls",
     * so the two branches never overlap. It then opens the file, parses the header of the first
     * sheet and rejects a file with no Object Identifier column, with no known label column or
     * with duplicate columns.
     */
    private Iterator<Map<String, String>> getSpreadsheetRowIterator() throws WTException {
        ListXlsSheetParser sheetParser = null;
        ImportSourceFormat importSourceFormat = null;
        if (spreadSheetFileName.toLowerCase().endsWith(".xls")) {
            importSourceFormat = ImportSourceFormat.XLS;
        } else if (spreadSheetFileName.toLowerCase().endsWith(".xlsx")) {
            importSourceFormat = ImportSourceFormat.XLSX;
        } else {
            throw new WTException("Error: Invalid input file type: " + spreadSheetFileName);
        }
        try {
            List<?> sheets = ImportSourceFactory.getInstance()
                    .newImportSource(importSourceFormat, new FileInputStream(spreadSheetFileName)).getSheets();
            // Only the first sheet is read.
            XlsSheet xlsSheet = (XlsSheet) sheets.get(0);
            sheetParser = new ListXlsSheetParser(xlsSheet, 0);
        } catch (FileNotFoundException e) {
            // A missing file gets its own message key, and every other failure while opening or
            // reading the sheet is wrapped under INPUT_FILE_CANNOT_BE_PROCESSED.
            MS_LOGGER.error("Input file not found: " + spreadSheetFileName);
            throw new WTException(e, RESOURCE, "INPUT_FILE_NOT_FOUND", new Object[] { spreadSheetFileName }, null);
        } catch (Throwable t) {
            MS_LOGGER.error("Input file cannot be processed. Error details: " + t.getLocalizedMessage(), t.getCause());
            // The cause's message is reported when there is one, otherwise the throwable's own
            // message.
            throw new WTException(t, RESOURCE, "INPUT_FILE_CANNOT_BE_PROCESSED",
                    new Object[] { (t.getCause() != null ? t.getCause() : t).getMessage() });
        }

        List<String> header = sheetParser.parseHeader();
        if (!header.contains("Object Identifier")) {
            MS_LOGGER.error("Input file does not contain an Object Identifier column.");
            throw new WTException(RESOURCE, "NO_OID_COLUMN_IN_INPUT_FILE", (Object[]) null);
        }

        // One recognized label column is enough to accept the file.
        boolean hasSLValues = false;
        for (String slName : localizedSLNames.keySet()) {
            if (header.contains(slName)) {
                hasSLValues = true;
                break;
            }
        }

        if (!hasSLValues) {
            MS_LOGGER.error("Input file does not contain any valid security label columns.");
            throw new WTException(RESOURCE, "NO_SL_COLUMNS_IN_INPUT_FILE", (Object[]) null);
        }

        if (UpdateSecurityLabelsHelper.headerHasDuplicates(header, localizedSLNames)) {
            MS_LOGGER.error("Input file contains duplicate columns.");
            throw new WTException(RESOURCE, "DUPLICATE_COLUMNS_IN_INPUT_FILE", (Object[]) null);
        }

        // Rows are parsed only after every header check passes, so a rejected file yields no rows.
        return sheetParser.parseSheet();
    }

}
