/*
 * Builds and runs persistence queries for one or several classes from attribute search
 * specifications, extra SearchConditions, IBA search expressions and container limits. It then
 * narrows the results of Iterated classes with a version filter and inflates them. Each public
 * search overload calls its protected _search twin directly when loaded in the method server, and
 * otherwise forwards the same arguments to the server by remote invocation. Most _search methods
 * build a QuerySpec through create_query_spec and the container and master-access helpers; when
 * IBA expressions are given, they instead build a criteria tree that QueryBuilder turns into an
 * ObjectReferenceSpec. The only instance state is searchFilter, which picks the config spec and is
 * the one field externalized; the static flags come from local properties read once at class load.
 */
package wt.query;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.admin.DomainReferenceSearch;
import wt.change2.Changeable2ConfigSpec;
import wt.clients.beans.query.BeansQueryRB;
import wt.clients.beans.query.WTBusinessInfo;
import wt.content.DataFormatReferenceSearch;
import wt.fc.CachedObjectReference;
import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReferenceSearchValue;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.fcResource;
import wt.folder.CabinetReferenceSearch;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerReferenceSearch;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.lifecycle.LifeCycleTemplateReferenceSearch;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReferenceSearch;
import wt.query.specification.AttributeSearchExp;
import wt.query.specification.AttributeValueCriteria;
import wt.query.specification.BinaryOperator;
import wt.query.specification.DefaultClassSearchSpec;
import wt.query.specification.DefaultCriteriaSpecification;
import wt.query.specification.DefaultSearchSpecification;
import wt.query.specification.LatestIterationExp;
import wt.query.specification.NaryOperator;
import wt.query.specification.OperatorType;
import wt.query.specification.QueryBuilder;
import wt.query.specification.SearchExpression;
import wt.query.specification.UnaryOperator;
import wt.query.specification.UnaryValue;
import wt.sandbox.SandboxHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamDistributionListReferenceSearch;
import wt.team.TeamReferenceSearch;
import wt.team.TeamTemplateReferenceSearch;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionIdentifier;
import wt.vc.VersionIdentifierSearch;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.MultipleLatestConfigSpec;
import wt.vc.views.ViewReferenceSearch;

/**
 * Enables a user to set specific search criteria for a search.
 * 
 */
public class SearchTask implements wt.method.RemoteAccess, Externalizable
{
    /**
     * Resource bundle used when getSearchSpecification and create_query_spec wrap introspection or
     * veto failures into a WTException.
     */
    private static final String RESOURCE = "wt.query.queryResource";

    /**
     * Fully qualified class name, reused as the owner of the property display name in the
     * searchFilter veto and in the InvalidClassException message raised for an unknown stream
     * version.
     */
    private static final String CLASSNAME = SearchTask.class.getName();

    /**
     * Version filter consulted by every _search and by liteSearch to choose a config spec for
     * Iterated classes; null and any unrecognised text fall back to the same behaviour as
     * ALL_VERSIONS, and setSearchFilter rejects values longer than 200 characters.
     */
    private String searchFilter;

    /**
     * Used to return the latest version of the search results.
     */
    public static final String LATEST = "LATEST";

    /**
     * Used to return all versions of the search results.
     */
    public static final String ALL_VERSIONS = "ALL_VERSIONS";

    /**
     * Used to return the versions of the search results that
     * can be revised.
     */
    public static final String CHANGEABLE_VERSIONS = "CHANGEABLE_VERSIONS";


    /**
     * To determine if the class is loaded in server or client.
     */
    static final boolean SERVER = wt.method.RemoteMethodServer.ServerFlag;


    /**
     * Bundle used to wrap remote-call failures that are not already WTExceptions, so callers see a
     * persistence error whose only argument is the method name search.
     */
    private static final String FC_RESOURCE = "wt.fc.fcResource";

    /**
     * Stream class compatibility id; the layout of the written data is versioned separately by
     * EXTERNALIZATION_VERSION_UID, which writeExternal puts in front of the data.
     */
    static final long serialVersionUID = 1;

    /**
     * Externalization version UID.
     */
    public static final long EXTERNALIZATION_VERSION_UID =
            9117040236114540815L;

    /**
     * Version UID for original format.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5501129241298860304L;

    /**
     * Class of the administrative domain reference; getSearchSpecification compares a property's
     * type against it by identity to choose DomainReferenceSearch.
     */
    public final static Class ADRefTYPE = AdminDomainRef.class;

    /**
     * Introspection info for Mastered, used by the QuerySpec-based searches to test whether the
     * searched class is a master and so whether master access control applies.
     */
    private static final ClassInfo MASTER;

    //Used for search in (%)
    private static final char WILDCARD_ESCAPE;

    /**
     * Taken from wt.query.verbose (default false); when set, the searches print the chosen
     * operators and the final QuerySpec to standard output.
     */
    private static final boolean VERBOSE;

    /**
     * Taken from wt.query.masterAccess (default false); together with a Mastered search class it
     * makes the QuerySpec searches join the latest iteration and reduce rows to unique masters.
     */
    private static final boolean MASTER_ACCESS;
    /**
     * Taken from wt.inf.container.onDemand; updateOrgContainerSearchScope acts only when both this
     * and SEARCH_RESTRICT are true.
     */
    public static final boolean ON_DEMAND_PRP;
    /**
     * Taken from wt.inf.container.localSearchRestrict (default false); the second half of the
     * condition that turns on the organization search scope.
     */
    private static final boolean SEARCH_RESTRICT;

    /**
     * Runs once per class load; every constant assigned here is final, so it must be assigned on
     * the successful path or the block must end by throwing.
     */
    static
    {
        try
        {
            // The local properties are read in this VM, so a client and the method server can hold
            // different flag values; the server-side values govern any search that is forwarded.
            WTProperties props = wt.util.WTProperties.getLocalProperties();
            // Boolean properties fall back to the given default when absent, so with no
            // configuration verbose output, master access, on-demand containers and the search
            // restriction are all off.
            VERBOSE = props.getProperty("wt.query.verbose", false);
            // Resolved eagerly so that a failing introspection lookup surfaces here as a
            // class-initialization error rather than later during a search.
            MASTER = WTIntrospector.getClassInfo(Mastered.class);
            MASTER_ACCESS = props.getProperty("wt.query.masterAccess", false);
            // Only the first character of the configured value is kept; with the default value
            // "/", create_query_spec adds the option escape '/' to every LIKE and NOT LIKE
            // condition it builds.
            WILDCARD_ESCAPE = props.getProperty("wt.query.escapeWildCard", "/")
                    .charAt(0);

            ON_DEMAND_PRP = props.getProperty("wt.inf.container.onDemand", false);
            SEARCH_RESTRICT = props.getProperty("wt.inf.container.localSearchRestrict", false);
        }
        catch (Throwable e)
        {
            // The message and stack trace go to standard error before rethrowing, because the
            // ExceptionInInitializerError may be reported far from its cause.
            System.err.println(
                    "wt.query.SearchTask: Error reading wt.query.* properties");
            e.printStackTrace(System.err);
            // After this error the class fails to initialise, and any later use of it in the same
            // class loader fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }


    /**
     * Writes the current version UID followed by searchFilter; readExternal must read them back in
     * the same order.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The UID goes first so that readVersion can choose the reader for the stored layout
        // before touching the data.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // writeObject accepts null, so an unset filter round-trips as null and later selects the
        // default config spec again.
        output.writeObject(searchFilter);

    }


    /**
     * Reads the leading version UID and lets readVersion choose the matching reader; both flags
     * are false because this is the plain externalization path.
     */
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        // The UID must be consumed here, since the version readers start at the first data field.
        long eVersionUID = input.readLong();
        readVersion(this, input, eVersionUID, false, false);
    }


    /**
     * Reads specified version of object data into specified object from
     * specified stream.
     * @param object object to read data into
     * @param input stream to read data from
     * @param eVersionUID externalized version UID
     * @throws ClassNotFoundException Class of a serialized object cannot be
     * found.
     * @throws IOException Includes any I/O exceptions that may occur.
     */
    protected boolean readVersion(SearchTask object, ObjectInput input,
            long eVersionUID, boolean withReplaceResolve,
            boolean calledFromPersistable)
            throws IOException, ClassNotFoundException
    {
        // Both reader paths either return true or throw, so the value handed back is true whenever
        // this method returns.
        boolean noReplaceResolve = true;
        // The current layout is handled by the reader named after the UID, which reads only
        // searchFilter.
        if (eVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            noReplaceResolve = readVersion9117040236114540815L(input, eVersionUID,
                    calledFromPersistable);
        }
        else
        {
            // Any other UID goes to readOldVersion, which accepts OLD_FORMAT_VERSION_UID and
            // rejects everything else with an InvalidClassException.
            noReplaceResolve = readOldVersion(input, eVersionUID,
                    withReplaceResolve, calledFromPersistable);

            // Only when the old data came from a PDSObjectInput is the evolved blob flagged
            // through EvolvableHelper for rewriting; ordinary streams such as those used for
            // remote calls are left alone.
            if (input instanceof wt.pds.PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        // Returned to readVersion's caller; readExternal discards it.
        return noReplaceResolve;
    }


    /**
     * Reads old version of externalized data.
     * @param input stream to read from
     * @param eVersionUID stored externalization version UID
     * @throws ClassNotFoundException Class of a serialized object cannot be
     * found.
     * @throws IOException Includes any I/O exceptions that may occur.
     */
    private boolean readOldVersion(ObjectInput input, long eVersionUID,
            boolean withReplaceResolve, boolean calledFromPersistable)
            throws IOException, ClassNotFoundException
    {
        // Starts as true and is not changed by either branch.
        boolean noReplaceResolve = true;
        // The old format stores the same single String, so reading it is identical to the current
        // reader.
        if (eVersionUID == OLD_FORMAT_VERSION_UID)
        {
            // Cast fails with ClassCastException if the stream holds something other than a String
            // or null at this position.
            searchFilter = (String) input.readObject();

        }
        else
        {
            // Unknown UIDs are rejected; the message lists the stream's UID beside the local
            // EXTERNALIZATION_VERSION_UID to help diagnose which side is out of date.
            throw new java.io.InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID="
                            + eVersionUID + " local class externalizationVersionUID="
                            + EXTERNALIZATION_VERSION_UID);
        }
        // Reached only for the old format, since every other UID throws above.
        return noReplaceResolve;
    }


    /**
     * Returns the current search filter. If LATEST is returned, then the latest
     * version of the search result is returned.
     * @return the current search filter
     **/
    public String getSearchFilter()
    {
        // May be null, which every search method treats the same as ALL_VERSIONS by choosing a
        // MultipleLatestConfigSpec.
        return searchFilter;
    }


    /**
     * Length check used by setSearchFilter before the field changes.
     */
    private void searchFilterValidate(String searchFilter)
            throws wt.util.WTPropertyVetoException
    {
        // Null passes, and so does a value of exactly 200 characters; a value of 201 characters is
        // vetoed.
        if (searchFilter != null && searchFilter.length() > 200)
        {
            // Message arguments: the localizable display name of the searchFilter property and the
            // limit as text, filled into the upper-limit message of the introspection bundle.
            Object[] args =
            { new wt.introspection.PropertyDisplayName(CLASSNAME, "searchFilter"),
                    "200" };

            // The event pairs the still unchanged field value with the rejected value, so a
            // listener can show both.
            throw new wt.util.WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    introspectionResource.UPPER_LIMIT,
                    args,
                    new PropertyChangeEvent(this, "searchFilter", this.searchFilter, searchFilter));

        }
    }


    /**
     * Sets a filter to use on the search results. LATEST must be
     * used to only return the latest versions of the search results.
     * @param searchFilter the filter to use on the search results
     **/
    public void setSearchFilter(String searchFilter)
            throws wt.util.WTPropertyVetoException
    {
        // Validation runs first so a vetoed value never reaches the field; on veto the previous
        // filter stays in effect.
        searchFilterValidate(searchFilter);
        // Not checked against the known filter names; any text of up to 200 characters is stored
        // and unknown names later pick the default config spec.
        this.searchFilter = searchFilter;
    }


    /**
     * Single-class search; on the server it runs _search here, on a client it ships the call to
     * the method server and returns the QueryResult that comes back.
     */
    public QueryResult search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute) throws WTException
    {
        // SERVER is fixed at class load, so within one VM every call of this overload takes the
        // same branch.
        if (SERVER)
        {
            // Runs in this VM, so the session, access enforcement and container scope changes made
            // by _search apply to the current server thread.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute);
        }
        else
        {
            try
            {
                // These types must match this overload's parameters exactly, because the method
                // server picks the method named search by name and argument types.
                Class argTypes[] =
                { Class.class, java.util.Vector.class, java.util.Vector.class,
                        java.lang.String.class };
                // Arguments in the same order as argTypes; null values still travel because their
                // types are given separately.
                Object args[] =
                { searchClass, searchSpecVector, displayAttributes, sortAttribute };
                // This task is passed as the target, so its searchFilter (the only externalized
                // field) accompanies the call.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the exception thrown by the remote method so that its real type can be
                // examined.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // A WTException is rethrown unchanged, preserving its localized message and
                    // nested cause for the caller.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Any other remote failure becomes a persistence error naming search, with the
                    // original throwable nested.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                // Transport failures are wrapped the same way as non-WT remote failures, so
                // callers only need to handle WTException.
                Object args[] =
                { "search" };
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /**
     * A method that the search method will call automatically to search for
     * persistable objects.
     **/
    protected QueryResult _search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute) throws WTException
    {

        // create_query_spec may replace LIKE entries of searchSpecVector in place, so the caller's
        // vector can differ after this call.
        QuerySpec qs = create_query_spec(searchClass, searchSpecVector);
        // If object is Iterated we need to determine which version of the object
        // needs to be returned. A super class of all ConfigSpecs is being used
        // in order to call "process" on all Iterated ConfigSpecs
        ConfigSpec cs = null;
        // superC and subC decide whether the searched class is Iterated, and the same test is
        // repeated before cs.process below.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ClassInfo subC = WTIntrospector.getClassInfo(searchClass);

        // Only Iterated classes get a config spec; for others cs stays null, so no version
        // criteria are appended and no processing happens.
        if (superC.isSuperclassOf(subC))
        {
            // Comparison is case sensitive: "LATEST" gives LatestConfigSpec, "CHANGEABLE_VERSIONS"
            // gives Changeable2ConfigSpec, while null, "ALL_VERSIONS", "latest" or any other text
            // give MultipleLatestConfigSpec.
            if (searchFilter == null)
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("LATEST"))
            {
                cs = new LatestConfigSpec();
            }
            else if (searchFilter.equals("ALL_VERSIONS"))
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
            {
                cs = new Changeable2ConfigSpec();
            }
            else
            {
                cs = new MultipleLatestConfigSpec();
            }
            if (cs != null)
            {
                // The config spec returns the QuerySpec to use, so it is assigned back; this
                // happens before master access and sandbox criteria are appended.
                qs = cs.appendSearchCriteria(qs);
            }
        }
        //If master access control is active and class is Mastered -> append addMasterAccessControl
        boolean isMastered = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));

        // Verbose mode reports whether master access control applies to this mastered search.
        if (VERBOSE && isMastered)
        {
            System.out.println("search(classname,searchSpecVector,displayAttributes,"
                    + "sortPreference) - Master access control = " + MASTER_ACCESS);
        }
        // Both the property and the class test must hold; otherwise the query stays on the search
        // class alone and rows are plain objects.
        if (MASTER_ACCESS && isMastered)
        {//Master access control active & is mastered check
            qs = addMasterAccessControl(qs, searchClass);
        }
        //Filter out hidden sandbox objects from results
        SandboxHelper.addHiddenObjectFilter(qs, searchClass,
                0, LogicalOperator.AND);

        // Prints the QuerySpec after all criteria, including the sandbox filter, have been
        // appended.
        if (VERBOSE)
        {
            System.out.println("The final QuerySpec used to search is " + qs);
        }

        // No container is given, so when the scope flags are on the organization comes from the
        // session principal.
        updateOrgContainerSearchScope(null);

        // Now do the query.
        QueryResult results = PersistenceHelper.manager.find(qs);

        // setAccessEnforced returns the previous setting, which is kept so that the finally block
        // can restore it exactly.
        boolean prev = SessionServerHelper.manager.setAccessEnforced(false);

        // The try wraps only the config spec processing; the query itself has already run with
        // access enforcement as the caller had it.
        try
        {
            if (cs != null && superC.isSuperclassOf(subC))
            {
                // process replaces the raw rows with those the config spec selects, for example
                // the latest iteration per version for LatestConfigSpec.
                results = cs.process(results);
            }
        }
        finally
        {
            // Restoring in finally keeps enforcement from staying off in this session if process
            // throws; if enforcement was already off, it stays off.
            SessionServerHelper.manager.setAccessEnforced(prev);
        }

        // Master reduction runs after config spec processing, on the rows produced by the join
        // that addMasterAccessControl added.
        if (MASTER_ACCESS && isMastered)
        {//Master access control active & is mastered check
            // The returned QueryResult holds one entry per distinct master, in HashSet order
            // rather than query order.
            results = masterAccessProcessResult(results);
        }
        // Loads the display attributes into the result objects; authorization failures are ignored
        // as described in inflateResults.
        inflateResults(results, displayAttributes);
        return results;

    }


    /**
     * A method that returns a QueryResult filled with the
     * persistable objects of the given classes defined by the
     * criteria specified in the search specification vector.
     **/
    public QueryResult search(Vector searchClasses, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute) throws WTException
    {
        // Multi-class variant; the same SERVER dispatch as the single-class search, but the class
        // argument is a Vector of Class objects.
        if (SERVER)
        {
            // Runs locally on the server; the result is one QueryResult merged from all classes.
            return _search(searchClasses, searchSpecVector, displayAttributes, sortAttribute);
        }
        else
        {
            try
            {
                // The first type is Vector rather than Class, which is what makes the server
                // choose this overload over the single-class one.
                Class argTypes[] =
                { java.util.Vector.class, java.util.Vector.class,
                        java.util.Vector.class, java.lang.String.class };
                Object args[] =
                { searchClasses, searchSpecVector, displayAttributes, sortAttribute };
                // The remote result is cast to QueryResult; a different return type from the
                // server would surface as ClassCastException.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the single-class overload.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions from the server reach the caller unchanged.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other remote failures become a persistence error naming search.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                // RemoteException is wrapped with the same resource key and argument.
                Object args[] =
                { "search" };
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /**
     * A method that the search method will call automatically to search for
     * persistable objects.
     **/
    protected QueryResult _search(Vector searchClasses, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute) throws WTException
    {
        // Accumulates each class's processed rows; it starts empty, so an empty class vector
        // yields an empty result.
        QueryResult qr = new QueryResult();
        // Iterated info is looked up once and compared against each class in the loop.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ConfigSpec cs = null;

        // The config spec is chosen once for the whole run and reused for every Iterated class;
        // non-Iterated classes skip it.
        if (searchFilter == null)
        {
            cs = new MultipleLatestConfigSpec();
        }
        else if (searchFilter.equals("LATEST"))
        {
            cs = new LatestConfigSpec();
        }
        else if (searchFilter.equals("ALL_VERSIONS"))
        {
            cs = new MultipleLatestConfigSpec();
        }
        else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
        {
            cs = new Changeable2ConfigSpec();
        }
        else
        {
            cs = new MultipleLatestConfigSpec();
        }

        // Classes are searched one after another in vector order, and results are appended in that
        // order.
        for (int i = 0; i < searchClasses.size(); i++)
        {
            // Each element must be a Class; any other object causes a ClassCastException that ends
            // the whole search.
            Class searchClass = (Class) searchClasses.elementAt(i);
            // Looked up before the try, so an introspection failure for this class propagates
            // instead of being skipped.
            ClassInfo subC = WTIntrospector.getClassInfo(searchClass);
            QuerySpec qs = null;
            QueryResult results = null;

            try
            {
                // create_query_spec rewrites LIKE entries of the shared searchSpecVector in place,
                // so the first class's pass already converts them for the following classes.
                qs = create_query_spec(searchClass, searchSpecVector);
            }
            catch (WTIntrospectionException searchException)
            {
                // A class whose attributes cannot be introspected contributes nothing, and the
                // search goes on with the next class.
                continue;
            }
            catch (QueryException searchException)
            {
                // A QueryException while building this class's conditions, such as an attribute it
                // lacks, likewise skips just this class.
                continue;
            }

            // cs is non-null here, so in practice the Iterated test alone decides whether version
            // criteria are added.
            if (cs != null && superC.isSuperclassOf(subC))
            {
                qs = cs.appendSearchCriteria(qs);
            }

            //If master access control is active and class is Mastered -> append addMasterAccessControl
            boolean isMastered = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
            // Reports master access per class because the flag's effect depends on each class
            // being Mastered.
            if (VERBOSE && isMastered)
            {
                System.out.println("search(classnames,searchSpecVector,displayAttributes,"
                        + "sortPreference) - Master access control = " + MASTER_ACCESS);
            }
            // Master access criteria are added per class, joining that class's own iteration type.
            if (MASTER_ACCESS && isMastered)
            {//Master access control active & is mastered check
                qs = addMasterAccessControl(qs, searchClass);
            }
            //Filter out hidden sandbox objects from results
            SandboxHelper.addHiddenObjectFilter(qs, searchClass,
                    0, LogicalOperator.AND);
            // Prints each class's final QuerySpec separately.
            if (VERBOSE)
            {
                System.out.println("The final QuerySpec used to search is " + qs);

            }
            // The scope is refreshed before each class's query; without a container the
            // principal's organization is used.
            updateOrgContainerSearchScope(null);

            // Now do the query.
            results = PersistenceHelper.manager.find(qs);

            // Processing is per class, so config spec selection never mixes rows of different
            // classes.
            if (cs != null && superC.isSuperclassOf(subC))
            {
                results = cs.process(results);
            }

            // Master reduction is also per class; duplicate masters found under two different
            // classes are not merged here.
            if (MASTER_ACCESS && isMastered)
            {//Master access control active & is mastered check
                results = masterAccessProcessResult(results);
            }
            // Only the object vector of each partial result is appended to the accumulator.
            qr.append(results.getObjectVectorIfc());

        }
        // A single inflate covers the merged results of all classes.
        inflateResults(qr, displayAttributes);
        return qr;
    }


    /**
     * A method that returns a vector of Collections filled with OR Mapp'd
     * objects and the display values from a query based on the search
     * specification vector and after building a sorted data structure based on
     * the contents of the object vector.
     **/
    public SortedEnumeration search(Vector searchClasses, Hashtable criteria,
            Vector attrNames, String sortAttrName, Locale locale) throws WTException
    {
        if (SERVER)
        {
            return _search(searchClasses, criteria, attrNames, sortAttrName, locale);
        }
        else
        {
            try
            {
                Class argTypes[] =
                { java.util.Vector.class, java.util.Hashtable.class,
                        java.util.Vector.class, java.lang.String.class,
                        java.util.Locale.class };
                Object args[] =
                { searchClasses, criteria, attrNames, sortAttrName, locale };
                return (SortedEnumeration) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    throw (WTException) t;

                }
                else
                {
                    Object args[] =
                    { "search" };
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                Object args[] =
                { "search" };
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /**
     * A method that the search method will call automatically to search for
     * persistable objects.
     **/
    protected SortedEnumeration _search(Vector searchClasses,
            Hashtable criteria, Vector attrNames, String sortAttrName,
            Locale locale) throws WTException
    {

        // Criteria map attribute names to value strings; both casts below require String keys and
        // values.
        Enumeration k = criteria.keys();
        // Hashtable.keys() and elements() walk the table in the same order, so the nth key is
        // paired with its own value.
        Enumeration v = criteria.elements();
        // Property descriptors are resolved against the first class only, so every criterion and
        // display attribute must exist on it; an empty class vector makes firstElement throw
        // NoSuchElementException.
        ClassInfo subC = WTIntrospector.getClassInfo((Class) searchClasses.firstElement());
        // Collects one AttributeSearchSpecification per criterion in hashtable order; order does
        // not matter since create_query_spec ANDs them all.
        Vector sv = new Vector();

        // Both enumerations have the same length, so the double test simply stops after the last
        // pair.
        while (k.hasMoreElements() && v.hasMoreElements())
        {
            // The value is turned into a typed search for the attribute's property type, with
            // locale-dependent parsing for booleans, enumerated types and timestamps.
            sv.addElement(getSearchSpecification((String) k.nextElement(), (String) v.nextElement(), subC, locale));
        }

        // Display attributes are sent to the persistence layer as "type, definedAs" strings rather
        // than plain names.
        Vector displayAttributes = new Vector();
        for (int i = 0; i < attrNames.size(); i++)
        {
            // An unknown attribute name makes getPropertyDescriptor throw a
            // WTIntrospectionException, which ends the search.
            java.beans.PropertyDescriptor PD = subC.getPropertyDescriptor((String) attrNames.elementAt(i));
            // Class.toString adds a kind prefix, so a String property gives "class
            // java.lang.String".
            String type = PD.getPropertyType().toString();
            String definedAs = (String) PD.getValue("DefinedAs");

            // Example: a String property whose DefinedAs value is "name" becomes "class
            // java.lang.String, name".
            displayAttributes.addElement(type + ", " + definedAs);

        }

        // Calls the public multi-class search with no sort attribute; on the server it runs
        // _search directly, and sorting is done below instead.
        QueryResult or = search(searchClasses, sv, displayAttributes, null);

        QueryCollationKeyFactory keyFactory = null;

        // An explicit sort attribute wins; otherwise the first display attribute is the sort key,
        // so attrNames must then be non-empty.
        if (sortAttrName != null)
        {
            // The collation key factory compares values in the caller's locale.
            keyFactory = new QueryCollationKeyFactory(locale, sortAttrName);
        }
        else
        {
            keyFactory = new QueryCollationKeyFactory(locale, (String) attrNames.firstElement());
        }

        // The SortedEnumeration is built from the result's enumeration and the key factory, so the
        // caller receives ordered entries rather than a QueryResult.
        return new SortedEnumeration(or.getEnumeration(), keyFactory);
    }


    /** 
     *  Same as search(Class, Vector, Vector, String), except that 
     *  additional arbitrary ( SearchCondition) selection criteria can 
     *  be OR Mapped ANDed into the whereclause that implements the search
     **/
    public QueryResult search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions) throws WTException
    {
        // Dispatch for the overload that also takes SearchCondition[]; the conditions travel with
        // the call to the server.
        if (SERVER)
        {
            // Runs locally on the server.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions);
        }
        else
        {
            try
            {
                // SearchCondition[].class in the fifth position distinguishes this overload from
                // the container variants.
                Class argTypes[] =
                { Class.class, java.util.Vector.class, java.util.Vector.class,
                        java.lang.String.class, SearchCondition[].class };
                // The condition array is passed as one argument, so every condition must be
                // transferable to the server.
                Object args[] =
                { searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions };
                // Invokes search on the method server with this task as target.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the other overloads.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions pass through unchanged.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other failures are wrapped as persistence errors.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                // RemoteException is wrapped the same way.
                Object args[] =
                { "search" };
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /** 
     *  Same as _search(Class, Vector, Vector, String), except that
     *  additional arbitrary (non-IBA) selection criteria can be OR Mapped
     *  ANDed into the whereclause that implements the search
     **/
    protected QueryResult _search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions) throws WTException
    {

        // Without additional conditions fall back to the plain search
        if (additionalSearchConditions == null
                || additionalSearchConditions.length < 1)
        {
            // With no extra conditions this is exactly the plain single-class search, which also
            // applies master access control; this method only reports that flag.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute);
        }

        // searchSpecVector must be non-null, since create_query_spec iterates it.
        QuerySpec qs = create_query_spec(searchClass, searchSpecVector);

        // If object is Iterated we need to determine which version of the object
        // needs to be returned. A super class of all ConfigSpecs is being used
        // in order to call "process" on all Iterated ConfigSpecs
        ConfigSpec cs = null;
        // The Iterated test decides both the version criteria and the later processing.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ClassInfo subC = WTIntrospector.getClassInfo(searchClass);

        // Same filter mapping as the plain search: only "LATEST" and "CHANGEABLE_VERSIONS" differ
        // from the MultipleLatestConfigSpec default.
        if (superC.isSuperclassOf(subC))
        {
            if (searchFilter == null)
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("LATEST"))
            {
                cs = new LatestConfigSpec();
            }
            else if (searchFilter.equals("ALL_VERSIONS"))
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
            {
                cs = new Changeable2ConfigSpec();
            }
            else
            {
                cs = new MultipleLatestConfigSpec();
            }

            if (cs != null)
            {
                // Version criteria go in before the extra conditions, which is why a non-null cs
                // forces an AND in front of the first condition.
                qs = cs.appendSearchCriteria(qs);
            }
        }

        if (additionalSearchConditions != null && additionalSearchConditions.length > 0)
        {
            // Each condition is ANDed on in array order.
            for (int i = 0; i < additionalSearchConditions.length; i++)
            {
                // An AND is needed when something precedes the condition: version criteria, an
                // earlier extra condition, or the spec conditions; for example, a non-Iterated
                // class with an empty spec vector and two conditions gives c1 AND c2.
                if ((cs != null) || (i > 0) || (searchSpecVector.size() > 0))
                {
                    // Without this AND, two conditions would be appended with no connector between
                    // them.
                    qs.appendAnd();
                }

                // Index 0 is the search class, the first entry of the QuerySpec's class list.
                qs.appendWhere(additionalSearchConditions[i],
                        0);
            }
        }

        //Master access control is only reported here, not applied
        if (VERBOSE && MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass)))
        {
            System.out.println("search(classname,searchSpecVector,displayAttributes,"
                    + "sortPreference,additionalSearchConditions) - Master access "
                    + "control = " + MASTER_ACCESS + " ***Not setup for filtering on Master access control.");
        }
        //Filter out hidden sandbox objects from results
        SandboxHelper.addHiddenObjectFilter(qs, searchClass,
                0, LogicalOperator.AND);

        // The scope is set just before find, so it is in effect for this query.
        updateOrgContainerSearchScope(null);

        // Now do the query.
        QueryResult results = PersistenceHelper.manager.find(qs);

        // Access enforcement is switched off only while the config spec processes the rows.
        boolean prev = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            if (cs != null && superC.isSuperclassOf(subC))
            {
                // Narrows the rows to the versions chosen by searchFilter.
                results = cs.process(results);
            }
        }
        finally
        {
            // Restores the caller's enforcement setting whether or not process throws.
            SessionServerHelper.manager.setAccessEnforced(prev);
        }

        // Inflates the display attributes; an authorization failure during the inflate leaves the
        // results as they are.
        inflateResults(results, displayAttributes);
        return results;
    }


    /** 
     *  Same as search(Class, Vector, Vector, String, SearchCondition[]), 
     *  except that additional arbitrary IBA selection criteria
     *  can be supplied in the form of ibaSearchExpressions
     **/
    public QueryResult search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions,
            Vector ibaSearchExpressions) throws WTException
    {
        // Dispatch for the overload that adds IBA search expressions to the extra conditions.
        if (SERVER)
        {
            // On the server it runs the criteria-tree search directly.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions,
                    ibaSearchExpressions);
        }
        else
        {
            try
            {
                // The trailing Vector type selects this overload over the five-argument one.
                Class argTypes[] =
                { Class.class, java.util.Vector.class, java.util.Vector.class,
                        java.lang.String.class, SearchCondition[].class,
                        java.util.Vector.class };
                // The IBA expressions travel as a Vector of SearchExpression objects.
                Object args[] =
                { searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions,
                        ibaSearchExpressions };
                // Invokes search on the method server with this task as target.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the other overloads.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions pass through unchanged.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other failures become persistence errors.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                // RemoteException is wrapped the same way.
                Object args[] =
                { "search" };
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /** 
     *  Same as _search(Class, Vector, Vector, String, SearchCondition[]), 
     *  except that additional arbitrary IBA selection criteria
     *  can be supplied in the form of ibaSearchExpressions
     *  
     *  Note: ibaSearchExpressions is a vector of type SearchExpression.  
     *  AttributeSearchSpecification.getSearchExpression() converts
     *  SearchConditions to SearchExpressions. 
     *
     *  Note: additionalSearchConditions are passed in conjunction with searchSpecVector.
     **/
    protected QueryResult _search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions,
            Vector ibaSearchExpressions) throws WTException
    {

        // Without IBA expressions fall back to the condition based search
        if (ibaSearchExpressions == null || ibaSearchExpressions.size() < 1)
        {
            // With no IBA expressions the QuerySpec path is used, which can itself fall back to
            // the plain search if there are no conditions.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions);
        }

        // The criteria tree replaces the QuerySpec here because IBA expressions are added as
        // SearchExpressions, not SearchConditions.
        DefaultCriteriaSpecification queryCriteriaTree = new DefaultCriteriaSpecification();
        DefaultClassSearchSpec queryClass = new DefaultClassSearchSpec();
        // Registers queryClass as the selection of the tree, so every expression added to it below
        // becomes part of the query.
        queryCriteriaTree.addSelectionSearchSpec(null, queryClass);
        // Makes searchClass the class whose objects the built query returns.
        queryClass.addTargetClass(searchClass);

        // Holds the finished tree; it only receives it at the end of the try, once every
        // expression has been added.
        DefaultSearchSpecification queryTarget = new DefaultSearchSpecification();
        ObjectReferenceSpec oref = null;
        QueryResult qr = null;
        // Declared outside the loop and reused for each spec entry.
        AttributeSearchSpecification currentAttrSearchSpec;

        // If object is Iterated we need to determine which version of the object
        // needs to be returned. A super class of all ConfigSpecs is being used
        // in order to call "process" on all Iterated ConfigSpecs
        ConfigSpec cs = null;
        // Iterated info used both when adding LatestIterationExp and for processing after the
        // query.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ClassInfo subC = WTIntrospector.getClassInfo(searchClass);

        try
        {
            // Add all IBA expressions.
            if (ibaSearchExpressions != null && ibaSearchExpressions.size() > 0)
            {
                for (int e = 0; e < ibaSearchExpressions.size(); e++)
                {
                    // Each element must be a SearchExpression; a different type throws
                    // ClassCastException, which is not caught here.
                    SearchExpression ibaSearchExp = (SearchExpression) ibaSearchExpressions.elementAt(e);
                    // Rewrites the expression in place before it is added, so the caller's
                    // expression objects are changed.
                    convertWildcardExpression(ibaSearchExp);
                    // Expressions are added in vector order.
                    queryClass.addSearchExpression(null, ibaSearchExp);
                }
            }

            // For Iterated classes only the latest-iteration expression is added to the tree; the
            // rest of the version choice is made later by cs.process.
            if (superC.isSuperclassOf(subC))
            {
                if (searchFilter == null)
                {
                    cs = new MultipleLatestConfigSpec();
                }
                else if (searchFilter.equals("LATEST"))
                {
                    cs = new LatestConfigSpec();
                }
                else if (searchFilter.equals("ALL_VERSIONS"))
                {
                    cs = new MultipleLatestConfigSpec();
                }
                else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
                {
                    cs = new Changeable2ConfigSpec();
                }
                else
                {
                    cs = new MultipleLatestConfigSpec();
                }
                if (cs != null)
                {
                    // Added for every filter value, including CHANGEABLE_VERSIONS, because cs is
                    // never null inside this branch.
                    queryClass.addSearchExpression(null, new LatestIterationExp());
                }

            }

            if (searchSpecVector != null && searchSpecVector.size() > 0)
            {

                for (int i = 0; i < searchSpecVector.size(); i++)
                {
                    // Entries are added as they stand; the LIKE-to-equal rewrite that
                    // create_query_spec performs is not applied on this path.
                    currentAttrSearchSpec = (AttributeSearchSpecification) searchSpecVector.elementAt(i);
                    // Each specification adds its own criterion for searchClass to queryClass.
                    currentAttrSearchSpec.appendToClassSearchSpec(queryClass, searchClass);
                }
            }

            if (additionalSearchConditions != null && additionalSearchConditions.length > 0)
            {
                for (int i = 0; i < additionalSearchConditions.length; i++)
                {
                    // Each SearchCondition is converted to a SearchExpression before it joins the
                    // tree.
                    queryClass.addSearchExpression(AttributeSearchSpecification.getSearchExpression(
                            additionalSearchConditions[i], false));
                }
            }
            // Attaching the tree last means queryTarget receives it only if every expression was
            // added without a veto.
            queryTarget.setCriteria(queryCriteriaTree);
        }
        catch (WTPropertyVetoException ppve)
        {
            // A property veto is rethrown, so no query runs from a queryTarget that may lack its
            // criteria.
            throw new WTException(ppve);
        }

        //Master access control is only reported here, not applied
        if (VERBOSE && MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass)))
        {
            System.out.println("search(classname,searchSpecVector,displayAttributes,"
                    + "sortPreference,additionalSearchConditions,ibaSearchExpressions) -"
                    + " Master access control = " + MASTER_ACCESS + " ***Not setup for filtering on Master access control.");
        }

        // QueryBuilder turns the tree into the ObjectReferenceSpec that the persistence manager
        // runs.
        oref = (ObjectReferenceSpec) (new QueryBuilder().getQueryObjectResult(queryTarget));

        // No container is given, so the organization scope comes from the session principal when
        // the flags are on.
        updateOrgContainerSearchScope(null);

        // The raw result is read once, in the copy loop below.
        qr = PersistenceHelper.manager.find(oref);

        // Copy the results into a new QueryResult for config spec processing
        ObjectVector ov = new ObjectVector();
        // Drains the result one element at a time; every element must be Persistable.
        while (qr.hasMoreElements())
        {
            ov.addElement((Persistable) qr.nextElement());
        }
        // A fresh QueryResult over the copied vector is what the config spec receives.
        qr = new QueryResult(ov);

        // Enforcement is switched off only for the config spec processing.
        boolean prev = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            if (cs != null && superC.isSuperclassOf(subC))
            {
                // Narrows the copied rows to the versions chosen by searchFilter.
                qr = cs.process(qr);
            }
        }
        finally
        {
            // Restores the caller's setting even if process throws.
            SessionServerHelper.manager.setAccessEnforced(prev);
        }

        // Inflates the display attributes; authorization failures during the inflate are ignored.
        inflateResults(qr, displayAttributes);
        // Returns the processed and inflated result.
        return qr;
    }


    /**
     * A lite library based query.
     * 
     * @param searchClass the business interface class being queried
     * @param searchSpecVector vector of AttributeSearchSpecification objects. These objects describe Single-valued (w/o IBA) search criteria
     * @param additionalSearchConditions vector of SearchCondition objects. These objects describe non-IBA; Single-valued search criteria
     * @param ibaSearchExpressions vector of SearchExpressions.  These objects describe IBA; Single-valued or Multi-valued search criteria
     * @param locale the locale
     * @param sortPreferences array of attribute names
     *         
     **/
    public QueryResult liteSearch(Class searchClass, Vector searchSpecVector,
            Vector additionalSearchConditions, Vector ibaSearchExpressions,
            Locale locale, String[] sortPreferences) throws WTException
    {

        // Runs in the VM it is called in, with no SERVER dispatch, and builds the same criteria
        // tree as the IBA search.
        DefaultCriteriaSpecification queryCriteriaTree = new DefaultCriteriaSpecification();
        // Receives every IBA, spec and condition expression added below.
        DefaultClassSearchSpec queryClass = new DefaultClassSearchSpec();
        // Registers queryClass as the selection of the tree.
        queryCriteriaTree.addSelectionSearchSpec(null, queryClass);
        // searchClass is the class whose instances are returned.
        queryClass.addTargetClass(searchClass);

        // Receives the tree only after every expression has been added without a veto.
        DefaultSearchSpecification queryTarget = new DefaultSearchSpecification();
        ObjectReferenceSpec oref = null;
        QueryResult qr = null;
        AttributeSearchSpecification currentAttrSearchSpec;

        // If object is Iterated we need to determine which version of the object
        // needs to be returned. A super class of all ConfigSpecs is being used
        // in order to call "process" on all Iterated ConfigSpecs
        ConfigSpec cs = null;
        // Iterated info for the latest-iteration decision and the later processing.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ClassInfo subC = WTIntrospector.getClassInfo(searchClass);

        try
        {
            // Add all IBA expressions.
            if (ibaSearchExpressions != null && ibaSearchExpressions.size() > 0)
            {
                // IBA expressions go in first, in vector order.
                for (int e = 0; e < ibaSearchExpressions.size(); e++)
                {
                    // Elements must be SearchExpression objects.
                    SearchExpression ibaSearchExp = (SearchExpression) ibaSearchExpressions.elementAt(e);
                    // Rewrites '=' and '<>' into LIKE and NOT LIKE when the converted value holds
                    // a wildcard.
                    convertWildcardExpression(ibaSearchExp);
                    // Added to the target class's criteria.
                    queryClass.addSearchExpression(null, ibaSearchExp);
                }
            }

            //Iterated
            if (superC.isSuperclassOf(subC))
            {
                // Same case-sensitive filter mapping as the _search methods.
                if (searchFilter == null)
                {
                    cs = new MultipleLatestConfigSpec();
                }
                else if (searchFilter.equals("LATEST"))
                {
                    cs = new LatestConfigSpec();
                }
                else if (searchFilter.equals("ALL_VERSIONS"))
                {
                    cs = new MultipleLatestConfigSpec();
                }
                else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
                {
                    cs = new Changeable2ConfigSpec();
                }
                else
                {
                    cs = new MultipleLatestConfigSpec();
                }
                if (cs != null)
                {
                    // The latest-iteration expression is added for every Iterated class regardless
                    // of the filter value.
                    queryClass.addSearchExpression(null, new LatestIterationExp());
                }
            }

            if (searchSpecVector != null && searchSpecVector.size() > 0)
            {
                for (int i = 0; i < searchSpecVector.size(); i++)
                {
                    // Elements must be AttributeSearchSpecification objects; they are added
                    // without the LIKE-to-equal rewrite.
                    currentAttrSearchSpec = (AttributeSearchSpecification) searchSpecVector.elementAt(i);
                    // Each specification adds its own criterion for searchClass.
                    currentAttrSearchSpec.appendToClassSearchSpec(queryClass, searchClass);
                }
            }

            // Unlike the _search overloads, the extra conditions arrive as a Vector.
            if (additionalSearchConditions != null && additionalSearchConditions.size() > 0)
            {
                for (int i = 0; i < additionalSearchConditions.size(); i++)
                {
                    // Each element is cast to SearchCondition and converted to a SearchExpression.
                    queryClass.addSearchExpression(AttributeSearchSpecification.getSearchExpression(
                            (SearchCondition) additionalSearchConditions.elementAt(i), false));
                }
            }

            // Attaches the finished tree to the search target.
            queryTarget.setCriteria(queryCriteriaTree);
        }
        catch (WTPropertyVetoException ppve)
        {
            // A property veto during assembly becomes a WTException, so no query is built from a
            // partial tree.
            throw new WTException(ppve);
        }

        // Builds the runnable ObjectReferenceSpec from the tree.
        oref = (ObjectReferenceSpec) (new QueryBuilder().getQueryObjectResult(queryTarget));

        // Applies the organization scope from the session principal when the flags are on.
        updateOrgContainerSearchScope(null);

        // Runs the query once.
        qr = PersistenceHelper.manager.find(oref);

        // Copy the results into a new QueryResult for config spec processing
        ObjectVector ov = new ObjectVector();
        // Copies each Persistable into a vector that the config spec can process.
        while (qr.hasMoreElements())
        {
            ov.addElement((Persistable) qr.nextElement());
        }
        // The copied rows, wrapped as a new QueryResult.
        qr = new QueryResult(ov);

        // turning access control off while applying the config spec
        boolean prev = SessionServerHelper.manager.setAccessEnforced(false);
        // Enforcement stays off only while the config spec runs.
        try
        {
            if (cs != null && superC.isSuperclassOf(subC))
            {
                // Narrows the rows to the versions chosen by searchFilter.
                qr = cs.process(qr);
            }
        }
        finally
        {
            // Restores the caller's setting even on failure.
            SessionServerHelper.manager.setAccessEnforced(prev);
        }

        // Returned without inflateResults, so the display attributes are not loaded by this
        // method.
        return qr;
    }


    /**
     * The method returns an AttributeSearchSpecification.
     **/
    public static AttributeSearchSpecification getSearchSpecification(
            String attrName, String attrValue, ClassInfo classInfo,
            Locale loc) throws WTException
    {
        // Remains null when no branch assigns it, which only happens for an enumerated type with
        // an empty value set.
        AttributeSearchSpecification spec = null;
        // Filled only for enumerated types, with the values that are offered for the attribute.
        EnumeratedType[] valueSet = null;

        java.beans.PropertyDescriptor PD = null;
        try
        {
            // The attribute name must be a property of classInfo; otherwise introspection throws.
            PD = classInfo.getPropertyDescriptor(attrName);

        }
        catch (WTIntrospectionException iex)
        {
            Object args[] =
            { attrName };
            // Introspection failures become a WTException from this class's bundle, with the
            // attribute name as the message argument.
            throw new WTException(iex, RESOURCE, "26", args);

        }

        // The property type decides the specification class; comparisons are by identity, so only
        // exact type matches, apart from enumerated subclasses, get a typed search.
        Class propClass = PD.getPropertyType();

        try
        {
            // Boolean properties become a BooleanSearch set to "TRUE" or "FALSE".
            if (propClass == WTBusinessInfo.BoolTYPE)
            {
                BooleanSearch booleanSpec = new BooleanSearch(attrName);
                // The value is compared with the localized TRUE label for loc; the match is exact
                // and case sensitive.
                if (attrValue.equals(wt.util.WTMessage.getLocalizedMessage(
                        "wt.clients.beans.query.BeansQueryRB",
                        BeansQueryRB.TRUE_LABEL, null, loc)))
                {
                    booleanSpec.setValue("TRUE");
                }
                else
                {
                    // Any other text, including a localized false label or a typo, searches for
                    // FALSE.
                    booleanSpec.setValue("FALSE");
                }
                spec = booleanSpec;

            }
            // If we have a token/enumerated type we encode the class, just
            // the attribute name will no longer suffice.
            else if (isEnumType(propClass))
            {
                // Enumerated types match via their class, so a search by attribute name alone is
                // not enough.
                EnumeratedTypeSearch searchSpecification = new EnumeratedTypeSearch(attrName);
                // The allowed values of the attribute, taken from its property descriptor.
                valueSet = WTBusinessInfo.getAttributeValueSet(PD);
                EnumeratedType element = null;

                // With no allowed values, spec is never assigned and null is returned.
                if (valueSet.length != 0)
                {

                    for (int w = 0; w < valueSet.length; w++)
                    {
                        // Looks for the entry whose display text in loc equals the given value
                        // exactly.
                        if (attrValue.equals(valueSet[w].getDisplay(loc)))
                        {
                            // Keeps the first matching entry.
                            element = valueSet[w];
                            // Setting w to the length ends the loop after the first match.
                            w = valueSet.length;
                        }
                    }
                    // A display match is preferred because the caller usually passes what a user
                    // saw on screen.
                    if (element != null)
                    {
                        searchSpecification.setValue(element);
                        spec = searchSpecification;
                    }
                    else
                    {
                        // Without a display match the value is read as an internal enumerated
                        // value through toEnumeratedType.
                        searchSpecification.setValue(EnumeratedType.toEnumeratedType(attrValue));
                        spec = searchSpecification;
                    }
                }
            }
            else if (propClass == WTBusinessInfo.FltTYPE)
            {
                // Float attributes take the raw string; FloatSearch's setValue handles the
                // parsing.
                FloatSearch searchSpecification = new FloatSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.IntTYPE)
            {
                // Integer attributes pass the string to IntegerSearch.
                IntegerSearch searchSpecification = new IntegerSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.LongTYPE)
            {
                // Long attributes pass the string to LongSearch.
                LongSearch searchSpecification = new LongSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == ADRefTYPE)
            {
                // Domain reference attributes search by the given value text.
                DomainReferenceSearch searchSpecification = new DomainReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.PRefTYPE)
            {
                // Principal reference attributes search by the given value text.
                WTPrincipalReferenceSearch searchSpecification = new WTPrincipalReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.CRefTYPE)
            {
                // Cabinet reference attributes search by the given value text.
                CabinetReferenceSearch searchSpecification = new CabinetReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.TeamTemplateRefTYPE)
            {
                // Team template reference attributes search by the given value text.
                TeamTemplateReferenceSearch searchSpecification = new TeamTemplateReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.TeamRefTYPE)
            {
                // Team reference attributes search by the given value text.
                TeamReferenceSearch searchSpecification = new TeamReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.TeamDistributionListRefTYPE)
            {
                // Distribution list reference attributes search by the given value text.
                TeamDistributionListReferenceSearch searchSpecification = new TeamDistributionListReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.ViewRefTYPE)
            {
                // View reference attributes search by the given value text.
                ViewReferenceSearch searchSpecification = new ViewReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.StrTYPE)
            {
                // String attributes become a StringSearch with the value as given.
                StringSearch searchSpecification = new StringSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.TimeTYPE)
            {
                // Timestamp values are parsed with the caller's locale, so a date typed for one
                // locale may not parse in another.
                TimestampSearch searchSpecification = new TimestampSearch(attrName);
                searchSpecification.setValue(attrValue, loc);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.LifeCycleRefTYPE)
            {
                // Life cycle template references search by the given value text.
                LifeCycleTemplateReferenceSearch searchSpecification = new LifeCycleTemplateReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.VerIdTYPE)
            {
                // Version identifiers search by the given value text.
                VersionIdentifierSearch searchSpecification = new VersionIdentifierSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else if (propClass == WTBusinessInfo.DataFormatRefTYPE)
            {
                // Data format references search by the given value text.
                DataFormatReferenceSearch searchSpecification = new DataFormatReferenceSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
            else
            {
                // Every other property type falls back to a string search on the attribute.
                StringSearch searchSpecification = new StringSearch(attrName);
                searchSpecification.setValue(attrValue);
                spec = searchSpecification;
            }
        }
        catch (WTPropertyVetoException wtpve)
        {
            Object args[] =
            { "queryClass" };
            // A veto while setting the value is wrapped with the fixed argument "queryClass"
            // rather than the attribute name.
            throw new WTException(wtpve, RESOURCE, "26", args);

        }
        // May be null, in the enumerated case with an empty value set.
        return spec;
    }


    /**
     * Container-limited single-class search; on a client it forwards the container and container
     * types to the server.
     */
    public QueryResult search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            WTContainer searchContainerIn, Vector containerTypes)
            throws WTException
    {
        if (SERVER)
        {
            // Runs locally on the server.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute, searchContainerIn,
                    containerTypes);
        }
        else
        {
            try
            {
                // The WTContainer and Vector types at the end distinguish this overload.
                Class argTypes[] =
                { Class.class, java.util.Vector.class, java.util.Vector.class,
                        java.lang.String.class, WTContainer.class,
                        Vector.class };
                // The container object travels with the call as an argument.
                Object args[] =
                { searchClass, searchSpecVector, displayAttributes, sortAttribute, searchContainerIn, containerTypes };
                // Invokes search on the method server with this task as target.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the other overloads.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions pass through unchanged.
                    throw (WTException) t;

                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other failures become persistence errors.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                Object args[] =
                { "search" };
                // RemoteException is wrapped the same way.
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /**
     * Unlike the variants that take SearchCondition[] or IBA expressions, this path has no
     * fallback and always builds a QuerySpec.
     */
    protected QueryResult _search(Class searchedClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            WTContainer searchContainerIn, Vector containerTypes)
            throws WTException
    {
        // The spec conditions come first; container conditions are ANDed on after them.
        QuerySpec qs = create_query_spec(searchedClass, searchSpecVector);

        // If object is Iterated we need to determine which version of the object
        // needs to be returned. A super class of all ConfigSpecs is being used
        // in order to call "process" on all Iterated ConfigSpecs
        ConfigSpec cs = null;
        // Iterated info decides the version criteria and the processing.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ClassInfo subC = WTIntrospector.getClassInfo(searchedClass);

        // Same case-sensitive filter mapping as the other _search methods.
        if (superC.isSuperclassOf(subC))
        {
            if (searchFilter == null)
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("LATEST"))
            {
                cs = new LatestConfigSpec();
            }
            else if (searchFilter.equals("ALL_VERSIONS"))
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
            {
                cs = new Changeable2ConfigSpec();
            }
            else
            {
                cs = new MultipleLatestConfigSpec();
            }

            if (cs != null)
            {
                // Version criteria are added before master access and containers, so both of those
                // append after them.
                qs = cs.appendSearchCriteria(qs);
            }
        }
        //If master access control is active and class is Mastered -> append addMasterAccessControl
        boolean isMastered = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchedClass));
        // Reports the master access flag for mastered classes.
        if (VERBOSE && isMastered)
        {
            System.out.println("search(classname,searchSpecVector,displayAttributes,"
                    + "sortPreference,container,containerList) - Master access control = "
                    + MASTER_ACCESS);
        }
        // Joins the latest iteration of each master when the flag is on.
        if (MASTER_ACCESS && isMastered)
        {//Master access control active & is mastered check
            qs = addMasterAccessControl(qs, searchedClass);
        }
        // Prints the QuerySpec before the container conditions are added, for comparison with the
        // output below.
        if (VERBOSE)
        {
            System.out.println("QuerySpec Before adding is " + qs);
        }
        // Add the containment criteria to the query specification
        updateQuerySpecForContainers(qs, searchContainerIn, containerTypes, searchedClass);

        // Prints the QuerySpec after the container conditions are added.
        if (VERBOSE)
        {
            System.out.println("QuerySpec after adding is " + qs);
        }

        // Advanced query is enabled only after the container conditions are in place, here and in
        // the other container-limited QuerySpec paths.
        qs.setAdvancedQueryEnabled(true);

        //Filter out hidden sandbox objects from results
        SandboxHelper.addHiddenObjectFilter(qs, searchedClass,
                0, LogicalOperator.AND);

        // Prints the final QuerySpec, sandbox filter included.
        if (VERBOSE)
        {
            System.out.println("The final QuerySpec used to search is " + qs);
        }

        // Passing the container lets its organization set the search scope before the principal's
        // organization is tried.
        updateOrgContainerSearchScope(searchContainerIn);

        // Runs the QuerySpec with access enforcement as the caller had it.
        QueryResult results = PersistenceHelper.manager.find(qs);

        // Enforcement is switched off only for the config spec processing.
        boolean prev = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            if (cs != null && superC.isSuperclassOf(subC))
            {
                // Narrows the rows to the versions chosen by searchFilter.
                results = cs.process(results);
            }
        }
        finally
        {
            // Restores the previous setting in every case.
            SessionServerHelper.manager.setAccessEnforced(prev);
        }

        // Master reduction runs after processing and before the inflate.
        if (MASTER_ACCESS && isMastered)
        {//Master access control active & is mastered check
            results = masterAccessProcessResult(results);
        }
        // Inflates the display attributes, ignoring authorization failures.
        inflateResults(results, displayAttributes);
        return results;
    }


    /**
     * A method that returns a QueryResult filled with the
     * persistable objects of the given classes, limited to the given
     * container and container types.
     **/
    public QueryResult search(Vector searchClasses, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            WTContainer searchContainerIn, Vector containerTypes)
            throws WTException
    {
        // Multi-class container search dispatch.
        if (SERVER)
        {
            // Runs locally on the server.
            return _search(searchClasses, searchSpecVector, displayAttributes, sortAttribute, searchContainerIn,
                    containerTypes);
        }
        else
        {
            try
            {
                // A leading Vector with trailing WTContainer and Vector selects this overload.
                Class argTypes[] =
                { java.util.Vector.class, java.util.Vector.class,
                        java.util.Vector.class, java.lang.String.class,
                        WTContainer.class, java.util.Vector.class };
                Object args[] =
                { searchClasses, searchSpecVector, displayAttributes, sortAttribute, searchContainerIn, containerTypes };
                // Invokes search on the method server.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the other overloads.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions pass through unchanged.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other failures become persistence errors.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                Object args[] =
                { "search" };
                // RemoteException is wrapped the same way.
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    protected QueryResult _search(Vector searchedClasses,
            Vector searchSpecVector, Vector displayAttributes,
            String sortAttribute, WTContainer searchContainerIn,
            Vector containerTypes) throws WTException
    {
        // Accumulates each class's rows; an empty class vector returns it empty.
        QueryResult qr = new QueryResult();
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ConfigSpec cs = null;

        // Chosen once for the whole run; only Iterated classes use it.
        if (searchFilter == null)
        {
            cs = new MultipleLatestConfigSpec();
        }
        else if (searchFilter.equals("LATEST"))
        {
            cs = new LatestConfigSpec();
        }
        else if (searchFilter.equals("ALL_VERSIONS"))
        {
            cs = new MultipleLatestConfigSpec();
        }
        else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
        {
            cs = new Changeable2ConfigSpec();
        }
        else
        {
            cs = new MultipleLatestConfigSpec();
        }

        // Each class is queried separately with the same container limits.
        for (int i = 0; i < searchedClasses.size(); i++)
        {
            // Elements must be Class objects.
            Class searchClass = (Class) searchedClasses.elementAt(i);
            ClassInfo subC = WTIntrospector.getClassInfo(searchClass);
            QuerySpec qs = null;
            QueryResult results = null;
            try
            {
                // As in the other multi-class search, LIKE entries in the shared vector are
                // rewritten during the first class's pass.
                qs = create_query_spec(searchClass, searchSpecVector);
            }
            catch (WTIntrospectionException searchException)
            {
                // Classes that cannot be introspected are skipped.
                continue;
            }
            catch (QueryException searchException)
            {
                // Classes whose conditions cannot be built are skipped.
                continue;
            }

            // Version criteria only for Iterated classes.
            if (cs != null && superC.isSuperclassOf(subC))
            {
                qs = cs.appendSearchCriteria(qs);
            }

            //If master access control is active and class is Mastered -> append addMasterAccessControl
            boolean isMastered = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
            if (VERBOSE && isMastered)
            {
                System.out.println("search(classnames,searchSpecVector,displayAttributes,"
                        + "sortPreference,container,containerList) - Master access control = "
                        + MASTER_ACCESS);
            }
            // Master access criteria for this class when the flag is on.
            if (MASTER_ACCESS && isMastered)
            {//Master access control active & is mastered check
                qs = addMasterAccessControl(qs, searchClass);
            }
            // Add the containment criteria to the query specification
            updateQuerySpecForContainers(qs, searchContainerIn, containerTypes, searchClass);

            // Enabled per QuerySpec, after the container conditions.
            qs.setAdvancedQueryEnabled(true);
            //Filter out hidden sandbox objects from results
            SandboxHelper.addHiddenObjectFilter(qs, searchClass,
                    0, LogicalOperator.AND);
            if (VERBOSE)
            {
                System.out.println("The final QuerySpec used to search is " + qs);
            }

            // Re-applied before each class's query with the same container.
            updateOrgContainerSearchScope(searchContainerIn);

            // Runs this class's query.
            results = PersistenceHelper.manager.find(qs);

            if (cs != null && superC.isSuperclassOf(subC))
            {
                // Narrows this class's rows.
                results = cs.process(results);
            }

            if (MASTER_ACCESS && isMastered)
            {//Master access control active & is mastered check
                // Reduces this class's rows to unique masters.
                results = masterAccessProcessResult(results);
            }

            // Appends this class's rows in class order.
            qr.append(results.getObjectVectorIfc());
        }
        // One inflate over all classes' rows.
        inflateResults(qr, displayAttributes);
        return qr;
    }


    public SortedEnumeration search(Vector searchClasses, Hashtable criteria,
            Vector attrNames, String sortAttrName, Locale locale,
            WTContainer searchContainerIn, Vector containerTypes)
            throws WTException
    {
        // Dispatch for the sorted, container-limited search built from a criteria map.
        if (SERVER)
        {
            // Runs locally on the server.
            return _search(searchClasses, criteria, attrNames, sortAttrName, locale, searchContainerIn,
                    containerTypes);
        }
        else
        {
            try
            {
                // Seven argument types; Hashtable in the second position together with the
                // trailing container types selects this overload.
                Class argTypes[] =
                { java.util.Vector.class, java.util.Hashtable.class,
                        java.util.Vector.class, java.lang.String.class,
                        java.util.Locale.class, WTContainer.class,
                        java.util.Vector.class };
                Object args[] =
                { searchClasses, criteria, attrNames, sortAttrName, locale, searchContainerIn, containerTypes };
                // The server returns a SortedEnumeration, which is cast here.
                return (SortedEnumeration) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the other overloads.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions pass through unchanged.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other failures become persistence errors.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                Object args[] =
                { "search" };
                // RemoteException is wrapped the same way.
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /**
     * A method that the search method will call automatically to search for
     * persistable objects.
     **/
    protected SortedEnumeration _search(Vector searchClasses,
            Hashtable criteria, Vector attrNames, String sortAttrName,
            Locale locale, WTContainer searchContainerIn, Vector containerTypes)
            throws WTException
    {
        // Keys are attribute names and values are value strings; both must be Strings.
        Enumeration k = criteria.keys();
        // Walks the values in the same order as the keys, pairing each name with its value.
        Enumeration v = criteria.elements();
        // Descriptors come from the first class only, which must therefore carry every named
        // attribute.
        ClassInfo subC = WTIntrospector.getClassInfo((Class) searchClasses.firstElement());
        Vector sv = new Vector();

        // Builds one typed specification per criterion.
        while (k.hasMoreElements() && v.hasMoreElements())
        {
            // Each value is parsed for its attribute's type in the given locale.
            sv.addElement(getSearchSpecification((String) k.nextElement(), (String) v.nextElement(), subC, locale));

        }

        // Display attributes use the "type, definedAs" form.
        Vector displayAttributes = new Vector();

        for (int i = 0; i < attrNames.size(); i++)
        {
            // An unknown name throws and ends the search.
            java.beans.PropertyDescriptor PD = subC.getPropertyDescriptor((String) attrNames.elementAt(i));
            String type = PD.getPropertyType().toString();
            String definedAs = (String) PD.getValue("DefinedAs");

            // For example, "class java.lang.String, name".
            displayAttributes.addElement(type + ", " + definedAs);

        }

        // Forwards to the container-limited multi-class search with no sort attribute.
        QueryResult or = search(searchClasses, sv, displayAttributes, null, searchContainerIn, containerTypes);

        QueryCollationKeyFactory keyFactory = null;

        // Sorts on sortAttrName when given, otherwise on the first display attribute.
        if (sortAttrName != null)
        {
            keyFactory = new QueryCollationKeyFactory(locale, sortAttrName);
        }
        else
        {
            keyFactory = new QueryCollationKeyFactory(locale, (String) attrNames.firstElement());
        }
        // Wraps the results in a locale-aware sorted enumeration.
        return new SortedEnumeration(or.getEnumeration(), keyFactory);
    }


    /** 
     *  Same as search(Class, Vector, Vector, String), except that 
     *  additional arbitrary ( SearchCondition) selection criteria can 
     *  be OR Mapped ANDed into the whereclause that implements the search
     **/
    public QueryResult search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions,
            WTContainer searchContainerIn, Vector containerTypes)
            throws WTException
    {
        // Dispatch for the condition-based, container-limited search.
        if (SERVER)
        {
            // Runs locally on the server.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions, searchContainerIn, containerTypes);
        }
        else
        {
            try
            {
                // SearchCondition[] followed by the container and type vector selects this
                // overload.
                Class argTypes[] =
                { Class.class, java.util.Vector.class, java.util.Vector.class,
                        java.lang.String.class, SearchCondition[].class,
                        WTContainer.class, java.util.Vector.class };
                Object args[] =
                { searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions, searchContainerIn, containerTypes };
                // Invokes search on the method server.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the other overloads.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions pass through unchanged.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other failures become persistence errors.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                Object args[] =
                { "search" };
                // RemoteException is wrapped the same way.
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }

    }


    /** 
     *  Same as _search(Class, Vector, Vector, String), except that
     *  additional arbitrary (non-IBA) selection criteria can be OR Mapped
     *  ANDed into the whereclause that implements the search
     **/
    protected QueryResult _search(Class searchedClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions,
            WTContainer searchContainerIn, Vector containerTypes)
            throws WTException
    {
        // Without additional conditions fall back to the container search
        if (additionalSearchConditions == null
                || additionalSearchConditions.length < 1)
        {
            // With no conditions this falls back to the container search, which also applies
            // master access control.
            return _search(searchedClass, searchSpecVector, displayAttributes, sortAttribute, searchContainerIn, containerTypes);
        }

        // The spec conditions form the start of the where clause.
        QuerySpec qs = create_query_spec(searchedClass, searchSpecVector);

        // If object is Iterated we need to determine which version of the object
        // needs to be returned. A super class of all ConfigSpecs is being used
        // in order to call "process" on all Iterated ConfigSpecs
        ConfigSpec cs = null;
        // Iterated info decides the version criteria and the processing.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ClassInfo subC = WTIntrospector.getClassInfo(searchedClass);

        // Same case-sensitive filter mapping as the other _search methods.
        if (superC.isSuperclassOf(subC))
        {
            if (searchFilter == null)
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("LATEST"))
            {
                cs = new LatestConfigSpec();
            }
            else if (searchFilter.equals("ALL_VERSIONS"))
            {
                cs = new MultipleLatestConfigSpec();
            }
            else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
            {
                cs = new Changeable2ConfigSpec();
            }
            else
            {
                cs = new MultipleLatestConfigSpec();
            }

            if (cs != null)
            {
                // Version criteria come before the extra conditions.
                qs = cs.appendSearchCriteria(qs);
            }

        }

        if (additionalSearchConditions != null && additionalSearchConditions.length > 0)
        {
            for (int i = 0; i < additionalSearchConditions.length; i++)
            {
                // ANDs the condition when version criteria, an earlier condition or any spec
                // condition precede it.
                if ((cs != null) || (i > 0) || (searchSpecVector.size() > 0))
                {
                    // Keeps consecutive conditions joined rather than adjacent.
                    qs.appendAnd();
                }

                // Index 0 refers to the searched class.
                qs.appendWhere(additionalSearchConditions[i],
                        0);
            }
        }
        //Master access control is only reported here, not applied
        if (VERBOSE && MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchedClass)))
        {
            // Reports that master access control is not applied on this path.
            System.out.println("search(classname,searchSpecVector,displayAttributes,"
                    + "sortPreference,additionalSearchConditions,container,"
                    + "containerList) - Master access control = " + MASTER_ACCESS
                    + " ***Not setup for filtering on Master access control.");
        }
        // Add the containment criteria to the query specification
        updateQuerySpecForContainers(qs, searchContainerIn, containerTypes, searchedClass);

        // Enabled after the container conditions.
        qs.setAdvancedQueryEnabled(true);

        //Filter out hidden sandbox objects from results
        SandboxHelper.addHiddenObjectFilter(qs, searchedClass,
                0, LogicalOperator.AND);

        // Scopes by the container's organization first.
        updateOrgContainerSearchScope(searchContainerIn);

        // Runs with the caller's access enforcement.
        QueryResult results = PersistenceHelper.manager.find(qs);

        // Enforcement is switched off only for processing.
        boolean prev = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            if (cs != null && superC.isSuperclassOf(subC))
            {
                // Narrows the rows to the versions chosen by searchFilter.
                results = cs.process(results);
            }
        }
        finally
        {
            // Restores the previous setting in every case.
            SessionServerHelper.manager.setAccessEnforced(prev);
        }

        // Inflates the display attributes, ignoring authorization failures.
        inflateResults(results, displayAttributes);
        return results;
    }


    /** 
     *  Same as search(Class, Vector, Vector, String, SearchCondition[], Vector), 
     *  except that the search is limited to the given container and container types
     **/
    public QueryResult search(Class searchClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions,
            Vector ibaSearchExpressions, WTContainer searchContainerIn,
            Vector containerTypes) throws WTException
    {
        // Dispatch for the IBA, container-limited search.
        if (SERVER)
        {
            // Runs locally on the server.
            return _search(searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions,
                    ibaSearchExpressions, searchContainerIn, containerTypes);
        }
        else
        {
            try
            {
                // Eight argument types; this is the longest overload, with IBA expressions before
                // the container arguments.
                Class argTypes[] =
                { Class.class, java.util.Vector.class, java.util.Vector.class,
                        java.lang.String.class, SearchCondition[].class,
                        java.util.Vector.class, WTContainer.class,
                        java.util.Vector.class };
                // All criteria and limits travel with the call.
                Object args[] =
                { searchClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions,
                        ibaSearchExpressions, searchContainerIn, containerTypes };
                // Invokes search on the method server.
                return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke(
                        "search", null, this, argTypes, args);
            }
            catch (InvocationTargetException e)
            {
                // Same unwrapping as the other overloads.
                Throwable t = e.getTargetException();
                if (t instanceof WTException)
                {
                    // WTExceptions pass through unchanged.
                    throw (WTException) t;
                }
                else
                {
                    Object args[] =
                    { "search" };
                    // Other failures become persistence errors.
                    throw new WTException(t, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
                }
            }
            catch (RemoteException e)
            {
                Object args[] =
                { "search" };
                // RemoteException is wrapped the same way.
                throw new WTException(e, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }


    /** 
     *  Same as _search(Class, Vector, Vector, String, SearchCondition[], Vector), 
     *  except that the search is limited to the given container and container types
     *  
     *  Note: ibaSearchExpressions is a vector of type SearchExpression.  
     *  AttributeSearchSpecification.getSearchExpression() converts
     *  SearchConditions to SearchExpressions. 
     *
     *  Note: additionalSearchConditions are passed in conjunction with searchSpecVector.
     **/
    protected QueryResult _search(Class searchedClass, Vector searchSpecVector,
            Vector displayAttributes, String sortAttribute,
            SearchCondition[] additionalSearchConditions,
            Vector ibaSearchExpressions, WTContainer searchContainerIn,
            Vector containerTypes) throws WTException
    {
        // Without IBA expressions fall back to the condition based container search
        if (ibaSearchExpressions == null || ibaSearchExpressions.size() < 1)
        {
            // Without IBA expressions it delegates to the condition-based container search, which
            // may in turn fall back to the plain container search.
            return _search(searchedClass, searchSpecVector, displayAttributes, sortAttribute, additionalSearchConditions,
                    searchContainerIn, containerTypes);
        }

        // Criteria tree for the IBA query; container limits are added to it as expressions instead
        // of a QuerySpec clause.
        DefaultCriteriaSpecification queryCriteriaTree = new DefaultCriteriaSpecification();
        DefaultClassSearchSpec queryClass = new DefaultClassSearchSpec();
        // Registers queryClass as the selection of the tree.
        queryCriteriaTree.addSelectionSearchSpec(null, queryClass);
        // searchedClass is the class whose objects are returned.
        queryClass.addTargetClass(searchedClass);

        // Receives the tree once assembly succeeds.
        DefaultSearchSpecification queryTarget = new DefaultSearchSpecification();
        ObjectReferenceSpec oref = null;
        QueryResult qr = null;
        AttributeSearchSpecification currentAttrSearchSpec;

        // If object is Iterated we need to determine which version of the object
        // needs to be returned. A super class of all ConfigSpecs is being used
        // in order to call "process" on all Iterated ConfigSpecs
        ConfigSpec cs = null;
        // Iterated info for the latest-iteration decision and the processing.
        ClassInfo superC = WTIntrospector.getClassInfo(Iterated.class);
        ClassInfo subC = WTIntrospector.getClassInfo(searchedClass);

        try
        {
            // Add all IBA expressions.
            if (ibaSearchExpressions != null && ibaSearchExpressions.size() > 0)
            {
                // IBA expressions are added first, in vector order.
                for (int e = 0; e < ibaSearchExpressions.size(); e++)
                {
                    // Elements must be SearchExpression objects.
                    SearchExpression ibaSearchExp = (SearchExpression) ibaSearchExpressions.elementAt(e);
                    // Rewrites wildcard values and operators in place.
                    convertWildcardExpression(ibaSearchExp);
                    // Adds the expression to the target class.
                    queryClass.addSearchExpression(null, ibaSearchExp);
                }
            }

            // Same filter mapping, used here only for the later processing.
            if (superC.isSuperclassOf(subC))
            {
                if (searchFilter == null)
                {
                    cs = new MultipleLatestConfigSpec();
                }
                else if (searchFilter.equals("LATEST"))
                {
                    cs = new LatestConfigSpec();
                }
                else if (searchFilter.equals("ALL_VERSIONS"))
                {
                    cs = new MultipleLatestConfigSpec();
                }
                else if (searchFilter.equals("CHANGEABLE_VERSIONS"))
                {
                    cs = new Changeable2ConfigSpec();
                }
                else
                {
                    cs = new MultipleLatestConfigSpec();
                }
                if (cs != null)
                {
                    // Limits the query to latest iterations for every Iterated class.
                    queryClass.addSearchExpression(null, new LatestIterationExp());
                }
            }

            if (searchSpecVector != null && searchSpecVector.size() > 0)
            {
                for (int i = 0; i < searchSpecVector.size(); i++)
                {
                    // Entries are added as they stand, without the LIKE-to-equal rewrite.
                    currentAttrSearchSpec = (AttributeSearchSpecification) searchSpecVector.elementAt(i);
                    // Each specification adds its own criterion for searchedClass.
                    currentAttrSearchSpec.appendToClassSearchSpec(queryClass, searchedClass);
                }
            }

            if (additionalSearchConditions != null && additionalSearchConditions.length > 0)
            {
                for (int i = 0; i < additionalSearchConditions.length; i++)
                {
                    // Each condition is converted to a SearchExpression.
                    queryClass.addSearchExpression(AttributeSearchSpecification.getSearchExpression(
                            additionalSearchConditions[i], false));

                }
            }

            // The container conditions are added inside the try, so a veto here is rethrown in
            // the same way.
            updateDefaultClassSearchSpecForContainers(queryClass, searchedClass, searchContainerIn, containerTypes);

            // Attached only after the container expressions were added.
            queryTarget.setCriteria(queryCriteriaTree);
        }
        catch (WTPropertyVetoException ppve)
        {
            // A veto during assembly becomes a WTException.
            throw new WTException(ppve);
        }

        //Master access control is only reported here, not applied
        if (VERBOSE && MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchedClass)))
        {
            // Reports that master access control is not applied on this path.
            System.out.println("search(classname,searchSpecVector,displayAttributes,"
                    + "sortPreference,additionalSearchConditions,ibaSearchExpressions,"
                    + "container,containerList) - Master access control = " + MASTER_ACCESS
                    + " ***Not setup for filtering on Master access control.");
        }

        // Builds the runnable ObjectReferenceSpec.
        oref = (ObjectReferenceSpec) (new QueryBuilder().getQueryObjectResult(queryTarget));

        // Scopes by the container's organization first.
        updateOrgContainerSearchScope(searchContainerIn);

        // Runs the query once.
        qr = PersistenceHelper.manager.find(oref);

        // Copy the results into a new QueryResult for config spec processing
        ObjectVector ov = new ObjectVector();
        // Copies each Persistable into a new vector.
        while (qr.hasMoreElements())
        {
            ov.addElement((Persistable) qr.nextElement());
        }
        // The copy is what the config spec processes.
        qr = new QueryResult(ov);

        // Enforcement is switched off only for processing.
        boolean prev = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            if (cs != null && superC.isSuperclassOf(subC))
            {
                // Narrows the rows to the versions chosen by searchFilter.
                qr = cs.process(qr);
            }
        }
        finally
        {
            // Restores the previous setting in every case.
            SessionServerHelper.manager.setAccessEnforced(prev);
        }

        // Inflates the display attributes, ignoring authorization failures.
        inflateResults(qr, displayAttributes);
        return qr;
    }


    /**
     * Reads the current version of externalized data.
     */
    private boolean readVersion9117040236114540815L(ObjectInput input,
            long eVersionUID, boolean calledFromPersistable)
            throws IOException, ClassNotFoundException
    {
        // The current layout is a single String or null, cast back into the field.
        searchFilter = (String) input.readObject();
        return true;
    }


    /** 
     * 
     * Returns true if the property class is a subclass of enumerated
     * type; false otherwise.
     */
    public static boolean isEnumType(Class property)
    {
        // Subclasses and EnumeratedType itself return true; primitive and unrelated classes return
        // false.
        if (EnumeratedType.class.isAssignableFrom(property))
            return true;
        else
            return false;
    }


    /**
     * Creates a QuerySpec by looping through the vector of 
     * attribute searchSpecifications setting the choices based on the
     * attribute.
     **/
    public QuerySpec create_query_spec(Class searchClass,
            Vector searchSpecVector) throws WTException
    {
        // The search class becomes entry 0 of the class list, which is why later conditions pass
        // index 0.
        QuerySpec qs = new QuerySpec(searchClass);
        /*
         * Initial pass to change LIKE to an equal search when no wildcards are present
         */

        AttributeSearchSpecification searchAttr;
        // Holds the replacement specification when a LIKE without wildcards is turned into an
        // equality search.
        StringSearch stringSearchAttr;

        // First pass: only LIKE entries are examined; the others are left as they are.
        for (int i = 0; i < searchSpecVector.size(); i++)
        {
            // Every element must be an AttributeSearchSpecification.
            searchAttr = (AttributeSearchSpecification) searchSpecVector.elementAt(i);

            // If user searched on "like", check for wildcards. If there are none, change to "="
            if (searchAttr.getSearchExpression().equals("LIKE"))
            {
                // Both branches use the value as a String, so a LIKE specification must carry a
                // String value.
                try
                {

                    // Without DB wildcards set LIKE to equal
                    if (!AttributeSearchSpecification.areThereDBWildCards((String) searchAttr.getValue()))
                    {
                        // The replacement is always a StringSearch, so a LIKE entry of another
                        // specification type becomes a string equality search on the same
                        // attribute.
                        stringSearchAttr = new StringSearch(searchAttr.getAttributeName(), "=");
                        stringSearchAttr.setValue(searchAttr.getValue());
                        // Replaces the entry at the same index, so the loop continues with the
                        // next element and the caller's vector holds the rewritten entry
                        // afterwards.
                        searchSpecVector.removeElementAt(i);
                        searchSpecVector.insertElementAt(
                                (AttributeSearchSpecification) stringSearchAttr, i);
                        if (VERBOSE)
                        {
                            System.out.println("***Changed to equal search with attribute: " + stringSearchAttr.getAttributeName()
                                    + " EQUAL " + stringSearchAttr.getValue());
                        }
                    }
                    else
                    {
                        // This LIKE keeps its wildcards, so the option below applies to the whole
                        // QuerySpec, not only to this condition.
                        if (VERBOSE)
                        {
                            System.out.println("Like search with attribute: " + searchAttr.getAttributeName()
                                    + " LIKE " + searchAttr.getValue());
                        }
                        //turn off bind parameters since can have wild cards
                        qs.setUseBind(false);
                    }

                }
                catch (WTPropertyVetoException wtpve)
                {
                    // A veto only prints its trace, leaving the original LIKE entry in place.
                    wtpve.printStackTrace();
                }
            }
            else
            {
                if (VERBOSE)
                {
                    System.out.println("Equal search with attribute: " + searchAttr.getAttributeName()
                            + " EQUAL " + searchAttr.getValue());
                }
            }
        }
        /*
         * End Initial wildcard Pass.
         */

        SearchCondition sc;
        // Second pass: each entry yields one condition or one parenthesized group, so n entries
        // are joined by n-1 ANDs.
        for (int i = 0; i < searchSpecVector.size(); i++)
        {
            // For three entries where the second is a false search: c1 AND (c2 OR attr IS NULL)
            // AND c3.
            if (i > 0)
            {
                qs.appendAnd();
            }

            // Reads the entry again because the first pass may have replaced it.
            searchAttr = (AttributeSearchSpecification) searchSpecVector.elementAt(i);

            // A false search with a value also matches rows whose attribute is null; a null value
            // skips this branch.
            if ((searchAttr.getValue() != null) && searchAttr.isFalseSearch())
            {
                // False search: match the condition or a null attribute value

                qs.appendOpenParen();
                // The specification builds its own SearchCondition against searchClass.
                sc = searchAttr.getSearchCondition(searchClass);
                // In this branch only NOT LIKE receives the escape option; plain LIKE gets it in
                // the final branch.
                if (sc.getOperator().equals("NOT LIKE"))
                {
                    try
                    {
                        // With the default escape character this becomes escape '/'.
                        sc.setOption("escape '" + WILDCARD_ESCAPE + "'");
                    }
                    catch (WTPropertyVetoException wtpve)
                    {
                        Object args[] =
                        { searchClass.toString() + "->" + searchAttr.getAttributeName() };
                        // A veto is wrapped with the argument "class->attribute" to locate the
                        // faulty entry.
                        throw new WTException(wtpve, RESOURCE, "26", args);
                    }
                }
                // The condition opens the parenthesized group.
                qs.appendWhere(sc, 0);
                // The OR lets rows with no value for the attribute match as well.
                qs.appendOr();

                // The name needed for the IS NULL test comes from the condition's left-hand side.
                String leftHandAttribute = null;
                // The left side is either a plain ClassAttribute or an SQLFunction applied to one.
                RelationalExpression lhs = sc.getLeftHandSide();
                if (lhs instanceof ClassAttribute)
                    leftHandAttribute = ((ClassAttribute) sc.getLeftHandSide()).getAttributeName();
                else if (lhs instanceof SQLFunction)
                    leftHandAttribute = ((ClassAttribute) ((SQLFunction) sc.getLeftHandSide()).getArgumentAt(0)).getAttributeName();

                // Tests the same attribute of searchClass for null.
                qs.appendWhere(new SearchCondition(new ClassAttribute(searchClass,
                        leftHandAttribute), "IS NULL"), 0);
                // Closes the group so the following AND binds to the whole group.
                qs.appendCloseParen();
            }
            //Containers
            else if (searchAttr instanceof WTContainerReferenceSearch)
            {
                // The reference search value is unwrapped to the container it points to.
                WTContainer attrContainer = (WTContainer) ((ObjectReferenceSearchValue) searchAttr.getValue()).getValue().getObject();
                // Verbose mode names the container being added.
                if (VERBOSE)
                {
                    System.out.println("Adding ContainerSpec ... Container is "
                            + attrContainer);
                }

                // The container condition from appendContainerCondition replaces the entry's own
                // condition.
                qs.appendWhere(appendContainerCondition(attrContainer, searchClass),
                        0);
            }
            else
            {
                // Ordinary entries contribute their own condition directly.
                sc = searchAttr.getSearchCondition(searchClass);
                // LIKE conditions receive the escape option; other operators are appended as they
                // are.
                if (sc.getOperator().equals("LIKE"))
                {
                    try
                    {
                        // Same escape text as in the false-search branch.
                        sc.setOption("escape '" + WILDCARD_ESCAPE + "'");
                    }
                    catch (WTPropertyVetoException wtpve)
                    {
                        Object args[] =
                        { searchClass.toString() + "->" + searchAttr.getAttributeName() };
                        // Wrapped with the "class->attribute" argument.
                        throw new WTException(wtpve, RESOURCE, "26", args);
                    }
                }
                // Add the search attribute to the where clause
                qs.appendWhere(sc, 0);
            }
        }

        // Returns the spec ready for version, master, container and sandbox criteria.
        return qs;
    }


    /**
     * Takes a PropertyDescriptor and an object and gets the attribute value
     * returning a string representation of the value read from the object. If
     * reading the value fails a localized not-available message is returned.
     * @param pd the PropertyDescriptor declaring an attribute
     * @param persistObject the object from which the attribute value will be
     * recovered.
     */
    public static String getAttributeValue(PropertyDescriptor pd,
            WTObject persistObject, Locale l)
    {
        // With no descriptor there is nothing to read, so an empty string is returned.
        if (pd == null)
        {
            return "";
        }

        try
        {
            // The property's getter is invoked reflectively on the object.
            Method m = pd.getReadMethod();

            // Getters take no arguments.
            Object params[] =
            {};

            // Any failure here, including a missing getter, ends up in the catch block.
            Object rv = m.invoke(persistObject, params);
            String rstring = null;

            // A null attribute value shows as an empty string.
            if (rv == null)
            {
                rstring = "";
            }
            else
            {
                // is it an Enumerated type
                if (rv instanceof EnumeratedType)
                {
                    // Enumerated values show their display text in the given locale.
                    rstring = ((EnumeratedType) rv).getDisplay(l);
                }
                // is it a timestamp instance?
                else if (rv instanceof Timestamp)
                {
                    // reformat to Standard Timestamp
                    rstring = wt.util.WTStandardDateFormat.format((Timestamp) rv,
                            java.text.DateFormat.SHORT, l);
                }
                else if (rv instanceof Boolean)
                {
                    // Booleans use the standard true/false format for the locale.
                    rstring = wt.util.WTStandardBooleanFormat.format((Boolean) rv,
                            wt.util.WTStandardBooleanFormat.TRUEFALSE_STANDARD_BOOLEAN_FORMAT, l);
                }
                else if (rv instanceof CachedObjectReference)
                {
                    Class paramTypes[] =
                    {};
                    // The identity is read reflectively from the reference's runtime class.
                    Method idM = ((rv.getClass()).getMethod("getIdentity", paramTypes));

                    Object idParam[] =
                    {};
                    // The returned identity string becomes the displayed value.
                    rstring = (String) idM.invoke(rv, idParam);
                }
                else if (rv instanceof VersionIdentifier)
                {
                    // Version identifiers show their value string.
                    rstring = ((VersionIdentifier) rv).getValue();
                }
                else
                {
                    // Anything else is shown through toString.
                    rstring = rv.toString();
                }
            }

            // Guards against formatters or getters that return null.
            if (rstring == null)
            {
                rstring = "";
            }

            return rstring;
        }
        catch (Exception e)
        {
            // The trace is printed and a localized attribute-not-found text is returned, so a
            // display table gets a placeholder instead of an exception.
            e.printStackTrace();
            return wt.util.WTMessage.getLocalizedMessage("wt.clients.beans.query.BeansQueryRB", BeansQueryRB.ATTRIBUTE_NOT_FOUND_STRING, null, l);
        }
    }


    protected OperatorType getSearchConditionOperator(String op)
    {
        // Stays null when the text matches none of the known operators.
        OperatorType searchConditionOperator = null;
        // Matching is exact and case sensitive, so "like" returns null while "LIKE" returns
        // UnaryOperator.LIKE.
        if (op.equals("="))
            searchConditionOperator = UnaryOperator.EQUAL;
        else if (op.equals(">"))
            searchConditionOperator = UnaryOperator.GREATER;
        else if (op.equals(">="))
            searchConditionOperator = UnaryOperator.GREATER_EQUAL;
        else if (op.equals("IS NOT NULL"))
            searchConditionOperator = UnaryOperator.IS_NOT_NULL;
        else if (op.equals("IS NULL"))
            searchConditionOperator = UnaryOperator.IS_NULL;
        else if (op.equals("<"))
            searchConditionOperator = UnaryOperator.LESS;
        else if (op.equals("<="))
            searchConditionOperator = UnaryOperator.LESS_EQUAL;
        else if (op.equals("LIKE"))
            searchConditionOperator = UnaryOperator.LIKE;
        else if (op.equals("<>"))
            searchConditionOperator = UnaryOperator.NOT_EQUAL;
        else if (op.equals("NOT LIKE"))
            searchConditionOperator = UnaryOperator.NOT_LIKE;
        else if (op.equals("BETWEEN"))
            searchConditionOperator = BinaryOperator.BETWEEN;
        else if (op.equals("IN"))
            searchConditionOperator = NaryOperator.IN;
        else if (op.equals("NOT IN"))
            searchConditionOperator = NaryOperator.NOT_IN;
        // Returns a unary, binary (BETWEEN) or n-ary (IN, NOT IN) operator, or null.
        return searchConditionOperator;
    }


    public String getQueryName(Class ipClass, String attrName)
            throws WTIntrospectionException
    {
        // Introspection failures propagate to the caller.
        ClassInfo currClass = WTIntrospector.getClassInfo(ipClass);
        // Throws if the class has no such attribute.
        PropertyDescriptor PD = currClass.getPropertyDescriptor(attrName);
        // The query name is read from the descriptor's "QueryName" attribute.
        return (String) PD.getValue("QueryName");
    }


    private void convertWildcardExpression(SearchExpression exp)
            throws WTPropertyVetoException
    {
        // Only performing this conversion operation on valued expressions.
        if (exp instanceof AttributeSearchExp)
        {
            // Only attribute expressions with a single value are rewritten; all other expression
            // types pass unchanged.
            AttributeSearchExp valuedExp = (AttributeSearchExp) exp;
            // The value criteria decide whether a rewrite is possible.
            AttributeValueCriteria valueCriteria = valuedExp.getValue();

            // We can convert unary expressions
            if (valueCriteria instanceof UnaryValue)
            {
                // Only unary values carry a single value that can be rewritten.
                UnaryValue expressionValue = (UnaryValue) valueCriteria;
                Object value = expressionValue.getValue();

                // The value is converted through its string form.
                String newvalue = AttributeSearchSpecification.convertWildcardValue(
                        value.toString());

                // Modify the where clause to the new value.  
                if (newvalue.indexOf('%') != -1)
                {
                    // Changes happen only when the converted value contains '%'.
                    OperatorType oper = valuedExp.getOperator();
                    if (UnaryOperator.EQUAL.equals(oper))
                    {
                        // Equality becomes LIKE, so the wildcard takes effect.
                        oper = UnaryOperator.LIKE;
                    }
                    else if (UnaryOperator.NOT_EQUAL.equals(oper))
                    {
                        // Inequality becomes NOT LIKE.
                        oper = UnaryOperator.NOT_LIKE;
                    }

                    // Other operators, such as LIKE or '>', are set back unchanged.
                    valuedExp.setOperator(oper);
                    // The value is replaced only in this branch; without '%', the original value
                    // stays.
                    expressionValue.setValue(newvalue);
                }
            }
        }
    }


    /**
     * The getIteratedType method retrieves the <b>iteration</b> role
     * and determines the iteration class of the searchClass
     *
     **/
    private Class getIteratedType(Class searchClass) throws WTException
    {
        // Introspection failures propagate.
        ClassInfo classInformation;
        classInformation = WTIntrospector.getClassInfo(searchClass);

        // The class at the other end of the "iteration" role, which addMasterAccessControl joins
        // to.
        return classInformation.getOtherSideRole("iteration").getValidClass();
    }


    /**
     * The getIteratedTypes method retrieves the <b>iteration</b> and <b>master</b>
     * roles and determines all concrete, stored iteration classes of the searchClass
     *
     **/
    private HashSet getIteratedTypes(Class searchClass) throws WTException
    {

        // A set, so each iteration class is recorded once.
        HashSet classTypes = new HashSet();
        ClassInfo classInformation;
        // The work list holds the start class; nothing is added to it during the loop.
        Vector classes = new Vector();

        // searchClass is the root whose iteration types are collected.
        classes.add(searchClass);

        // Enumerates the work list.
        Enumeration e = classes.elements();

        while (e.hasMoreElements())
        {
            // Elements are Class objects.
            Class root = (Class) e.nextElement();

            // Introspection for the current root.
            classInformation = WTIntrospector.getClassInfo(root);

            // The iteration type linked to the root through the "iteration" role.
            Class lastIteration = classInformation.getOtherSideRole("iteration").getValidClass();

            // Info used to decide whether that type can be collected.
            ClassInfo rootClassInfo = WTIntrospector.getClassInfo(lastIteration);
            // Only concrete classes with base table information are collected.
            if (rootClassInfo.isConcrete())
                if (rootClassInfo.getDatabaseInfo() != null)
                    if (rootClassInfo.getDatabaseInfo().getBaseTableInfo() != null)
                        classTypes.add(lastIteration);

            // Looks for descendants of the iteration type as well.
            ClassInfo[] descendants = WTIntrospector.getClassInfo(lastIteration).getDescendentInfos();

            for (int i = 0; i < descendants.length; i++)
            {
                ClassInfo x = descendants[i];
                // The master type each descendant names through its "master" role.
                Class otherSide = x.getOtherSideRole("master").getValidClass();

                // Keeps only descendants whose master is exactly the current root.
                if (otherSide.equals(root))
                {
                    // Same concrete-and-stored test as for the iteration type itself.
                    if (x.isConcrete())
                        if (x.getDatabaseInfo() != null)
                            if (x.getDatabaseInfo().getBaseTableInfo() != null)
                                classTypes.add(x.getBusinessClass());
                }
            }
        }

        // Returns the collected classes, possibly an empty set.
        return classTypes;
    }


    /**
    *	Adds criteria to check the Master access control to the 
    * QuerySpec used to perform the search.
    */
    private QuerySpec addMasterAccessControl(QuerySpec qs, Class searchClass)
            throws WTException
    {
        // get last iteration
        int c0ndx = 0;
        // The iteration type whose latest iteration must exist for the master to be returned.
        Class iteratedClass = getIteratedType(searchClass);
        // Adds the iteration type to the class list; its index is used for the join and the latest
        // test.
        int c1ndx = qs.appendClassList(iteratedClass, false);

        //Join to existing criteria, if any
        if (qs.getConditionCount() > 0)
        {
            // ANDs the join onto any conditions already present; an empty spec needs no connector.
            qs.appendAnd();
        }

        //thePersistInfo.theObjectIdentifier.id = masterReference.key.id
        qs.appendWhere(new SearchCondition(
                searchClass, "thePersistInfo.theObjectIdentifier.id",
                iteratedClass, "masterReference.key.id"), new int[]
        { c0ndx, c1ndx });

        // The join has just been added, so an AND always follows it here.
        qs.appendAnd();
        //iterationInfo.latest = true
        qs.appendWhere(new SearchCondition(
                iteratedClass, "iterationInfo.latest", "TRUE"), new int[]
        { c1ndx });
        // The QuerySpec now covers two classes, so each result row holds more than one object.
        return qs;
    }


    /**
    * 	Collects the unique masters from the first column of the result rows
    * into a new QueryResult.
    */
    private QueryResult masterAccessProcessResult(QueryResult qr)
    {
        // Each element is expected to be a Persistable array with the master first.
        Enumeration visible = qr.getEnumeration();
        Persistable result[] = null;
        Mastered temp;
        // Removes duplicate masters, since several rows can match the same master.
        HashSet unique = new HashSet();
        //collect the unique masters
        while (visible.hasMoreElements())
        {
            // The cast relies on the row shape that addMasterAccessControl produces.
            result = (Persistable[]) visible.nextElement();
            // Only the first column, the master, is kept.
            temp = (Mastered) result[0];
            // A master already in the set is ignored.
            unique.add(temp);
        }
        // The order of the new result follows the HashSet, not the query.
        qr = new QueryResult(new ObjectVector(new Vector(unique)));

        // Each master appears once.
        return qr;
    }


    /**
     * update the QuerySpec and set the conditions so that the search
     * will only return Objects which are attached to the container we are searching in
     * @param qs
     * @param searchContainerIn
     * @param containerTypes
     * @param searchClass
     * @return void
     * @throws WTException
     */
    private void updateQuerySpecForContainers(QuerySpec qs,
            WTContainer searchContainerIn, Vector containerTypes, Class searchClass)
            throws WTException
    {
        // build the where clause based on what the user chose
        if (searchContainerIn != null && containerTypes != null)
        {
            // check if the query spec already has search conditions
            if (qs.getConditionCount() > 0)
            {
                // ANDs the container group onto existing conditions only when there are any.
                qs.appendAnd();
            }
            // start the where clause
            qs.appendOpenParen();
            // In-container condition for the searched class.
            qs.appendWhere(appendContainerCondition(searchContainerIn, searchClass), 0);

            // The container or any of the listed types matches.
            qs.appendOr();

            // The types form an inner group, for example (inContainer OR (type = A OR type = B)).
            qs.appendOpenParen();
            // Used to put OR only between type conditions.
            int predicateCounter = 0;
            for (Enumeration e = containerTypes.elements(); e.hasMoreElements();)
            {
                // add "or" connecting each criteria separately
                if (predicateCounter > 0)
                {
                    // Joins each type condition after the first.
                    qs.appendOr();
                }
                // Each element's toString must equal the stored container class name; a String
                // element does so by itself.
                qs.appendWhere(appendContainerTypeCondition(searchClass, e.nextElement().toString()));
                // increase the predicate counter when more than one predicate is added
                predicateCounter++;
            }
            // Closes the type group.
            qs.appendCloseParen();
            // Closes the outer group so the following AND covers the whole limit.
            qs.appendCloseParen();
        }
        else if (searchContainerIn != null)
        {
            // check if the query spec already has search conditions
            if (qs.getConditionCount() > 0)
            {
                // ANDs the container condition onto existing conditions.
                qs.appendAnd();
            }

            // Only objects in the container match.
            qs.appendWhere(appendContainerCondition(searchContainerIn, searchClass), 0);

        }
        else if (containerTypes != null)
        {
            // check if the query spec already has search conditions
            if (qs.getConditionCount() > 0)
            {
                // ANDs the type group onto existing conditions.
                qs.appendAnd();
            }
            // Counts the type conditions already written.
            int predicateCounter = 0;
            // start the where clause
            qs.appendOpenParen();
            for (Enumeration e = containerTypes.elements(); e.hasMoreElements();)
            {
                // Post-increment: no OR before the first type, an OR before each later one.
                if (predicateCounter++ > 0)
                {
                    qs.appendOr();
                }
                // Matches objects whose container class name equals the type.
                qs.appendWhere(appendContainerTypeCondition(searchClass, e.nextElement().toString()));
            }
            // Closes the type group, for example (type = A OR type = B).
            qs.appendCloseParen();
        }
    }


    /**
     * update the DefaultClassSearchSpec and set the conditions so that the search
     * will only return Objects which are attached to the container we are searching in
     * @param queryClass
     * @param searchedClass
     * @param searchContainerIn
     * @param containerTypes
     * @return void
     * @throws WTException
     */
    private void updateDefaultClassSearchSpecForContainers(
            DefaultClassSearchSpec queryClass, Class searchedClass,
            WTContainer searchContainerIn, Vector containerTypes)
            throws WTException, WTPropertyVetoException
    {
        // build the where clause based on what the user chose
        if (searchContainerIn != null && containerTypes != null)
        {
            // Each limit is converted to a SearchExpression and added as its own expression,
            // without the parenthesized grouping of the QuerySpec path.
            queryClass.addSearchExpression(AttributeSearchSpecification.getSearchExpression(
                    appendContainerCondition(searchContainerIn, searchedClass), false));

            // One expression per container type.
            for (Enumeration e = containerTypes.elements(); e.hasMoreElements();)
            {
                // Converts the type condition before adding it.
                queryClass.addSearchExpression(AttributeSearchSpecification.getSearchExpression(
                        appendContainerTypeCondition(searchedClass, e.nextElement().toString()), false));
            }

        }
        else if (searchContainerIn != null)
        {

            // Only the in-container limit applies.
            queryClass.addSearchExpression(AttributeSearchSpecification.getSearchExpression(
                    appendContainerCondition(searchContainerIn, searchedClass), false));
        }
        else if (containerTypes != null)
        {

            // Only the type limits apply.
            for (Enumeration e = containerTypes.elements(); e.hasMoreElements();)
            {
                // One expression per type, converted the same way.
                queryClass.addSearchExpression(AttributeSearchSpecification.getSearchExpression(
                        appendContainerTypeCondition(searchedClass, e.nextElement().toString()), false));
            }
        }
    }


    private SearchCondition appendContainerCondition(WTContainer searchContainer, Class searchedClass)
            throws WTException
    {
        // The container spec holds exactly one search container.
        ContainerSpec contSpec = new ContainerSpec();
        // The container is passed as a reference.
        contSpec.addSearchContainer(WTContainerRef.newWTContainerRef(searchContainer));
        // WTContainerHelper builds the condition for searchedClass, cast to SearchCondition.
        return (SearchCondition) wt.inf.container.WTContainerHelper.getWhereContainerIn(contSpec, searchedClass);
    }


    private SearchCondition appendContainerTypeCondition(Class searchedClass,
            String containerType) throws WTException
    {
        // Compares the class name stored in the container reference key with the given type text.
        return new SearchCondition(searchedClass, "containerReference.key.classname", "=", containerType);
    }


    /**
    * Inflates the results; authorization failures during the inflate are ignored
    */
    private void inflateResults(QueryResult results, Vector displayAttributes)
            throws WTException
    {
        // Inflation failures are filtered below; only authorization failures are ignored.
        try
        {
            // Loads the display attributes into the result objects.
            PersistenceHelper.manager.inflate(results, displayAttributes);
        }
        catch (WTException we)
        {
            // Cleared only when an authorization failure is found in the cause chain.
            boolean throwerror = true;
            // A direct NotAuthorizedException is ignored at once.
            if (!(we instanceof wt.access.NotAuthorizedException))
            {
                // Otherwise the nested causes are searched.
                Throwable cause = we.getNestedThrowable();
                while (cause != null)
                {
                    // Example: a WTException wrapping a WTRuntimeException wrapping a
                    // NotAuthorizedException is ignored.
                    if (cause instanceof wt.access.NotAuthorizedException)
                    {
                        // An authorization failure somewhere in the chain means the results are
                        // kept as they are.
                        throwerror = false;
                        break;
                    }
                    else
                    {
                        if (cause instanceof wt.util.WTRuntimeException)
                        {
                            // The walk continues only through WTRuntimeException wrappers.
                            cause = ((wt.util.WTRuntimeException) cause).getNestedThrowable();
                            continue;
                        }
                        else
                            break;
                    }
                }
                // Any other failure, such as a WTException around an SQL error, is rethrown
                // wrapped.
                if (throwerror)
                    throw new WTException(we);
            }
        }
    }


    /**
     *  Sets the organization container search scope for the current session.
     */
    private void updateOrgContainerSearchScope(WTContainer container)
            throws WTException
    {
        // Does nothing unless both container properties are on.
        if (ON_DEMAND_PRP && SEARCH_RESTRICT)
        {
            // Filled from the container first, then from the session principal.
            WTOrganization org = null;

            // If we have a container to work with
            if (container != null)
            {
                // A reference to the given container.
                WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
                if (containerRef != null)
                {
                    // Uses the organization that owns the container.
                    org = containerRef.getReferencedContainer().getOrganization();
                }
            }

            // If we do not have an org yet
            if (org == null)
            {
                // Use logged in organization, if one exists
                WTPrincipal currentUser = SessionHelper.getPrincipal();
                // Without a container organization, the logged-in principal's organization is
                // used.
                if (currentUser.getOrganization() != null)
                {
                    // Read again from the principal after the null test.
                    org = currentUser.getOrganization();
                }
            }

            // If we have an organization
            if (org != null)
            {
                // Set the organization container search scope
                WTContainerHelper.setOrgContainerSearchScope(
                        WTContainerHelper.service.getOrgContainerRef(org));
            }
        }
    }
}
