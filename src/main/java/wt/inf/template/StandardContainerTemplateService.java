/*
 * Manages container templates. It creates, finds, copies and deletes templates and their masters,
 * stores business XML on templates and rebuilds the downloadable business jar from it, imports
 * that XML into containers, and copies or exports whole containers through delegates from
 * templateServicesFactory. Lookups build a QuerySpec over template iterations or masters,
 * optionally filtered by container class and enabled flag. That query runs either directly against
 * one container or through a LookupSpec from a start point, whose results are then re-sorted by
 * name and owning container name. Write paths share one pattern: a Transaction is started,
 * committed and set to null, and a finally block rolls back only while it is still non-null.
 * Shared state is the static cache of validated container class names and the copy flag in
 * MethodContext, which copyContainer sets so that importBusinessXML and getBusinessXML return
 * early; listeners registered at startup guard deletion and drop stale business jars.
 */
package wt.inf.template;

import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;
import com.ptc.windchill.classproxy.PlanClassProxy;
import com.ptc.windchill.classproxy.ProjectManagementClassProxy;

import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.DomainAdministeredHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.DataFormat;
import wt.content.DataFormatReference;
import wt.events.summary.CopySummaryEvent;
import wt.events.summary.ExportSummaryEvent;
import wt.facade.ixb.ImportProperties;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionContainsDeletedException;
import wt.fc.delete.DeleteHelper;
import wt.fc.delete.DeleteManagerEvent;
import wt.folder.Cabinet;
import wt.fv.FvProperties;
import wt.inf.container.LookupSpec;
import wt.inf.container.TemplateLink;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamReference;
import wt.inf.team.ix.SharedTeamDefIXHandler;
import wt.inf.template.ix.ContainerTemplateHandler;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.handlers.netmarkets.IXServiceClone;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.xml.XMLLob;

/**
 * This class <code>StandardContainerTemplateService</code> provides services related to {@link WTContainerTemplate}
 * and {@link WTContainerTemplateMaster} objects.
 * <p>
 * To get an instance of <code>StandardContainerTemplateService</code>, use
 * the code:
 * <p>
 * <pre>
 *     ContainerTemplateService service = StandardContainerTemplateService.newStandardContainerTemplateService();
 * </pre>
 *
 * @see ContainerTemplateService
 */

public class StandardContainerTemplateService extends StandardManager implements ContainerTemplateServiceSvr,
        ContainerTemplateService, Serializable {

    /**
     * Resource bundle reference.
     */
    private static final String RESOURCE = "wt.inf.template.templateResource";
    /**
     * The fully-qualified class name, used to get a logger.
     */
    private static final String CLASSNAME = StandardContainerTemplateService.class.getName();
    /**
     * Source of the per-container delegates used below: default-value population, the
     * worklist-driven copier, the template generator and the upload/import request builders.
     */
    public final TemplateServicesFactory templateServicesFactory = new TemplateServicesFactory();
    private static final int[] FROM_INDICES = {0, 1};

    // contains key=class name, value=class object
    // used to avoid having to call Class.forName for each call to checkContainerClassName
    private static Map legalClassNames = new HashMap();
    // lock object used to lock out the map while it is being modified.
    private static Object mapLock = new Object();

    /**
     * Localized once in the static initializer from the template resource bundle; being a static
     * final, it must be assigned there, which is why a failed lookup aborts class initialization.
     */
    private static final String BUSS_JAR_CHECKIN_COMMENT;

    /**
     * Shared empty argument array for every localized exception whose message takes no parameters.
     */
    private static final Object[] DEF_PARAMS = new Object[0];
    /**
     * Index list {0}: each where and order-by clause in these queries targets the first and only
     * class in the QuerySpec's from clause.
     */
    private static final int[] DEF_INDEXES = {0};
    /**
     * MethodContext key for copy mode. While any value is stored under it, importBusinessXML
     * returns its container unchanged and getBusinessXML returns null; copyContainer puts and
     * removes it around creating the new container.
     */
    private static final String CONTAINER_COPY_KEY = "IGNORE_XML_FOR_COPY";

    /**
     * Logical identifier factory used to resolve container class names that cannot be loaded as
     * Java classes into TypeIdentifiers, so checkContainerClassName can still test them against
     * the container type.
     */
    private static final LogicalIdentifierFactory IDENTIFIER_FACTORY =
            (LogicalIdentifierFactory) DefaultServiceProvider.getService(
                    IdentifierFactory.class, "logical");
    /**
     * Type identifier for WTContainer, the ancestor that non-class container type names must
     * descend from to pass checkContainerClassName.
     */
    private static TypeIdentifier CONTAINER_TYPE;

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
        // Any failure resolving the message or the container type is printed and rethrown as
        // ExceptionInInitializerError, so the class fails to load instead of running with a
        // missing comment or a null CONTAINER_TYPE.
        try {
            BUSS_JAR_CHECKIN_COMMENT =
                    WTMessage.getLocalizedMessage(RESOURCE, templateResource.BUSS_JAR_CHECKIN_COMMENT, DEF_PARAMS);

            CONTAINER_TYPE = (TypeIdentifier) IDENTIFIER_FACTORY.get(
                    WTContainer.class.getName());

        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            throw new ExceptionInInitializerError(ex);
        }
    }


    /**
     * A <code>String</code> denoting the conceptual class name of the object being managed by this service.
     *
     * @return the conceptual class <code>String</code>
     */
    public String getConceptualClassname() {
        // The same name labels every event listener adapter registered in addEventListeners.
        return CLASSNAME;
    }

    /**
     * This method returns a reference to an object of the concrete class
     * {@link TemplateServicesFactory}.
     *
     * @return an instance of {@link TemplateServicesFactory}.
     * @see TemplateServicesFactory
     */
    public final TemplateServicesFactory getTemplateServicesFactory() {
        return templateServicesFactory;
    }

    /**
     * A method called to startup the service.
     *
     * @throws ManagerException shield the implementation from other remote exceptions.
     */
    protected synchronized void performStartupProcess() throws ManagerException {
        // Listeners are registered first; a WTException from either step is wrapped in
        // ManagerException, so startup failure reaches the manager framework in the type it
        // expects.
        try {
            addEventListeners();
            initializeRegistries();
        } catch (WTException ex) {
            throw new ManagerException(this, ex);
        }
    }

    /**
     * An abstract factory type creation method to create instances an object of the class
     * <code>StandardContainerTemplateService</code>.
     *
     * @return an instance of <code>StandardContainerTemplateService</code> object.
     * @throws WTException indicating failure to initialize the service.
     */
    public static StandardContainerTemplateService newStandardContainerTemplateService() throws WTException {
        // initialize() runs before the instance is returned, so callers receive a service that has
        // already passed through its manager setup rather than a bare constructed object.
        StandardContainerTemplateService instance = new StandardContainerTemplateService();
        instance.initialize();
        return instance;
    }

    public InputStream getTemplateContentInputStream(WTContainerTemplateRef templateRef,
                                                     String contentId)
            throws WTException {
        return null;
    }

    /**
     * Imports a container's business XML into an existing persisted container and returns a
     * reference to the refreshed container. It returns the given reference unchanged when there is
     * no XML or when copy mode is set. The whole import runs in one transaction that is rolled
     * back on any exception.
     */
    public WTContainerRef importBusinessXML(WTContainerRef containerRef, XMLLob businessData)
            throws WTException {

        if (businessData == null) {
            if (TmplProps.VERBOSE) {
                System.out.println("Null businessData in importBusinessXML returning...");
            }
            return containerRef;
        }

        // Copy mode is set by copyContainer while it creates the new container; skipping here
        // keeps the template XML from being applied to a container whose contents are about to be
        // copied from another one.
        if (null != MethodContext.getContext().get(CONTAINER_COPY_KEY))
            return containerRef;

        Transaction tx = new Transaction();
        try {
            tx.start();

            // wrap the inputstream from the xml lob in a new ixb service
            ContainerTemplateHandler handler = new ContainerTemplateHandler();

            // inflate() resolves the reference before it is read; a null referenced container
            // means the target was never persisted, which is reported with a localized error.
            containerRef.inflate();
            if (TmplProps.VERBOSE) {
                System.out.println("Container is " + containerRef.getReferencedContainer());
            }
            if (containerRef.getReferencedContainer() == null) {
                throw new WTContainerTemplateException(RESOURCE, templateResource.CANT_IMPORT_INTO_UNPERSISTED_CONTAINER, DEF_PARAMS);
            }

            WTContainer container = (WTContainer)
                    containerRef.getReferencedContainer();
            // The container is re-read so the importer works on the stored state, and the
            // reference is rebuilt from that fresh object.
            container = (WTContainer) PersistenceHelper.manager.refresh(container);

            containerRef = WTContainerRef.newWTContainerRef(container);
            // The stream decodes the lob contents with the lob's own encoding; an unknown encoding
            // surfaces as UnsupportedEncodingException and is rethrown as a template exception.
            InputStream isrc = businessData.getInputStream(businessData.getContents(),
                    businessData.getEncoding());

            // The principal mapping file is optional: if the local properties cannot be read, the
            // name stays null and the import proceeds with no mapping.
            String principalMapFile = null;
            try {
                principalMapFile = WTProperties.getLocalProperties().getProperty("wt.org.ixb.PrincipalMappingFile", null);
            } catch (IOException ex) {
                if (TmplProps.VERBOSE)
                    System.out.println("failed to get mapping file name");
            }

            // The importer is bound to the template handler and to the refreshed container
            // reference, uses the standard DTD and passes the optional mapping file name.
            Importer importer =
                    IxbHelper.newImporter(handler, containerRef, IxbHelper.STANDARD_DTD,
                            principalMapFile, null, null, null,
                            Boolean.TRUE, Boolean.TRUE);


            if (TmplProps.VERBOSE) {
                System.out.println("Beginning import");
            }
            // need to inform the ContainerTemplate element that we are creating a container
            // not modifying an existing one
            importer.generalContext.put("CREATE_MODE", Boolean.TRUE);
            // doImport processes the stream and finalizeImport must follow it before the container
            // is read back; both run inside the transaction.
            importer.doImport(isrc);
            importer.finalizeImport();

            if (TmplProps.VERBOSE) {
                System.out.println("import completed");
            }
            // re-read the container after the import
            container = (WTContainer) PersistenceHelper.manager.refresh(containerRef.getReferencedContainer());
            containerRef = WTContainerRef.newWTContainerRef(container);
            // Setting tx to null after commit is what tells the finally block not to roll back.
            tx.commit();
            tx = null;
            return containerRef;
        } catch (UnsupportedEncodingException ex) {
            throw new WTContainerTemplateException(ex);
        } catch (WTException e) {
            throw new WTContainerTemplateException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }


    /**
     * Imports business XML into a shared team and returns the team produced by
     * SharedTeamDefIXHandler. Unlike importBusinessXML, it does not check copy mode and does not
     * refresh anything. A null lob returns the given team unchanged, and the work is rolled back
     * on any exception.
     */
    public ContainerTeam importBusinessXMLToSharedTeam(ContainerTeam team, XMLLob businessData)
            throws WTException {

        if (businessData == null) {
            if (TmplProps.VERBOSE) {
                System.out.println("Null businessData in importBusinessXML returning...");
            }
            return team;
        }


        Transaction tx = new Transaction();
        try {
            tx.start();

            // wrap the inputstream from the xml lob in a new ixb service
            ContainerTemplateHandler handler = new ContainerTemplateHandler();

            InputStream isrc = businessData.getInputStream(businessData.getContents(),
                    businessData.getEncoding());

            // The importer targets the team's container, with no principal mapping file.
            Importer importer =
                    IxbHelper.newImporter(handler, team.getContainerReference(), IxbHelper.STANDARD_DTD,
                            null, null, null, null,
                            Boolean.TRUE, Boolean.TRUE);

            if (TmplProps.VERBOSE) {
                System.out.println("Beginning import");
            }
            importer.generalContext.put("CREATE_MODE", Boolean.TRUE);

            // The XML is parsed into a document here instead of being passed to doImport, because
            // the shared-team handler consumes the root element together with the importer.
            IxbDocument ixbDoc = IxbHelper.newIxbDocument(isrc, true);
            ContainerTeam t =
                    (ContainerTeam) SharedTeamDefIXHandler.importSharedTeam(team,
                            ixbDoc.getRootElement(),
                            importer);
            // finalizeImport runs after the handler returns and before commit, as in
            // importBusinessXML.
            importer.finalizeImport();

            if (TmplProps.VERBOSE) {
                System.out.println("import completed");
            }
            tx.commit();
            tx = null;
            return t;
        } catch (UnsupportedEncodingException ex) {
            throw new WTContainerTemplateException(ex);
        } catch (WTException e) {
            throw new WTContainerTemplateException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }


    /**
     * The lookup starts at startPoint with firstMatchOnly false and filter overrides on; a null
     * containerClass means no class filter, so templates for every container class are returned.
     */
    public QueryResult getEnabledTemplates(WTContainerRef startPoint, Class containerClass)
            throws WTException {
        return getEnabledTemplates(createLookupSpec(startPoint, false, true), containerClass);
    }


    /**
     * Converts the class to its name and uses the caller's context locale for the case-insensitive
     * name ordering done in processLookupSpec.
     */
    public QueryResult getEnabledTemplates(LookupSpec lookupSpec, Class containerClass)
            throws WTException {
        String className = null;
        if (containerClass != null) {
            className = containerClass.getName();
        }
        return getTemplatesForClassAndLocale(lookupSpec, className,
                WTContext.getContext().getLocale(),
                true);
    }

    /**
     * Shorthand for every container class; the cast picks the Class overload.
     */
    public QueryResult getEnabledTemplates(WTContainerRef startPoint)
            throws WTException {
        return getEnabledTemplates(startPoint, (Class) null);
    }

    public QueryResult getEnabledTemplates(LookupSpec lookupSpec) throws WTException {
        return getEnabledTemplates(lookupSpec, (Class) null);
    }


    /**
     * The context locale is taken here, and the call goes to the three-argument overload.
     */
    public QueryResult getEnabledTemplateMasters(WTContainerRef startPoint,
                                                 Class containerClass)
            throws WTException {
        return getEnabledTemplateMasters(startPoint, containerClass,
                WTContext.getContext().getLocale());
    }


    /**
     * Takes a class name string and uses it in the master query without the validation done by
     * checkContainerClassName.
     */
    public QueryResult getEnabledTemplateMasters(WTContainerRef startPoint,
                                                 String containerClassName)
            throws WTException {
        Locale currentLocale = WTContext.getContext().getLocale();
        return getTemplateMastersForClassAndLocale(createLookupSpec(startPoint, false, true),
                containerClassName,
                currentLocale, true);
    }


    /**
     * Passes a null locale, which the three-argument overload replaces with the context locale.
     */
    public QueryResult getEnabledTemplateMasters(LookupSpec lookupSpec, Class containerClass)
            throws WTException {
        return getEnabledTemplateMasters(lookupSpec, containerClass, null);
    }


    public QueryResult getEnabledTemplateMasters(WTContainerRef startPoint,
                                                 Class containerClass,
                                                 Locale locale)
            throws WTException {
        return getEnabledTemplateMasters(createLookupSpec(startPoint, false, true),
                containerClass, locale);
    }


    /**
     * Shared end point of the enabled-master overloads; a null class means no class filter and a
     * null locale falls back to the context locale, with enabledOnly set to true.
     */
    public QueryResult getEnabledTemplateMasters(LookupSpec lookupSpec,
                                                 Class containerClass,
                                                 Locale locale)
            throws WTException {
        String className = null;
        if (containerClass != null) {
            className = containerClass.getName();
        }
        if (locale == null) {
            locale = WTContext.getContext().getLocale();
        }
        return getTemplateMastersForClassAndLocale(lookupSpec, className,
                locale, true);
    }

    public QueryResult getEnabledTemplateMasters(WTContainerRef startPoint)
            throws WTException {
        return getEnabledTemplateMasters(startPoint, (Class) null);
    }

    public QueryResult getEnabledTemplateMasters(LookupSpec lookupSpec) throws WTException {
        return getEnabledTemplateMasters(lookupSpec, (Class) null);
    }

    /**
     * Returns masters whether enabled or not; the lookup spec is built with filter overrides off.
     */
    public QueryResult getAllTemplateMasters(WTContainerRef startPoint)
            throws WTException {
        return getAllTemplateMasters(startPoint, (Class) null);
    }

    public QueryResult getAllTemplateMasters(LookupSpec lookupSpec) throws WTException {
        return getAllTemplateMasters(lookupSpec, (Class) null);
    }


    /**
     * Same lookup settings as getAllTemplates: firstMatchOnly false and filter overrides off,
     * unlike the enabled variants, which turn filter overrides on.
     */
    public QueryResult getAllTemplateMasters(WTContainerRef startPoint, Class containerClass)
            throws WTException {
        return getAllTemplateMasters(createLookupSpec(startPoint, false, false),
                containerClass);
    }


    /**
     * Uses the context locale and enabledOnly false, so disabled masters are included.
     */
    public QueryResult getAllTemplateMasters(LookupSpec lookupSpec, Class containerClass)
            throws WTException {
        String className = null;
        if (containerClass != null) {
            className = containerClass.getName();
        }
        return getTemplateMastersForClassAndLocale(lookupSpec, className,
                WTContext.getContext().getLocale(),
                false);
    }

    public QueryResult getAllTemplates(WTContainerRef startPoint) throws WTException {
        return getAllTemplates(startPoint, (Class) null);
    }

    public QueryResult getAllTemplates(LookupSpec lookupSpec) throws WTException {
        return getAllTemplates(lookupSpec, (Class) null);
    }

    /**
     * Delegates with overrideFilterable false.
     */
    public QueryResult getAllTemplates(WTContainerRef startPoint, Class containerClass)
            throws WTException {
        return getAllTemplates(startPoint, containerClass, false);
    }


    /**
     * End point of the all-templates overloads that take a LookupSpec; it runs the same template
     * query as the enabled variants but without the enabled condition.
     */
    public QueryResult getAllTemplates(LookupSpec lookupSpec, Class containerClass)
            throws WTException {
        String className = null;
        if (containerClass != null) {
            className = containerClass.getName();
        }
        return getTemplatesForClassAndLocale(lookupSpec, className,
                WTContext.getContext().getLocale(),
                false);
    }

    /**
     * Resolves the master from its reference and gathers the containers linked to every iteration
     * of it.
     */
    public QueryResult getContainers(WTContainerTemplateMasterReference masterReference)
            throws WTException {
        return getContainers((WTContainerTemplateMaster) masterReference.getMaster());
    }


    /**
     * Follows TemplateLink from this one template iteration to the objects in its "theWTContainer"
     * role; only containers linked to this exact iteration are returned.
     */
    public QueryResult getContainers(WTContainerTemplateRef templateRef)
            throws WTException {
        return PersistenceHelper.manager.navigate(templateRef.getObject(),
                "theWTContainer",
                TemplateLink.class);
    }

    /**
     * Resolves a definition to a template reference. A template yields its latest iteration; a
     * master yields the first row of allIterationsOf, or null when it has none; any other
     * definition type raises ILLEGAL_DEFN_CLASS, and a null definition raises its own localized
     * error.
     */
    public WTContainerTemplateRef getLatestIteration(ContainerTemplateDefinition definition)
            throws WTException {
        if (definition == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.CANT_GET_TEMPLATE_FROM_NULL_DEFN,
                    DEF_PARAMS);
        }

        if (definition instanceof WTContainerTemplate) {
            // The cast requires the definition to be a DefaultWTContainerTemplate; the false
            // argument is passed straight to VersionControlHelper.getLatestIteration.
            WTContainerTemplate latestIt =
                    (WTContainerTemplate) VersionControlHelper.getLatestIteration(
                            (DefaultWTContainerTemplate) definition, false);
            return WTContainerTemplateRef.newWTContainerTemplateRef(latestIt);

        } else if (definition instanceof WTContainerTemplateMaster) {
            QueryResult qr =
                    VersionControlHelper.service.allIterationsOf((WTContainerTemplateMaster) definition);

            if (qr.size() == 0) {
                if (TmplProps.VERBOSE) {
                    System.out.println("Could not find template from master");
                }
                return null;
            }

            // take the first iteration returned for the master
            DefaultWTContainerTemplate temp = (DefaultWTContainerTemplate) qr.nextElement();
            return WTContainerTemplateRef.newWTContainerTemplateRef(temp);

        } else {
            Object[] params = {definition.getClass().getName()};
            throw new WTContainerTemplateException(RESOURCE, templateResource.ILLEGAL_DEFN_CLASS, params);
        }

    }

    /**
     * getTemplateFromRef rejects a null reference, a reference with no template and a template
     * that is not a DefaultWTContainerTemplate before the latest iteration is read.
     */
    public WTContainerTemplateRef getLatestIteration(WTContainerTemplateRef templateRef)
            throws WTException {
        return WTContainerTemplateRef.newWTContainerTemplateRef((DefaultWTContainerTemplate)
                VersionControlHelper.getLatestIteration(
                        getTemplateFromRef(templateRef),
                        false));
    }

    // user API to upload business xml to a template
    public WTContainerTemplate addBusinessXML(WTContainerTemplateRef templateRef,
                                              UploadBusinessXMLRequest request)
            throws WTException {
        // createNewJar true and force false: the business jar is rebuilt, but a template that
        // already holds XML is refused with THIS_METHOD_WONT_CLOBBER_EXISTING_XML.
        return replaceBusinessXML(templateRef, request, true, false);
    }


    /**
     * Returns a download URL for the template's business jar. Exactly one BUSINESS_JAR content
     * item must exist, and it must be ApplicationData; zero or several items raise a runtime error
     * and any other content type raises a localized one.
     */
    public URL downloadBusinessXML(WTContainerTemplateRef templateRef)
            throws WTException {
        Transaction tx = new Transaction();
        DefaultWTContainerTemplate template = getTemplateFromRef(templateRef);

        try {
            // Loads the template's content before the role query, so the BUSINESS_JAR lookup runs
            // against a holder with its content read.
            template = (DefaultWTContainerTemplate) ContentHelper.service.getContents(template);
        } catch (PropertyVetoException ex) {
            throw new WTContainerTemplateException(ex);
        }

        QueryResult qr = ContentHelper.service.getContentsByRole(template,
                ContentRoleType.BUSINESS_JAR);

        if (qr.size() != 1) {
            // there should only be one business xml jar, throw
            throw new WTRuntimeException("No business jar, contact your administrator.");
        }

        ContentItem ci;
        ci = (ContentItem) qr.nextElement();

        if (!(ci instanceof ApplicationData)) {
            // throw a locale specific server message
            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.BUSSINESS_JAR_NOT_APP_DATA,
                    DEF_PARAMS);
        }

        return ContentHelper.getDownloadURL(template, (ApplicationData) ci);

    }

    /**
     * Creates a template with no upload request, so no XML is attached and prepareBusinessXML
     * leaves it without a jar.
     */
    public WTContainerTemplate createContainerTemplate(WTContainerRef container,
                                                       WTContainerTemplate template)
            throws WTException {
        return createContainerTemplate(container, template, null);
    }


    /**
     * Delegates with forceRename false, which createTemplate receives as its update flag.
     */
    public WTContainerTemplate createContainerTemplate(WTContainerRef containerRef,
                                                       WTContainerTemplate template,
                                                       UploadTemplateRequest xmlRequest)
            throws WTException {
        return createContainerTemplate(containerRef, template, xmlRequest, false);
    }


    /**
     * Creates the template through the upload path, then locks and re-reads the saved row and
     * builds its business jar in the same transaction. forceRename reaches createTemplate as
     * update, so true makes it modify an existing template with the same container, name, class
     * and locale instead of saving a new one.
     */
    public WTContainerTemplate createContainerTemplate(WTContainerRef containerRef,
                                                       WTContainerTemplate template,
                                                       UploadTemplateRequest xmlRequest,
                                                       boolean forceRename)
            throws WTException {

        Transaction tx = new Transaction();

        Object result = null;

        try {
            tx.start();

            DefaultWTContainerTemplate savedTemplate = createTemplate(template,
                    containerRef,
                    xmlRequest,
                    forceRename);


            // The jar is built from the locked, refreshed row, which after an update path reflects
            // the modify; that modify also triggers the POST_MODIFY listener that removes the old
            // jar, so rebuilding here restores one.
            DefaultWTContainerTemplate locked =
                    (DefaultWTContainerTemplate) PersistenceHelper.manager.lockAndRefresh(savedTemplate);

            // prepareBusinessXML returns at once when the template has no XML, for example when
            // xmlRequest was null.
            prepareBusinessXML(locked);

            tx.commit();
            tx = null;
            return locked;

        } finally {
            if (tx != null) {
                tx.rollback();
                tx = null;
            }
        }
    }

    /**
     * Import variant: createTemplate for an ImportTemplateRequest already runs the import and
     * builds the jar, so this method only wraps it in a transaction.
     */
    public WTContainerTemplate createContainerTemplate(WTContainerRef containerRef,
                                                       WTContainerTemplate template,
                                                       ImportTemplateRequest xmlRequest,
                                                       boolean forceRename)
            throws WTException {

        Transaction tx = new Transaction();

        Object result = null;

        try {
            tx.start();

            DefaultWTContainerTemplate savedTemplate = createTemplate(template,
                    containerRef,
                    xmlRequest,
                    forceRename);

            tx.commit();
            tx = null;
            return savedTemplate;

        } finally {
            if (tx != null) {
                tx.rollback();
                tx = null;
            }
        }
    }

    /**
     * Makes a new template from the given attributes, gives it the old template's business XML,
     * saves it under the given container and then copies the old template's content items onto it.
     * Both templates must be DefaultWTContainerTemplate, and a veto from any setter rolls
     * everything back.
     */
    public WTContainerTemplate copyTemplate(WTContainerRef container,
                                            WTContainerTemplate template,
                                            GeneratedTemplateAttributes attributes)
            throws WTException {
        Transaction tx = new Transaction();

        try {
            tx.start();
            DefaultWTContainerTemplate oldTemp = (DefaultWTContainerTemplate) template;
            DefaultWTContainerTemplate newTemp =
                    (DefaultWTContainerTemplate) DefaultWTContainerTemplate.newDefaultWTContainerTemplate(attributes.getName(),
                            attributes.getContainerClassName());
            newTemp.setDescription(attributes.getDescription());
            newTemp.setEnabled(attributes.isEnabled());


            // The XML is read through ContainerTemplateHelper.service, so getBusinessXML's rules
            // apply: it falls back to an older iteration holding XML, and it returns null in copy
            // mode.
            newTemp.setXml(ContainerTemplateHelper.service.getBusinessXML(WTContainerTemplateRef.newWTContainerTemplateRef(oldTemp)));

            // With no upload request, createTemplate keeps the XML set above, runs the
            // not-yet-persisted and type checks, and saves the new template.
            newTemp = (DefaultWTContainerTemplate) createTemplate(newTemp, container, (UploadTemplateRequest) null, false);

            // Content is copied only after the new template is saved, and the copy's return value
            // becomes the result.
            newTemp = (DefaultWTContainerTemplate) ContentHelper.service.copyContent(oldTemp, newTemp);

            tx.commit();
            tx = null;
            return newTemp;
        } catch (PropertyVetoException ex) {
            throw new WTContainerTemplateException(ex);

        } finally {
            if (tx != null) {
                tx.rollback();
                tx = null;
            }
        }
    }

    /**
     * Returns the XML of the latest iteration. If that iteration has none, the first iteration of
     * the same master, found by container, name, class and locale, that holds XML is returned
     * instead. A null reference, copy mode or a template that is not persistent gives null.
     */
    public XMLLob getBusinessXML(WTContainerTemplateRef templateRef)
            throws WTException {

        XMLLob xml = null;
        // mustExist false lets a null reference fall through to the final return of null instead
        // of throwing.
        DefaultWTContainerTemplate template = getTemplateFromRef(templateRef, false);

        if (null != MethodContext.getContext().get(CONTAINER_COPY_KEY))
            return xml;

        if (template != null && PersistenceHelper.isPersistent(template)) {
            // The given iteration is replaced by the latest one, so an older reference still
            // yields the newest XML.
            template = getTemplateFromRef(getLatestIteration(template));
            xml = template.getXml();
            if (xml == null) {
                // we are only looking to get an old copy because the newer one does not exist
                // which could mean that the newest copy is a copy, check all children for a valid
                // xml and use that.
                xml = template.getXml();
                if (xml == null) {
                    // search children for actual XML, use the latest iteration, NOT the
                    // template given since that may not have an xml
                    WTContainerTemplateMaster master = getMasterInContainer(template.getContainerReference(),
                            template.getName(),
                            template.getContainerClassName(),
                            template.getLocale());
                    QueryResult qr = VersionControlHelper.service.allIterationsOf(master);

                    // The first iteration that holds XML is returned, otherwise null.
                    while (qr.hasMoreElements()) {
                        DefaultWTContainerTemplate child = (DefaultWTContainerTemplate) qr.nextElement();
                        if (child.getXml() != null) {
                            return child.getXml();
                        }
                    }
                }
            } else if (TmplProps.VERBOSE) {
                // In verbose mode the XML found is printed in full.
                System.out.println(xml.getContents());
            }

            return xml;
        }
        // if template is null or not persistent, there is no template, return null
        return null;
    }


    // delete a template by marking its master for delete
    public void deleteContainerTemplate(WTContainerTemplateRef templateRef) throws WTException {
        // A null reference and a reference whose object is null give two different localized
        // errors.
        if (templateRef == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.CANT_TAKE_NULL_TEMPLATE_REF,
                    DEF_PARAMS);
        }
        Persistable obj = templateRef.getObject();
        if (obj == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.NULL_TEMPLATE_NON_NULL_TEMPLATE_REF,
                    DEF_PARAMS);
        }

        // An iteration is deleted by marking its master, so the PRE_MARK_FOR_DELETE listener then
        // marks every iteration of it, not just this one.
        if (obj instanceof DefaultWTContainerTemplate) {
            WTContainerTemplateMaster master =
                    (WTContainerTemplateMaster) ((DefaultWTContainerTemplate) obj).getMaster();
            DeleteHelper.manager.markForDelete(master);
        } else {
            // it is a master, let the pre-mark for delete event handler
            // handle the deletion of all iterations
            DeleteHelper.manager.markForDelete(obj);
        }
    }

    // lookup a container template via the given reference to use
    // as the container path, a name, and a containerCLass
    public WTContainerTemplateRef getContainerTemplateRef(WTContainerRef container,
                                                          String name,
                                                          Class containerClass)
            throws WTException {
        // A class is required here, unlike the getEnabledTemplates overloads, where null means
        // every class.
        if (containerClass == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.CANNOT_FIND_TEMPLATE_WITHOUT_TARGET_CLASS,
                    DEF_PARAMS);
        }
        return getContainerTemplateRef(container, name, containerClass.getName());
    }

    public WTContainerTemplateRef getContainerTemplateRef(WTContainerRef container,
                                                          String name,
                                                          Class containerClass,
                                                          boolean defaultLookup,
                                                          String locale)
            throws WTException {
        // computeContainerClassName rejects a null class and checks that the name is a valid
        // container class before the lookup.
        String className = computeContainerClassName(containerClass);
        return getContainerTemplateRef(container, name, className, defaultLookup, locale);
    }

    public WTContainerTemplateRef getContainerTemplateRef(WTContainerRef container,
                                                          String name,
                                                          String containerClassName)
            throws WTException {
        // Default lookup is on and no locale is given, so masters of any locale match.
        return getContainerTemplateRef(container, name, containerClassName, true, null);
    }

    /**
     * Returns null both when no template is found and when the one found is not persistent.
     */
    public WTContainerTemplateRef getContainerTemplateRef(WTContainerRef container,
                                                          String name,
                                                          String containerClassName,
                                                          boolean defaultLookup,
                                                          String locale)
            throws WTException {
        WTContainerTemplate tem = getContainerTemplate(container, name, containerClassName, defaultLookup, locale);
        return computeTemplateRef(tem);
    }

    public WTContainerTemplateRef getContainerTemplateRef(
            ContainerTemplateDefinition definition)
            throws WTException {
        WTContainerTemplate tem = getContainerTemplate(definition);
        return computeTemplateRef(tem);
    }

    public WTContainerTemplate getContainerTemplate(WTContainerRef container,
                                                    String name,
                                                    String containerClassName)
            throws WTException {
        return getContainerTemplate(container, name, containerClassName, true, null);
    }

    /**
     * Finds the latest iteration of the template with this name for this container class. The name
     * must be non-null, the class name non-blank and valid, and a null container means the
     * exchange container. It returns null when no master matches or the master has no iterations.
     */
    public WTContainerTemplate getContainerTemplate(WTContainerRef container,
                                                    String name,
                                                    String containerClassName,
                                                    boolean defaultLookup, String locale)
            throws WTException {
        if (name == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.NAME_CANNOT_BE_NULL,
                    DEF_PARAMS);
        }
        if (containerClassName == null ||
                containerClassName.trim().length() == 0) {
            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.TARGET_CONTAINER_CLASS_CANNOT_BE_NULL,
                    DEF_PARAMS);
        }

        // This call throws for a name that is neither a WTContainer class nor a type descended
        // from the container type; ContainerTeam is also accepted.
        checkContainerClassName(containerClassName);

        if (container == null) {
            // create a ref to the exchange container
            container = WTContainerHelper.service.getExchangeRef();
        }

        DefaultWTContainerTemplate template = null;
        WTContainerTemplateMaster master;
        // With defaultLookup true, the master is resolved by WTContainerHelper.service.lookup
        // starting at the container with first match only, so it need not sit in that exact
        // container; with false, only masters stored in the container itself match.
        if (defaultLookup) {
            master = lookupMasterFromContainer(container, name, containerClassName, locale);
        } else {
            master = getMasterInContainer(container, name, containerClassName, locale);
        }

        if (master == null) {
            return null;
        }

        // For a master, getLatestIteration takes the first row of allIterationsOf, and returns
        // null when there is none.
        WTContainerTemplateRef lastIt = getLatestIteration(master);

        return lastIt == null ? null : (WTContainerTemplate) lastIt.getTemplate();
    }

    public WTContainerTemplate getContainerTemplate(WTContainerRef container,
                                                    String name,
                                                    Class containerClass)
            throws WTException {
        // Uses the three-argument string form, so default lookup is on and no locale filter
        // applies.
        return getContainerTemplate(container, name, computeContainerClassName(containerClass));
    }

    public WTContainerTemplate getContainerTemplate(
            ContainerTemplateDefinition definition)
            throws WTException {
        // Follows getLatestIteration's rules for the definition's type.
        WTContainerTemplateRef lastIt = getLatestIteration(definition);
        return (WTContainerTemplate) lastIt.getTemplate();
    }


    public WTContainerTemplate getContainerTemplate(WTContainerRef container,
                                                    String name,
                                                    Class containerClass,
                                                    boolean defaultLookup,
                                                    String locale)
            throws WTException {
        // The class is validated before the five-argument lookup.
        String containerClassName = computeContainerClassName(containerClass);
        return getContainerTemplate(container, name, containerClassName, defaultLookup, locale);
    }


    // assign a template to a given container
    public WTContainerRef assignContainerToTemplate(WTContainerRef containerRef,
                                                    WTContainerTemplateRef templRef)
            throws WTException {
        // Links a container with no template to a template, applies the template's business XML if
        // it has any, and saves the container. A container that already has a template reference
        // is refused with its path in the message, and a veto while setting the reference is
        // rethrown as a template exception.
        Transaction tx = new Transaction();
        try {
            tx.start();
            WTContainer container = (WTContainer) containerRef.getReferencedContainer();
            if (null != container.getContainerTemplateReference()) {
                Object[] params = {WTContainerHelper.getPath(containerRef)};
                throw new WTContainerTemplateException(RESOURCE,
                        templateResource.CONTAINER_ALREADY_HAS_A_TEMPLATE,
                        params);
            }
            container.setContainerTemplateReference(templRef);

            // getTemplateFromRef checks the reference after it has been set on the in-memory
            // container; any failure here still rolls back through the finally block.
            DefaultWTContainerTemplate template = getTemplateFromRef(templRef);
            XMLLob lob = template.getXml();
            // importBusinessXML starts its own Transaction inside this one, and it returns at once
            // in copy mode.
            if (lob != null) {
                importBusinessXML(containerRef, lob);
            }

            // The container is saved after the import, and the returned reference is built from
            // the saved object.
            container = (WTContainer) PersistenceHelper.manager.save(container);

            containerRef = WTContainerRef.newWTContainerRef(container);
            tx.commit();
            tx = null;
            return containerRef;
        } catch (WTPropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }


    public WTContainerTemplate replaceBusinessXML(WTContainerTemplateRef templateRef,
                                                  UploadTemplateRequest xmlRequest)
            throws WTException {
        // force true: existing XML is replaced, and the business jar is rebuilt.
        return replaceBusinessXML(templateRef, xmlRequest, true, true);
    }


    public WTContainerTemplate replaceBusinessXML(WTContainerTemplateRef templateRef,
                                                  UploadTemplateRequest xmlRequest,
                                                  boolean source)
            throws WTException {
        // The public source flag becomes createNewJar, so false replaces the XML without
        // rebuilding the jar; force stays true.
        return replaceBusinessXML(templateRef, xmlRequest, source, true);
    }

    /*
     * Calls the populator for default values and returns that container object
     * created, use this to figure out what the default values would look like
     * given the state of the container template
     *
     * @param templateRef
     * @return Container populated
     */
    public WTContainer getDefaultContainerValues(WTContainerTemplateRef templateRef)
            throws WTException {
        // The delegate is chosen from the template's container, and the cast requires a
        // DefaultWTContainerTemplate; templateRef is not checked for null here.
        DefaultWTContainerTemplate template = (DefaultWTContainerTemplate) templateRef.getTemplate();
        return templateServicesFactory.getDefaultValuesDelegate(template.getContainer()).populateDefaultValues(templateRef);

    }

    /*
     * Calls the populator for default values on the given container object
     *
     * @param templateRef
     * @param c
     * @return Container populated
     */
    public WTContainer getDefaultContainerValues(WTContainerTemplateRef templateRef,
                                                 WTContainer c)
            throws WTException {
        // Same delegate choice, but the delegate fills in the caller's container instead of making
        // its own.
        DefaultWTContainerTemplate template = (DefaultWTContainerTemplate)
                templateRef.getTemplate();
        return templateServicesFactory.getDefaultValuesDelegate(template.getContainer()).populateDefaultValues(templateRef, c);
    }

    /*
     * Method copyContainer
     *
     * @param oldContainer The container to copy
     * @param containerCopyInstanceAttributes The attributes used to populate the new container
     * @param containerCopyWorklist The Worklist
     * @param queryName The name of the query script
     * @return a reference to the copied container
     */
    public WTContainerRef copyContainer(WTContainerRef oldContainer,
                                        ContainerCopyInstanceAttributes containerCopyInstanceAttributes,
                                        ContainerCopyWorklist containerCopyWorklist,
                                        String queryName)
            throws WTException {
        // The new container's name is read first by populating a fresh container from the
        // attributes, so containerCopyInstanceAttributes must not be null on entry.
        String newCName = containerCopyInstanceAttributes.populateContainer(null).getName();
        // Copies a container in one transaction. The new container starts from the old template's
        // defaults, is overlaid with the caller's attributes and gets the old container's
        // template, parent and public parent domain. It is created with business XML import
        // switched off and optionally shares the old shared team; the worklist-driven copier then
        // moves objects across and a project plan is created if none was copied. The casts to
        // Project2 require the source to be a Project2.
        Transaction tx = new Transaction();
        try {
            tx.start();
            WTContainer oldCont = (WTContainer) oldContainer.getReferencedContainer();

            //
            // **************************
            // *** BEGIN CONTAINER COPY SPECIFIC CODE ***
            // **************************
            //
            //  get the default values populated from the given template
            WTContainerTemplateRef oldTemplateRef =
                    ((WTContainer) oldCont).getContainerTemplateReference();

            WTContainer newCont = null;
            // Defaults come from the old container's template through the default-values delegate;
            // the caller's attributes then override them.
            newCont = getDefaultContainerValues(oldTemplateRef);
            // now fill in the new user defined details
            if (containerCopyInstanceAttributes != null) {
                newCont = containerCopyInstanceAttributes.populateContainer(newCont);
            }
            //
            // this is a new container so it needs to have its template set.
            //
            newCont.setContainerTemplateReference(oldTemplateRef);
            // ensure container parent matches
            newCont.setContainer(oldCont.getContainer());
            // make sure the domain and public parent domain are the same:
            if (!oldCont.getContainerInfo().isPrivateAccess()) {
                WTContainerHelper.setPublicParentDomain(newCont, oldCont.getContainerInfo().getPublicParentDomainRef());
            }

            // Turn off container creation XML during the copy.
            MethodContext.getContext().put("IGNORE_XML_FOR_COPY", Boolean.TRUE);

            // USENEWPLAN is put only when the source project has no plan and save-as-new is
            // enabled, and it is removed right after the container is created.
            if (((Project2) oldContainer.getObject()).getProjectPlan() == null &&
                    ProjMgmtHelper.service.isSaveAsNewProject()) {
                MethodContext.getContext().put("USENEWPLAN", "true");
            }
            // Both access flags start true and stay true when the source has no shared team; they
            // are only written to verbose output here.
            boolean bShareTeamCreateRead = true;
            boolean bShareTeamAdminAccess = true;
            // The invitation and extendable settings are read from the source project and reused
            // for the shared team and the create call below.
            boolean bIsSendInvitations = ((Project2) oldContainer.getObject()).isSendInvitations();
            boolean bIsExtendable = ((Project2) oldContainer.getObject()).isExtendable();
            ContainerTeamReference oldSharedTeamRef = ((ContainerTeamManaged) oldCont).getSharedTeamReference();
            if (oldSharedTeamRef != null) {
                // Decides the principal's access to the source's shared team. A principal who is a
                // member, or in the team's teamMembers group, keeps create/read access, and admin
                // access then depends on MODIFY permission; anyone else loses create/read access.
                // NotAuthorizedException clears both flags.
                ContainerTeam oldContainerTeam = (ContainerTeam) oldSharedTeamRef.getObject();
                try {
                    WTPrincipal principal = SessionHelper.getPrincipal();
                    boolean isAdmin = false;

                    // disable access control check and check if the user is member
                    HashMap allMembers = null;
                    WTGroup allMembersGroup = null;
                    // setAccessEnforced returns the previous setting, which the finally block
                    // restores, so enforcement is off only for the group and member reads.
                    boolean oldEnf = SessionServerHelper.manager.setAccessEnforced(false);
                    try {
                        allMembersGroup = ContainerTeamHelper.service.findContainerTeamGroup(oldContainerTeam, "teamMembers", "teamMembers");
                        allMembers = oldContainerTeam.getAllMembers();
                    } finally {
                        SessionServerHelper.manager.setAccessEnforced(oldEnf);
                    }
                    // isAdmin holds whether the principal belongs to the group found above; the
                    // lookup ran without access checks, but this membership test runs with them
                    // back on.
                    isAdmin = OrganizationServicesHelper.manager.isMember(allMembersGroup, principal);

                    // The member map is keyed by principal reference, so a non-null get means the
                    // session user is a direct member.
                    if ((null != allMembers.get(WTPrincipalReference.newWTPrincipalReference(principal)) ||
                            isAdmin)) {
                        bShareTeamAdminAccess = AccessControlHelper.manager.hasAccess(oldContainerTeam, AccessPermission.MODIFY);
                    } else {
                        bShareTeamCreateRead = false;
                    }
                } catch (NotAuthorizedException ex) {
                    bShareTeamCreateRead = false;
                    bShareTeamAdminAccess = false;
                }

                if (TmplProps.VERBOSE) {
                    System.out.println("\nAccess to Shared team ==> " + bShareTeamCreateRead);
                    System.out.println("\nAadmin To Shared Team ==> " + bShareTeamAdminAccess);
                    System.out.println("\n Share team  is extendable ==> " + bIsExtendable);
                    System.out.println("\n send Invitation ==> " + bIsSendInvitations);
                }

                // The copy gets a reference to the same team object, not a new team, together with
                // the source's send-invitations setting.
                ContainerTeamReference ct = ContainerTeamReference.newContainerTeamReference(oldContainerTeam);

                ContainerTeamHelper.assignSharedTeamToContainer((ContainerTeamManaged) newCont,
                        ct, bIsSendInvitations);
            }

            // The extendable flag is present in MethodContext only while the container is created
            // and is removed right after.
            if(bIsExtendable){
                MethodContext.getContext().put(WTContainerHelper.EXTENDABLE_CONTAINER,Boolean.TRUE);
            }

            // The creation service receives the container with the template reference, parent,
            // domain and shared team already set, and returns the persisted copy.
            newCont = WTContainerHelper.service.create(newCont);
            MethodContext.getContext().remove(WTContainerHelper.EXTENDABLE_CONTAINER);

            MethodContext.getContext().remove("USENEWPLAN");
            MethodContext.getContext().remove(CONTAINER_COPY_KEY);

            // The copier is chosen by the source container and must be a WorklistDrivenCopier;
            // initializeScript with the query name has to run before copyObjects.
            WorklistDrivenCopier c = (WorklistDrivenCopier)
                    templateServicesFactory.getContainerCopier(oldContainer.getReferencedContainer());

            c.initializeScript(oldContainer, queryName);

            // NOTE:  order of parameters is hard coded
            WTContainerRef copy = WTContainerRef.newWTContainerRef((WTContainer) newCont);
            // The reference returned by copyObjects, not the one built just above, is what this
            // method returns.
            WTContainerRef newContainer = c.copyObjects(oldContainer, copy, containerCopyWorklist);


            //
            // If the source project's plan or the new project's plan is null and no
            // plan exists for the copy, create a new plan.
            //
            if (ProjMgmtHelper.service.isSaveAsNewProject() && !containerCopyWorklist.getToDoList().contains("doProjectPlan")
                    && (((Project2) oldContainer.getObject()).getProjectPlan() == null || ((Project2) newCont).getProjectPlan() == null)
                    && PlanClassProxy.getPlan(copy) == null) {
                // A plan is created only when the worklist's to-do list lacks doProjectPlan, so a
                // plan the copier was told to copy is not added again; the new container reference
                // is passed in both container positions.
                ProjectManagementClassProxy.createPlan(newCont.getName(), newContainer, newContainer);
            }

            // The copy summary event records the source and copy only when the source is
            // Notifiable.
            if (oldCont instanceof Notifiable) {
                CopySummaryEvent.getSummaryEvent().contribute(oldCont, newCont);
            }
            //
            // **************************
            // *** END CONTAINER COPY SPECIFIC CODE ***
            // **************************
            //
            tx.commit();
            tx = null;
            return newContainer;
        } catch (WTPropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

    public WTContainerRef copyContainer(WTContainerRef oldContainer,
                                        ContainerCopyInstanceAttributes cp,
                                        ContainerCopyWorklist w)
            throws WTException {
        // Uses the query script name "Default".
        return copyContainer(oldContainer, cp, w, "Default");
    }


    public File exportContainerAsTemplateToFile(WTContainerRef busObj,
                                                GeneratedTemplateAttributes attributes,
                                                TemplateGeneratorWorklist templateWorklist,
                                                String queryName)
            throws WTException {

        // Writes a container out as a template file through the template generator chosen for that
        // container and returns the file. The container is added to the export summary event
        // first, and the summary context is removed before commit.
        System.out.println("=> exportContainerAsTemplateToFile: " + attributes.getContainerClassName());

        File res = null;

        Transaction tx = new Transaction();
        try {
            tx.start();

            ExportSummaryEvent ev = ExportSummaryEvent.getSummaryEvent();
            ev.contribute((WTContainer) busObj.getReferencedContainer());
            WorklistDrivenTemplateGenerator generator = (WorklistDrivenTemplateGenerator)
                    templateServicesFactory.getTemplateGenerator
                            (busObj.getReferencedContainer());
            // initializeScript must run before exportTemplateToFile, which receives the same query
            // name.
            generator.initializeScript(busObj, queryName);
            res = generator.exportTemplateToFile(busObj, queryName, templateWorklist, attributes);
            IxbHelper.removeSummaryEventContext();
            tx.commit();
            tx = null;

        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }

        System.out.println("   exportContainerAsTemplateToFile - OUT");

        return res;
    }

    public File exportContainerAsTemplateToFile(WTContainerRef busObj,
                                                GeneratedTemplateAttributes attributes,
                                                TemplateGeneratorWorklist templateWorklist)
            throws WTException {
        // Uses the query script name "Default".
        return exportContainerAsTemplateToFile(busObj, attributes, templateWorklist, "Default");
    }

    public WTContainerTemplateRef importContainerTemplate(ImportTemplateRequest request,
                                                          WTContainerRef container,
                                                          GeneratedTemplateAttributes attributes)
            throws WTException {

        // Imports a template file into a container, finds the template the import created and
        // rebuilds its business jar, all in one transaction. Whether it succeeds or fails, the
        // summary event context is removed and the request's file is deleted, so a request cannot
        // be used twice.
        WTContainerTemplateRef templRef = null;
        Transaction tx = new Transaction();
        try {
            tx.start();
            IxbHelper.addSummaryEventContext();

            File importFile = request.getFileHandle();
            IXServiceClone ixMan = new IXServiceClone();

            // IXServiceClone reads the request's file into the target container.
            ixMan.doImport(container, importFile,
                    null,
                    false);
            // The new template is found from the root element of the request's template stream,
            // with the attributes' name, when given, used instead of the name in the file.
            templRef = getImportedTemplateRef(container, request, attributes);

            // rebuild the business xml jar for the imported template
            DefaultWTContainerTemplate template = (DefaultWTContainerTemplate)
                    PersistenceHelper.manager.refresh(templRef.getObject());
            // The jar is built from a freshly read copy of the imported template.
            prepareBusinessXML(template);

            tx.commit();
            tx = null;
            return templRef;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
            IxbHelper.removeSummaryEventContext();
            (request.getFileHandle()).delete();
        }
    }


    public WTContainerTemplateRef saveContainerAsTemplate(WTContainerRef busObj,
                                                          GeneratedTemplateAttributes attributes,
                                                          TemplateGeneratorWorklist templateWorklist)
            throws WTException {
        // The template is stored in the parent of the container being saved, or in the exchange
        // container when that container is the exchange itself; the query name is "Default".
        checkContainerRef(busObj);
        return saveContainerAsTemplate(getParentContainerRef(busObj), busObj,
                attributes, templateWorklist, "Default");
    }


    public WTContainerTemplateRef saveContainerAsTemplate(WTContainerRef busObj,
                                                          GeneratedTemplateAttributes attributes,
                                                          TemplateGeneratorWorklist templateWorklist,
                                                          String queryName)
            throws WTException {
        // Same parent resolution, with a caller-chosen query script.
        checkContainerRef(busObj);
        return saveContainerAsTemplate(getParentContainerRef(busObj), busObj,
                attributes, templateWorklist, queryName);
    }


    public WTContainerTemplateRef saveContainerAsTemplate(WTContainerRef containerRef,
                                                          WTContainerRef busObj,
                                                          GeneratedTemplateAttributes attributes,
                                                          TemplateGeneratorWorklist templateWorklist)
            throws WTException {
        // Caller gives the container that will own the template; the query name is "Default".
        return saveContainerAsTemplate(containerRef, busObj,
                attributes, templateWorklist, "Default");
    }


    public WTContainerTemplateRef saveContainerAsTemplate(WTContainerRef containerRef,
                                                          WTContainerRef busObj,
                                                          GeneratedTemplateAttributes attributes,
                                                          TemplateGeneratorWorklist templateWorklist,
                                                          String queryName)
            throws WTException {

        // Both references must be non-null and resolve to persisted containers. The generator
        // chosen for the source container builds and stores the template, and its result is
        // wrapped in a reference.
        checkContainerRef(containerRef);
        checkContainerRef(busObj);

        return WTContainerTemplateRef.newWTContainerTemplateRef((WTContainerTemplate)
                templateServicesFactory.getTemplateGenerator
                        (busObj.getReferencedContainer()).
                        generateTemplate(busObj, containerRef, queryName, templateWorklist, attributes));
    }

    public WTContainerTemplate assignDefaultValuesSpec(WTContainerTemplateRef templateRef,
                                                       String stagedFileName)
            throws WTException {
        // Both the given template and the delegate's result must resolve to a
        // DefaultWTContainerTemplate; the delegate is chosen from the template's container and
        // applies the staged file to it.
        DefaultWTContainerTemplate template = getTemplateFromRef(templateRef, true);
        DefaultWTContainerTemplate toReturn = getTemplateFromRef(templateServicesFactory.getDefaultValuesDelegate
                (template.getContainer()).assignProfile(stagedFileName,
                templateRef), true);
        return toReturn;

    }

    public void importDefaultValuesSpec(WTContainerRef containerRef,
                                        UploadBusinessXMLRequest xmlRequest,
                                        String publicDVSAlias)
            throws WTException {

        // Imports a default values spec into a container without a transaction of its own. A
        // non-blank alias adds a mapping-rules document to the importer; a null or blank alias
        // passes none.
        ContainerTemplateHandler handler = new ContainerTemplateHandler();

        IxbDocument doc = getDefaultValuesMappingRule(publicDVSAlias);

        Importer importer =
                IxbHelper.newImporter(handler, containerRef, IxbHelper.STANDARD_DTD,
                        doc, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);

        // The stream comes from the request and is consumed by doImport; it is not closed here.
        InputStream stream = xmlRequest.getInputStream();

        if (TmplProps.VERBOSE) {
            System.out.println("Importing new values spec");
        }

        // doImport, then finalizeImport, the same order as in importBusinessXML.
        importer.doImport(stream);

        importer.finalizeImport();

        if (TmplProps.VERBOSE) {
            System.out.println("Values spec created.");
        }
    }

    public void importDefaultValuesSpec(WTContainerRef containerRef,
                                        UploadBusinessXMLRequest xmlRequest)
            throws WTException {
        // No alias, so no mapping rules are applied.
        importDefaultValuesSpec(containerRef, xmlRequest, null);
    }


    public UploadTemplateRequest getUploadRequest(File sourceFile)
            throws WTException {
        // Both request builders come from the request factory obtained with the same selector
        // value.
        return (UploadTemplateRequest)
                templateServicesFactory.getTemplateRequestFactory(
                        1).getUploadTemplateRequest(sourceFile);
    }


    public ImportTemplateRequest getImportRequest(File sourceFile)
            throws WTException {
        return (ImportTemplateRequest)
                templateServicesFactory.getTemplateRequestFactory(
                        1).getImportTemplateRequest(sourceFile);
    }


    public QueryResult getAllTemplates(WTContainerRef startPoint, Class containerClass,
                                       boolean overrideFilterable)
            throws WTException {

        // Starts from a lookup spec with filter overrides off, then applies the caller's override
        // of filterable visibility.
        LookupSpec lookupSpec = createLookupSpec(startPoint, false, false);
        try {
            lookupSpec.setOverrideFilterableVisibility(overrideFilterable);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return getAllTemplates(lookupSpec, containerClass);
    }


    public QueryResult getAllTemplates(WTContainerRef startPoint,
                                       String containerClassName,
                                       boolean overrideFilterable)
            throws WTException {

        // String form: the class name goes into the query without validation, and disabled
        // templates are included.
        LookupSpec lookupSpec = createLookupSpec(startPoint, false, false);
        try {
            lookupSpec.setOverrideFilterableVisibility(overrideFilterable);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return getTemplatesForClassAndLocale(lookupSpec, containerClassName,
                WTContext.getContext().getLocale(),
                false);
    }

    /**
     * Builds an import settings document with a single COPY_AS mapping rule: path
     * /ContainerDefaults, tag ruleName, value "*" and the alias as newValue. Returns null for a
     * null or whitespace-only alias.
     */
    private IxbDocument getDefaultValuesMappingRule(String publicDVSAlias)
            throws WTException {
        IxbDocument aDoc = null;
        if (publicDVSAlias != null && publicDVSAlias.trim().length() != 0) {
            aDoc = IxbHelper.newIxbDocument();
            aDoc.createRootElement("systemSettings");
            IxbElement mappingRules = aDoc.addElement("mappingRules");
            IxbElement copyAs = mappingRules.addElement("COPY_AS");
            copyAs.addValue("path", "/ContainerDefaults");
            copyAs.addValue("tag", "ruleName");
            copyAs.addValue("value", "*");
            copyAs.addValue("newValue", publicDVSAlias);
        }
        return aDoc;
    }

    private WTContainerTemplate addIxbDocumentAsContent(IxbDocument doc,
                                                        WTContainerTemplate template)
            throws WTException {
        return template;
    }

    /* The checks performed:
     * 1.  Make sure the handler's container class is not null and not empty
     * 2.  Make sure that the class exists by trying Class.forName
     * 3.  Make sure that the class is a WTContainer.
     */
    private void checkContainerClassName(String containerClassName) throws WTException {
        // Accepts a non-blank name that is a loadable class assignable to WTContainer, is exactly
        // ContainerTeam's name, is one of three fixed names, or cannot be loaded but resolves to a
        // type descended from the container type. A blank name is a runtime error, and anything
        // else throws a localized exception.
        if (logger.isDebugEnabled())
            logger.debug(" check for Conatiner className: " + containerClassName);
        if (containerClassName != null &&
                containerClassName.trim().length() != 0) {

            // The three fixed names are accepted at once, with no class loading and no caching.
            if ((containerClassName.equals("com.ptc.Program")) ||
                    (containerClassName.equals("wt.inf.library.WTLibrary|com.ptc.QMS")) ||
                    (containerClassName.equals("wt.inf.library.WTLibrary|com.ptc.UDI"))) {
                return;
            }

            try {
                // The read and the store are locked separately; at worst two threads load and
                // store the same class, which leaves the same entry.
                Object knownClass;
                synchronized (mapLock) {
                    knownClass = legalClassNames.get(containerClassName);
                }
                // Only names that pass the check are cached, so a rejected name is loaded and
                // tested again on every call, and a cached name skips Class.forName entirely.
                if (knownClass == null) {
                    Class containerClass = Class.forName(containerClassName);
                    if (!WTContainer.class.isAssignableFrom(containerClass) &&
                            !containerClassName.equals(ContainerTeam.class.getName())) {
                        Object[] params = {containerClassName, WTContainer.class.getName()};
                        throw new WTContainerTemplateException(RESOURCE,
                                templateResource.CONTAINER_CLASS_NOT_A_VALID_CONTAINER,
                                params);
                    }
                    synchronized (mapLock) {
                        legalClassNames.put(containerClassName, containerClass);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not loaded as a class, check if it is part of the hierarchy
                TypeIdentifier type = (TypeIdentifier) IDENTIFIER_FACTORY.get(
                        containerClassName);
                if (logger.isDebugEnabled()) {
                    logger.debug(" Type identifier for " + containerClassName + " is " + type);
                }
                if (type.isDescendedFrom(CONTAINER_TYPE)) {
                    return;
                }
                Object[] params = {containerClassName};
                throw new WTContainerTemplateException(e, RESOURCE, templateResource.CLASS_NOT_IN_CODEBASE,
                        params);
            }

        } else {
            // this should never be reachable, do a hard throw
            throw new WTRuntimeException("checkContainerClassName should never be called if there is no container class.");
        }
    }

    private void initializeRegistries() throws WTException {

    }

    private void addEventListeners() throws WTException {
        // Vetoes physical deletion of any WTContainerTemplateMaster, so masters can only be marked
        // for delete, as deleteContainerTemplate does.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object obj) throws WTException {
                if (((PersistenceManagerEvent) obj).getTarget() instanceof WTContainerTemplateMaster) {
                    Object[] params = {};
                    throw new WTContainerTemplateException(RESOURCE,
                            templateResource.TEMPLATES_CANT_BE_PHYSICALLY_DELETED,
                            params);
                }
            }
        }, PersistenceManagerEvent.generateEventKey(
                "PRE_DELETE"));

        // After any DefaultWTContainerTemplate is modified, its stored copy is re-read and the
        // first BUSINESS_JAR content item is deleted. A template modified with
        // PersistenceHelper.manager.modify therefore loses its jar until prepareBusinessXML
        // rebuilds it.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object obj) throws WTException {
                Persistable target = ((PersistenceManagerEvent) obj).getTarget();
                if (target instanceof DefaultWTContainerTemplate) {
                    DefaultWTContainerTemplate template = (DefaultWTContainerTemplate) PersistenceHelper.manager.refresh(target);
                    QueryResult qr = ContentHelper.service.getContentsByRole(
                            template, ContentRoleType.BUSINESS_JAR);
                    if (qr.size() != 0) {
                        try {
                            ContentServerHelper.service.deleteContent(template,
                                    (ContentItem) qr.nextElement());
                        } catch (WTPropertyVetoException ex) {
                            throw new WTException(ex);
                        }
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey(
                "POST_MODIFY"));

        // When a master is about to be marked for delete, every iteration not yet marked is marked
        // too; a master with no iterations, or a null result, is left as it is.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object obj) throws WTException {
                Persistable target = ((DeleteManagerEvent) obj).getTarget();
                if (target instanceof WTContainerTemplateMaster) {
                    QueryResult qr = VersionControlHelper.service.allIterationsOf(
                            (WTContainerTemplateMaster) target);
                    if (qr == null || qr.size() == 0) {
                        // no iterations to mark
                        return;
                    }
                    while (qr.hasMoreElements()) {
                        Persistable p = (Persistable) qr.nextElement();
                        if (!DeleteHelper.isMarkedForDelete(p)) {
                            DeleteHelper.manager.markForDelete(p);
                        }
                    }
                }
            }
        }, DeleteManagerEvent.generateEventKey(
                "PRE_MARK_FOR_DELETE"));
    }

    private QueryResult getContainers(WTContainerTemplateMaster master) throws WTException {
        // Appends the containers linked to each iteration, in the order the iterations are
        // returned; a master whose iterations have no links gives an empty result.
        QueryResult qr = VersionControlHelper.service.allIterationsOf(master);
        QueryResult result = new QueryResult();
        while (qr.hasMoreElements()) {
            DefaultWTContainerTemplate temp = (DefaultWTContainerTemplate)
                    qr.nextElement();
            QueryResult subResult =
                    PersistenceHelper.manager.navigate(temp, "theWTContainer",
                            TemplateLink.class);
            if (subResult.size() != 0) {
                result.append(subResult.getObjectVectorIfc());
            }
        }
        return result;
    }

    private QueryResult getEnabledTemplatesForClass(WTContainerRef startPoint,
                                                    String containerClassName)
            throws WTException {
        // Uses the context locale for the ordering.
        Locale currentLocale = WTContext.getContext().getLocale();
        return getEnabledTemplatesForClassAndLocale(startPoint, containerClassName, currentLocale);
    }

    private QueryResult getEnabledTemplatesForClassAndLocale(WTContainerRef startPoint,
                                                             String containerClassName,
                                                             Locale locale)
            throws WTException {
        // Always enabled only; the query is limited to exactly startPoint's container.
        return getTemplatesForClassAndLocale(startPoint, containerClassName, locale, true);
    }

    private QueryResult getEnabledTemplateMastersForClassAndLocale(WTContainerRef startPoint,
                                                                   String containerClassName,
                                                                   Locale locale)
            throws WTException {
        // Enabled masters only, limited to startPoint's container.
        return getTemplateMastersForClassAndLocale(startPoint, containerClassName, locale, true);
    }

    private QueryResult getTemplatesForClassAndLocale(WTContainerRef startPoint,
                                                      String containerClassName,
                                                      Locale locale,
                                                      boolean enabledOnly)
            throws WTException {
        // Runs the template query against exactly one container and keeps the database order, by
        // upper-cased master name in the given locale, with no in-memory re-sort.
        QuerySpec spec = getQueryForTemplates(containerClassName, enabledOnly);

        // getQueryForTemplates always adds at least the version condition, so an AND here always
        // joins two clauses.
        spec.appendAnd();
        spec.appendWhere(WTContainerHelper.getWhereContainerIs(startPoint), DEF_INDEXES);

        ClassAttribute nameAttrib =
                new ClassAttribute(DefaultWTContainerTemplate.class,
                        "master>name");
        // order by the upper case name for the given locale
        SQLFunction upperfun = SQLFunction.newSQLFunction("UPPER", nameAttrib);

        OrderBy orderBy = new OrderBy (upperfun, false, locale);
        spec.appendOrderBy (orderBy, DEF_INDEXES);
        QueryResult qr = (QueryResult) PersistenceHelper.manager.find(spec);
        return qr;
    }

    private QueryResult getTemplatesForClassAndLocale(LookupSpec spec,
                                                      String containerClassName,
                                                      Locale locale,
                                                      boolean enabledOnly)
            throws WTException {
        // Runs the template query through a LookupSpec and then re-sorts the results in memory, so
        // the final order comes from the comparator below and not from the SQL ordering.
        QuerySpec querySpec = getQueryForTemplates(containerClassName, enabledOnly);

        // now check by locale
        ClassAttribute nameAttrib =
                new ClassAttribute(DefaultWTContainerTemplate.class,
                        "master>name");
        processLookupSpec(spec, querySpec, nameAttrib, locale);

        QueryResult qr = (QueryResult) WTContainerHelper.service.lookup(spec);
        Object[] array = qr.getObjectVectorIfc().getVector().toArray();
        Arrays.sort(
                array,
                new Comparator() {
                    public int compare(Object key, Object element) {
                        DefaultWTContainerTemplate left = (DefaultWTContainerTemplate) key;
                        DefaultWTContainerTemplate right = (DefaultWTContainerTemplate) element;
                        // String.compareTo is case-sensitive, unlike the upper-cased SQL ordering.
                        // For example, "alpha" and "Beta" come out as Beta, alpha, because 'B'
                        // (66) sorts before 'a' (97).
                        int result = left.getName().compareTo(right.getName());
                        if (result != 0) {
                            return result;
                        }
                        // Templates with equal names are ordered by their owning container's name,
                        // read through read-only objects.
                        String leftContainerName = ((WTContainer) left.getContainerReference().getReadOnlyObject()).getName();
                        String rightContainerName = ((WTContainer) right.getContainerReference().getReadOnlyObject()).getName();
                        return leftContainerName.compareTo(rightContainerName);
                    }

                    // The comparator counts only as equal to itself.
                    public boolean equals(Object obj) {
                        return (obj == this);
                    }
                });

        // The sorted array is wrapped in a new QueryResult, so callers see the comparator's order.
        return new QueryResult(new ObjectVector(new Vector(Arrays.asList(array))));
    }

    private QuerySpec
    getQueryForTemplates(String containerClassName, boolean enabledOnly)
            throws WTException {
        // Selects DefaultWTContainerTemplate rows. The version condition is added first, so every
        // later clause can start with appendAnd.
        QuerySpec spec = new QuerySpec(DefaultWTContainerTemplate.class);
        // no working copies, which we define as a checked out container template
        // that has not been checked in
        spec.appendWhere(VersionControlHelper.getSearchCondition(DefaultWTContainerTemplate.class,
                true),
                DEF_INDEXES);

        spec.appendAnd();
        // The brackets keep the two checkout-state tests together, excluding both WORKING and
        // PRIVATE_WORKING copies.
        spec.appendOpenParen();
        spec.appendWhere(new SearchCondition(DefaultWTContainerTemplate.class,
                "checkoutInfo.state", "<>", WorkInProgressState.WORKING), DEF_INDEXES);
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(DefaultWTContainerTemplate.class,
                "checkoutInfo.state", "<>", WorkInProgressState.PRIVATE_WORKING), DEF_INDEXES);
        spec.appendCloseParen();

        // A null class name adds no filter; otherwise the master's containerClassName must equal
        // it exactly.
        if (containerClassName != null) {
            spec.appendAnd();
            SearchCondition sc =
                    new SearchCondition(DefaultWTContainerTemplate.class,
                            "master>containerClassName",
                            "=",
                            containerClassName);
            spec.appendWhere(sc, DEF_INDEXES);
        }
        // The enabled test is on the master, so every iteration of a disabled master is left out.
        if (enabledOnly) {
            spec.appendAnd();

            // only templates whose master is enabled
            SearchCondition enabledSc = new SearchCondition(
                    DefaultWTContainerTemplate.class,
                    "master>enabled", "TRUE");
            spec.appendWhere(enabledSc, DEF_INDEXES);
        }

        return spec;
    }

    private QueryResult getTemplateMastersForClassAndLocale(LookupSpec spec,
                                                            String containerClassName,
                                                            Locale locale,
                                                            boolean enabledOnly)
            throws WTException {
        // Same in-memory sort as the template variant, applied to masters: case-sensitive name
        // first, then owning container name.
        QuerySpec querySpec = getQueryForMasters(containerClassName, enabledOnly);
        ClassAttribute nameAttrib =
                new ClassAttribute(WTContainerTemplateMaster.class, "name");
        processLookupSpec(spec, querySpec, nameAttrib, locale);


        QueryResult qr = (QueryResult) WTContainerHelper.service.lookup(spec);
        Object[] array = qr.getObjectVectorIfc().getVector().toArray();
        Arrays.sort(
                array,
                new Comparator() {
                    public int compare(Object key, Object element) {
                        WTContainerTemplateMaster left = (WTContainerTemplateMaster) key;
                        WTContainerTemplateMaster right = (WTContainerTemplateMaster) element;
                        int result = left.getName().compareTo(right.getName());
                        if (result != 0) {
                            return result;
                        }
                        String leftContainerName = ((WTContainer) left.getContainerReference().getReadOnlyObject()).getName();
                        String rightContainerName = ((WTContainer) right.getContainerReference().getReadOnlyObject()).getName();
                        return leftContainerName.compareTo(rightContainerName);
                    }

                    public boolean equals(Object obj) {
                        return (obj == this);
                    }
                });

        return new QueryResult(new ObjectVector(new Vector(Arrays.asList(array))));
    }


    private QueryResult getTemplateMastersForClassAndLocale(WTContainerRef startPoint,
                                                            String containerClassName,
                                                            Locale locale,
                                                            boolean enabledOnly)
            throws WTException {
        // Master query limited to exactly startPoint's container and ordered in SQL by upper-cased
        // name in the given locale.
        QuerySpec spec = getQueryForMasters(containerClassName, enabledOnly);

        // getQueryForMasters may add no conditions (null class, enabledOnly false); the AND is
        // only added when a condition precedes it.
        if (spec.getConditionCount() > 0) {
            spec.appendAnd();
        }
        spec.appendWhere(WTContainerHelper.getWhereContainerIs(startPoint), DEF_INDEXES);
        ClassAttribute nameAttrib =
                new ClassAttribute(WTContainerTemplateMaster.class, "name");
        SQLFunction upperfun = SQLFunction.newSQLFunction("UPPER", nameAttrib);
        OrderBy orderBy = new OrderBy (upperfun, false, locale);
        spec.appendOrderBy (orderBy, DEF_INDEXES);

        QueryResult qr = (QueryResult) PersistenceHelper.manager.find(spec);
        return qr;
    }

    private QuerySpec getQueryForMasters(String containerClassName, boolean enabledOnly)
            throws WTException {
        // Builds the master query with zero, one or two conditions. For example, (null, false)
        // gives none, while a class name with enabledOnly true gives class = name AND enabled.
        QuerySpec spec = new QuerySpec(WTContainerTemplateMaster.class);
        // filter the masters by container class name
        if (containerClassName != null) {
            SearchCondition sc =
                    new SearchCondition(WTContainerTemplateMaster.class, "containerClassName",
                            "=",
                            containerClassName);
            spec.appendWhere(sc, DEF_INDEXES);
        }
        if (enabledOnly) {
            if (spec.getConditionCount() > 0) {
                spec.appendAnd();
            }
            SearchCondition enabledSc =
                    new SearchCondition(WTContainerTemplateMaster.class, "enabled", "TRUE");
            spec.appendWhere(enabledSc, DEF_INDEXES);
        }
        return spec;
    }

    /**
     * Adds the query to the lookup spec and sets up ordering by upper-cased name in the locale.
     * With filter overrides on, the lookup orders by container after the name and selects the
     * upper-cased name under the alias templateName; otherwise container ordering is off and the
     * order-by goes straight onto the query.
     */
    private void processLookupSpec(LookupSpec spec,
                                   QuerySpec querySpec,
                                   ClassAttribute nameAttrib,
                                   Locale locale)
            throws WTException {
        // now check by locale
        spec.addQuerySpec(querySpec);
        try {
            SQLFunction fun = SQLFunction.newSQLFunction("UPPER", nameAttrib);
            OrderBy orderby = new OrderBy(fun, false, locale);
            if (spec.isFilterOverrides()) {
                spec.setOrderByContainer(true);
                spec.setOrderByContainerFirst(false);//doing container's name last!
                spec.addOrderBy(orderby);
                //expose upper'ed templateName instead of raw one
                nameAttrib.setColumnAlias("templateName");
                fun.setColumnAlias("templateName");
                querySpec.appendSelect(fun, DEF_INDEXES, true);
            } else {
                spec.setOrderByContainer(false);
                querySpec.appendOrderBy(orderby, DEF_INDEXES);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private XMLLob getLobFromBusinessXMLRequest(UploadTemplateRequest xmlRequest)
            throws WTException {
        try {
            // Reads an upload request into an XMLLob with the request's encoding, which must be
            // non-null. Each line read is followed by "\n", so line endings become "\n" and a
            // final newline is always present; for example, "a\r\nb" is stored as "a\nb\n".
            XMLLob lob = XMLLob.newXMLLob();
            String encoding = xmlRequest.getEncoding();

            if (encoding == null) {
                throw new WTContainerTemplateException(RESOURCE,
                        templateResource.XML_REQUEST_NEEDS_ENCODING,
                        DEF_PARAMS);
            }

            lob.setEncoding(encoding);

            StringBuffer stringBuffer = new StringBuffer();

            InputStream in = xmlRequest.getInputStream();
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(in, encoding));

                String line = null;
                while (null != (line = reader.readLine())) {
                    stringBuffer.append(line);
                    stringBuffer.append("\n");
                }
                lob.setContents(stringBuffer.toString());
            } finally {
                // The stream is closed and the request released whether or not reading succeeds.
                xmlRequest.closeRequestStream(in);
                xmlRequest.releaseRequest();
            }

            // The request has already been closed and released here, so it cannot be read again.
            return lob;
        } catch (IOException e) {
            throw new WTContainerTemplateException(e);
        } catch (WTPropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        }
    }

    private DefaultWTContainerTemplate
    initializeAttributes(DefaultWTContainerTemplate template, WTContainerRef container)
            throws WTException, WTPropertyVetoException {
        // Name and container class name are required. The container is re-read, and both the
        // template and its master are set to it. The owner becomes the session principal and the
        // ad hoc identifier is fixed to "Identifier". A template with no domain gets the
        // container's system domain.
        if (template.getName() == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.NAME_CANNOT_BE_NULL,
                    DEF_PARAMS);
        }
        if (template.getContainerClassName() == null) {
            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.CONTAINER_CLASSNAME_CANNOTBENULL, DEF_PARAMS);
        }


        WTContainer currentCont =
                (WTContainer) container.getReferencedContainer();
        // The container reference is rebuilt from a refreshed container before it is applied to
        // the template and its master.
        container = WTContainerRef.newWTContainerRef((WTContainer)
                PersistenceHelper.manager.refresh(currentCont));

        WTContainerHelper.setContainer(template, container);
        WTContainerHelper.setContainer((WTContainerTemplateMaster) template.getMaster(), container);
        // let the user set the session user for the owner
        OwnershipHelper.setOwner(template, SessionHelper.getPrincipal());
        // set an identifier
        template.setAdHocStringIdentifier("Identifier");

        /*
         * if the template has no domain yet, set its admin domain to the
         * system domain of the container.
         */
        if (null == template.getDomainRef()) {
            template = (DefaultWTContainerTemplate) DomainAdministeredHelper.setAdminDomain(template, container.getReferencedContainer().getSystemDomainReference());
        }
        return template;
    }


    private void cleanupDownloadJar(DefaultWTContainerTemplate template)
            throws WTException {
        // only one business XML jar for any given template iteration at this time
        QueryResult qr;
        // Deletes only the first BUSINESS_JAR item, if any; a template with none is left
        // unchanged.
        qr =
                ContentHelper.service.getContentsByRole(template, ContentRoleType.BUSINESS_JAR);

        if (qr.size() > 0) {
            ContentItem ci = (ContentItem) qr.nextElement();
            try {
                ContentServerHelper.service.deleteContent(template, ci);
            } catch (WTPropertyVetoException ex) {
                throw new WTContainerTemplateException(ex);
            }
        }
    }

    private WTContainerTemplate replaceBusinessXML(WTContainerTemplateRef templateRef,
                                                   UploadTemplateRequest xmlRequest,
                                                   boolean createNewJar,
                                                   boolean force)
            throws WTException {

        // Replaces a template's business XML. The template is checked out unless it already is,
        // the XML is validated and saved, the jar is optionally rebuilt, and the template is
        // checked back in only if this method checked it out. A null request is refused, and
        // existing XML is refused when force is false.
        if (xmlRequest == null) {
            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.CANT_UPLOAD_NULL_BUSINESS_REQUEST, DEF_PARAMS);
        }

        Transaction tx = new Transaction();
        DefaultWTContainerTemplate template = null;
        boolean isCheckedOut = false;
        try {
            template = getTemplateFromRef(templateRef);

            // Records whether the caller already had the template checked out; this decides later
            // whether to check in and whether to undo the checkout on failure.
            isCheckedOut = WorkInProgressHelper.isCheckedOut(template);

            // For example, addBusinessXML passes force false, so a template that already has XML
            // is refused before anything is read or checked out.
            if (template.getXml() != null && !force) {
                throw new WTContainerTemplateException(RESOURCE,
                        templateResource.THIS_METHOD_WONT_CLOBBER_EXISTING_XML, DEF_PARAMS);
            }

            // The request is read and released before the transaction starts.
            XMLLob xmlLob = getLobFromBusinessXMLRequest(xmlRequest);

            tx.start();

            // NOTE Create the business jar after the save which brings it
            // into a state where it can be edited if it is to be
            // checked out.

            Cabinet c = template.getContainer().getDefaultCabinet();

            // The checkout uses the container's default cabinet and an empty note, and the working
            // copy then replaces the original in template.
            if (!isCheckedOut) {
                // Now the template is checkedout it must have a working copy so reset it.
                template = (DefaultWTContainerTemplate) WorkInProgressHelper.service.checkout((DefaultWTContainerTemplate)
                        template,
                        c, "").getWorkingCopy();
            } else {
                // When the caller already had it checked out, the reference must point at the
                // working copy, or the method throws.
                if (!WorkInProgressHelper.isWorkingCopy(
                        (DefaultWTContainerTemplate) template)) {
                    throw new WTContainerTemplateException(RESOURCE,
                            "",
                            DEF_PARAMS);
                }
            }
            // Validation runs on the working copy before the XML is set; a failure unwinds through
            // the finally block, which undoes the checkout this method made.
            validateBusinessXML(xmlLob);

            template.setXml(xmlLob);
            // The XML is stored on the working copy before the jar is built, because
            // prepareBusinessXML reads it from the template.
            template = (DefaultWTContainerTemplate) PersistenceHelper.manager.save(template);

            if (createNewJar) {
                template = prepareBusinessXML(template);
            }

            if (TmplProps.VERBOSE) {
                System.out.println("After save the tmplate is still checked out? " +
                        WorkInProgressHelper.isCheckedOut(template));
            }

            if (TmplProps.VERBOSE) {
                System.out.println("Checking in template");
            }

            // Only a checkout made here is checked in, so a caller's own checkout stays open; any
            // Throwable from check-in is printed and wrapped.
            if (!isCheckedOut) {
                try {
                    template =
                            (DefaultWTContainerTemplate) WorkInProgressHelper.service.checkin((DefaultWTContainerTemplate) template, "");
                } catch (Throwable t) {
                    t.printStackTrace(System.err);
                    throw new WTContainerTemplateException(t);
                }
            }
            tx.commit();
            tx = null;
            return template;
        } catch (WTPropertyVetoException e) {
            // Rolls back and clears tx, so the finally block neither undoes the checkout nor rolls
            // back again.
            if (tx != null) {
                tx.rollback();
                tx = null;
            }
            throw new WTContainerTemplateException(e);
        } finally {
            // On failure, while tx is still set, a checkout made by this method is undone before
            // rollback. A CollectionContainsDeletedException from the undo is printed and ignored;
            // a veto rolls back at once, skips the second rollback and is rethrown.
            boolean shouldRollBack = true;
            if (tx != null &&
                    WorkInProgressHelper.isCheckedOut(template) &&
                    !isCheckedOut) {
                try {
                    WorkInProgressHelper.service.undoCheckout(template);
                } catch (CollectionContainsDeletedException cce) {
                    System.out.println("Grounding out exception - template has already been checked out");
                    cce.printStackTrace();
                } catch (WTPropertyVetoException e) {
                    tx.rollback();
                    // then we cannot guarantee what the state is
                    template = null;
                    shouldRollBack = false;
                    throw new WTContainerTemplateException(e);
                }
            }
            if (tx != null && shouldRollBack) {
                tx.rollback();
            }
        }
    }

    private DefaultWTContainerTemplate prepareBusinessXML(DefaultWTContainerTemplate template) throws WTException {
        // Rebuilds the business jar from the template's XML. The old jar is removed; a jar file on
        // the server gets the XML as "<template name>.xml" plus the standard DTD from the load
        // path and is attached as ApplicationData with the BUSINESS_JAR role. The temporary file
        // is then deleted. For example, a template named Proj gets an entry Proj.xml. With no XML
        // the template is returned unchanged.
        if (template.getXml() == null) {
            return template;
        }
        cleanupDownloadJar(template);
        IXBJarWriter jarWriter = null;
        InputStream xmlStream = null;
        File businessJarFile = null;
        BufferedInputStream bufferedIn = null;

        try {
            businessJarFile = StandardIXBService.getSaveFileOnServer();

            jarWriter = new IXBJarWriter(businessJarFile);
            XMLLob lob = template.getXml();
            xmlStream = lob.getInputStream(lob.getContents(), lob.getEncoding());

            jarWriter.addEntry(xmlStream, (template.getName() + ".xml"));

            String loadDir = ImportProperties.DEFAULT_LOAD_PATH;
            File userDTD = new File(loadDir, IxbHelper.STANDARD_DTD);

            // A missing DTD aborts with DTD_NOT_FOUND, and the finally block deletes the partly
            // written file.
            if (!userDTD.exists()) {
                Object[] params = {IxbHelper.STANDARD_DTD};
                throw new WTContainerTemplateException(RESOURCE,
                        templateResource.DTD_NOT_FOUND,
                        params);
            }
            jarWriter.addEntry(userDTD);
            // The jar is finalized before its length is read below, so the recorded size is that
            // of the complete file.
            jarWriter.finalizeJar();

            // finish with it here so the file is nice and closed for deleting on all systems
            xmlStream.close();
            xmlStream = null;

            ApplicationData appData = new ApplicationData();
            // Checksum and file size both take the jar file's length.
            appData.setChecksum(businessJarFile.length());
            WTContext.getContext();
            Locale locale = WTContext.getContext().getLocale();
            appData.setFileName(WTMessage.getLocalizedMessage(RESOURCE,
                    templateResource.BUSINESS_JAR_DOWNLOAD_NAME,
                    new Object[]{template.getName()}, locale));
            appData.setFileSize(businessJarFile.length());
            DataFormat format = DataFormat.newDataFormat("Zip");
            appData.setFormat(DataFormatReference.newDataFormatReference(format));
            appData.setDescription(WTMessage.getLocalizedMessage(RESOURCE,
                    templateResource.BUSS_JAR_CONTENT_DESCR,
                    new Object[]{template.getName()}));
            appData.setRole(ContentRoleType.BUSINESS_JAR);


            // The jar is streamed into content storage with the read buffer size from
            // FvProperties.
            bufferedIn = new BufferedInputStream(new FileInputStream(businessJarFile),
                    FvProperties.READ_BUFFER_SIZE);
            if (TmplProps.VERBOSE) {
                System.out.println("Generating business jar");
            }

            ContentServerHelper.service.updateContent(template, appData, bufferedIn);

            // A file that cannot be deleted is only reported in verbose mode; the field is cleared
            // so the finally block does not try again.
            if (!businessJarFile.delete()) {
                if (TmplProps.VERBOSE) {
                    System.out.println("failed to delete tmpFile: " + businessJarFile.getCanonicalPath());
                }
            }
            businessJarFile = null;
            if (TmplProps.VERBOSE) {
                System.out.println("Done with creating package");
            }
        } catch (IOException e) {
            throw new WTContainerTemplateException(e);
        } catch (PropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        } finally {

            // Cleanup runs on every path; IOExceptions from finalizing or closing are ignored so
            // that they cannot replace the exception already being thrown.
            if (jarWriter != null)
                try {
                    jarWriter.finalizeJar();
                } catch (IOException e) {
                }

            if (businessJarFile != null)
                businessJarFile.delete();

            if (xmlStream != null)
                try {
                    xmlStream.close();
                } catch (IOException e) {
                }

            if (bufferedIn != null)
                try {
                    bufferedIn.close();
                } catch (IOException e) {
                }
        }
        return template;
    }

    private LookupSpec createLookupSpec(WTContainerRef startPoint,
                                        boolean firstMatchOnly, boolean enforceFilterableVisibility)
            throws WTException {
        // The third parameter sets filter overrides. getEnabledTemplates passes (false, true) and
        // getAllTemplates passes (false, false); firstMatchOnly is false in all of these callers.
        LookupSpec spec = null;
        try {
            spec = new LookupSpec();
            spec.setStartPoint(startPoint);
            spec.setFirstMatchOnly(firstMatchOnly);
            spec.setFilterOverrides(enforceFilterableVisibility);

        } catch (WTPropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        }

        return spec;
    }


    private WTContainerRef getParentContainerRef(WTContainerRef busObj)
            throws WTException {
        WTContainerRef ex;
        checkContainerRef(busObj);
        ex = WTContainerHelper.getExchangeRef();

        WTContainerRef parentContainerRef;
        if (busObj.equals(ex)) {
            parentContainerRef = ex;
        } else {
            // get the parent container from the templated container
            parentContainerRef = (((WTContainer) busObj.getReferencedContainer()).
                    getContainerReference());
        }
        return parentContainerRef;
    }


    private DefaultWTContainerTemplate getTemplateFromRef(WTContainerTemplateRef ref) throws WTException {
        // mustExist true: a null reference throws instead of returning null.
        return getTemplateFromRef(ref, true);
    }

    /**
     * Only a null reference can yield null, and only when mustExist is false. A reference without
     * a template, or with one that is not a DefaultWTContainerTemplate, always throws.
     */
    private DefaultWTContainerTemplate getTemplateFromRef(WTContainerTemplateRef ref, boolean mustExist) throws WTException {

        Persistable p;
        if (ref == null) {
            if (!mustExist) {
                return null;
            }
            throw new WTContainerTemplateException(RESOURCE, templateResource.CANT_TAKE_NULL_TEMPLATE_REF,
                    DEF_PARAMS);
        }

        p = ref.getTemplate();
        if (p == null) {
            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.NULL_TEMPLATE_NON_NULL_TEMPLATE_REF, DEF_PARAMS);
        }

        if (!(p instanceof DefaultWTContainerTemplate)) {
            Object[] params =
                    {p.getClass().getName(), DefaultWTContainerTemplate.class.getName()};

            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.UNSUPPORTED_TEMPLATE_TYPE,
                    params);
        }
        return (DefaultWTContainerTemplate) p;

    }

    private void checkContainerRef(WTContainerRef startPoint)
            throws WTException {
        if (startPoint == null) {
            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.CONTAINER_REF_CANNOT_BE_NULL,
                    DEF_PARAMS);
        }
        if (startPoint.getReferencedContainer() == null) {
            throw new WTContainerTemplateException(RESOURCE,
                    templateResource.NON_PERSISTENT_CONTAINER,
                    DEF_PARAMS);

        }
    }

    private WTContainerTemplateMaster getMasterInContainer(WTContainerRef container,
                                                           String name,
                                                           String className)
            throws WTException {
        // No locale filter.
        return getMasterInContainer(container, name, className, null);
    }

    private WTContainerTemplateMaster getMasterInContainer(WTContainerRef container,
                                                           String name,
                                                           String className, String locale)
            throws WTException {
        // Matches only masters stored in exactly this container; when several rows match, the
        // first one returned is used.
        QueryResult qr = null;
        QuerySpec spec = getMasterQuerySpec(name, className, locale);

        spec.appendAnd();
        spec.appendWhere(WTContainerHelper.getWhereContainerIs(container), DEF_INDEXES);
        qr = (QueryResult) PersistenceHelper.manager.find(spec);

        if (qr.size() == 0) {
            return null;
        }
        return (WTContainerTemplateMaster) qr.nextElement();
    }


    private WTContainerTemplateMaster lookupMasterFromContainer(WTContainerRef container,
                                                                String name,
                                                                String className)
            throws WTException {
        // No locale filter.
        return lookupMasterFromContainer(container, name, className, null);
    }

    private WTContainerTemplateMaster lookupMasterFromContainer(WTContainerRef container,
                                                                String name,
                                                                String className,
                                                                String locale)
            throws WTException {
        // Resolves the master through WTContainerHelper.service.lookup from the given container,
        // with filter overrides on and first match only; returns null when nothing matches.
        QueryResult qr = null;
        try {
            LookupSpec spec = new LookupSpec();
            spec.setStartPoint(container);
            spec.setFilterOverrides(true);
            spec.setFirstMatchOnly(true);
            QuerySpec querySpec = getMasterQuerySpec(name, className, locale);
            spec.addQuerySpec(querySpec);
            qr = (QueryResult)(WTContainerHelper.service.lookup(spec));
        } catch (WTPropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        }

        if (qr.size() == 0) {
            return null;
        }
        return (WTContainerTemplateMaster) qr.nextElement();
    }

    private QuerySpec
    getMasterQuerySpec(String name, String className) throws WTException {
        // No locale filter.
        return getMasterQuerySpec(name, className, null);
    }

    private QuerySpec
    getMasterQuerySpec(String name, String className, String locale) throws WTException {
        // Name and class name are always compared for equality; locale is added only when given.
        // For example, getImportedTemplateRef passes "ALL" for a root with no Locale value, so
        // only masters with locale ALL match.
        SearchCondition sc;
        QuerySpec querySpec = new QuerySpec(WTContainerTemplateMaster.class);

        sc = new SearchCondition(WTContainerTemplateMaster.class, "name", "=", name);
        querySpec.appendWhere(sc, DEF_INDEXES);
        querySpec.appendAnd();
        sc = new SearchCondition(WTContainerTemplateMaster.class, "containerClassName", "=", className);
        querySpec.appendWhere(sc, DEF_INDEXES);

        if (locale != null) {
            querySpec.appendAnd();
            sc = new SearchCondition(WTContainerTemplateMaster.class, "locale", "=", locale);
            querySpec.appendWhere(sc, DEF_INDEXES);
        }
        return querySpec;
    }

    private WTContainerTemplateRef computeTemplateRef(WTContainerTemplate tem)
            throws WTException {
        // Returns null for a missing template and for one not yet persisted, so callers cannot get
        // a reference to an unsaved object.
        WTContainerTemplateRef ref = null;
        if (tem != null && PersistenceHelper.isPersistent(tem)) {
            ref = WTContainerTemplateRef.newWTContainerTemplateRef(tem);
        }
        return ref;
    }

    private String computeContainerClassName(Class containerClass) throws WTException {
        // A null class is refused; otherwise the class name is validated with
        // checkContainerClassName and returned.
        if (containerClass == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.CANNOT_FIND_TEMPLATE_WITHOUT_TARGET_CLASS,
                    DEF_PARAMS);
        }
        String className = containerClass.getName();
        checkContainerClassName(className);
        return className;
    }


    private void validateBusinessXML(XMLLob xmlLob) throws WTException {
        // A null lob passes. Otherwise the XML is parsed with its own encoding and every
        // loadXMLFile element is checked; read and parse errors become template exceptions.
        try {
            if (xmlLob != null) {
                IxbDocument ixbDoc =
                        IxbHelper.newIxbDocument(
                                xmlLob.getInputStream(xmlLob.getContents(),
                                        xmlLob.getEncoding()),
                                true);
                validateLoadFromFileElements(ixbDoc);
            }
        } catch (IOException e) {
            throw new WTContainerTemplateException(e);
        }

    }

    private void validateLoadFromFileElements(IxbDocument doc) throws WTException {
        // Only the top-level elements are listed here; validateLoadFromFileElement recurses into
        // their children.
        Enumeration eLoadFrom = doc.getElements();
        while (eLoadFrom.hasMoreElements()) {
            IxbElement element = (IxbElement) eLoadFrom.nextElement();
            if (TmplProps.VERBOSE) {
                System.out.println("Checking elem " + element.getTag());
            }
            validateLoadFromFileElement(element);
        }
    }

    private WTContainerTemplateRef getImportedTemplateRef(WTContainerRef containerRef,
                                                          ImportTemplateRequest request,
                                                          GeneratedTemplateAttributes attributes)
            throws WTException {
        // Identifies the template an import created. A root tag of ProjectTemplate means the
        // Project2 class; otherwise the class name comes from the root's containerClassName value.
        // The name comes from the attributes when they are given, else from the root, and the
        // locale defaults to "ALL".
        IxbDocument ixbDoc = IxbHelper.newIxbDocument(request.getTemplateStream(),
                false);
        IxbElement root = ixbDoc.getRootElement();

        if (TmplProps.VERBOSE) {
            System.out.println(root.getTag());
        }

        String containerClassName = null;

        // a ProjectTemplate root maps to the Project2 class
        if (root.getTag().equals("ProjectTemplate")) {
            containerClassName = Project2.class.getName();
        }
        else {
            containerClassName = root.getValue("containerClassName");
        }

        String name;
        String locale;

        if (attributes != null) {
            name = attributes.getName();
        } else {
            name = root.getValue("name");
        }

        locale = root.getValue("Locale");

        // For example, a file whose root has no Locale value is looked up with locale "ALL".
        if (locale == null)
            locale = "ALL";

        WTContainerTemplateRef templRef;

        // lookup using a false flag to ensure we only grab the same class and name
        // in the given container
        templRef = ContainerTemplateHelper.service.getContainerTemplateRef(containerRef, name, containerClassName, false, locale);

        return templRef;

    }

    private void validateLoadFromFileElement(IxbElement element) throws WTException {

        // A loadXMLFile element names a file under the default load path, which must stay inside
        // that directory and parse as XML; a file outside it, a missing file or a parse error
        // becomes a template exception. Other elements are checked by recursing into their
        // children, whereas the children of a loadXMLFile element are not visited.
        if (element.getTag().equals("loadXMLFile")) {
            String fileName = element.getValue();

            String fileLoadPath = ImportProperties.DEFAULT_LOAD_PATH + File.separator + fileName;
            if (TmplProps.VERBOSE) {
                System.out.println("validating " + fileName);
            }
            try {
                File loadDir = new File(ImportProperties.DEFAULT_LOAD_PATH + File.separator);
                // For example, a file name of "../other.xml" resolves above the load directory and
                // is refused before it is opened.
                if (!isWithinDirectory(loadDir, new File(fileLoadPath))) {
                    throw new IOException("File is outside the load directory: " + fileName);
                }
                InputStream loadFromFileStream = null;
                loadFromFileStream = new FileInputStream(fileLoadPath);
                try {
                    // The file is parsed only to prove that it is well formed; the document is
                    // discarded and the stream closed.
                    IxbDocument ixbDoc =
                            IxbHelper.newIxbDocument(loadFromFileStream, true);
                } finally {
                    loadFromFileStream.close();
                }
            } catch (IOException e) {
                throw new WTContainerTemplateException(e);
            }
        } else {
            Enumeration elements = element.getElements();
            while (elements.hasMoreElements()) {
                IxbElement child = (IxbElement) elements.nextElement();
                validateLoadFromFileElement(child);
            }
        }
    }

    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        // Compares canonical paths, so ".." segments are resolved before the check. The separator
        // is appended so that a sibling sharing the prefix fails: with dir /load, the file
        // /loadother/a.xml does not start with "/load/" and is rejected.
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private DefaultWTContainerTemplate createTemplate(WTContainerTemplate template,
                                                      WTContainerRef container,
                                                      ImportTemplateRequest xmlRequest,
                                                      boolean update)
            throws WTException {

        // Imports a template file with extra contexts carrying the template's name, enabled flag
        // and description, plus UPDATE_EXISTING when update is true. It then finds the imported
        // template by that name, re-reads it and builds its business jar. Concatenation turns a
        // null description into the text "null".
        Hashtable extraContexts = new Hashtable();
        extraContexts.put("TEMPLATE_NAME", template.getName());
        extraContexts.put("TEMPLATE_ENABLE", new Boolean(template.isEnabled()));
        extraContexts.put("TEMPLATE_DESCRIPTION", (template.getDescription() + ""));

        if (update) {
            extraContexts.put("UPDATE_EXISTING", new Boolean(true));
        }

        File importFile = xmlRequest.getFileHandle();
        if (template == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.CANT_TAKE_NULL_TEMPLATE_REF,
                    DEF_PARAMS);
        }

        IXServiceClone ixMan = new IXServiceClone();

        ixMan.doImport(container, importFile,
                null,
                false,
                extraContexts);

        WTContainerTemplateRef importRef;
        // GeneratedTemplateAttributes carries the template's name, so the lookup uses it instead
        // of the name inside the file.
        importRef = getImportedTemplateRef(container, xmlRequest,
                new GeneratedTemplateAttributes(template.getName(), null));

        DefaultWTContainerTemplate importTemplate = (DefaultWTContainerTemplate)
                PersistenceHelper.manager.refresh(importRef.getObject());
        // The jar is built on the refreshed copy, but the result returned comes from the
        // reference's own object.
        prepareBusinessXML(importTemplate);

        return (DefaultWTContainerTemplate) importRef.getObject();
    }

    // NOTE: use an UploadTemplateRequest to create an empty template
    // but DO NOT use to import... use import template
    private DefaultWTContainerTemplate createTemplate(WTContainerTemplate template,
                                                      WTContainerRef container,
                                                      UploadTemplateRequest xmlRequest,
                                                      boolean update)
            throws WTException {
        // Creates a template that has not been persisted, or with update set, modifies a matching
        // existing one. A null template, a persisted one or one that is not a
        // DefaultWTContainerTemplate is refused; attributes are initialized first. An upload
        // request, when given, is read and validated before its XML is stored.
        Transaction tx = new Transaction();
        DefaultWTContainerTemplate result = null;
        if (template == null) {
            throw new WTContainerTemplateException(RESOURCE, templateResource.CANT_TAKE_NULL_TEMPLATE_REF,
                    DEF_PARAMS);
        } else if (PersistenceHelper.isPersistent(template)) {
            Object[] params = {template.getName()};
            throw new WTContainerTemplateException(RESOURCE, templateResource.TEMPLATE_ALREADY_PERSISTED,
                    params);
        }
        try {
            tx.start();

            if (!(template instanceof DefaultWTContainerTemplate)) {
                Object[] params = {template.getClass().getName(),
                        DefaultWTContainerTemplate.class.getName()};

                throw new WTContainerTemplateException(RESOURCE,
                        templateResource.UNSUPPORTED_TEMPLATE_TYPE,
                        params);
            }
            result = (DefaultWTContainerTemplate) template;
            result = initializeAttributes(result, container);

            DefaultWTContainerTemplate existingTemplate = null;
            // Update mode looks for a template with the same name, class and locale in exactly
            // this container. If one exists it receives the new XML and is modified, which also
            // makes the POST_MODIFY listener delete its jar, and the given template is never
            // saved.
            if (update) {
                String templName = result.getName();
                String className = result.getContainerClassName();
                String templLocale = result.getLocale();
                existingTemplate =
                        (DefaultWTContainerTemplate) ContainerTemplateHelper.service.getContainerTemplate(container, templName, className, false, templLocale);
                if (existingTemplate != null) {
                    if (xmlRequest != null) {
                        XMLLob xmlLob = getLobFromBusinessXMLRequest(xmlRequest);
                        validateBusinessXML(xmlLob);
                        existingTemplate.setXml(xmlLob);
                    }
                    result = (DefaultWTContainerTemplate) PersistenceHelper.manager.modify(
                            existingTemplate);
                }
            }
            // With no existing template, or with update off, the given template is saved as new,
            // with the uploaded XML when there is a request and with whatever XML it already
            // carries otherwise.
            if (existingTemplate == null) {
                if (xmlRequest != null) {
                    XMLLob xmlLob = getLobFromBusinessXMLRequest(xmlRequest);
                    validateBusinessXML(xmlLob);
                    result.setXml(xmlLob);
                }
                // save template
                result = (DefaultWTContainerTemplate) PersistenceHelper.manager.save(result);
            }
            // This inner transaction is committed here, and the finally block rolls back only if
            // it was not reached.
            tx.commit();
            tx = null;
        } catch (WTPropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return result;

    }

}
