package wt.query.template;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

import wt.enterprise.FolderResident;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;
import wt.query.qml.DomProcessor;
import wt.query.qml.PrintStreamErrorHandler;
import wt.query.qml.QMLException;
import wt.session.SessionHelper;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.XMLSource;

/**
 * Persistent storage of a query document.  The query is held either as legacy XML, which is parsed into a transient
 * DOM, or in the new QML format, which is converted into a transient JAXB object.
 */
@GenAsPersistable(superClass = FolderResident.class, interfaces = {Indexable.class, Cloneable.class, Identified.class,
        WTContained.class, ReportMetadata.class, TypeManaged.class}, properties = {
        @GeneratedProperty(name = "xml", type = String.class, javaDoc = "String representation of the query.", columnProperties = @ColumnProperties(columnType = ColumnType.BLOB), constraints = @PropertyConstraints(required = true)),
        @GeneratedProperty(name = "legacyXml", type = String.class, javaDoc = "String representation of the query before upgrade.", columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "qml", type = String.class, javaDoc = "String representation of the query in new format.", columnProperties = @ColumnProperties(columnType = ColumnType.XML)),
        @GeneratedProperty(name = "exposeAsReport", type = boolean.class, javaDoc = "Whether this ReportTemplate should be exposed as a Windchill Report object.", supportedAPI = SupportedAPI.PUBLIC),
        @GeneratedProperty(name = "modifier", type = WTPrincipalReference.class, javaDoc = "Principal that last modified this object.", constraints = @PropertyConstraints(required = true))},
        versions = -5710077076546339708L, tableProperties = @TableProperties(compositeIndex1 = "UPPER(name)", compositeUnique1 = "containerReference.key.id+name"),
        iconProperties = @IconProperties(standardIcon = "wt/clients/images/reportTemplate.gif", openIcon = "wt/clients/images/reportTemplate.gif"))
public class ReportTemplate extends _ReportTemplate
{
    /**
     * The property that identifies the value which should be used for element identification.
     */
    public static final String NAME = "name";

    /**
     * Version-compatible serial ID.
     */
    static final long serialVersionUID = 1;

    /**
     * Logging category
     */
    private static final Logger LOGGER = LogR.getLogger("wt.query.template");

    /**
     * Flag to indicate if the transient DOM document is valid.
     */
    private transient boolean domIsValid = false;

    /**
     * DOM Processor to parse QML into transient DOM field.
     */
    private transient DomProcessor processor = new DomProcessor();

    /**
     * JAXB object representation of the QML.
     */
    private transient Object qmlObject = null;

    /**
     * A flag to check if access control is enforced.
     */
    private static boolean enforce = false;

    /**
     * Flag to indicate whether running on server.
     */
    private static final boolean SERVER = RemoteMethodServer.ServerFlag;

    /**
     * Placeholder stored in the XML column once the query is held as new QML.
     */
    private static final String OBSOLETE_XML = "<obsolete>New QML in use.</obsolete>";


    // Method objects for access to QML-to-JAXB-object methods;
    // they stay null if the enterprise classes cannot be loaded
    private static final Method QML_TO_JAXB_OBJECT;
    // Filled in the static block below. It stays null if either enterprise class or method cannot
    // be found. If only the second lookup fails, QML_TO_JAXB_OBJECT is still set and only this one
    // is null.
    private static final Method GET_BYPASS_ACCESS_CONTROL;

    public static final long R51_EXTERNALIZATION_VERSION_UID = -6817919392600849923L;

    // Static fields are resolved once per class load. Any Throwable outside the inner lookup
    // aborts class initialization, and later uses of ReportTemplate then fail.
    static
    {
        try
        {
            //Server admin property that controls whether access control is enforced.
            enforce = WTProperties.getLocalProperties().getProperty("wt.access.enforce", true);

            // get Methods representing JAXB utility and helper methods within the enterprise library
            Method jaxbMethod = null;
            Method accessMethod = null;
            // Lookup failures are only logged, so the class still loads without the enterprise
            // library. The QML conversion paths then run against a null Method.
            try
            {
                jaxbMethod = Class.forName("com.ptc.windchill.enterprise.queryBuilder.QmlJaxbUtil")
                        .getMethod("getJavaObjectForXML",  String.class);

                accessMethod = Class.forName("com.ptc.windchill.enterprise.reportBuilder.ReportBuilderHelper")
                        .getMethod("getBypassAccessControlObject", Object.class);
            } catch (Exception e)
            {
                LOGGER.warn("ReportTemplate static: unable to initialize QmlJaxbUtil methods", e);
            }
            // Static finals must be assigned exactly once, so the lookups go into locals first and
            // are copied here after the inner try.
            QML_TO_JAXB_OBJECT = jaxbMethod;
            GET_BYPASS_ACCESS_CONTROL = accessMethod;
        }
        catch (Throwable t)
        {
            System.err.println("Error initializing " + ReportTemplate.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Store the String representation of the new-format QML document.
     *
     * @param qmlDocument The String representation of the QML document; may be null.
     * @throws WTPropertyVetoException if the document is invalid, cannot be converted, or requires access rights the
     *                                 current principal lacks.
     */
    @Override
    public void setQml(String qmlDocument) throws WTPropertyVetoException
    {
        // check syntax
        qmlValidate(qmlDocument);

        // The veto checks run before any field is written. A rejected document therefore leaves
        // xml and qml as they were.
        synchronized (this) {
            // Cleared first, so a veto or failed conversion leaves qmlObject null. getQmlObject
            // then rebuilds it lazily from the old qml that is still stored.
            qmlObject = null;

            // is this a new-generation ReportTemplate?
            if (qmlDocument != null) {
                // A null document skips conversion and checks and leaves xml untouched. qml
                // becomes null, so isNewQml() turns false.
                Object newQmlObject = null;

                // convert the QML into a JAXB object representation

                try {
                    newQmlObject = convertQml(qmlDocument);
                } catch (WTException e) {
                    throw new WTPropertyVetoException(e, "wt.query.template.templateResource", templateResource.INVALID_QML, null,
                            new PropertyChangeEvent(this, "qml", this.qml, qmlDocument));
                }

                // if we might need to enforce access control, ensure we're allowed to do so
                if (enforce) {
                    // check for values that require Query Builder access
                    boolean bypassAccessControl;
                    boolean advancedQueryAccess = false;

                    try {
                        // Advanced query access is only consulted when the document asks for
                        // bypass. Otherwise it stays false, and that false is never used.
                        bypassAccessControl = getBypassAccessControl(newQmlObject);
                        if (bypassAccessControl) {
                            advancedQueryAccess = ReportTemplateHelper.checkAdvancedQueryAccess(containerReference);
                        }
                    } catch (WTException e) {
                        throw new WTPropertyVetoException(e, "wt.query.template.templateResource", templateResource.INVALID_QML, null,
                                new PropertyChangeEvent(this, "qml", this.qml, qmlDocument));
                    }

                    // if bypassAccessControl is true but we lack advanced query access, we cannot
                    // save the report, unless an Administrator is upgrading a legacy template that already bypassed it.
                    if (bypassAccessControl && !advancedQueryAccess) {
                        WTPropertyVetoException wrappedException = new WTPropertyVetoException(
                                "wt.query.template.templateResource", templateResource.BYPASS_ACCESS_CONTROL_NOT_ALLOWED, null,
                                new PropertyChangeEvent(this, "qml", this.qml, qmlDocument));

                        // Upgrade exception: the template holds no QML yet but has legacy XML,
                        // which already requested bypass. Because xml is replaced only after these
                        // checks, getXMLSource here still describes the legacy document.
                        if (RemoteMethodServer.ServerFlag && this.qml == null && xml != null) {
                            try {
                                // Only the administrator principal may carry an existing bypass
                                // forward. Every other principal keeps the veto.
                                if (SessionHelper.manager.getAdministrator().equals(SessionHelper.manager.getPrincipal())
                                        && ReportTemplateHelper.getBypassAccessControl(
                                        ReportTemplateHelper.convertToDOM(getXMLSource()))) {
                                    wrappedException = null;

                                    LOGGER.info("setQml() allowing bypass access control for Administrator upgrade");
                                }
                            } catch (WTException e) {
                                // A failure during this check is logged and swallowed, and the
                                // veto built above is thrown.
                                LOGGER.warn("Exception checking access control", e);
                            }
                        }

                        if (wrappedException != null) {
                            throw wrappedException;
                        }
                    }
                }

                // stash a database-readable disclaimer in the XML (and only then set the real QML)
                xml = OBSOLETE_XML;
                domIsValid = false;
                // The placeholder keeps the required xml column filled. The qml field remains the
                // real source of the query.
                qmlObject = newQmlObject;
            }

            // having properly processed the value, set it into the instance variable
            qml = qmlDocument;
        }
    }

    /**
     * Store the String representation of the QML document.  New-format documents are passed on to setQml.
     *
     * @param qmlDocument The String representation of the QML document.
     * @throws WTPropertyVetoException if the document is invalid, a legacy document is set on a template that already
     *                                 holds new QML, or the document requires access rights the current principal lacks.
     */
    @Override
    public void setXml(String qmlDocument) throws WTPropertyVetoException
    {

        // check to see if this is a next-generation QML document
        if (isNewQml(qmlDocument)) {
            // use the alternate setter
            setQml(qmlDocument);
            // Returning here keeps a new-format document away from the legacy parse and the
            // legacy-versus-new veto below.
            return;
        }

        // if this is not a new QML doc but we have one already, veto
        if (isNewQml()) {
            // Once a template holds new QML it cannot be turned back into a legacy one through
            // setXml.
            throw new WTPropertyVetoException("wt.query.template.templateResource", templateResource.INVALID_QML, null,
                    new PropertyChangeEvent(this, "xml", this.xml, qmlDocument));
        }

        // ensure that nothing is serially malformed
        xmlValidate(qmlDocument);

        // The flag is cleared before parsing. If the parse or a check throws, xml still holds the
        // old value and getXMLSource reparses it on the next call.
        synchronized (this) {
            //stored value has changed so the DOM is invalid
            domIsValid = false;

            try {
                // Parser diagnostics go to System.out. The QMLException itself becomes the veto
                // cause.
                processor.parse(new InputSource(new StringReader(qmlDocument)), new PrintStreamErrorHandler(System.out));
            } catch (QMLException qmle) {
                throw new WTPropertyVetoException(qmle, "wt.query.template.templateResource", templateResource.INVALID_QML, null,
                        new PropertyChangeEvent(this, "xml", this.xml, qmlDocument));
            }

            // if we might need to enforce access control, ensure we're allowed to do so
            if (enforce) {
                // check for values that require Query Builder access
                boolean bypassAccessControl;
                boolean advancedQueryAccess = false;

                try {
                    // The bypass check reads the DOM just parsed from the incoming document, not
                    // the stored xml.
                    bypassAccessControl = ReportTemplateHelper.getBypassAccessControl(processor.getDOMXMLSource());
                    if (bypassAccessControl) {
                        advancedQueryAccess = ReportTemplateHelper.checkAdvancedQueryAccess(containerReference);
                    }
                } catch (WTException e) {
                    throw new WTPropertyVetoException(e, "wt.query.template.templateResource", templateResource.INVALID_QML, null,
                            new PropertyChangeEvent(this, "xml", this.xml, qmlDocument));
                }

                // if bypassAccessControl is true but we lack advanced query access, we cannot save the report
                if (bypassAccessControl && !advancedQueryAccess) {
                    // Unlike setQml, the legacy path has no administrator exception.
                    throw new WTPropertyVetoException("wt.query.template.templateResource", templateResource.BYPASS_ACCESS_CONTROL_NOT_ALLOWED, null,
                            new PropertyChangeEvent(this, "xml", this.xml, qmlDocument));
                }
            }

            // having properly processed the value, set it into the instance variable
            xml = qmlDocument;
            // The processor DOM now matches the stored xml, so getXMLSource can skip reparsing.
            domIsValid = true;
        }
    }

    /**
     * Get the JAXB object representation of the QML represented by this object.
     *
     * @return The JAXB object representation of the QML represented by this object, or null if there is no new QML.
     * @throws WTException if the QML cannot be converted.
     */
    public Object getQmlObject() throws WTException
    {
        // create an instance of the QML object if not already done
        if (qmlObject == null) {
            // Checked again under the lock, so concurrent callers convert only once. With no QML,
            // null is returned and conversion is retried on each call.
            synchronized (this) {
                if (qmlObject == null && qml != null) {
                    // is this a new-generation ReportTemplate?
                    qmlObject = convertQml(qml);
                }
            }
        }
        return qmlObject;
    }

    /**
     * Get a transient DOM XMLSource that represents the XML tree of this instance.
     *
     * @return A transient DOM XMLSource describing the tree of nodes representing this instance.
     * @throws WTException if the XML of this instance cannot be resolved to a DOM tree.
     */
    public XMLSource getXMLSource() throws WTException
    {
        synchronized (this) {
            // The DOM is parsed lazily from the stored xml. A null xml makes the StringReader
            // constructor throw.
            if (!domIsValid) {
                processor.parse(new InputSource(new StringReader(xml)), new PrintStreamErrorHandler(System.out));
                domIsValid = true;
            }
        }

        return processor.getDOMXMLSource();
    }

    /**
     * Get the identity of this object.  In the case of a ReportTemplate object, this is equivalent to the name.
     *
     * @return The name associated to this ReportTemplate.
     */
    @Override
    public String getIdentity()
    {
        return this.getName();
    }

    /**
     * Determine if the specified qml document is a next-generation QML document.
     *
     * @param qmlDocument The String representation of the QML document; may be null.
     * @return true if the specified qml document is next-generation; false otherwise.
     */
    public static boolean isNewQml(String qmlDocument)
    {
        // the quick and dirty check; this needs work to be more robust
        return (qmlDocument != null && qmlDocument.contains("xsi:noNamespaceSchemaLocation=\"qml.xsd\""));
    }

    /**
     * Indicate if this is a new-gen ReportTemplate
     *
     * @return a boolean denoting QML representation
     */
    public boolean isNewQml()
    {
        // New-format is decided by the qml field alone, whatever xml holds.
        return (this.qml != null);
    }


    /**
     * A factory method for initializing a ReportTemplate using defaults.
     *
     * @return A seeded, initialized instance.
     * @throws WTException if there is an error with the initialization process.
     */
    public static ReportTemplate newReportTemplate() throws WTException
    {
        ReportTemplate reportTemplate = new ReportTemplate();
        // The object is usable only after initialize(), so callers use this factory instead of the
        // bare constructor.
        reportTemplate.initialize();
        return reportTemplate;
    }

    /**
     * Get the IdentificationObject associated with this ReportTemplate instance.
     *
     * @return The non-null IdentificationObject associated to this ReportTemplate.
     * @throws WTException if the IdentificationObject cannot be created
     */
    @Override
    public IdentificationObject getIdentificationObject() throws WTException
    {
        return ReportTemplateIdentification.newReportTemplateIdentification(this, this.getName());
    }

    /**
     * Associates a new XSLSpec to the ReportTemplate.  A DelegationXSLSpec or URLXSLSpec is replaced by its
     * DelegationXSLSpec2 or URLXSLSpec2 counterpart before it is stored.
     *
     * @param spec the new XSL spec
     * @throws WTPropertyVetoException declared by the overridden setter
     */
    @Override
    public void setXSLSpec(XSLSpec spec) throws WTPropertyVetoException
    {
        // test if conversion should be done for the XSLSpec
        if (spec instanceof DelegationXSLSpec) {
            // create and use the alternate XSLSpec
            spec = new DelegationXSLSpec2(((DelegationXSLSpec) spec).getServiceName());

        } else if (spec instanceof URLXSLSpec) {
            // create and use the alternate XSLSpec
            spec = new URLXSLSpec2(((URLXSLSpec) spec).getURL());
        }

        // store the new XSL spec directly in the field
        XSLSpec = spec;
    }

    /**
     * Method introduced to get name of processor selector. This processor selector is used to select processor that
     * is registered to handle parameter display in reports.
     *
     * @return String[] array containing the report name.
     */
    @Override
    public String[] getParameterDisplayProcessorSelectors()
    {
        // There is a single selector, the template name. A template without a name yields an array
        // holding null.
        String[] selectors = new String[1];
        selectors[0] = this.getName();

        return selectors;
    }

    /**
     * Build a qml representation of the JAXB object from the String representation stored in DB.
     *
     * @param qml The String representation stored in DB.
     * @return The qml representation of the JAXB object.
     * @throws WTException if this method is unable to build the qml representation.
     */
    private static Object convertQml(final String qml) throws WTException
    {
        Object returnValue = null;
        try {
            // The method is static, so no target instance is passed. Without the enterprise class
            // the Method is null and this throws NullPointerException rather than WTException.
            returnValue = QML_TO_JAXB_OBJECT.invoke(null, qml);
        } catch (InvocationTargetException e) {
            // The reflection wrapper is unwrapped so callers see the WTException the helper threw.
            // Other causes are wrapped in a new WTException.
            Throwable cause = e.getTargetException();
            if (cause instanceof WTException) {
                throw (WTException) cause;
            } else {
                throw new WTException(cause);
            }
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        return returnValue;
    }

    /**
     * Determine if the QML object asks for access control to be bypassed.
     *
     * @param qmlObject The JAXB representation of the QML.
     * @return true if access control should be bypassed; false otherwise.
     * @throws WTException if the check cannot be performed.
     */
    private static boolean getBypassAccessControl(final Object qmlObject) throws WTException
    {
        // The TRUE default never reaches the caller: success overwrites it and every failure
        // throws. A null result from the helper would fail when unboxed on return.
        Boolean returnValue = Boolean.TRUE;
        try {
            returnValue = (Boolean) GET_BYPASS_ACCESS_CONTROL.invoke(null, qmlObject);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof WTException) {
                throw (WTException) cause;
            } else {
                throw new WTException(cause);
            }
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        return returnValue;
    }

    /**
     * Read the fields written by externalization version -5710077076546339708.
     */
    boolean readVersion_5710077076546339708L(ObjectInput input, long versionId, boolean superDone)
            throws IOException, ClassNotFoundException
    {
        // superDone tells whether the caller already read the inherited fields. Reading them twice
        // would misalign the stream.
        if (!superDone) {
            super_readExternal_ReportTemplate(input);
        }
        // Fields must be read in exactly the order this version wrote them. legacyXml, qml and
        // modifier are not in this version and keep their defaults.
        XSLSpec = (XSLSpec) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        description = (String) input.readObject();
        exposeAsReport = input.readBoolean();
        indexerSet = (IndexerSet) input.readObject();
        inputPage = (String) input.readObject();
        name = (String) input.readObject();
        resourceBundle = (String) input.readObject();
        xml = (String) input.readObject();
        return true;
    }
}
