package wt.epm.clients.htmltemplates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.build.BuildHistory;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMFamily;
import wt.epm.build.EPMBuildRule;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.htmlutil.TemplateOutputStream;
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.ProcessorService;
import wt.templateutil.table.DefaultHTMLTableColumnModel;
import wt.templateutil.table.PDMLinkHTMLTable;
import wt.templateutil.table.RowDataTableModel;
import wt.templateutil.table.TableHeaderSetter;
import wt.templateutil.table.WTHtmlTable;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.VersionControlHelper;
import wt.vc.struct.StructHelper;

/**
 *
 * <BR>
 *
 * The processor class for creation of customized HTML for Document Information Page.
 *
 * <P>
 *<B>Tag Examples:</B><BR>
 *<PRE>
 *  <P>
 *  CLASSNAME = "wt.epm.clients.htmltemplates.EPMProcessorService";<BR>
 *  METHOD = "getCADName";<BR>
 *  </P>
 *  </PRE>
 *
 *  * <P>
 *  CLASSNAME = "wt.epm.clients.htmltemplates.EPMProcessorService";<BR>
 *  METHOD = "getInstanceType";<BR>
 *  </P>
 *  </PRE>
 *
 * <P>
 * CLASSNAME = "wt.epm.clients.htmltemplates.EPMProcessorService";<BR>
 * METHOD = "getGenericInstanceTable";<BR>
 * DOCUMENTATTRIBUTES = "name, number, instanceIdentifier";<BR>
 * GETSUPERCEDED = "false";<BR>
 * PDMLINKTABLE = "true";<BR>
 * </P>
 * </PRE>
 *
 * <P>
 * CLASSNAME = "wt.epm.clients.htmltemplates.EPMProcessorService";<BR>
 * METHOD = "getDescribesTable";<BR>
 * PDMLINKTABLE = "true";<BR>
 * </P>
 * </PRE>
 */
public class EPMProcessorService implements ProcessorService, Externalizable {

    private static final String RESOURCE = "wt.epm.clients.htmltemplates.htmltemplatesResource";
    private static final String CLASSNAME = EPMProcessorService.class.getName();
    private HTTPState theState;

    static final long serialVersionUID = 1;

    /**
     * Externalization version.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Previous externalization version.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 4969821258921698726L;

    private static final EPMLogger logger;

    static{
    	// VERBOSE and logger are final and assigned only in this block, so every path must either
    	// set both or throw.
    	try {
    		VERBOSE = WTProperties.getLocalProperties().getProperty(
    				"wt.epm.processor.verbose", false);
    		logger = EPMLogger.getLogger(EPMProcessorService.class);
    	} catch (Throwable _x) {
    		System.err.println(CLASSNAME
    				+ ": Error reading wt.lifecycle.* properties");
    		_x.printStackTrace(System.err);
    		// Rethrowing as ExceptionInInitializerError means a failure to read the properties or
    		// create the logger leaves the class unusable, rather than running with an unset
    		// logger.
    		throw new ExceptionInInitializerError(_x);
    	}
    }

    /** tag value for "Getting the linked attributes" */
    public static final String LINKATTRIBUTES = "LINKATTRIBUTES";
    /** tag value for Getting the right attributes per document */
    public static final String DOCUMENTATTRIBUTES = "DOCUMENTATTRIBUTES";
    /** tag value for Getting the superseded */
    public static final String GETSUPERCEDED = "GETSUPERCEDED";
    /** tag value for display the header */
    public static final String PDMLINKTABLE = "PDMLINKTABLE";
    private static final boolean VERBOSE;

    /**
     * Always returns current externalizationVersion.
     * @param output
     */
    public void writeExternal(ObjectOutput output) throws IOException {

        // The version number must be written first because readExternal reads it first to decide
        // how the rest of the stream is laid out.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The HTTP state is written only to non-PDS streams, so a persisted copy carries no state;
        // readVersion applies the same test when reading, and the two must stay in step.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(theState);
        }
    }

    /**
     * Reads the external data for this object.  Can handle both DBOutput &
     * ObjectOutput streams. If the stream version cannot be handled an
     * InvalidClassException is thrown.
     */
    public void readExternal(ObjectInput input) throws IOException, 
            ClassNotFoundException {

        // Only the version number is read here; the two flags are always passed as false, so the
        // version reader treats every stream the same way apart from its PDS check.
        long servialVersionUID = input.readLong();
        boolean pdsObjectVersion = false;
        boolean blobbed = false;
        readVersion(this, input, servialVersionUID, pdsObjectVersion, blobbed);
    }

    /**
     * Reads the contents of this object from a stream of the given version.
     * Old versions are handled by <CODE>readOldVersion</CODE>; blobbed objects
     * of an old version are requested to be rewritten.
     * @param readObject the object being read
     * @param input the ObjectInput stream to read from
     * @param serialVersionUID The version of the input stream
     * @param pdsObjectWriteVersionChanged if true a new version is being persisted.
     * @param useBinary passed on to the old version reader
     * @return true if the stream was read
     * @exception IOException Thrown if the read operation failed
     * @throws ClassNotFoundException
     **/
     protected boolean readVersion(EPMProcessorService readObject, ObjectInput input,
            long serialVersionUID, boolean pdsObjectWriteVersionChanged, 
            boolean useBinary) throws IOException, ClassNotFoundException {

        boolean returnOK = true;
        // For the current version the state is read only from non-PDS streams, mirroring
        // writeExternal; reading it from a PDS stream would consume data that was never written.
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            if (!(input instanceof PDSObjectInput)) {
                theState = (HTTPState) input.readObject();
            }
        }
        else {
            // Any other version is passed on to readOldVersion, which either reads it or throws
            // InvalidClassException.
            returnOK = readOldVersion(input, serialVersionUID,
                    pdsObjectWriteVersionChanged, useBinary);
            
            // An old-format object read from a PDS stream is flagged so that it is written back in
            // the current format.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return returnOK;
    }


    /**
     * Handle reading old versions.
     * @param input ObjectInput stream.
     * @return true if the old version was read; an InvalidClassException is
     * thrown for unknown versions.
     */
    private boolean readOldVersion(ObjectInput input, long serialVersionUID,
            boolean pdsObjectWriteVersionChanged, boolean useBinary) throws IOException, 
            ClassNotFoundException {

        boolean returnOK = true;
        // The old format always holds the state object, whatever the stream type, so it is read
        // without the PDS test used for the current version.
        if (serialVersionUID == OLD_FORMAT_VERSION_UID ) {
            theState = (HTTPState) input.readObject();
        } else {
           // Any version that is neither current nor old cannot be read and fails here, naming
           // both version numbers in the message.
           throw new InvalidClassException(
                  CLASSNAME,
                  "Local class not compatible: " +
                  "stream classdesc externalizationVersionUID="+
                            serialVersionUID
                  + " local class externalizationVersionUID=" +
                            EXTERNALIZATION_VERSION_UID );
        } 
        return returnOK;
    }
            
    /**Method that desplays CADName field - This function is called before crreating
     * the Document Information Template <BR><BR>
     *
     * @param p properties defined in the template <BR>
     * @param loc the locale information <BR>
     * @param os the output stream <BR>
     * @see wt.epm.EPMDocument#getCADName <BR>
     */
    public void getCADName(Properties p, Locale loc, OutputStream os) {

        logger.debug( "Enter EPMProcessorService.getGenericOrInstance");

        Object contextObj = getContextObj();

        if(!(contextObj instanceof EPMDocument)) {
            logger.debug( "The current context object is not CAD Document - doing nothing");
        }else {
            EPMDocument doc = (EPMDocument) contextObj;

            try {
                EPMAuthoringAppType cadApplication = doc.getAuthoringApplication();

                // The CAD-name row appears only when the authoring application requires a CAD
                // name. The name is HTML-escaped because it is free text placed into markup.
                if( EPMDocumentHelper.service.isCADNameRequired(cadApplication) ) {
                    PrintWriter pw = getPrintWriter(os, loc);
                    pw.println("<TR>");
                    pw.println("<TD ALIGN=RIGHT WIDTH=10% NOWRAP>");
                    pw.println("<B>");
                    pw.println(new WTMessage(RESOURCE,"1", null).getLocalizedMessage(loc)+":");
                    pw.println("</B>");
                    pw.println("</TD>");
                    pw.println("<TD WIDTH=40% COLSPAN=3>");
                    pw.println(escapeHtml(doc.getCADName()));
                    pw.println("</TD>");
                    pw.println("</TR>");
                    pw.flush();
                }
            } catch(WTException wte) {
                logger.debug("Error getting the Instance Type");
            }
        }
    }

    /**Method that desplays INstance Type field - This function is called before crreating
     * the Document Information Template <BR><BR>
     *
     * @param p properties defined in the template <BR>
     * @param loc the locale information <BR>
     * @param os the output stream <BR>
     */
    public void getInstanceType(Properties p, Locale loc, OutputStream os) {

        logger.debug( "Enter EPMProcessorService.getInstanceType");

        Object contextObj = getContextObj();

        if(!(contextObj instanceof EPMDocument)) {
            logger.debug( "The current context object is not CAD Document - doing nothing");
        }else {
            EPMDocument doc = (EPMDocument) contextObj;

            // The instance-type row is written only for documents whose authoring application is
            // PROE.
            if(doc.getAuthoringApplication().toString().equals("PROE")){
                String instanceType = null;

                try {
                    QueryResult qr = EPMStructureHelper.service.navigateContainedIn(doc, null, false);

                    // The cell gets a label only when the document is contained in something. In
                    // that case key 3 is used for a generic and key 2 for an instance; otherwise
                    // the row is written with an empty value cell.
                    if(qr.hasMoreElements()) {
                        instanceType = "";

                        String key = "2";
                        if(doc.isGeneric()) {
                            key = "3";
                        }

                        instanceType = new WTMessage(RESOURCE,key,null).getLocalizedMessage(loc);
                    }

                } catch(WTException wte) {
                    logger.debug("Error getting the Instance Type");
                }

                PrintWriter pw = getPrintWriter(os, loc);
                pw.println("<TR>");
                pw.println("<TD ALIGN=RIGHT WIDTH=10% NOWRAP>");
                pw.println("<B>");
                pw.println(new WTMessage(RESOURCE,"4",null).getLocalizedMessage(loc)+":");
                pw.println("</B>");
                pw.println("</TD>");
                pw.println("<TD WIDTH=40% COLSPAN=3>");

                if(instanceType != null) {
                    pw.println(instanceType);
                }

                pw.println("</TD>");
                pw.println("</TR>");
                pw.flush();
            }
        }

        logger.debug( "Exit EPMProcessorService.getGenericOrInstance ");
    }


    /**Method that displays DOCUMENTATTRIBUTES field - This function is called before displaying
     * the Document Information Template for the associated objects<BR><BR>
     *
     * @param p  properties defined in the template <BR>
     * @param loc the locale information <BR>
     * @param os the output stream <BR>
     */
    public void getGenericInstanceTable(Properties p, Locale loc, OutputStream os) {

        Object contextObj = getContextObj();
        int i = 0;

        // DOCUMENTATTRIBUTES is a comma-separated list of attribute names, and each entry is
        // trimmed. For example, "name, number, instanceIdentifier" becomes [name, number,
        // instanceIdentifier].
        String docAttrStr = p.getProperty("DOCUMENTATTRIBUTES");

        String supers = p.getProperty("GETSUPERCEDED");
        boolean getSupers = false;
        if( supers != null){
            if (supers.equalsIgnoreCase("true"))
                getSupers = true;
        }

        String pdmProp = p.getProperty(this.PDMLINKTABLE);

        boolean pdmLinkTable = false;
        // Boolean parsing yields true only for "true" in any letter case; any other value means
        // the plain table style.
        if( pdmProp != null)
            pdmLinkTable = new Boolean(pdmProp).booleanValue();

        Vector otherSideAttrs = new Vector();
        Vector vTemp = null;

        if((docAttrStr == null) || (docAttrStr.length() == 0)
                    || docAttrStr == "") {

            logger.debug("You did not specify any OTHERSIDEATTRIBUTES");
        } else {
            StringTokenizer sTokenizer =
                    new StringTokenizer(docAttrStr, ",");
            int numociToks =
                    sTokenizer.countTokens();

            String otherSideAttrStr = null;

            for(int tokenIndex = 0; tokenIndex < numociToks; tokenIndex++) {
                otherSideAttrStr = sTokenizer.nextToken();
                otherSideAttrStr = otherSideAttrStr.trim();

                otherSideAttrs.addElement(otherSideAttrStr);

            }

            // vTemp, a copy of the list, is used for the generic table, and otherSideAttrs for the
            // instance table. When no attributes are given, vTemp stays null while otherSideAttrs is
            // empty.
            vTemp = new Vector(otherSideAttrs);
        }
        logger.debug("Enter EPMProcessorService.getGenericInstanceTable");

        if(!(contextObj instanceof EPMDocument)) {
            logger.debug( "The current context object is not CAD Document - doing nothing");
        }else {
            EPMDocument doc = (EPMDocument) contextObj;
            Vector genericObjsV = null;
            Vector instancesV = null;

            PrintWriter pw = getPrintWriter(os, loc);



            try {

                EPMFamily family = EPMFamily.getEPMFamily(doc);

                if (family != null) {

                    EPMDocument generic = family.getGeneric();
                    boolean isInstance = false;

                    // Only when the document is not the family generic is the generic shown first
                    // in its own one-row table; the instance heading then follows.
                    if(!(doc.getIdentity().equals(generic.getIdentity()))) {
                        isInstance = true;

                        if(pdmLinkTable)
                            pw.println("<DIV nowrap class=\"propTitle\">&nbsp;");
                        else
                            pw.println("<B>");
                        pw.println(new WTMessage(RESOURCE,"7", null).getLocalizedMessage(loc)+":");
                        if(pdmLinkTable)
                            pw.println("</DIV>");
                        else
                            pw.println("</B>");

                        genericObjsV = new Vector();
                        genericObjsV.addElement(generic);

                        WTHtmlTable table1 = newWTHtmlTable(pdmLinkTable);
                        RowDataTableModel innerModel1 = new RowDataTableModel();
                        innerModel1.setRowDataObjects(genericObjsV);
                        innerModel1.setTableColumns(vTemp);
                        innerModel1.setLocale(loc);

                        table1.setLocale(loc);
                        table1.setTableModel(innerModel1);
                        table1.setTableColumnModel(new DefaultHTMLTableColumnModel());
                        table1.createDefaultColumnsFromModel();
                        table1.setOutputStream(os);

                        table1.init(null,null,null,null,null);
                        table1.show(getState().getFormData());
                    }

                    // The instance list is copied, so removing the current document below does not
                    // change the family's list.
                    instancesV = new Vector(family.getInstances());

                    // An instance lists its sibling instances under one heading, while the generic
                    // lists all of its instances under another.
                    if (isInstance) {
            
                       // leave the current document out of the instance list
                       for ( i = 0; i < instancesV.size(); i++) {

                            if (instancesV.elementAt(i) instanceof EPMDocument) {

                                EPMDocument instance = (EPMDocument) instancesV.elementAt(i);

                                if (instance.getIdentity().equals(doc.getIdentity())) {
                                 // The loop stops after the first match because removing an
                                 // element shifts the later indexes.
                                 instancesV.removeElementAt(i);
                                 break;
                                }
                            }
                        }

                        if(pdmLinkTable)
                            pw.println("<DIV nowrap class=\"propTitle\">&nbsp;");
                        else {
                            pw.println("<BR>");
                            pw.println("<B>");
                        }
                        pw.println(new WTMessage(RESOURCE,"8",null).getLocalizedMessage(loc)+":");
                        if(pdmLinkTable)
                            pw.println("</DIV>");
                        else
                            pw.println("</B>");
                    } else {
                        if(pdmLinkTable)
                            pw.println("<DIV nowrap class=\"propTitle\">&nbsp;");
                        else
                            pw.println("<B>");
                        pw.println(new WTMessage(RESOURCE,"9",null).getLocalizedMessage(loc)+":");
                        if(pdmLinkTable)
                            pw.println("</DIV>");
                        else
                            pw.println("</B>");
                    }

                    WTHtmlTable table2 = newWTHtmlTable(pdmLinkTable);
                    RowDataTableModel innerModel2 = new RowDataTableModel();

                    innerModel2.setRowDataObjects(instancesV);
                    innerModel2.setTableColumns(otherSideAttrs);
                    innerModel2.setLocale(loc);

                    table2.setLocale(loc);
                    table2.setTableModel(innerModel2);
                    table2.setTableColumnModel(new DefaultHTMLTableColumnModel());
                    table2.createDefaultColumnsFromModel();
                    table2.setOutputStream(os);

                    table2.init(null,null,null,null,null);
                    table2.show(getState().getFormData());

                    pw.flush();
                } else {
                    // A document that has no family writes nothing, except in PDMLink mode, where
                    // a header-less empty table keeps the page layout.
                    if(pdmLinkTable) {
                        printEmptyRow(loc, os, otherSideAttrs);
                        pw.flush();
                    }
                }
            } catch(WTException wte) {
                logger.debug("Error loading the family or its instances");
                reportException(wte);
            }
        }

        logger.debug( "Exit EPMProcessorService.getGenericOrInstance ");
    }


    /** Returns the state object used to manage HTTP variables */
    public HTTPState getState() {
        return theState;
    }

    /** Sets the state object used to manage HTTP variables */
    public void setState(HTTPState _state) {
        this.theState = _state;
    }

    /** Returns context action */
    public String getContextAction() {
        // The getters return null, or 0 for the status, when no state has been set. The setters
        // have no such guard and fail when there is no state.
        try {
            return getState().getContextAction();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets context action */
    public void setContextAction(String _contAction) {
        getState().setContextAction(_contAction);
    }

    /** Returns context object */
    public Object getContextObj() {
        try {
            return getState().getContextObj();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets context object */
    public void setContextObj(Object _contObj) {
        getState().setContextObj(_contObj);
    }

    /** Returns context class name */
    public String getContextClassName() {
        try {
            return getState().getContextClassName();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets context class name */
    public void setContextClassName(String _contClassName) {
        getState().setContextClassName(_contClassName);
    }

    /** Returns context properties */
    public Properties getContextProperties() {
        try {
            return getState().getContextProperties();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets context properties */
    public void setContextProperties(Properties _contProps) {
        getState().setContextProperties(_contProps);
    }

    /** Returns response exceptions */
    public Vector getResponseExceptions() {
        try {
            return getState().getResponseExceptions();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets response exceptions */
    public void setResponseExceptions(Vector _respExeceptions) {
        getState().setResponseExceptions(_respExeceptions);
    }

    /** Returns response footers */
    public Vector getResponseFooters() {
        try {
            return getState().getResponseFooters();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets response footers */
    public void setResponseFooters(Vector _respFooters) {
        getState().setResponseFooters(_respFooters);
    }

    /** Returns response headers */
    public Vector getResponseHeaders() {
        try {
            return getState().getResponseHeaders();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets response headers */
    public void setResponseHeaders(Vector _respHeaders) {
        getState().setResponseHeaders(_respHeaders);
    }

    /** Returns response messages */
    public Vector getResponseMessages() {
        try {
            return getState().getResponseMessages();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets response messages */
    public void setResponseMessages(Vector _respMessages) {
        getState().setResponseMessages(_respMessages);
    }

    /** Returns response String */
    public String getResponseString() {
        try {
            return getState().getResponseString();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets response String */
    public void setResponseString(String _respString) {
        getState().setResponseString(_respString);
    }

    /** Returns response Status */
    public int getStatus() {
        try {
            return getState().getStatus();
        } catch(NullPointerException npe) {
            return 0;
        }
    }

    /** Sets response Status */
    public void setStatus(int _status) {
        getState().setStatus(_status);
    }

    /** Returns form data. Any user entered data through the currently submitted
    form may be obtained */
    public Properties getFormData() {
        try {
            return getState().getFormData();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets form data. Any user entered data through the currently submitted
    form may be set */
    public void setFormData(Properties _formData) {
        getState().setFormData(_formData);
    }

    /** Returns Query data */
    public Properties getQueryData() {
        try {
            return getState().getQueryData();
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /** Sets query data*/
    public void setQueryData(Properties _queryData) {
        getState().setQueryData(_queryData);
    }

    /** Does nothing */
    public void addToResponseExceptions(java.lang.Exception _except) {
    	
    }
    /** Does nothing */
    public void addToResponseMessages(LocalizableMessage _message) {
    	
    }
    /** Does nothing */
    public void addToResponseHeaders(LocalizableMessage _message) {
    	
    }
    /** Does nothing */
    public void addToResponseFooters(LocalizableMessage _message) {
    	
    }


    private PrintWriter getPrintWriter(OutputStream os, Locale loc) {

        // use TemplateOutputStream wrapper to get PrintWriter
        return TemplateOutputStream.getPrintWriter(os, loc);
    }

    /** Records the exception in the response exceptions of the current state. */
    private void reportException(Exception e) {
        Vector exceptions = getResponseExceptions();
        if (exceptions == null) {
            exceptions = new Vector();
            setResponseExceptions(exceptions);
        }
        exceptions.addElement(e);
    }

    /** Encodes plain text for output as HTML content. */
    private static String escapeHtml(String text) {
        // A null input is returned as null. For any other input, the five markup-significant
        // characters are replaced, so "a<b & c" becomes "a&lt;b &amp; c".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**create an empty table.
     * @return WTHtmlTable*/
    private WTHtmlTable newWTHtmlTable(boolean pdmLinkTable) {
        WTHtmlTable table = null;

        if(pdmLinkTable) {
            table = new PDMLinkHTMLTable();
            ((PDMLinkHTMLTable)table).setIsCollapsingEnabled(false);
            table.setDisplayHeader(true);
        }else{
            table = new WTHtmlTable();
        }
        table.setPresentCheckBox(false);
        table.setState(getState());

        return table;
    }

    /** Prints empty row if the table didn't have any rows to get a richtext table*/
    private void printEmptyRow(Locale loc, OutputStream os, Vector vTemp){
        PDMLinkHTMLTable table = (PDMLinkHTMLTable)newWTHtmlTable(true);
        table.setDisplayHeader(false);
        RowDataTableModel innerModel = new RowDataTableModel();
        Vector emtpyV = new Vector();
        innerModel.setRowDataObjects(emtpyV);
        innerModel.setTableColumns(vTemp);
        innerModel.setLocale(loc);
        table.setLocale(loc);
        table.setTableModel(innerModel);
        table.setTableColumnModel(new DefaultHTMLTableColumnModel());
        table.createDefaultColumnsFromModel();
        table.setOutputStream(os);
        table.init(null,null,null,null,null);
        table.show(getState().getFormData());
    }

    /**Method that display Describes EPM links
     *
     * @param p  properties defined in the template <BR>
     * @param loc the locale information <BR>
     * @param os the output stream <BR>
     */
    public void getDescribesTable(Properties p,Locale loc,OutputStream os){

        int i = 0;
        Object contextObj = getContextObj();
        PrintWriter pw = getPrintWriter(os,loc);

        String pdmProp = p.getProperty(this.PDMLINKTABLE);
        boolean pdmLinkTable = false;
        if( pdmProp != null)
            pdmLinkTable = new Boolean(pdmProp).booleanValue();

        // The fourth column key is a localized label, so the relation column is addressed by index
        // 3 rather than by a fixed attribute name.
        Vector vTemp = new Vector(4);

        vTemp.addElement("name");
        vTemp.addElement("number");
        vTemp.addElement("versionInfo");

        vTemp.addElement(new WTMessage(RESOURCE,"12",null).getLocalizedMessage(loc));

        // Only EPM documents produce output here; for any other context object nothing is written.
        if (contextObj instanceof EPMDocument) {
            EPMDocument doc = (EPMDocument) contextObj;
            Vector vPart = new Vector();
            try{

                Object[] objAry = getPartsForDisplay( doc, loc );
                if(objAry != null && objAry.length > 0) {

                    // When the document has no parts, objAry[0] is null, and vPart then stays
                    // empty.
                    Object[] partSide = (Object[])objAry[0];
                    if(partSide != null) {
                        for(i=0; i<partSide.length; i++) {
                            vPart.addElement(partSide[i]);
                        }
                    }
                }

                // In PDMLink mode the table is shown even with no rows; otherwise an empty result
                // writes nothing.
                if(pdmLinkTable || vPart.size() != 0) {

                    WTHtmlTable table3 = newWTHtmlTable(pdmLinkTable);
                    RowDataTableModel innerModel3 = new RowDataTableModel();

                    innerModel3.setRowDataObjects(vPart);
                    innerModel3.setTableColumns(vTemp);
                    innerModel3.setLocale(loc);

                    table3.setTableModel(innerModel3);
                    table3.setTableColumnModel(new DefaultHTMLTableColumnModel());
                    table3.createDefaultColumnsFromModel();

                    // Relation labels are written into column 3 row by row. This relies on
                    // getPartsForDisplay keeping the parts and the labels aligned by index.
                    if(objAry != null) {
                        Object[] buildingRelationship = (Object[])objAry[1];
                        if(buildingRelationship != null){
                            for(i=0; i<buildingRelationship.length; i++) {
                                innerModel3.setValueAt(buildingRelationship[i],i,3);
                            }
                        }
                    }

                    table3.setLocale(loc);
                    table3.setOutputStream(os);

                    // Headers are set after the column model exists, so that the three attribute
                    // columns get headings from the enterprise resource bundle.
                    TableHeaderSetter header = (TableHeaderSetter)table3.getTableModel();
                    header.setHeaderFromResource("wt.enterprise.enterpriseResource","147", "name");
                    header.setHeaderFromResource("wt.enterprise.enterpriseResource","148", "number");
                    header.setHeaderFromResource("wt.enterprise.enterpriseResource","33", "versionInfo");

                    table3.init(null,null,null,null,null);
                    table3.show(getState().getFormData());

                    pw.flush();

                }else
                    pw.flush();

            }catch(WTException wte){
            logger.debug("Error getting the describes links");
            reportException(wte);
            }
        }
    }

    // Static function to get parts to be displayed for the given EPM document. This method
    // returns Object[] where I have part & build relation type in two different Object[]
    public static Object[] getPartsForDisplay(EPMDocument doc, Locale loc) throws WTException {

        Object[] retArray = null;
        if(doc == null)
            return retArray;

        WTPart[] parts = null;

        Vector vReturn = new Vector();
        Vector vRelation = new Vector();
        retArray = new Object[2];
        String describesMsg = new WTMessage(RESOURCE,"10",null).getLocalizedMessage(loc);

        String pdmLinkUsedMsg = new WTMessage(RESOURCE,"11",null).getLocalizedMessage(loc);

        QueryResult qr = null;

        // Parts reached through the build query always get the "describes" label.
        qr = getQueryResultForDoc(doc);

        while(qr.hasMoreElements()){
            vReturn.addElement((WTPart)qr.nextElement());
            vRelation.addElement(new String(describesMsg));
        }

        // A part is added only together with its label, so the two vectors stay the same length.
        // For example, two built parts plus one describe link without the built flag give three
        // parts and the labels [describes, describes, used].
        EPMDescribeLink[] partDesc = getDescribesLinksForDocs(doc);
        if(partDesc != null){
            for(int i=0;i<partDesc.length;i++) {
                WTPart part = (WTPart)partDesc[i].getDescribes();
                if(part != null) {
                    if(partDesc[i].isBuiltFlag())
                        vRelation.addElement(new String(describesMsg));
                    else
                        vRelation.addElement(new String(pdmLinkUsedMsg));
                    vReturn.addElement(part);
                }
            }
        }

        if(vReturn != null && vReturn.size() > 0) {
            parts = new WTPart[vReturn.size()];
            vReturn.copyInto(parts);
            retArray[0] = parts;
        }

        if(vRelation != null && vRelation.size() > 0) {
            String[] relations = new String[vRelation.size()];
            vRelation.copyInto(relations);
            retArray[1] = relations;
        }

        return retArray;
    }

    private static QueryResult getQueryResultForDoc(EPMDocument doc) throws WTException{

        QueryResult qr = null;

        // A document that is not the latest iteration is navigated through its build history,
        // while the latest iteration is navigated through its current build rule.
        if (!VersionControlHelper.isLatestIteration(doc)) {
            qr = PersistenceHelper.manager.navigate(doc, "built", BuildHistory.class);
        } else {
            qr = PersistenceHelper.manager.navigate(doc, "buildTarget", EPMBuildRule.class);
        }

        return qr;
    }

    /**
     * Returns null rather than an empty array when there are no describe links; callers test for
     * null before looping.
     */
    private static EPMDescribeLink[] getDescribesLinksForDocs(EPMDocument doc) throws WTException {

        QueryResult rt = StructHelper.service.navigateDescribes(doc, false);

        Vector v = new Vector();
        while(rt.hasMoreElements()) {

            Object obj = rt.nextElement();
            if( obj instanceof EPMDescribeLink) {
                EPMDescribeLink link = (EPMDescribeLink) obj;
                link.getDescribes();

                v.addElement(link);
            }
        }

        EPMDescribeLink[] returnA = null;
        if(v != null && v.size() > 0) {
            returnA = new EPMDescribeLink[v.size()];
            v.copyInto(returnA);
        }

        return returnA;
    }
}
