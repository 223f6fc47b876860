package wt.audit;

import com.ptc.core.query.report.client.generation.ReportGenerationHelper;
import com.ptc.core.query.report.client.generation.ReportOutputMetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministered;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ReflectionHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.qml.DomProcessor;
import wt.query.qml.QMLHelper;
import wt.query.qml.Util;
import wt.query.template.CompositeSAXSource;
import wt.query.template.DelegationXSLSpec;
import wt.query.template.ReportTemplate;
import wt.query.template.ReportTemplateHelper;
import wt.query.template.TableModelSAXSource;
import wt.query.template.XSLSpec;
import wt.queue.MethodArgument;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.StandardQueueService;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.xml.xslt.XMLSource;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.ObjectsAlreadyCheckedOutException;
import wt.vc.wip.WorkInProgressHelper;

/**
 * The AuditReportHelper is a static helper class for publishing and working with
 * Audit reports.
 */
public class AuditReportHelper {

    private static final String RESOURCE = "wt.audit.auditResource";

    private static final String CLASSNAME = AuditReportHelper.class.getName();

    /** base resources */
    private static final String FC_RESOURCE = "wt.fc.fcResource";

    /**
     * param for report time period configuration
     */
    public static final String PARAMETER_TIME_PERIOD = "timePeriod";

    /**
     * param for report start date the time period configuration
     */
    public static final String PARAMETER_START_DATE = "startDate";

    /**
     * param for report end date the time period configuration
     */
    public static final String PARAMETER_END_DATE = "endDate";

    /**
     * param for organization id
     */
    public static final String PARAMETER_ORG_ID = "orgId";

    /**
     * param for object id
     */
    public static final String PARAMETER_OBJECT_ID = "objectId";

    /**
     * param for context id
     */
    public static final String PARAMETER_CONTEXT_ID = "contextId";

    public static final String PARAMETER_MASTER_ID = "MasterId";

    public static final String PARAMETER_BRANCH_ID = "BranchId";

    /**
     * param for user id
     */
    public static final String PARAMETER_USER_ID = "userId";

    /**
     * param for object id to include all versions or not
     */
    public static final String PARAMETER_ALL_VERSIONS = "allVersions";

    /**
     * param to specify additional livedata in report query
     */
    public static final String PARAMETER_LIVEDATA_TYPE = "livedataType";

    /**
     * param to specify additional livedata in report query
     */
    public static final String PARAMETER_LIVEDATA_COLUMNS = "livedataColumns";

    /**
     * Date Format for timestamp parameters to the schedule report
     */
    private static final String PARAMETER_TIMESTAMP_FORMAT = "yyyy:MM:dd:HH:mm:ss";

    /** Report Frequency Constants **/
    /**
     * Report Schedule Frequency of none (not scheduled)
     */
    public static final int SCHEDULE_NO_SCHEDULE = 0;

    /**
     * Report Schedule Frequency of Weekly
     */
    public static final int SCHEDULE_WEEKLY = 1;

    /**
     * Report Schedule Frequency of Monthly
     */
    public static final int SCHEDULE_MONTHLY = 2;

    /**
     * Report Schedule Frequency of One Time (not scheduled)
     */
    public static final int SCHEDULE_ONE_TIME = 3;

    /**
     * Report Schedule Frequency of Daily
     */
    public static final int SCHEDULE_DAILY = 4;

    /**
     * The qml.xsl file for HTML format
     */
    public static final String HTML_XSL_URL = "templates/reports/auditReportHtmlFormat.xsl";

    /**
     * path for qml DOCTYPE
     */
    private static final String QML_DOCTYPE = "/wt/query/qml/qml.dtd";

    /**
     * Standard Report Property for QML
     */
    public static final String STANDARD_REPORT = "Standard Audit Report";

    /**
     * Part Report Property for QML
     */
    public static final String WTPART_REPORT = "Part Audit Report";

    /**
     * Document Report Property for QML
     */
    public static final String WTDOC_REPORT = "Document Audit Report";

    /**
     * CAD Document Report Property for QML
     */
    public static final String EPMDOC_REPORT = "CAD Document Audit Report";

    /**
     * The file name of the standard Audit Report file that is called from the
     * create window.
     */
    public static final String STANDARD_REPORT_FILE = "StandardAuditReport.xml";

    /**
     * The file name of the WTPart Audit Report file that is called from the
     * create window.
     */
    public static final String WTPART_REPORT_FILE = "WTPartAuditReport.xml";

    /**
     * The file name of the WTDocument Audit Report file that is called from the
     * create window.
     */
    public static final String WTDOC_REPORT_FILE = "WTDocumentAuditReport.xml";

    /**
     * The file name of the EPMDocument Audit Report file that is called from the
     * create window.
     */
    public static final String EPMDOC_REPORT_FILE = "EPMDocumentAuditReport.xml";

    /** The the file location for the standard report **/
    public static final String AUDIT_REPORT_LOCATION = "/Reports/Audit";

    /** The location of the folder where report templates are stored **/
    public static final String AUDIT_REPORT_FILE_LOCATION = "/loadFiles/reports/auditReports/";

    /** The location of the user created audit reports **/
    public static final String USER_REPORT_LOCATION;

    /** The location of the scheduled reports **/
    public static final String SCHEDULED_REPORT_FOLDER;

    /** The location of the page for QML input. **/
    public static final String INPUT_PAGE_LOCATION = "";

    /**
     * @param map of request parameters
     * @return the processed parameter map
     * @throws WTException
     */
    public static HashMap<String, String> processParameters(HashMap<String, String> map) throws WTException {
        try {
            // clean up values
            for (Iterator<String> keyIterator = map.keySet().iterator(); keyIterator.hasNext();) {
                String key = keyIterator.next();
                // Blank values are removed first so that the null checks below can treat a key
                // with only spaces as absent. The value must not be null or trim throws.
                if (((String) map.get(key)).trim().equals("")) {
                    // Removing through the iterator avoids ConcurrentModificationException on the
                    // HashMap.
                    keyIterator.remove();
                }
            }

            // determine object id reference for object, document, or part
            if (map.get(PARAMETER_OBJECT_ID) != null) {
                String oidReference = ((String) map.get(PARAMETER_OBJECT_ID)).trim();
                // The object id is first stored in its base oid form. Under
                // OBJECT_VERSION_ITERATION it may then be replaced with a master id (all versions)
                // or a branch id (all iterations of this version), so the report can match more
                // than one row.
                map.put(PARAMETER_OBJECT_ID, getObjectIdentifier(oidReference).idAsString());
                if (OBJECT_VERSION_ITERATION) {
                    Persistable persistable = new ReferenceFactory().getReference(oidReference).getObject();
                    // allVersions only has effect for Versioned objects. Other Iterated objects
                    // always fall back to the branch id, and any other object keeps the plain
                    // object id.
                    if (persistable instanceof Versioned && "true".equals(map.get(PARAMETER_ALL_VERSIONS))) {
                        map.put(PARAMETER_MASTER_ID,
                                ((ObjectIdentifier) ((Versioned) persistable).getMasterReference().getKey()).idAsString());
                        map.remove(PARAMETER_OBJECT_ID);
                    } else if (persistable instanceof Iterated) {
                        map.put(PARAMETER_BRANCH_ID, Long.toString(((Iterated) persistable).getBranchIdentifier()));
                        map.remove(PARAMETER_OBJECT_ID);
                    }
                }
            }

            // determine object id references for organization, context, and user
            if (map.get(PARAMETER_ORG_ID) != null) {
                map.put(PARAMETER_ORG_ID, getObjectIdentifier(((String) map.get(PARAMETER_ORG_ID)).trim()).idAsString());
            }
            if (map.get(PARAMETER_CONTEXT_ID) != null) {
                map.put(PARAMETER_CONTEXT_ID, getObjectIdentifier(((String) map.get(PARAMETER_CONTEXT_ID)).trim())
                        .idAsString());
            }
            if (map.get(PARAMETER_USER_ID) != null) {
                map.put(PARAMETER_USER_ID, getObjectIdentifier(((String) map.get(PARAMETER_USER_ID)).trim()).idAsString());
            }

        } catch (Exception e) {
            logger.error("Failed to process request parameters : " + e.getMessage(), e);
            throw new WTException(e);
        }

        // Determine report type based on select object type
        String reportFileName = STANDARD_REPORT;
        // Report types other than WTPart, WTDocument and EPMDocument, or ADDITIONAL_ATTRIBUTES
        // being off, keep the standard report.
        if (ADDITIONAL_ATTRIBUTES) {
            if (map.get(PARAMETER_LIVEDATA_TYPE) != null) {
                String liveDataType = ((String) map.get(PARAMETER_LIVEDATA_TYPE)).trim();
                if (!liveDataType.equals("")) {
                    if (liveDataType.equals("WTPart")) {
                        reportFileName = WTPART_REPORT;
                    }
                    if (liveDataType.equals("WTDocument")) {
                        reportFileName = WTDOC_REPORT;
                    }
                    if (liveDataType.equals("EPMDocument")) {
                        reportFileName = EPMDOC_REPORT;
                    }
                }
            }
        }
        // "audit_report" holds the report name constant, which _getAuditReportTemplate then maps
        // to a template file.
        map.put("audit_report", reportFileName);

        // determine out format (HTML or delegate)
        if (map.get("delegateName") == null) {
            map.put("delegateName", "HTML");
        }

        return map;
    }

    /**
     * Constructs the QML file from the columns the user has selected to report on.
     * 
     * @param qmlStr The QML string the is the base report query that will be added to.
     * @param columnList The list of colums that the user has selected.
     * @param argLiveData LiveData used to construct the report query (Part, Document, etc)
     * @return The constructed QML as a String
     * @throws WTException
     */
    public static String constructQML(String qmlStr, String columnList, String argLiveData) throws WTException {
        // Returns the unchanged QML if any argument is null. _generateReport passes the result
        // straight to setXml.
        if (columnList == null || qmlStr == null || argLiveData == null)
            return qmlStr;

        DomProcessor processor = new DomProcessor();
        StringWriter writer = new StringWriter();
        StringTokenizer st = new StringTokenizer(columnList, ",");
        Element selectElem = null;
        try {
            processor.parse(new InputSource(new StringReader(qmlStr)));
            Document document = processor.getDocument();

            // locate the "select" element of the QML
            Node node = document.getDocumentElement().getParentNode();
            selectElem = Util.findFirstElement(node, "select");

            while (st.hasMoreTokens()) {
                String aColumnStr = st.nextToken();
                String[] subStrings = (aColumnStr.split(":"));
                // Each comma-separated column must be exactly "TYPE:heading:property:type:group",
                // which is five parts. Empty parts are kept because String.split drops only
                // trailing empty parts when they come last. A column with a different part count
                // is logged and skipped rather than failing the whole report.
                if (subStrings.length == 5) {
                    Element element = createElement(document, subStrings, argLiveData);
                    if (element != null)
                        selectElem.appendChild(element);
                } else {
                    logger.error("QML column not in a valid format!");
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The output carries the QML DTD in its doctype, so a later parse can validate it.
            transformer.setOutputProperty("doctype-system", QML_DOCTYPE);
            transformer.transform(new DOMSource(node), new StreamResult(writer));

            return writer.toString();
        } catch (Exception e) {
            logger.error("QML construction failed :" + e.getMessage(), e);
            throw new WTException(e);
        }
    }

    /**
     * Gets any auxiliary parameters from the ReportTemplate specified.
     * 
     * @param oid The ObjectIdentifier of the AuditTemplateSpec to retrieve and query for.
     * @return The auxiliary parameters found, if any.
     * @throws WTException
     */
    public static HashMap getAuxilliaryParameters(ObjectIdentifier oid) throws WTException {
        HashMap params = new HashMap();
        try {
            // The spec's QML is copied into a new, unsaved ReportTemplate so the QML helpers can
            // read it.
            AuditReportSpec auditTemplate = (AuditReportSpec) ObjectReference.newObjectReference(oid).getObject();

            ReportTemplate reportTemplate = ReportTemplate.newReportTemplate();
            reportTemplate.setName(auditTemplate.getName());
            reportTemplate.setXml(auditTemplate.getXml());
            params = getAuxilliaryParameters(reportTemplate);
        } catch (Exception e) {
            logger.error("Failed to get QML auxillary parameters :" + e.getMessage(), e);
            throw new WTException(e);
        }
        return params;
    }

    /**
     * Gets any auxiliary parameters from the ReportTemplate specified.
     * 
     * @param reportTemplate The ReportTemplate to query for.
     * @return The auxiliary parameters found, if any.
     * @throws WTException
     */
    public static HashMap getAuxilliaryParameters(ReportTemplate reportTemplate) throws WTException {
        HashMap params = new HashMap();
        try {
            DomProcessor processor = new DomProcessor();
            processor.parse(new InputSource(new StringReader(reportTemplate.getXml())));
            params = (HashMap) QMLHelper.getAuxilliaryParameters(processor.getDocument());
        } catch (WTException e) {
            logger.error("Failed to process DOM to get QML auxillary parameters :" + e.getMessage(), e);
            throw new WTException(e);
        }
        return params;
    }

    /**
     * This method adds the given parameters to the QML string.
     * 
     * @param qmlString The QMLString to add the parameters to.
     * @param parameters The parameters to be added.
     * @return The new QML string containing the parameters added.
     */
    public static String setQmlParameters(String qmlString, HashMap parameters) throws WTException {
        try {
            DomProcessor processor = new DomProcessor();
            processor.parse(new InputSource(new StringReader(qmlString)));
            Document document = processor.getDocument();

            Iterator keySetIterator = parameters.keySet().iterator();
            while (keySetIterator.hasNext()) {
                String key = (String) keySetIterator.next();
                QMLHelper.setParameter(document, key, (String) parameters.get(key), false, null);
            }

            StringWriter sw = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("doctype-system", QML_DOCTYPE);
            // getFirstChild().getParentNode() is the document itself, so the whole document is
            // written out.
            transformer.transform(new DOMSource(document.getFirstChild().getParentNode()), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            logger.error("Error setting QML parameters" + e.getMessage(), e);
            throw new WTException(e);
        }
    }

    private static XMLSource generateReportXML(ReportTemplate reportTemplate, Hashtable params, Locale locale, Integer maxResults)
            throws WTException {

        return _generateReportXML(reportTemplate, params, locale, maxResults);
    }

    /**
     * Generates XMLSource object of the results.
     * 
     * @param reportTemplate The ReportTemplate
     * @param params The report parameters
     * @param locale The Locale to use
     * @return XMLSource Object of the results
     * @throws WTException
     */
    private static XMLSource _generateReportXML(ReportTemplate reportTemplate, Hashtable params, Locale locale, Integer maxResults)
            throws WTException {
        XMLSource result = null;
        try {
            Hashtable map = buildParameterMap(reportTemplate, params);
            result = ReportGenerationHelper.generateReportOutput(reportTemplate, reportTemplate.getXml(), map, locale, maxResults);

        } catch (Exception e) {
            logger.error("Failed to generate Audit Report XML: " + e.getMessage(), e);
            throw new WTException(e);
        }
        return result;
    }

    public static void generateReport(ReportTemplate reportTemplate, Hashtable params, Locale locale, java.io.Writer writer,
            Integer maxResults) throws WTException {

        _generateReport(reportTemplate, params, locale, writer, maxResults);
    }

    /**
     * Generates the report and writes it to the given writer.
     * 
     * @param reportTemplate The ReportTemplate
     * @param params The report parameters
     * @param locale The Locale to use
     * @param maxResults Maximum number of objects to return
     * @throws WTException
     */
    protected static void
            _generateReport(ReportTemplate reportTemplate, Hashtable params, Locale locale, java.io.Writer writer, Integer maxResults)
                    throws WTException {
        try {
            String delegate = (String) params.get("delegateName");
            if (delegate == null)
                delegate = "HTML";

            // Get the XSL sheet
            XSLSpec xslSpec = getXSLSpec(delegate);

            // Get the column list for LiveData specified
            String cols = (String) params.get("livedataColumns");
            String livedata = (String) params.get("livedataType");

            // Extra LiveData columns are added to a copy of the QML inside the template object the
            // caller passed in, which changes that object.
            if (livedata != null && !livedata.equals("")) {
                String qml = reportTemplate.getXml();
                qml = constructQML(qml, cols, livedata);
                reportTemplate.setXml(qml);
            }

            // Anonymous classes can only capture effectively final locals, so the writer is copied
            // into a final variable.
            final Writer writerHack = writer;
            ReportOutputMetaData outputMetaData = new ReportOutputMetaData() {
                public void setContentType(String aContentType) throws WTException {
                }

                public void setContentLength(String aContentLength) throws WTException {
                }

                public Writer getWriter(Charset encoding) throws WTException {
                    return writerHack;
                }
            };

            // The output goes to writerHack through getWriter, so the content type and length
            // callbacks have nothing to do.
            ReportGenerationHelper.generate(generateReportXML(reportTemplate, params, locale, maxResults), xslSpec, null, locale,
                    (String) null, outputMetaData);

        } catch (Exception e) {
            logger.error("failed to generate Audit Report", e);
            throw new WTException(e);
        }
    }

    /**
     * Used as the target method that gets called by the scheduler to generate a scheduled report.
     * 
     * @param specReference The reference to the AuditReportSpec
     * @param format The format in which to display the report
     * @throws WTException
     */

    public static void generateScheduleReport(ObjectIdentifier specReference, String format) throws WTException {

        _generateScheduleReport(specReference, format);
    }

    protected static void _generateScheduleReport(ObjectIdentifier specReference, String format) throws WTException {

        // get Spec of report from schedule item
        FileOutputStream fos = null;
        File directory = null;
        File reportFile = null;
        try {
            AuditReportSpec spec = (AuditReportSpec) PersistenceHelper.manager.refresh(specReference);
            ReportTemplate template = ReportTemplate.newReportTemplate();
            template.setName(spec.getName());
            template.setXml(spec.getXml());
            // The service is called by reflection and must return a File. Its directory and the
            // report file are deleted afterward in finally.
            directory = (File) ReflectionHelper.dynamicInvoke("wt.ixb.clientAccess.StandardIXBService", "getSaveDirectoryOnServer",
                    null, null);
            // The file name is the last part of the spec name plus the lower-cased format, for example
            // "Weekly.pdf" for the format "PDF".
            reportFile = new File(directory, new File(template.getName()).getName() + "." + format.toLowerCase());
            fos = new FileOutputStream(reportFile);

            DelegationXSLSpec xslSpec = new DelegationXSLSpec(format);

            ReportOutputMetaData outputMetaData = new ReportOutputMetaData() {
                public void setContentType(String aContentType) throws WTException {
                }

                public void setContentLength(String aContentLength) throws WTException {
                }
            };

            // The saved QML already holds its parameter values, so the parameter map is built from
            // the template with no request parameters.
            Hashtable parameters = ReportTemplateHelper.buildParameterMap(ReportTemplateHelper.buildParameterTemplates(template
                    .getXMLSource()), null, true);
            ReportGenerationHelper.generate(generateReportXML(template, parameters, Locale.getDefault(), null), xslSpec, null,
                    Locale.getDefault(), fos, outputMetaData);

            WTDocument document = null;
            ObjectIdentifier id = spec.getDocumentObjRef() == null ? null : (ObjectIdentifier) spec.getDocumentObjRef().getKey();
            try {
                if (id != null) {
                    document = (WTDocument) PersistenceHelper.manager.refresh(id);
                }
            } catch (ObjectNoLongerExistsException ex) {
                logger.info("Document does not exist", ex);
            }
            // A document that still exists gets a new iteration with the new content. Otherwise a
            // new document is created in the scheduled report folder of the spec's container, and
            // the spec is pointed at it.
            if (document != null) { // save a new iteration
                document = iterateDocument(document, reportFile.getCanonicalPath(), "");
                spec.setDocumentObjRef(ObjectReference.newObjectReference(document));
                PersistenceHelper.manager.save(spec);
            } else { // create new document
                AdministrativeDomain domain = (AdministrativeDomain) spec.getDomainRef().getObject();
                WTContainerRef containerRef = domain.getContainerReference();
                document = (WTDocument) PersistenceHelper.manager.refresh(AuditHelper.service.createDocument(reportFile.getCanonicalPath(),
                        template.getName(), format.toLowerCase(), SCHEDULED_REPORT_FOLDER, containerRef));
                spec.setDocumentObjRef(ObjectReference.newObjectReference(document));
                PersistenceHelper.manager.save(spec);
            }
        } catch (ObjectNoLongerExistsException e) {
            logger.error("Audit Report Spec not found, failed to generate scheduled audit report: " + specReference);
            deleteReportSchedule(specReference);
        } catch (Exception e) {
            logger.error("Failed to generate Scheduled Audit Report : " + e.getMessage(), e);
            throw new WTException(e);
        } finally {
            // Cleanup of the file and directory runs only when the stream was opened. If setup
            // fails earlier, nothing is deleted.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
                if (reportFile != null)
                    reportFile.delete();
                if (directory != null)
                    directory.delete();
            }
        }
    }

    /**
     * Saves an AuditReportSpec with the name and QML specified.
     * 
     * @param reportName The name of the report.
     * @param reportDesc The description of the report
     * @param qml The qml for the report
     * @param containerRef If specified the container in which to save the AuditSpecTemplate, otherwise the user's exchange container
     *        will be used.
     * @return The AuditReportSpec persisted in the database.
     * @throws WTException
     */
    public static AuditReportSpec saveReport(String reportName, String reportDesc, String qml, WTContainerRef containerRef)
            throws WTException {
        return _saveReport(reportName, reportDesc, qml, containerRef);
    }

    /**
     * Saves an AuditReportSpec with the name and QML specified.
     * 
     * @param reportName The name of the report.
     * @param reportDesc The description of the report
     * @param qml The qml for the report
     * @param containerRef If specified the container in which to save the AuditSpecTemplate, otherwise the user's exchange container
     *        will be used.
     * @return AuditReportSpec persisted in the database.
     * @throws WTException
     */
    protected static AuditReportSpec _saveReport(String reportName, String reportDesc, String qml, WTContainerRef containerRef)
            throws WTException {
        try {
            // A null containerRef falls back to the exchange container, and the spec takes that
            // container's domain.
            if (containerRef == null)
                containerRef = WTContainerHelper.service.getExchangeRef();
            WTContainer container = containerRef.getReferencedContainer();
            AuditReportSpec reportSpec = AuditReportSpec.newAuditReportSpec();
            reportSpec.setName(reportName);
            reportSpec.setDescription(reportDesc);
            reportSpec.setXml(qml);
            reportSpec.setContainerReference(containerRef);
            reportSpec.setDomainRef(container.getDomainRef());
            reportSpec.setCreator(SessionHelper.manager.getPrincipalReference());

            return (AuditReportSpec) PersistenceHelper.manager.save(reportSpec);
        } catch (Exception e) {
            logger.error("audit report save failed : " + e.getMessage(), e);
            throw new WTException(e);
        }
    }

    /**
     * Saves the report QML based on the parameters in the Hashtable.
     * 
     * @param params The user request parameters
     * @param auxilliaryParams
     * @return AuditReportSpec that was created.
     * @throws WTException
     */
    public static AuditReportSpec saveReport(HashMap params, HashMap auxilliaryParams, WTContainerRef containerRef) throws WTException {

        String auxilliaryParamString;
        try {
            String qml = getAuditReportTemplate((String) params.get("audit_report")).getXml();
            qml = setQmlParameters(qml, params);
            auxilliaryParamString = setAuxilliaryParameters(qml, auxilliaryParams);
            String livedata = (String) params.get("livedataType");
            // A non-null livedataType always rebuilds the QML, including its empty form.
            // constructQML returns the QML unchanged when the column list is missing.
            if (livedata != null) {
                auxilliaryParamString = constructQML(auxilliaryParamString, (String) params.get(PARAMETER_LIVEDATA_COLUMNS),
                        (String) params.get(PARAMETER_LIVEDATA_TYPE));
            }

            return saveReport((String) params.get("reportName"), (String) params.get("reportDesc"), auxilliaryParamString,
                    containerRef);
        } catch (Exception e) {
            logger.error("Failed to save Audit Report ", e);
            throw new WTException(e);
        }
    }

    /**
     * Deletes an AuditReportSpec and its associated ScheduleItem.
     * 
     * @param specReference The report spec.
     * @throws WTException
     */
    public static boolean deleteReport(ObjectIdentifier specReference) throws WTException {
        return _deleteReport(specReference);
    }

    /**
     * Deletes an AuditReportSpec and its associated ScheduleItem.
     * 
     * @param specReference The report spec
     * @throws WTException
     */
    protected static boolean _deleteReport(ObjectIdentifier specReference) throws WTException {

        Transaction tx = new Transaction();
        try {
            // Removing the schedule item and deleting the spec happen in one transaction, so a
            // failure leaves both in place. Setting tx to null after commit stops the rollback in
            // finally.
            tx.start();
            // get schedule item
            AuditReportSpec spec = (AuditReportSpec) ObjectReference.newObjectReference(specReference).getObject();
            // A report that was never scheduled, or whose schedule was removed, has no schedule
            // reference, and that case is handled below.
            ScheduleItem scheduleItem = (spec.getScheduleItemObjRef() == null) ? null : (ScheduleItem) spec.getScheduleItemObjRef().getObject();
            if (scheduleItem != null)
                SchedulingHelper.service.removeItem(scheduleItem);
            PersistenceHelper.manager.delete(spec);
            tx.commit();
            tx = null;
        } catch (Exception e) {
            logger.error("failed to delete audit report:" + specReference, e);
            throw new WTException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return true;
    }

    /**
     * Create a Scheduler ScheduleItem for the given specified AuditReportSpec.
     * 
     * @param specReference The reference to the AuditReportSpec object.
     * @param format The write format for the scheduled report.
     * @param startDate The start date of the report schedule.
     * @param interval The interval of the schedule (Daily, Weekly, Monthly)
     * @throws WTException
     */
    public static boolean scheduleReport(ObjectIdentifier specReference, String format, Timestamp startDate, int interval)
            throws WTException {
        return _scheduleReport(specReference, format, startDate, interval);
    }

    /**
     * Create a Scheduler ScheduleItem for the given specified AuditReportSpec.
     * 
     * @param specReference The reference to the AuditReportSpec object.
     * @param format The write format for the scheduled report.
     * @param startDate The start date of the report schedule.
     * @param interval The interval of the schedule (Daily, Weekly, Monthly)
     * @throws WTException
     */
    protected static boolean _scheduleReport(ObjectIdentifier specReference, String format, Timestamp startDate, int interval)
            throws WTException {
        Transaction tx = new Transaction();
        try {
            tx.start();
            AuditReportSpec spec = (AuditReportSpec) ObjectReference.newObjectReference(specReference).getObject();
            // The schedule item and the spec's link to it are saved in the same transaction.
            ScheduleItem schedItem = addItemToQueue(AUDIT_REPORT_QUEUE_NAME, createScheduleItem(specReference, startDate, interval),
                    createScheduleItemArgs(specReference, format));
            spec.setScheduleItemObjRef(ObjectReference.newObjectReference(schedItem));
            PersistenceHelper.manager.save(spec);
            tx.commit();
            tx = null;
        } catch (Exception e) {
            logger.error("failed to schedule audit report", e);
            throw new WTException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return true;
    }

    /**
     * Delete the ScheduleItem associated with the AuditReportSpec specified.
     * 
     * @param specReference Reference to AuditReportSpec object
     * @return true
     * @throws WTException
     */
    public static boolean deleteReportSchedule(ObjectIdentifier specReference) throws WTException {

        return _deleteReportSchedule(specReference);
    }

    /**
     * Delete the ScheduleItem associated with the AuditReportSpec specified.
     * 
     * @param specReference Reference to AuditReportSpec object
     * @return true
     * @throws WTException
     */
    protected static boolean _deleteReportSchedule(ObjectIdentifier specReference) throws WTException {
        Transaction tx = new Transaction();
        try {
            ScheduleItem schedItem = null;
            AuditReportSpec spec = null;
            try {
                // These lookups run before tx.start. Only the removal and the spec update are
                // transactional.
                spec = (AuditReportSpec) PersistenceHelper.manager.refresh(specReference);
                schedItem = (spec.getScheduleItemObjRef() == null) ? null : (ScheduleItem) spec.getScheduleItemObjRef().getObject();
            } catch (ObjectNoLongerExistsException ex1) {
                // the report spec no longer exists, look up the schedule item by its name
                QuerySpec querySpec = new QuerySpec();
                int i = querySpec.appendClassList(ScheduleItem.class, true);
                SearchCondition sc = new SearchCondition(ScheduleItem.class, "itemName", "=", specReference.getStringValue());
                querySpec.appendWhere(sc, new int[] { i });
                QueryResult result = PersistenceServerHelper.manager.query(querySpec);
                // query does not return null when nothing matches; a report without a schedule
                // item leaves schedItem null.
                if (result != null && result.hasMoreElements()) {
                    schedItem = (ScheduleItem) ((Object[]) result.nextElement())[0];
                }
            }
            tx.start();
            if (schedItem != null) {
                SchedulingHelper.service.removeItem(schedItem);
                if (spec != null) {
                    spec.setScheduleItemObjRef(null);
                    PersistenceHelper.manager.save(spec);
                }
            }
            tx.commit();
            tx = null;
        } catch (Exception e) {
            logger.error("failed to remove schedule item for report : " + specReference, e);
            throw new WTException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return true;
    }

    /**
     * Query for audit report list.
     * 
     * @param containerRef
     * @return
     * @throws WTException
     */

    public static QueryResult queryAuditReport(WTContainerRef containerRef) throws WTException {
        return _queryAuditReport(containerRef);
    }

    /**
     * Queries for list of audit reports
     * 
     * @param containerRef The referenece to the container where reports are settings.
     * @return The query results.
     * @throws WTException
     */
    protected static QueryResult _queryAuditReport(WTContainerRef containerRef) throws WTException {
        try {
            ObjectIdentifier domainOid = (ObjectIdentifier) containerRef.getReferencedContainer().getDomainRef().getKey();

            QuerySpec querySpec = new QuerySpec();

            // The select order below fixes the column indexes that createAuditReportScheduleInfo
            // reads. Ids come in columns 0 to 3, then spec name (4), create stamp (5), creator
            // name (6), periodicity (7), measurement unit (8), start date (9) and document name
            // (10). Changing this order breaks that method.
            int auditIndex = querySpec.appendClassList(AuditReportSpec.class, false);
            int userIndex = querySpec.appendClassList(WTPrincipal.class, false);
            int scheduleItemIndex = querySpec.appendClassList(ScheduleItem.class, false);
            int documentIndex = querySpec.appendFrom(new ClassViewExpression(WTDocument.class));

            querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", auditIndex, false);
            querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", userIndex, false);
            querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", scheduleItemIndex, false);
            querySpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", documentIndex, false);

            querySpec.appendSelectAttribute("name", auditIndex, false);
            querySpec.appendSelectAttribute("thePersistInfo.createStamp", auditIndex, false);
            querySpec.appendSelectAttribute("name", userIndex, false);
            querySpec.appendSelectAttribute("periodicity", scheduleItemIndex, false);
            querySpec.appendSelectAttribute("measurementUnit", scheduleItemIndex, false);
            querySpec.appendSelectAttribute("startDate", scheduleItemIndex, false);
            querySpec.appendSelectAttribute("master>name", documentIndex, false);

            SearchCondition sc = new SearchCondition(new ClassAttribute(AuditReportSpec.class, "scheduleItemObjRef.key.id"), "=",
                    new ClassAttribute(ScheduleItem.class, "thePersistInfo.theObjectIdentifier.id"));

            // Outer joins keep specs that have no schedule or no document. Their columns come back
            // null. The creator join is an inner join, so specs without a creator are left out.
            sc.setOuterJoin(2);
            querySpec.appendWhere(sc, new int[] { auditIndex, scheduleItemIndex });

            sc = new SearchCondition(new ClassAttribute(AuditReportSpec.class, "documentObjRef.key.id"), "=", new ClassAttribute(
                    WTDocument.class, "thePersistInfo.theObjectIdentifier.id"));

            sc.setOuterJoin(2);
            querySpec.appendAnd();
            querySpec.appendWhere(sc, new int[] { auditIndex, documentIndex });

            sc = new SearchCondition(new ClassAttribute(AuditReportSpec.class, "creator.key.id"), "=", new ClassAttribute(
                    WTPrincipal.class, "thePersistInfo.theObjectIdentifier.id"));

            querySpec.appendAnd();
            querySpec.appendWhere(sc, new int[] { auditIndex, userIndex });

            // The list is limited to specs in the container's own domain.
            SearchCondition domainCondition = new SearchCondition(DomainAdministered.class, "domainRef.key.id", "=",
                    domainOid.getId());
            querySpec.appendAnd();
            querySpec.appendWhere(domainCondition, new int[] { auditIndex });

            return PersistenceServerHelper.manager.query(querySpec);
        } catch (Exception e) {
            logger.error("Failed to query for audit report list", e);
            throw new WTException(e);
        }
    }

    /**
     * Iterates the audit report document and checks in the new content from the file represented by uploadPath.
     * 
     * @param oldDocument The document to iterate.
     * @param uploadPath The path of the report to upload.
     * @param comment The iteration comment.
     * @throws WTException
     */
    private static WTDocument iterateDocument(WTDocument oldDocument, String uploadPath, String comment) throws WTException {
        // The newest iteration is checked out, so runs do not depend on which iteration the spec
        // refers to.
        WTDocument uncheckedDocument = (WTDocument) VersionControlHelper.service.getLatestIteration(oldDocument, false);
        Transaction tx = new Transaction();
        try {
            tx.start();
            WTDocument working = (WTDocument) WorkInProgressHelper.service.checkout(uncheckedDocument,
                    WorkInProgressHelper.service.getCheckoutFolder(), "").getWorkingCopy();
            WTDocument document = (WTDocument) ContentHelper.service.getContents(working);
            ContentItem primary = ContentHelper.getPrimary(document);
            // The old primary content is deleted before the new file is uploaded, so the document
            // keeps a single primary. The refresh picks up the change before the new content is
            // added.
            ContentServerHelper.service.deleteContent(document, primary);
            PersistenceHelper.manager.refresh(document);
            ApplicationData applicationData = ApplicationData.newApplicationData(document);
            applicationData.setUploadedFromPath(uploadPath);
            applicationData.setRole(ContentRoleType.PRIMARY);
            ContentServerHelper.service.updateContent(document, applicationData, uploadPath);
            WTDocument newDocument = (WTDocument) WorkInProgressHelper.service.checkin(document, comment);
            tx.commit();
            tx = null;
            return newDocument;
        } catch (ObjectsAlreadyCheckedOutException e) {
            logger.error("Document already Checkedout, Failed to iterate audit document : " + e.getMessage(), e);
            throw new WTException(e);
        } catch (Exception e) {
            logger.error("Failed to iterate scheduled audit document : " + e.getMessage(), e);
            throw new WTException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

    public static void generateReport(Vector columnData, Vector columnNames, String delegateName, Locale locale, Writer writer)
            throws WTException {

        _generateReport(columnData, columnNames, delegateName, locale, writer);
    }

    /**
     * Generates and formats a report with the given columnData, columnNames, and delegateName
     * 
     * @param columnData The report data set.
     * @param columnNames The name of the report columns.
     * @param delegateName The format to generate the report.
     * @param locale The locale
     * @param writer The writer to write the report to.
     * @throws WTException
     */
    protected static void _generateReport(Vector columnData, Vector columnNames, String delegateName, Locale locale,
            Writer writer) throws WTException {
        try {
            final Writer writerHack = writer;

            DefaultTableModel tableModel = new DefaultTableModel(columnData, columnNames);
            CompositeSAXSource combinedSAXSource = new CompositeSAXSource("queryResult");

            combinedSAXSource.addComponent(ReportTemplateHelper.convertToSAX(new TableModelSAXSource(tableModel)));
            Hashtable formatHashtable = new Hashtable();
            formatHashtable.put("format", "formatDelegate");
            formatHashtable.put("delegateName", delegateName);

            ReportOutputMetaData outputMetaData = new ReportOutputMetaData() {
                public void setContentType(String aContentType) throws WTException {
                }

                public void setContentLength(String aContentLength) throws WTException {
                }

                public Writer getWriter(Charset encoding) throws WTException {
                    return writerHack;
                }
            };

            XSLSpec xslSpec = ReportTemplateHelper.getXSLSpec(null, formatHashtable);
            ReportGenerationHelper.generate(combinedSAXSource, xslSpec, null, locale, (String) null, outputMetaData);
        } catch (Exception e) {
            logger.error("Failed to generate report : " + e.getMessage(), e);
            throw new WTException(e);
        }
    }

    public static List<AuditReportScheduleInfo> getAuditReportList(WTContainerRef containerRef) throws WTException {
        try {
            QueryResult result = queryAuditReport(containerRef);
            List<AuditReportScheduleInfo> list = new LinkedList<AuditReportScheduleInfo>();
            if (result != null) {
                while (result.hasMoreElements()) {
                    list.add(createAuditReportScheduleInfo((Object[]) result.nextElement()));
                }
            }
            return list;
        } catch (Exception e) {
            logger.error("failed to get audit report list : ", e);
            throw new WTException(e);
        }
    }

    /**
     * Gets the AuditReportScheduleInfo for the given specReference.
     * 
     * @param specIdentifier The ObjectIdentifier of AuditReportSpec.
     * @return the AuditReportScheduleInfo.
     * @throws WTException
     */
    public static AuditReportScheduleInfo getReportInfo(ObjectIdentifier specIdentifier) throws WTException {
        return _getReportInfo(specIdentifier);
    }

    /**
     * Gets the AuditReportScheduleInfo for the given specReference.
     * 
     * @param specIdentifier The ObjectIdentifier of AuditReportSpec.
     * @return the AuditReportScheduleInfo.
     * @throws WTException
     */
    protected static AuditReportScheduleInfo _getReportInfo(ObjectIdentifier specIdentifier) throws WTException {
        AuditReportScheduleInfo auditReportScheduleInfo = new AuditReportScheduleInfo();
        try {
            AuditReportSpec spec = (AuditReportSpec) PersistenceHelper.manager.refresh(specIdentifier);
            WTPrincipalReference creatorRef = spec.getCreator();
            auditReportScheduleInfo.setReportIdentifier(specIdentifier);
            auditReportScheduleInfo.setName(spec.getName());
            auditReportScheduleInfo.setCreateStamp(spec.getPersistInfo().getCreateStamp());
            auditReportScheduleInfo.setCreator(creatorRef.getFullName());
            auditReportScheduleInfo.setCreatorRef(creatorRef);

            if (spec.getDocumentObjRef() != null) {
                auditReportScheduleInfo.setDocumentIdentifier((ObjectIdentifier) spec.getDocumentObjRef().getKey());
            }

            ScheduleItem schedItem = (spec.getScheduleItemObjRef() == null) ? null : (ScheduleItem) spec.getScheduleItemObjRef().getObject();

            if (schedItem != null) {
                auditReportScheduleInfo.setScheduleIdentifier(schedItem.getPersistInfo().getObjectIdentifier());
                auditReportScheduleInfo.setScheduleStart(schedItem.getStartDate());
                auditReportScheduleInfo.setNextExecutionTime(schedItem.getNextTime());
                auditReportScheduleInfo.setScheduleCreateStamp(schedItem.getPersistInfo().getCreateStamp());
                auditReportScheduleInfo.setScheduleCreator(schedItem.getPrincipalRef().getFullName());
                auditReportScheduleInfo.setScheduleCreatorRef(schedItem.getPrincipalRef());

                ScheduleHistory schedHistory = getLastScheduleHistory(auditReportScheduleInfo.getScheduleIdentifier());

                // A last execution time is only shown once the chosen history has completed.
                if (schedHistory != null && schedHistory.getCompletionTime() != null) {
                    auditReportScheduleInfo.setLastExecutionTime(schedHistory.getExecutionStartTime());
                }

                long periodicity = schedItem.getPeriodicity();
                int measurement = schedItem.getMeasurementUnit();

                // Measurement unit 4 means monthly and 3 means days, with periodicity 1 for daily
                // or 7 for weekly. Other recurring combinations leave the frequency unset, and
                // periodicity 0 or less means one time.
                if (periodicity > 0) {
                    if (measurement == 4) {
                        auditReportScheduleInfo.setFrequency(AuditReportHelper.SCHEDULE_MONTHLY);
                    } else if (measurement == 3) {
                        if (periodicity == 1)
                            auditReportScheduleInfo.setFrequency(AuditReportHelper.SCHEDULE_DAILY);
                        else if (periodicity == 7)
                            auditReportScheduleInfo.setFrequency(AuditReportHelper.SCHEDULE_WEEKLY);
                    }
                } else {
                    auditReportScheduleInfo.setFrequency(AuditReportHelper.SCHEDULE_ONE_TIME);
                }

            }

        } catch (Exception e) {
            logger.error("failed to get audit report info", e);
            throw new WTException(e);
        }
        return auditReportScheduleInfo;
    }

    /**
     * Gets the audit report template based on the string representation of the report type. The report type passed in is
     * matched with the standard reports and the configured template is retrieved.
     * 
     * @param reportTypeStr The type of the report to retrieve.
     * @return The report type.
     * @throws WTException
     */

    public static ReportTemplate getAuditReportTemplate(String reportTypeStr) throws WTException {
        return _getAuditReportTemplate(reportTypeStr);
    }

    /**
     * Gets the audit report template based on the string representation of the report type. The report type passed in is
     * matched with the standard reports and the configured template is retrieved.
     * 
     * @param reportTypeStr The type of the report to retrieve.
     * @return The report type.
     * @throws WTException
     */
    protected static ReportTemplate _getAuditReportTemplate(String reportTypeStr) throws WTException {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            // The template file names can be overridden in properties and are read from wt.home
            // plus AUDIT_REPORT_FILE_LOCATION. An unknown or null type uses the standard template.
            String templateName = props.getProperty("wt.audit.StandardAuditReportTemplate", STANDARD_REPORT_FILE);

            if (reportTypeStr != null) {

                if ((reportTypeStr.equals(WTPART_REPORT))) {
                    templateName = props.getProperty("wt.audit.WTPartAuditReportTemplate", WTPART_REPORT_FILE);
                }

                if ((reportTypeStr.equals(WTDOC_REPORT))) {
                    templateName = props.getProperty("wt.audit.WTDocumentAuditReportTemplate", WTDOC_REPORT_FILE);
                }

                if ((reportTypeStr.equals(EPMDOC_REPORT))) {
                    templateName = props.getProperty("wt.audit.EPMDocumentAuditReportTemplate", EPMDOC_REPORT_FILE);
                }
            }

            String path = props.getProperty("wt.home");
            return getReportTemplate(path + AUDIT_REPORT_FILE_LOCATION + templateName);
        } catch (Exception e) {
            throw new WTException(e);
        }

    }

    /**
     * Gets the ObjectIdentifier by the reference string.
     * 
     * @param oidReference The string used to reference the object.
     * @return Base oid of object.
     * @throws WTException
     */
    private static ObjectIdentifier getObjectIdentifier(String oidReference) throws WTException {
        ReferenceFactory rf = new ReferenceFactory();
        WTReference reference = rf.getReference(oidReference);
        QueryKey key = reference.getKey();
        // A non-oid key, such as a version reference, is resolved through the object to its oid.
        if (key instanceof ObjectIdentifier) {
            return (ObjectIdentifier) key;
        } else {
            return reference.getObject().getPersistInfo().getObjectIdentifier();
        }
    }

    /**
     * This method adds the given parameters to the QML String.
     * 
     * @param qml The QML string to add the parameters to.
     * @param params The parameters to be added.
     * @return The new QML string.
     */
    public static String setAuxilliaryParameters(String qml, HashMap params) throws WTException {
        DomProcessor processor = new DomProcessor();
        StringWriter sw = new StringWriter();
        try {
            processor.parse(new InputSource(new StringReader(qml)));
            Document document = processor.getDocument();

            Iterator keySetIterator = params.keySet().iterator();
            while (keySetIterator.hasNext()) {
                String key = (String) keySetIterator.next();
                QMLHelper.setAuxilliaryParameter(document, key, (String) params.get(key));
            }

            Node node = document.getDocumentElement().getParentNode();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("doctype-system", QML_DOCTYPE);
            transformer.transform(new DOMSource(node), new StreamResult(sw));
        } catch (Exception e) {
            logger.error("Failed to add auxillary parameters to QML :" + e.getMessage(), e);
            throw new WTException(e);
        }
        return sw.toString();
    }

    private static HashMap getTimePeriod(String period, Calendar calendar) {
        HashMap result = new HashMap();
        TimeZone timeZone = WTContext.getContext().getTimeZone();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        int endMonth = month;
        // By default the end is midnight of the following day, made inclusive further down by the
        // -1 millisecond.
        int endDay = day + 1;
        int endYear = year;

        // period codes: 1 today, 2 yesterday, 3 past week, 4 this month, 5 last month, 6 this year, 7 last year
        boolean valid = true;
        // Period codes: 1 today, 2 yesterday, 3 past seven days including today, 4 this month, 5
        // last month, 6 this year, 7 last year. A non-numeric period throws NumberFormatException
        // and an unknown code gives an empty map. Day and month may go below range here, for
        // example day 3 minus 6 gives -3; Calendar.set is lenient and rolls that back into the
        // previous month.
        switch (Integer.parseInt(period)) {
        case 1:
            break;
        case 2:
            day--;
            endDay--;
            break;
        case 3:
            day -= 6;
            break;
        case 4:
            // endMonth may become 12 in December; the lenient Calendar turns that into January of
            // the next year, so the range stops at the last millisecond of the current month.
            endMonth++;
            day = 1;
            endDay = 1;
            break;
        case 5:
            // In January month becomes -1, which Calendar rolls back to December of the previous
            // year.
            month--;
            day = 1;
            endDay = 1;
            break;
        case 6:
            endMonth = 0;
            month = 0;
            day = 1;
            endDay = 1;
            endYear++;
            break;
        case 7:
            endMonth = 0;
            month = 0;
            day = 1;
            endDay = 1;
            year--;
            break;
        default:
            valid = false;
        }
        if (valid) {

            Calendar startCal = Calendar.getInstance(timeZone);
            startCal.set(year, month, day, 0, 0, 0);
            startCal.set(Calendar.MILLISECOND, 0);

            Calendar endCal = Calendar.getInstance(timeZone);
            endCal.set(endYear, endMonth, endDay, 0, 0, 0);
            // Setting MILLISECOND to -1 makes the end one millisecond before midnight of the end
            // day. For code 1 on March 10 the range is March 10 00:00:00.000 to March 10
            // 23:59:59.999.
            endCal.set(Calendar.MILLISECOND, -1);

            result.put(PARAMETER_START_DATE, startCal.getTime());
            result.put(PARAMETER_END_DATE, endCal.getTime());
        } else {
            result.clear();
        }

        return result;
    }

    /**
     * Returns element corresponding to the QML for which user wants the report.
     * 
     * @param document root QML document
     * @param subStrings tokens from the QMl code
     * @param livedataType type of the LiveData to be used in the QML created
     * @return the created element
     */
    private static Element createElement(Document document, String[] subStrings, String livedataType) {
        Element element = null;
        Element node = null;
        String columnType = subStrings[0].trim();
        String header = subStrings[1].trim();
        String attributeName = subStrings[2].trim();
        String attributeType = subStrings[3].trim();
        String groupID = subStrings[4].trim();

        element = document.createElement("property");

        if (columnType.equals("COLUMN"))
            node = document.createElement("column");
        else if (columnType.equals("OBJECT"))
            node = document.createElement("object");
        else {
            logger.error("Failed to create element, invalid column type:" + columnType);
            return null;
        }

        // The alias always ties the column to the LiveData type of the query.
        node.setAttribute("alias", livedataType);
        if (!header.equals(""))
            node.setAttribute("heading", header);
        if (!attributeName.equals(""))
            node.setAttribute("propertyName", attributeName);
        if (!attributeType.equals(""))
            node.setAttribute("type", attributeType);

        // For a COLUMN the group id becomes the element text. For an OBJECT it becomes a nested
        // property element named by the group id.
        if (!groupID.trim().equals("")) {
            if (columnType.equals("COLUMN")) {
                node.appendChild(document.createTextNode(groupID));
            } else {
                element.setAttribute("name", groupID);
                node.appendChild(element);
            }
        }
        return node;
    }

    /**
     * Generates and formats a report with the given report params
     * 
     * @param params The report parameters
     * @param locale The currently configured user locale.
     * @param writer The writer to write the report to.
     * @throws WTException
     */
    public static void generateReport(Hashtable params, Locale locale, java.io.Writer writer) throws WTException {
        generateReport(params, locale, writer, null);
    }

    /**
     * Generates and formats a report with the given report params
     * 
     * @param params The report parameters
     * @param locale The currently configured user locale.
     * @param writer The writer to write the report to.
     * @param maxResults Maximum number of objects to return
     * @throws WTException
     */
    public static void generateReport(Hashtable params, Locale locale, java.io.Writer writer, Integer maxResults) throws WTException {
        try {
            // get QML from object or URL of template
            ReportTemplate template = ReportTemplate.newReportTemplate();

            // A saved spec ("oid") takes precedence over the chosen standard report type.
            if (params.get("oid") != null) {

                AuditReportSpec auditTemplate = (AuditReportSpec) ObjectReference.newObjectReference(
                        ObjectIdentifier.newObjectIdentifier((String) params.get("oid"))).getObject();
                template.setName(auditTemplate.getName());
                template.setXml(auditTemplate.getXml());

            } else {
                // Use template based on chosen report by user
                String autitReportType = (String) params.get("audit_report");
                template = getAuditReportTemplate(autitReportType);
            }
            generateReport(template, params, locale, writer, maxResults);
        } catch (Exception e) {
            logger.error("failed to generate Audit Report", e);
            throw new WTException(e);
        }
    }

    /**
     * Processes the ReportTemplate and build a parameter hashtable based on configuration/request parameters
     * 
     * @param reportTemplate The ReportTemplate
     * @param params The configuration parameters passed in from the user (Hashtable)
     * @return Map of parameters and values
     * @throws WTException
     */
    public static Hashtable buildParameterMap(ReportTemplate reportTemplate, Hashtable params) throws WTException {
        String timeConfig = null;
        try {
            HashMap auxParams = AuditReportHelper.getAuxilliaryParameters(reportTemplate);
            if (auxParams != null && auxParams.containsKey(PARAMETER_TIME_PERIOD)) {
                timeConfig = (String) auxParams.get(PARAMETER_TIME_PERIOD);
            }

            // When params is null and only the template gives a time period, the put calls below
            // throw NullPointerException, which comes back as a WTException.
            if (params != null && params.containsKey(PARAMETER_TIME_PERIOD)) {
                timeConfig = (String) params.get(PARAMETER_TIME_PERIOD);
            }

            if (timeConfig != null) {

                TimeZone timeZone = WTContext.getContext().getTimeZone();
                SimpleDateFormat schedFormat = new SimpleDateFormat(PARAMETER_TIMESTAMP_FORMAT);
                schedFormat.setTimeZone(timeZone);
                Calendar startCal = Calendar.getInstance(timeZone);
                HashMap auxilliaryParams = getTimePeriod(timeConfig, startCal);

                if (!auxilliaryParams.isEmpty()) {
                    // The dates are written in PARAMETER_TIMESTAMP_FORMAT in the context time
                    // zone, for example 2:00 pm on March 5 becomes 2020:03:05:14:00:00 for the
                    // year 2020. A request timePeriod overrides the template's auxiliary one,
                    // because it is read second.
                    params.put(PARAMETER_START_DATE, schedFormat.format(auxilliaryParams.get(PARAMETER_START_DATE)));
                    params.put(PARAMETER_END_DATE, schedFormat.format(auxilliaryParams.get(PARAMETER_END_DATE)));
                }
            }
            Hashtable map = ReportTemplateHelper.buildParameterMap(ReportTemplateHelper.buildParameterTemplates(reportTemplate
                    .getXMLSource()), params, true);

            // "jrb" points the report stylesheets at this class's resource bundle.
            map.put("jrb", RESOURCE);
            return map;
        } catch (Exception e) {
            logger.error("Failed to build parameter map: " + e.getMessage(), e);
            throw new WTException(e);
        }
    }

    /**
     * Gets the XSLSpec file for the particular format.
     * 
     * @param delegateName The format in which the report will be output in.
     * @return THe XSLSpec object used to format the report.
     * @throws WTException
     */
    public static XSLSpec getXSLSpec(String delegateName) throws WTException {
        XSLSpec xslSpec = null;
        try {
            Hashtable formatHashtable = new Hashtable();
            formatHashtable.put("format", "formatCustom");
            formatHashtable.put("xsl1", HTML_XSL_URL);
            xslSpec = ReportTemplateHelper.getXSLSpec(null, formatHashtable);

            // Every format except HTML, compared without regard to case, is handed to a
            // DelegationXSLSpec. The HTML spec built above is then thrown away.
            if (delegateName != null && !delegateName.equalsIgnoreCase("HTML")) {
                xslSpec = new DelegationXSLSpec(delegateName);
            }
        } catch (Exception e) {
            logger.error("failed to get XSLSpec", e);
            throw new WTException(e);
        }
        return xslSpec;
    }

    /**
     * Counts the results of the audit report described by the given parameters.
     * 
     * @param params The report parameters
     * @return The result count
     * @throws WTException
     */
    public static Integer getReportResultCount(Hashtable params) throws WTException {
        try {
            // get QML from object or URL of template
            ReportTemplate template = ReportTemplate.newReportTemplate();

            if (params.get("oid") != null) {

                AuditReportSpec auditTemplate = (AuditReportSpec) ObjectReference.newObjectReference(
                        ObjectIdentifier.newObjectIdentifier((String) params.get("oid"))).getObject();
                template.setName(auditTemplate.getName());
                template.setXml(auditTemplate.getXml());

            } else {
                // Use template based on chosen report by user
                String autitReportType = (String) params.get("audit_report");
                template = getAuditReportTemplate(autitReportType);
            }
            return getReportResultCount(template, params);
        } catch (Exception e) {
            logger.error("unable to execute record count", e);
            throw new WTException(e);
        }
    }

    /**
     * Counts the results of the given report template, without access control.
     * 
     * @param template The report template.
     * @param params The report parameters
     * @return The result count
     * @throws WTException
     */
    public static Integer getReportResultCount(ReportTemplate template, Hashtable params) throws WTException {
        boolean flg = true;
        // Access control is switched off only for this count and the earlier setting is always
        // restored in finally, even when the count fails.
        flg = SessionServerHelper.manager.setAccessEnforced(false);
        Integer recordCount = 0;
        try {
            Hashtable table = buildParameterMap(template, params);
            String xml = constructResultCountQml(template.getXml());
            template.setXml(xml);

            QueryResult qr = ReportTemplateHelper.generateResults(template, table, Locale.getDefault());
            // The count QML selects a single COUNT column, so the first row holds the total in
            // column 0. It is read through toString because the number type depends on the driver.
            Object[] obj = (Object[]) qr.nextElement();
            recordCount = Integer.parseInt(obj[0].toString());
            return recordCount;
        } catch (Exception e) {
            logger.error("unable to execute record count", e);
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(flg);
        }
    }

    /**
     * Constructs QML that counts the results of the given report QML.
     * 
     * @param qmlString The report QML.
     * @return The QML String selecting the result count
     * @throws WTException
     */
    public static String constructResultCountQml(String qmlString) throws WTException {

        try {
            DomProcessor processor = new DomProcessor();
            processor.parse(new InputSource(new StringReader(qmlString)));
            Document document = processor.getDocument();
            Node node = document.getDocumentElement().getParentNode();

            Element constElement = document.createElement("constant");
            constElement.setAttribute("heading", "x");
            constElement.setAttribute("isMacro", "false");
            constElement.setAttribute("type", "java.lang.String");
            constElement.appendChild(document.createTextNode("x"));

            Element funcElement = document.createElement("function");
            funcElement.setAttribute("heading", "Count");
            funcElement.setAttribute("name", "COUNT");
            funcElement.setAttribute("type", "java.math.BigDecimal");
            funcElement.appendChild(constElement);

            Element selectElem = document.createElement("select");
            selectElem.appendChild(funcElement);

            // Only the first select is replaced with COUNT('x'). The orderBy is removed because
            // ordering is meaningless for an aggregate. Access control is turned off in the QML to
            // match setAccessEnforced(false) in getReportResultCount.
            Element oldSelElement = Util.findFirstElement(node, "select");
            Element queryElem = Util.findFirstElement(node, "query");
            // Throws if the QML has no select or no query element.
            queryElem.replaceChild(selectElem, oldSelElement);
            Util.findFirstElement(node, "qml").setAttribute("bypassAccessControl", "true");
            // Util.remove receives the result of findFirstElement, which may be null when there is
            // no orderBy element.
            Util.remove(Util.findFirstElement(node, "orderBy"));

            StringWriter sw = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("doctype-system", QML_DOCTYPE);
            transformer.transform(new DOMSource(node), new StreamResult(sw));

            return sw.toString();
        } catch (Exception e) {
            logger.error("failed to construct 'count' qml", e);
            throw new WTException(e);
        }

    }

    /**
     * Creates an AuditReportScheduleInfo based on the Object array contents.
     * 
     * @param data The Object array containing report/schedule information
     * @return The AuditReportScheduleInfo object
     * @throws WTException
     */
    private static AuditReportScheduleInfo createAuditReportScheduleInfo(Object[] data) throws WTException {
        try {
            AuditReportScheduleInfo scheduleInfo = new AuditReportScheduleInfo();
            if (data[0] != null) {
                scheduleInfo.setReportIdentifier(ObjectIdentifier.newObjectIdentifier(AuditReportSpec.class, ((BigDecimal) data[0])
                        .longValue()));
            }
            if (data[2] != null) {
                scheduleInfo.setScheduleIdentifier(ObjectIdentifier.newObjectIdentifier(ScheduleItem.class, ((BigDecimal) data[2])
                        .longValue()));
            }
            if (data[3] != null) {
                scheduleInfo.setDocumentIdentifier(ObjectIdentifier.newObjectIdentifier(WTDocument.class, ((BigDecimal) data[3])
                        .longValue()));
            }
            if (data[4] != null) {
                scheduleInfo.setName((String) data[4]);
            }
            if (data[5] != null) {
                scheduleInfo.setCreateStamp((Timestamp) data[5]);
            }

            if (data[6] != null) {
                scheduleInfo.setCreator((String) data[6]);
            }

            // Unlike _getReportInfo, this decides on the measurement unit alone, so a one-time
            // item, which keeps unit 1, shows as ONE_TIME. Units 3 or 4 with periodicity 0 would
            // not.
            if (data[7] != null && data[8] != null) {
                int measureUnit = ((BigDecimal) data[8]).intValue();
                int periodicity = ((BigDecimal) data[7]).intValue();

                if (measureUnit == 4) {
                    scheduleInfo.setFrequency(SCHEDULE_MONTHLY);
                } else if (measureUnit == 3) {
                    if (periodicity == 1)
                        scheduleInfo.setFrequency(SCHEDULE_DAILY);
                    else if (periodicity == 7)
                        scheduleInfo.setFrequency(SCHEDULE_WEEKLY);
                } else {
                    scheduleInfo.setFrequency(SCHEDULE_ONE_TIME);
                }
            }

            if (data[9] != null) {
                scheduleInfo.setScheduleStart((Timestamp) data[9]);
            }

            return scheduleInfo;
        } catch (Exception e) {
            logger.error("failed to create AuditReportScheduleInfo", e);
            throw new WTException(e);
        }
    }

    /**
     * Create a ScheduleItem using the report spec and interval specified.
     * 
     * @param specReference The AuditReportSpec
     * @param timestamp The time to run the scheduled report
     * @param interval Weekly, Monthly, Daily or No Interval
     * @return ScheduleItem
     * @throws WTException
     */
    private static ScheduleItem createScheduleItem(ObjectIdentifier specReference, Timestamp timestamp, int interval)
            throws WTException {
        try {
            AuditReportSpec spec = (AuditReportSpec) ObjectReference.newObjectReference(specReference).getObject();
            ScheduleItem schedItem = ScheduleItem.newScheduleItem();
            schedItem.setItemName(specReference.getStringValue());
            schedItem.setQueueName(AUDIT_REPORT_QUEUE_NAME);
            schedItem.setMethod(AUDIT_REPORT_SCHEDULE_TARGET_CLASS, AUDIT_REPORT_SCHEDULE_TARGET_METHOD);
            schedItem.setStartDate(timestamp);
            // Schedule codes: measurement 3 means days and 4 means months. Weekly is 7 days. A
            // one-time run has periodicity 0 and toBeRun 1, and other intervals keep -1. An
            // unknown interval falls back to measurement 1 with periodicity 1.
            schedItem.setImmediateMode(true);
            schedItem.setPrincipalRef(SessionHelper.manager.getPrincipalReference());
            schedItem.setDomainRef(spec.getDomainRef());

            // measurement unit codes as read back by getScheduleFrequency
            int measurement = 1;
            int periodicity = 1;
            int toBeRun = -1;
            switch (interval) {
            case SCHEDULE_DAILY:
                measurement = 3;
                break;
            case SCHEDULE_WEEKLY:
                measurement = 3;
                periodicity = 7;
                break;
            case SCHEDULE_MONTHLY:
                measurement = 4;
                break;
            case SCHEDULE_ONE_TIME:
                periodicity = 0;
                toBeRun = 1;
                break;
            }
            schedItem.setMeasurementUnit(measurement);
            schedItem.setPeriodicity(periodicity);
            schedItem.setToBeRun(toBeRun);
            return schedItem;

        } catch (Exception e) {
            logger.error("failed to create ScheduleItem ", e);
            throw new WTException(e);
        }
    }

    /**
     * Create the arguments for the ScheduleItem.
     * 
     * @param specRef The reference to the AuditReportSpec
     * @param format The format of the report
     * @return The argument array.
     * @throws WTException
     */
    private static ScheduleMethodArg[] createScheduleItemArgs(ObjectIdentifier specRef, String format) throws WTException {

        // The sequence numbers must match the parameter order of
        // generateScheduleReport(ObjectIdentifier, String), which the scheduler calls by
        // reflection.
        ScheduleMethodArg[] args = new ScheduleMethodArg[2];
        try {
            PrimitiveArg arg1 = PrimitiveArg.newPrimitiveArg();
            arg1.setArgVal(new MethodArgument(ObjectIdentifier.class, specRef));
            arg1.setSequenceNumber(0);
            args[0] = arg1;

            PrimitiveArg arg2 = PrimitiveArg.newPrimitiveArg();
            arg2.setArgVal(new MethodArgument(String.class, format));
            arg2.setSequenceNumber(1);
            args[1] = arg2;
        } catch (Exception e) {
            logger.error("failed to create Schedule Item arguments", e);
            throw new WTException(e);
        }

        return args;
    }

    /**
     * Gets the schedule history preceding the latest submission, or the only one if there is just one; null if the item has
     * not run.
     * 
     * @param scheduleReference
     * @return
     * @throws WTException
     */
    private static ScheduleHistory getLastScheduleHistory(ObjectIdentifier scheduleReference) throws WTException {
        QuerySpec query = new QuerySpec(ScheduleHistory.class);
        query.appendWhere(new SearchCondition(ScheduleHistory.class, "theScheduleItemReference.key", "=", scheduleReference),
                new int[] { 0 });
        ClassAttribute classAtt = new ClassAttribute(ScheduleHistory.class, "submissionTime");
        // The history is sorted by submission time, newest first. The second entry is returned,
        // since the newest may still be running. If there is only one entry, that one is returned.
        query.appendOrderBy(new OrderBy(classAtt, true), query.getFromClause().getPosition(ScheduleHistory.class));
        QueryResult result = PersistenceServerHelper.manager.query(query);
        if (result.hasMoreElements()) {
            ScheduleHistory first = (ScheduleHistory) result.nextElement();
            if (result.hasMoreElements()) {
                return (ScheduleHistory) result.nextElement();
            } else {
                return first;
            }
        }
        return null;
    }

    public static ReportTemplate getReportTemplate(String fileLoc) throws WTException {
        ReportTemplate template = null;
        try {
            template = ReportTemplate.newReportTemplate();

            template.setName("Audit Report");
            template.setXml(readTxtFile(fileLoc));

        } catch (Exception e) {
            logger.error("failed to create report template from file", e);
            throw new WTException(e);
        }
        return template;
    }

    public static String readTxtFile(String filePath) throws WTException {
        String qmlText = "";
        try {
            FileReader FR = new FileReader(filePath);
            try (BufferedReader BR = new BufferedReader(FR);) {
                String line1 = null;
                while ((line1 = BR.readLine()) != null) {
                    // Lines are joined without their line breaks. This suits XML only while no
                    // element text or attribute spans a line.
                    qmlText += line1;
                }
            }

        } catch (Exception e1) {
            logger.error("failed to open xml file for report template @ " + filePath, e1);
            throw new WTException(e1);
        }
        return qmlText;
    }

    protected static ScheduleItem addItemToQueue(String queueName, ScheduleItem item, ScheduleMethodArg[] args) throws WTException {
        // The queue is looked up and created as the administrator. The caller's principal is
        // always restored in finally.
        WTPrincipal savedPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {

            ScheduleQueue queue = (ScheduleQueue) QueueHelper.manager.getQueue(queueName, ScheduleQueue.class);

            // The queue is created on first use, so that addItem can find it.
            if (queue == null) {
                StandardQueueService queueService = (StandardQueueService) ManagerServiceFactory.getDefault().getManager(
                        StandardQueueService.class);
                queueService.createScheduleQueue(queueName, true);
            }

            return SchedulingHelper.service.addItem(item, args);
        } catch (WTException e1) {
            logger.error("failed to add item audit report queue", e1);
            throw new WTException(e1);
        } finally {
            SessionContext.setEffectivePrincipal(savedPrincipal);
        }
    }

    /**
     * Gets the current Schedule interval.
     * 
     * @return The interval of the schedule
     */
    protected static int getScheduleFrequency(int p_itemPeriodicity, int itemMeasurementUnit) {
        // This gives the inverse of the codes in createScheduleItem. Any unrecognised combination
        // counts as one time.
        if (p_itemPeriodicity > 0) {
            if (itemMeasurementUnit == 4) {
                return AuditReportHelper.SCHEDULE_MONTHLY;
            } else if (itemMeasurementUnit == 3) {
                if (p_itemPeriodicity == 1)
                    return AuditReportHelper.SCHEDULE_DAILY;
                else if (p_itemPeriodicity == 7)
                    return AuditReportHelper.SCHEDULE_WEEKLY;
            }
        }
        return AuditReportHelper.SCHEDULE_ONE_TIME;
    }

    /**
     * logger for this class
     */
    private static final Logger logger = LogR.getLogger(AuditReportHelper.class.getName());

    private static final String AUDIT_REPORT_QUEUE_NAME = "AuditReportQueue";

    private static final String AUDIT_REPORT_SCHEDULE_TARGET_METHOD = "generateScheduleReport";

    private static final String AUDIT_REPORT_SCHEDULE_TARGET_CLASS = AuditReportHelper.class.getName();

    public static final boolean TMC_EXCLUSIVE;

    public static final boolean OBJECT_VERSION_ITERATION;

    public static final boolean ADDITIONAL_ATTRIBUTES;

    public static final ResourceBundle auditRb;

    static {
        // The feature flags are read once at class load. Resource keys 73 and 74 give the
        // localised folder names. Any failure makes the class unusable through
        // ExceptionInInitializerError.
        try {
            TMC_EXCLUSIVE = AuditHelper.TMCExclusiveAuditFeaturesEnabled;
            OBJECT_VERSION_ITERATION = TMC_EXCLUSIVE;
            ADDITIONAL_ATTRIBUTES = TMC_EXCLUSIVE;
            auditRb = ResourceBundle.getBundle(RESOURCE, Locale.getDefault());
            SCHEDULED_REPORT_FOLDER = "/" + auditRb.getString("73");
            USER_REPORT_LOCATION = AUDIT_REPORT_LOCATION + "/" + auditRb.getString("74");
        } catch (Throwable e) {
            logger.error("Error initializing " + AuditReportHelper.class.getName());
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

}
