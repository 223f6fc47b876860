/*
 * Searches directory principals (users, groups and organizations) and returns each match as an
 * element of one named output group. invoke reads the webject parameters into locals and into
 * per-instance fields, then adds the principals named by OBJECT_REF. It then runs the WHERE query
 * once per CONTAINER_REF, through getDirectoryContexts and the role or profile helpers, or else
 * once per directory service, keeping each principal only once by its ufid. getPrincipalElement
 * turns each principal into an Element, reading the names chosen by an AttributeSpec through
 * reflection and adding domain, cabinet, organization, member and parent attributes on request.
 * The merged group may then be sorted by a Sort-Group webject and cut to one page. invoke sets
 * formatAttributes, referenceExceptions, securedInfo and bDisplayDisabled, and element building
 * reads them, so an instance carries this state from one call into the next.
 */
package wt.adapter.org;

import com.infoengine.SAK.GroupWebject;
import com.infoengine.SAK.IeService;
import com.infoengine.log.ServiceWriter;
import com.infoengine.object.IeAtt;
import com.infoengine.object.IeObject;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.adapter.BasicWebjectDelegate;
import wt.adapter.WebjectServiceException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.WTReference;
import wt.federation.PrincipalManager.DirContext;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This webject is a search interface to the principal data.
 * <p>
 * <b>Type of search</b>
 * <ul>
 * <li>Limit the types of principals to search for by setting the "CLASS"
 * parameter to the particular class (e.g. wt.org.WTUser or wt.org.WTGroup). This
 * parameter is a fully qualified classname.
 * <li>The "WHERE" parameter is a WHERE clause indicating which
 * attribute constraints must be matched.
 * </ul>
 * <p>
 * <b>Returned Parameters</b>
 * <ul>
 * <li>Returned parameter names(s) are specified with "ATTRIBUTE" parameters.
 * <li>The special value "*" can be used to indicate all possible parameters.
 * <li>If no parameters are requested all possible parameters are returned.
 * </ul>
 * <p>
 * <b>Optional Parameters</b>
 * <ul>
 * <li>"TYPE" is used as the principal class name when "CLASS" is not given. A leading
 * "WCTYPE|" is removed.
 * <li>"SHOWUSERTYPE" indicates if the search is only for active users, active as well as disabled
 *  users or only disabled users.
 * <li>"SHOWROLE" is a boolean flag indicating whether the role names of the principals in the
 * container team are returned.
 * <li>"CAGECODE" indicates whether all organizations returned must use the CAGE coding system.
 * <li>"INCLUDEINTERNAL" indicates whether to include internal groups in the query. Defaults to false.
 * <li>"ATTRIBUTE" can be specified repeatedly to return several attributes. This takes the
 * name of the attribute (e.g. name, surname, organizationName).
 * <li>"OBJECT_REF" gathers principal objects and inserts them into the result group.
 * <li>"CONTAINER_REF" indicates the container used to search for the people matching the WHERE parameter.
 * <li>"SERVICE" indicates the name of the user service to search in. To search in more than one
 * service, specify this multiple times. Default is to search in all services.
 * <li>"PAGE_COUNT" is an integer indicating the number of objects to return starting at PAGE_OFFSET.
 * <li>"PAGE_OFFSET" is an integer representing the offset in the list of objects to return objects.
 * <li>"SORTBY" takes an attribute on which to sort returned principals. When paging without it,
 * the principals are sorted by name or by the first requested attribute.
 * <li>"SORTED" gives the sort order. Valid values are "ASC" or "DESC".
 * <li>"CASE_IGNORE" is passed on to the sort of the returned principals.
 * </ul>
 */
public class QueryPrincipalsWebjectDelegate extends BasicWebjectDelegate implements Externalizable
{
   ////////////////////////////////////////////////////////
   //
   // Localization Info
   //
   ////////////////////////////////////////////////////////
   private static final String CONTAINER_TEAM_MEMBERS_ONLY = "CONTAINER_TEAM_MEMBERS_ONLY";
   private static final String RESOURCE = "wt.adapter.org.orgResource";
   private static final String CLASSNAME = QueryPrincipalsWebjectDelegate.class.getName();
   /**
    * Standard serialization UID; the externalized layout is versioned separately by the two longs
    * below.
    */
   static final long serialVersionUID = 1;
   /**
    * writeExternal writes this value first and readVersion checks it; a stream carrying it holds
    * the current layout, which is just the superclass state after the long.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -8853844739639935062L;
   /**
    * Older stream layout; readOldVersion accepts it and reads nothing further for this class.
    */
   protected static final long OLD_FORMAT_VERSION_UID = -2231815707317548254L;

   /**
    * Set by invoke from FORMAT, falling back to the wt.adapter.webject.format property; within
    * this class it only decides, together with referenceExceptions, whether securedInfo is filled.
    */
   private boolean formatAttributes = true;
   /**
    * When true, a NotAuthorizedException met while reading a domain, cabinet or organization fails
    * the whole element and the call; when false the attribute is replaced by securedInfo or left
    * out.
    */
   private boolean referenceExceptions = true;
   /**
    * Localized placeholder put in place of a value the caller may not read; while it is null, such
    * attributes are simply omitted.
    */
   private String securedInfo = null;

   private static final String SHOWUSERTYPE = "SHOWUSERTYPE";
   /**
    * Canonical SHOWUSERTYPE values; getPrincipals and getPrincipalsWithRole compare them with
    * equals, so invoke maps client text onto these exact strings before passing it on.
    */
   private static final String ACTIVEONLY = "ActiveOnly";
   private static final String DELETEDONLY = "DeletedOnly";
   private static final String ACTIVEANDDELETED = "ActiveAndDeleted";
   /**
    * SHOWROLE routes container queries through getPrincipalsWithRole; DISPLAYDISABLED sets
    * bDisplayDisabled.
    */
   private static final String SHOWROLE = "SHOWROLE";
   private static final String DISPLAYDISABLED = "DISPLAYDISABLED";

   /**
    * Resource bundle name
    */
   private static final String ACCESS_RESOURCE = "wt.access.accessResource";

   /**
    * Resource bundle name
    */
   private static final String ADAPTER_RESOURCE = "wt.adapter.adapterResource";

   /**
    * Meta key written on a returned page; invoke always sets it to "0".
    */
   private static final String PAGING_SESSION_ID = "com.ptc.windchill.pagingSession.id";
   /**
    * Meta-parameter representing the total number of objects in the full result set
    */
   private static final String PAGING_SESSION_SIZE = "com.ptc.windchill.pagingSession.size";

   /**
    * Filled once by the static block; FORMAT_ATTRIBUTES is the default used when FORMAT is empty.
    */
   private static boolean FORMAT_ATTRIBUTES;
   private static boolean VERBOSE;

   /**
    * invoke changes this only when DISPLAYDISABLED is non-blank; getPrincipalElement then appends
    * the principal's disabled display status to fullName.
    */
   boolean bDisplayDisabled = false;

   static
   {
      // Any failure reading the local properties is printed and rethrown as
      // ExceptionInInitializerError, so the class fails to initialize and later uses of it fail
      // too.
      try
      {
         WTProperties props = WTProperties.getLocalProperties();
         // Both lookups supply a default, so missing properties give formatting on and verbose
         // off.
         FORMAT_ATTRIBUTES = props.getProperty("wt.adapter.webject.format", true);
         VERBOSE = props.getProperty("wt.adapter.verboseWebject", false);
      }
      catch (Exception exc)
      {
         exc.printStackTrace(System.err);
         throw new ExceptionInInitializerError(exc);
      }
   }

   /**
     * perform webject object externalization
     *
     * @param output the stream to write the object to
     * @exception IOException
    */
   @Override
   public void writeExternal(ObjectOutput output) throws IOException
   {
      // Add any new serialization here -- update version too!
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      // The version long must come before the superclass data, because readExternal consumes it
      // first to choose how to read the rest.
      super.writeExternal(output);
   }

   /**
     * Reads the object written by writeExternal
     *
     * @param input the stream to read the object from
     *
     * @exception IOException
     * @exception ClassNotFoundException failed to match a Class name
    */
   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
   {
      // Read version or extensions, then remainder
      long sv = input.readLong();
      // Both flags are false here, so a current-version stream reads the superclass state, and an
      // unknown version may go on into the older-layout handling.
      readVersion(this, input, sv, false, false);
   }

   /**
   * Recursive version-delegating read routine.
   *
   * @param webject instance to read into
   *
   * @param input input stream
   *
   * @param streamUID 64-bit stream UID
   *
   * @param isBaseClass <code>true</code> iff we were called recursively
   *
   * @param isLocalClass <code>true</code> iff caller was serialization
   *
   * @return <code>true</code> iff version was recognized
   *
   * @exception IOException
   *
   * @exception ClassNotFoundException failed to resolve a Class
  */
   protected boolean readVersion(QueryPrincipalsWebjectDelegate webject, ObjectInput input, long streamUID,
                      boolean isBaseClass, boolean isLocalClass)
   throws IOException, ClassNotFoundException
   {
      // Stays true for the current layout; for any other UID it takes the answer of
      // readOldVersion.
      boolean result = true;

      if (streamUID == EXTERNALIZATION_VERSION_UID)
      {
         // Only the outermost call reads the superclass state; the nested call from readOldVersion
         // passes isLocalClass true and reads nothing more when it meets the current UID.
         if (!isLocalClass)
         {
            super.readExternal(input);
         }
      }
      else
      {
         result = readOldVersion(input, streamUID, isBaseClass, isLocalClass);
         // A rewrite is requested only for persistent-store streams; other object streams just
         // read the older layout.
         if (input instanceof PDSObjectInput)
         {
            // If the input stream supports it, request that the object be rewritten
            // in the current format when it is later modified...
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }

      return result;
   }

   /**
    * Reads an older serialized format of this webject.
    *
    * @param input the stream to read the object from
    *
    * @param streamUID 64-bit stream UID
    *
    * @param isBaseClass <code>true</code> iff we were called recursively
    *
    * @param isLocalClass <code>true</code> iff caller was serialization
    *
    * @exception IOException
    *
    * @exception ClassNotFoundException failed to match a Class name
   */
   private boolean readOldVersion(ObjectInput input, long streamUID, boolean isBaseClass, boolean isLocalClass)
           throws IOException, ClassNotFoundException
   {
      // A stream with OLD_FORMAT_VERSION_UID skips the block below and reports true without
      // reading anything more.
      boolean expectBase = true;
      // Read version or extensions, then remainder
      if (streamUID != OLD_FORMAT_VERSION_UID)
      {
         // A nested check that meets an unknown UID cannot go further, so it fails with
         // InvalidClassException naming both UIDs.
         if (isLocalClass)
         {
            throw new InvalidClassException(CLASSNAME,
                                            "Local class not compatible:"
                                            + " stream classdesc externalizationVersionUID=" + streamUID + " local class externalizationVersionUID="
                                            + EXTERNALIZATION_VERSION_UID);
         }
         // The superclass decides whether it knows this UID and reads its own part; a false answer
         // is passed straight back as the result.
         expectBase = super.readVersion(this, input, streamUID, false, false);
         if (expectBase && !isBaseClass)
         {
            // For this single literal UID no nested version follows; for any other recognized UID,
            // the next long names this class's layout and is read by a recursive call with
            // isLocalClass true.
            if (streamUID != -4753740290956700017L)
            {
               readVersion(this, input, input.readLong(), false, true);
            }
         }
      }
      return expectBase;
   }

   /**
    * Reads CONTAINER_TEAM_MEMBERS_ONLY from the first child of the task's FORM context. An absent
    * attribute gives false, and any failure along the way, such as no FORM context or no child, is
    * written to standard error and also gives false.
    */
   private boolean isShowContainerTeamMembersOnly(Task task)
   {
      boolean isShowContainerTeamMembersOnly = false;
      try
      {
         IeObject invocationForm = (IeObject)task.getContext("FORM").firstChild();
         IeAtt isShowContainerTeamMembersOnlyAtt = invocationForm.getAtt(CONTAINER_TEAM_MEMBERS_ONLY);
         if (isShowContainerTeamMembersOnlyAtt != null)
         {
            // Boolean.valueOf is true only for "true" in any case, so values like "yes" or "1"
            // give false.
            isShowContainerTeamMembersOnly = Boolean.valueOf((isShowContainerTeamMembersOnlyAtt.getContent().toString())).booleanValue();
         }
      }
      catch (Exception e)
      {
         System.err.println("Exception determining picker should return only container team members, returning false. " + e.getMessage());
         isShowContainerTeamMembersOnly = false;
      }
      return isShowContainerTeamMembersOnly;
   }


   // ========================================
   // Webject execution method
   // ========================================

   @Override
   public Task invoke(Task task, Properties props, ServiceWriter writer) throws WebjectServiceException, WTException
   {
      // All parameters are read and checked before any directory access, so a bad FORMAT,
      // REFERENCE_EXCEPTIONS or SORTED value, or a missing WHERE or class, fails before a query
      // runs.
      Webject w = task.getWebject();


      String showUserType = w.paramValue(SHOWUSERTYPE);
      // Missing, empty or unknown SHOWUSERTYPE values all fall back to ActiveOnly. The accepted
      // values are matched without case and stored in their canonical form, since getPrincipals
      // compares them with equals. For example, "activeonly" is stored as "ActiveOnly".
      if (showUserType == null || showUserType.equals("") || !(showUserType.equalsIgnoreCase(ACTIVEONLY) || showUserType.equalsIgnoreCase(ACTIVEANDDELETED)
            || showUserType.equalsIgnoreCase(DELETEDONLY)))
      {
         showUserType = ACTIVEONLY;
      }
      else if (showUserType.equalsIgnoreCase(ACTIVEONLY))
         showUserType = ACTIVEONLY;
      else if (showUserType.equalsIgnoreCase(ACTIVEANDDELETED))
         showUserType = ACTIVEANDDELETED;
      else
         showUserType = DELETEDONLY;
      //get the value of showUserRole from client
      boolean showUserRole = false;
      String strShowUserRole = w.paramValue(SHOWROLE);
      // A blank or missing SHOWROLE leaves false; otherwise only "true" in any case turns it on.
      // CAGECODE and DISPLAYDISABLED below follow the same rule.
      if (strShowUserRole != null && strShowUserRole.trim().length() > 0)
         showUserRole = Boolean.valueOf(strShowUserRole).booleanValue();

      String strDisplayDisabledFlag = w.paramValue(DISPLAYDISABLED);
      // bDisplayDisabled is a field, so it is only touched when DISPLAYDISABLED is non-blank.
      if(strDisplayDisabledFlag!=null && strDisplayDisabledFlag.trim().length()>0)
         bDisplayDisabled = Boolean.valueOf(strDisplayDisabledFlag).booleanValue();

      //get the value of CageCode from client
      boolean cageCode = false;
      String strCageCode = w.paramValue("CAGECODE");
      // cageCode is passed as the filterByOrganization argument of getPrincipals and
      // getPrincipalsWithRole, where it keeps only organizations with the matching coding system.
      if (strCageCode != null && strCageCode.trim().length() > 0)
         cageCode = Boolean.valueOf(strCageCode).booleanValue();

      String filterByOrganizationParam = w.paramValue("FILTERBYORGANIZATION");

      // FILTERBYORGANIZATION only reaches getDirectoryContexts, which asks the container's
      // PrincipalSpec to filter by organization; it is separate from CAGECODE.
      if (filterByOrganizationParam == null) filterByOrganizationParam = "false";
      boolean filterByOrganization = Boolean.valueOf(filterByOrganizationParam).booleanValue();

      String includeInternalParam = w.paramValue("INCLUDEINTERNAL");

      if (includeInternalParam == null) includeInternalParam = "false";
      // With INCLUDEINTERNAL false, getDirectoryContexts clears the internal-group search criteria
      // of each provider it returns.
      boolean includeInternal = Boolean.valueOf(includeInternalParam).booleanValue();

      // Determine the principal class from the CLASS and TYPE cgi params
      String classname = w.paramValue("CLASS");
      // CLASS takes precedence over TYPE. TYPE may carry a prefix matched in any case; for example
      // "WCTYPE|wt.org.WTUser" becomes "wt.org.WTUser" after its first 7 characters are dropped.
      if (classname.equals(""))
      {
         classname = w.paramValue("TYPE");
         if (classname.toUpperCase().startsWith("WCTYPE|"))
         {
            classname = classname.substring(7);
         }
      }

      String queryWhere = w.paramValue("WHERE");
      Enumeration obj_refs = w.paramValues("OBJECT_REF");
      // An empty ATTRIBUTE list becomes null, which AttributeSpec treats the same as "*", all
      // attributes.
      String[] attributes = getProperties(w, "ATTRIBUTE");
      if (attributes.length < 1)
      {
         attributes = null;
      }
      // Without OBJECT_REF, both WHERE and a class are required. With OBJECT_REF, a class is
      // needed only if WHERE is also given; OBJECT_REF alone is enough and the class then defaults
      // to WTPrincipal below.
      if (!obj_refs.hasMoreElements())
      {
         if (queryWhere.equals(""))
            throw new WebjectServiceException(null, ADAPTER_RESOURCE, "8", new Object[]
                                              { "WHERE" });
         if (classname.equals(""))
            throw new WebjectServiceException(null, ADAPTER_RESOURCE, "8", new Object[]
                                              { "TYPE" });
      }
      else if (!queryWhere.equals(""))
      {
         if (classname.equals(""))
            throw new WebjectServiceException(null, ADAPTER_RESOURCE, "8", new Object[]
                                              { "TYPE" });
      }

      String tmpStr = w.paramValue("FORMAT");
      // An empty FORMAT uses the property default; true, on, yes and false, off, no are accepted
      // in any case, and any other value fails with the parameter name and the value given.
      if (tmpStr.equals(""))
         formatAttributes = FORMAT_ATTRIBUTES;
      else if (tmpStr.equalsIgnoreCase("true") || tmpStr.equalsIgnoreCase("on") || tmpStr.equalsIgnoreCase("yes"))
         formatAttributes = true;
      else if (tmpStr.equalsIgnoreCase("false") || tmpStr.equalsIgnoreCase("off") || tmpStr.equalsIgnoreCase("no"))
         formatAttributes = false;
      else
         throw new WTException(null, ADAPTER_RESOURCE, "21", new Object[]
                               { "FORMAT", tmpStr });

      tmpStr = w.paramValue("REFERENCE_EXCEPTIONS");
      // An empty REFERENCE_EXCEPTIONS counts as true, so authorization failures abort the call
      // unless the client turns this off.
      if (tmpStr.equals("") || tmpStr.equalsIgnoreCase("true") || tmpStr.equalsIgnoreCase("on") || tmpStr.equalsIgnoreCase("yes"))
         referenceExceptions = true;
      else if (tmpStr.equalsIgnoreCase("false") || tmpStr.equalsIgnoreCase("off") || tmpStr.equalsIgnoreCase("no"))
         referenceExceptions = false;
      else
         throw new WTException(null, ADAPTER_RESOURCE, "21", new Object[]
                               { "REFERENCE_EXCEPTIONS", tmpStr });


      // Only with formatting on and reference exceptions off are hidden values replaced by the
      // localized placeholder; with exceptions off and securedInfo null, those attributes are
      // dropped.
      if (formatAttributes && !referenceExceptions)
      {
         securedInfo = WTMessage.getLocalizedMessage(ACCESS_RESOURCE, "18", null);
      }

      int pageCount = 0;
      tmpStr = w.paramValue("PAGE_COUNT");
      if (!tmpStr.equals(""))
      {
         // This parse is outside the try block, so a non-numeric PAGE_COUNT leaves invoke as an
         // unwrapped NumberFormatException; the same holds for PAGE_OFFSET.
         pageCount = Integer.parseInt(tmpStr);
      }


      // PAGE_OFFSET defaults to "0" and only matters when PAGE_COUNT is given.
      int pageOffset = Integer.parseInt(w.paramValue("PAGE_OFFSET", "0"));

      // SORTBY parameter
      // SORTED parameter
      Enumeration sortBy = w.paramValues("SORTBY");
      Enumeration sorted = w.paramValues("SORTED");
      Enumeration caseIgnore = w.paramValues("CASE_IGNORE");

      // if page parameters are given, but no SORTBY param,
      // sort by name if it is requested, otherwise by the first attribute
      if (pageCount > 0 && !sortBy.hasMoreElements() && attributes != null)
      {
         // Paging needs a fixed order. With attributes {"email", "Name"} the sort is by "name",
         // matched ignoring case; with {"email", "fullName"} it falls back to "email", the first
         // one. Without ATTRIBUTE no sort key is added and the results stay in merge order.
         int aLength = attributes.length;
         boolean nameInList = false;
         for (int k = 0; k < aLength; k++)
         {
            if (attributes[k].equalsIgnoreCase("name"))
            {
               nameInList = true;
               Vector svect = new Vector(1);
               svect.addElement("name");
               sortBy = svect.elements();
               break;
            }
         }

         // sort last resort:
         if (nameInList == false && attributes.length > 0)
         {
            Vector svect = new Vector(1);
            svect.addElement(attributes[0]);
            sortBy = svect.elements();
         }

      }

      // wrap output in a group (so Sort-Groups can work)
      if (classname.equals(""))
         classname = WTPrincipal.class.getName();
      // The output group defaults to the webject name followed by "-Output"; the sort step below
      // relies on this name to find the group.
      String group_out = w.paramValue("GROUP_OUT");
      if (group_out.equals(""))
         group_out = w.getName() + "-Output";
      Group g = new Group(group_out);
      // The class name can be empty only for a call with OBJECT_REF and no WHERE, and was
      // defaulted to WTPrincipal just above.
      g.setClassName(classname);

      // Every exception in this block leaves as a WTException, with others wrapped; Class.forName
      // fails here for an unknown class name.
      try
      {
         // Get the principal class
         Class userClass = Class.forName(classname);

         // Generate the Results...
         Enumeration services = w.paramValues("SERVICE");
         Enumeration objectRefs = w.paramValues("CONTAINER_REF");

         // Ufids already emitted. Each later source adds a principal only if its ufid is new, so
         // OBJECT_REF principals come first, and a principal found in several containers or
         // services appears once.
         HashSet ufids = new HashSet(128);

         // Add specified references first to make sure they are included
         while (obj_refs.hasMoreElements())
         {
            // getPrincipal throws for an unparsable, unknown or disabled reference, which aborts
            // the whole call.
            Element el = getPrincipal((String)obj_refs.nextElement(), attributes);
            String ufid = el.getUfid();
            if (!ufids.contains(ufid))
            {
               g.addElement(el);
               ufids.add(ufid);
            }
         }


         // Team-members-only mode runs the query even when WHERE is empty, since a role clause is
         // appended to it further on.
         boolean isShowContainerTeamMembersOnly = isShowContainerTeamMembersOnly(task);

         if (!queryWhere.equals("") || isShowContainerTeamMembersOnly)
         {
            // With CONTAINER_REF values the query runs once per container, using that container's
            // directory contexts; otherwise it runs once per named or known service.
            if (objectRefs.hasMoreElements())
            {
               // Have container context -- split calls according to "service" web methods
               while (objectRefs.hasMoreElements())
               {
                  // Each CONTAINER_REF must resolve to a WTContainer; any other object fails the
                  // cast, and with it the call.
                  WTContainer t = (WTContainer)BasicWebjectDelegate.getObjectByUfid((String)objectRefs.nextElement());
                  WTContainerRef contRef = WTContainerRef.newWTContainerRef(t);

                  // Container team member queries never filter by organization.
                  boolean useOrganizationFilter = filterByOrganization;

                  // Team-members-only queries never use the organization filter, even when
                  // FILTERBYORGANIZATION is true.
                  if (isShowContainerTeamMembersOnly)
                  {
                     useOrganizationFilter = false;
                  }

                  // services is the same enumeration for every container, and getDirectoryContexts
                  // reads it to the end, so containers after the first see it empty and keep all
                  // of their own contexts.
                  DirectoryContextProvider dcpa[] = getDirectoryContexts(contRef, userClass, services, useOrganizationFilter, includeInternal);

                  Group t2 = null;
                  String profilesForUser = w.paramValue("PROFILES_FOR_USER");
                  String queryProfiles = w.paramValue("QUERY_PROFILES");
                  // Profile requests come first: PROFILES_FOR_USER returns the profile groups of
                  // the user with that DN, and QUERY_PROFILES those of the container; both ignore
                  // WHERE and SHOWUSERTYPE.
                  if (profilesForUser != null && !profilesForUser.equals(""))
                  {
                     t2 = getProfiles(userClass, profilesForUser, dcpa, attributes);
                  }
                  else if (queryProfiles != null && !queryProfiles.equals(""))
                  {
                     t2 = getAllProfiles(userClass, t, dcpa, attributes);
                  }
                  else
                  {
                     if (showUserRole)
                     {
                        // Team-members-only mode forces role "ALL", so only members of the
                        // container's role groups are returned. With SHOWROLE, the appended clause
                        // applies only to this container.
                        String roleWhere = queryWhere;
                        if (isShowContainerTeamMembersOnly)
                        {
                           roleWhere = appendWhereClause(queryWhere, "(roleName='ALL')");
                        }
                        t2 = getPrincipalsWithRole(userClass, contRef, roleWhere, dcpa, attributes, cageCode, showUserType);
                     }
                     else
                     {
                        if (isShowContainerTeamMembersOnly)
                        {
                           t2 = getPrincipalsWithRole(userClass, contRef, appendWhereClause(queryWhere, "(roleName='ALL')"), dcpa, attributes, cageCode, showUserType);
                        }
                        else
                        {
                           // Plain query with no role handling, so any roleName term left in WHERE
                           // is sent to the directory unchanged.
                           t2 = getPrincipals(userClass, queryWhere, dcpa, attributes, cageCode, showUserType);
                        }
                     }
                  }

                  // Add results of this container to total results
                  int z = t2.getElementCount();
                  for (int j = 0; j < z; j++)
                  {
                     // Each container's results are merged in their own order, skipping ufids
                     // already added.
                     Element el = t2.getElementAt(j);
                     String ufid = el.getUfid();
                     if (!ufids.contains(ufid))
                     {
                        g.addElement(el);
                        ufids.add(ufid);
                     }
                  }
               }
            }
            else
            {
               if (!services.hasMoreElements())
               {
                  // With no SERVICE given, every known JNDI adapter name is searched.
                  services = DirContext.getJNDIAdapterNames();
               }
               while (services.hasMoreElements())
               {
                  // Each name is mapped to its primary name and gets its own single-service
                  // provider. CAGECODE and SHOWUSERTYPE still apply here, but there is no
                  // container context, and FILTERBYORGANIZATION has no effect.
                  String service = DirContext.getPrimaryName((String)services.nextElement());
                  Group t2 = getPrincipals(userClass, queryWhere, OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[]
                            { service }, null), attributes, cageCode, showUserType);
                  int z = t2.getElementCount();
                  for (int j = 0; j < z; j++)
                  {
                     Element el = t2.getElementAt(j);
                     String ufid = el.getUfid();
                     if (!ufids.contains(ufid))
                     {
                        g.addElement(el);
                        ufids.add(ufid);
                     }
                  }
               }
            }
         }
         // Sort output?
         if (sortBy.hasMoreElements())
         {
            // Sorting runs the Sort-Group webject against a private service holding only g; it
            // reads group_out and writes group_out followed by "-sorted".
            IeService service = new IeService();
            service.addGroup(g);
            GroupWebject sortg = new GroupWebject("Sort-Group");
            sortg.setService(service);
            String group_out_new = group_out + "-sorted";
            sortg.addParam("GROUP_IN", group_out);
            sortg.addParam("GROUP_OUT", group_out_new);
            while (sortBy.hasMoreElements())
               sortg.addParam("SORTBY", (String)sortBy.nextElement());
            while (sorted.hasMoreElements())
            {
               String s = (String)sorted.nextElement();
               // SORTED accepts asc or ascending, and des, desc or descending, in any case,
               // normalized to ASC or DESC; any other value fails the call.
               if (s.equalsIgnoreCase("ascending") || s.equalsIgnoreCase("asc"))
                  sortg.addParam("SORTED", "ASC");
               else if (s.equalsIgnoreCase("descending") || s.equalsIgnoreCase("des") || s.equalsIgnoreCase("desc"))
                  sortg.addParam("SORTED", "DESC");
               else
                  throw new WTException(null, ADAPTER_RESOURCE, "21", new Object[]
                                        { "SORTED", s });
            }
            while (caseIgnore.hasMoreElements())
               sortg.addParam("CASE_IGNORE", (String)caseIgnore.nextElement());
            sortg.invoke();
            // If the sort produced no group, the unsorted g is kept; otherwise the sorted group is
            // renamed back to GROUP_OUT and gets the class name again.
            if (service.getGroup(group_out_new) != null)
            {
               g = service.getGroup(group_out_new);
               g.setName(group_out);
               g.setClassName(classname);
            }
         }

         // Setup Output data
         Task result = new Task();
         // tmpStr still holds the PAGE_COUNT text from above; empty means the whole group is
         // returned, and otherwise a single page is returned.
         if (tmpStr.equals(""))
         {
            result.addVdb(g);
         }
         else
         {
            Group page = new Group(group_out);
            page.setClassName(classname);
            int numelem = g.getElementCount();
            // Copies up to pageCount elements starting at pageOffset. For 12 results with
            // PAGE_OFFSET 10 and PAGE_COUNT 5, elements 10 and 11 are returned and the size meta
            // value is "12". A PAGE_COUNT of 0 gives an empty page.
            int i = pageOffset;
            for (int j = 0; j < pageCount; j++)
            {
               if (i >= numelem)
                  break;
               page.addElement(g.getElementAt(i++));
            }
            page.getGroup().setMetaValue(PAGING_SESSION_ID, "0");
            // The size is the element count before paging, that is the full result set.
            page.getGroup().setMetaValue(PAGING_SESSION_SIZE, String.valueOf(numelem));
            result.addVdb(page);
         }

         return result;
      }
      catch (Exception exc)
      {
         if (exc instanceof WTException)
         {
            // WTExceptions pass through unchanged; any other exception is wrapped.
            throw (WTException)exc;
         }
         else
         {
            throw new WTException(exc);
         }
      }
   }

   /**
    * Joins a clause with "&". A null, blank or "()" query yields the new clause alone; "(name=a*)"
    * with "(roleName='ALL')" yields "(name=a*)&(roleName='ALL')", which getRoleClause later splits
    * apart again.
    */
   private String appendWhereClause(String queryWhere, String newClause)
   {
      StringBuffer modifiedWhere = new StringBuffer();
      if (queryWhere == null || queryWhere.trim().length() == 0 || queryWhere.trim().equals("()"))
      {
         modifiedWhere.append(newClause);
      }
      else
      {
         modifiedWhere.append(queryWhere);
         modifiedWhere.append("&");
         modifiedWhere.append(newClause);
      }

      return modifiedWhere.toString();
   }


   // ========================================
   // Helpers
   // ========================================

   /** Generate a Group holding the query results from the given parameters */
   public Group getPrincipals(Class type, String where, DirectoryContextProvider[] dcpa, String[] attributes) throws WTException
   {
      try
      {
         // Convenience form that uses no organization filter and searches active users only.
         return getPrincipals(type,where,dcpa, attributes, false, ACTIVEONLY);
      }
      catch (Exception cnfe)
      {
         if (cnfe instanceof WTException)
         {
            throw (WTException)cnfe;
         }
         else
         {
            throw new WTException(cnfe);
         }
      }
   }

   /**
    * Runs one directory query and builds one element per match. For WTUser the query depends on
    * showUserType: ActiveOnly uses queryPrincipals, ActiveAndDeleted uses the active-and-disabled
    * search, and DeletedOnly uses the disabled-only search, which takes the where text alone with
    * no contexts. User queries therefore need one of these three exact strings; other classes
    * always use queryPrincipals.
    */
   public Group getPrincipals(Class type, String where, DirectoryContextProvider[] dcpa, String[] attributes,
                              boolean filterByOrganization, String showUserType) throws WTException
   {
      try
      {
         Class userClass = type;
         // The spec is built from the same contexts as the query, so "*" expands to the attribute
         // names of these services.
         AttributeSpec aSpec = newAttributeSpec(userClass, dcpa, attributes);
         Enumeration e = null;
         if(userClass == WTUser.class)
         {
            if(showUserType.equals(ACTIVEONLY))
               e = OrganizationServicesHelper.manager.queryPrincipals(type, where, dcpa);
            else if(showUserType.equals(ACTIVEANDDELETED))
               e = OrganizationServicesHelper.manager.findLikeActiveAndDisabledUsers(type, where,dcpa);
            else if(showUserType.equals(DELETEDONLY))
               e = OrganizationServicesHelper.manager.findLikeDisabledUsers(where);
         }
         else
            e = OrganizationServicesHelper.manager.queryPrincipals(type, where, dcpa);

         Group g = new Group();

         // Enumerate and build the Group
         while (e.hasMoreElements())
         {
            Object o = e.nextElement();
            WTPrincipal principal = (WTPrincipal)o;
            // The organization filter affects only WTOrganization results; users and groups are
            // always added.
            if (o instanceof WTOrganization)
            {
               if (filterByOrganization)
               {
                  String codingSystem = ((WTOrganization)o).getCodingSystem();
                  // The coding system is compared with the literal ignoring case; when the filter
                  // is on, organizations with no coding system are dropped.
                  if (codingSystem != null && codingSystem.equalsIgnoreCase("0141"))
                  {
                     g.addElement(getPrincipalElement(principal, aSpec));
                  }
               }
               else
               {
                  g.addElement(getPrincipalElement(principal, aSpec));
               }
            }
            else
            {
               g.addElement(getPrincipalElement(principal, aSpec));
            }
         }
         return g;
      }
      catch (Exception cnfe)
      {
         if (cnfe instanceof WTException)
         {
            throw (WTException)cnfe;
         }
         else
         {
            throw new WTException(cnfe);
         }
      }
   }

   /** Generate a Group holding the query results from the given parameters */
   public Group getPrincipals(Class type, String where, DirectoryContextProvider dcp, String[] attributes) throws WTException
   {
      return getPrincipals(type, where, new DirectoryContextProvider[]
      { dcp }, attributes);
   }

   public Group getPrincipals(Class type, String where, DirectoryContextProvider dcp, String[] attributes,
                              boolean filterByOrganization, String showUserType) throws WTException
   {
      return getPrincipals(type, where, new DirectoryContextProvider[]
      { dcp }, attributes,filterByOrganization,showUserType);
   }

   /**
    * Generate an Element from the given attribute requests.
    */
   private Element getPrincipalElement(final WTPrincipal principal, final AttributeSpec aSpec)
   throws WTException
   {
      // Every element begins with obid and class. The other attributes follow in this order:
      // reflected names, object, service, members, domain, domainDisplay, domainRef, cabinet
      // attributes, organizationName, and parents.
      final Element element = new Element();
      final Class principalClass = principal.getClass();

      final boolean isUser = WTUser.class.isAssignableFrom(principalClass);
      final boolean isGroup = WTGroup.class.isAssignableFrom(principalClass);
      // Add ObjectIdentifier
      element.addAtt(new Att("obid", OrganizationServicesHelper.manager.getUfid(principal)));

      element.addAtt(new Att("class", principal.getClass().getName()));
      // Add Name/Value Pairs for Attributes identified by the attributeSet
      for (String attrName : (Set<String>)aSpec.attributeSet)
      {
         // Getter name built from the attribute, so "fullName" becomes "getFullName";
         // allowLDAPSynchronization, matched in any case, uses the "is" prefix instead. An empty
         // name fails at charAt and ends as a WTException.
         String methodName = "get" + Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1);
         if (attrName.equalsIgnoreCase("allowLDAPSynchronization"))
         {
               methodName = "is" + Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1);
         }
         try
         {
            // Only public no-argument methods with that exact name are found; a null result adds
            // no attribute.
            Method m = principalClass.getMethod(methodName);
            Object o = m.invoke(principal);

            // Append the disabled status to the full name when requested
            if("fullName".equals(attrName))
            {
               // With DISPLAYDISABLED set, a non-blank disabled status is appended directly to the
               // full name, with no separator added.
               if(o!=null && bDisplayDisabled)
               {
                  String disabledDisplayStatus = principal.getDisabledDisplayStatus();
                  if(disabledDisplayStatus!= null && !disabledDisplayStatus.trim().isEmpty())
                  {
                     o= o + disabledDisplayStatus;
                  }
               }
            }
            if (o != null)
            {
               element.addAtt(new Att(attrName, o));
            }
         }
         catch (java.lang.NoSuchMethodException nsme1)
         {
            // With no getter, users fall back to their directory attribute values, one Att per
            // value, so a multi-valued attribute repeats its name; for groups and organizations
            // the name is skipped.
            if (isUser)
            {
               WTUser user = (WTUser)principal;
               Enumeration e = user.getAttributes().getValues(attrName);
               if (e.hasMoreElements())
               {
                  while (e.hasMoreElements())
                  {
                     element.addAtt(new Att(attrName, e.nextElement()));
                  }
               }
            }
         }
         catch (Exception cnfe)
         {
            // The cause returned by ThrowableUtils is rethrown as is when it is a WTException and
            // wrapped otherwise, so a failing getter aborts the element.
            final Throwable cause = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors( cnfe );
            if (cause instanceof WTException)
            {
               throw (WTException)cause;
            }
            else
            {
               throw new WTException(cause);
            }
         }
      }

      // Add the object name specific atts
      if (aSpec.returnDn)
      {
         // object carries getDn() and service carries getRepository().
         element.addAtt(new Att("object", principal.getDn()));
      }
      if (aSpec.returnService)
      {
         element.addAtt(new Att("service", principal.getRepository()));
      }

      // Add the principal members
      if (isGroup && (aSpec.returnMembers || aSpec.returnMemberRefs))
      {
         // Only groups list members; each member adds a DN under member, a ufid under memberRef,
         // or both, as the spec asks.
         Enumeration subPrincipals = OrganizationServicesHelper.manager.members((WTGroup)principal, false);
         while (subPrincipals.hasMoreElements())
         {
            WTPrincipal subPrincipal = (WTPrincipal)subPrincipals.nextElement();
            if (aSpec.returnMembers)
            {
               element.addAtt(new Att("member", subPrincipal.getDn()));
            }
            if (aSpec.returnMemberRefs)
            {
               element.addAtt(new Att("memberRef", OrganizationServicesHelper.manager.getUfid(subPrincipal)));
            }
         }
      }

      // Add domain atts
      if (aSpec.returnDomain)
      {
         try
         {
            AdminDomainRef domainRef = principal.getDomainRef();
            element.addAtt(new Att("domain", AdministrativeDomainHelper.manager.getDomainPath(domainRef)));
         }
         catch (NotAuthorizedException ace)
         {
            // The rule used for each protected lookup below: rethrow when referenceExceptions is
            // set, else add securedInfo when it is present, else omit the attribute.
            if (referenceExceptions)
               throw ace;
            if (securedInfo != null)
               element.addAtt(new Att("domain", securedInfo));
         }
      }
      // Add domain atts
    
      if(aSpec.returnDomainDisplay)
      {
          try
          {
              // Unlike domain, any failure here is caught. With referenceExceptions it is wrapped
              // in a WTException; otherwise the placeholder or nothing is added. A null display
              // path is sent as an empty string.
              AdminDomainRef domainRef = principal.getDomainRef(); 
	          String domainDisplayName = AdministrativeDomainHelper.manager.getDisplayDomainPath(domainRef);
	          if(domainDisplayName == null)
	            domainDisplayName = "";
	          element.addAtt(new Att("domainDisplay", domainDisplayName));
            }
          catch (NotAuthorizedException ace)
          {
              if (referenceExceptions)
                  throw new WTException(ace);
              if (securedInfo != null)
                  element.addAtt(new Att("domainDisplay", securedInfo));
            }
          catch (Throwable ace)
          {
          	if (referenceExceptions)
              throw new WTException(ace);
          
          if (securedInfo != null)
          	element.addAtt(new Att("domainDisplay", securedInfo));
          }
      }

      if (aSpec.returnDomainRef)
      {
         try
         {
            element.addAtt(new Att("domainRef", BasicWebjectDelegate.getUfid(principal.getDomainRef())));
         }
         catch (NotAuthorizedException ace)
         {
            if (referenceExceptions)
               throw ace;
            if (securedInfo != null)
               element.addAtt(new Att("domainRef", securedInfo));
         }
      }
      // Add cabinet atts
      if (isUser && (aSpec.returnCabinetDomain || aSpec.returnCabinetDomainRef || aSpec.returnCabinetDomainDisplay || aSpec.returnCabinetRef))
      {
         // Cabinet attributes apply only to users. A missing personal cabinet adds none of them,
         // and denied access adds the placeholder for cabinetDomain and cabinetDomainDisplay only,
         // not for the two reference attributes.
         Cabinet personalCabinet = null;
         boolean cabinetNotAuthorized = false;
         try
         {
            personalCabinet = FolderHelper.service.getPersonalCabinet((WTUser)principal);
            cabinetNotAuthorized = false;
         }
         catch (FolderNotFoundException fnfe)
         {
            // Ignored intentionally.
         }
         catch (NotAuthorizedException nae)
         {
            cabinetNotAuthorized = true;
            personalCabinet = null;
            if (referenceExceptions)
               throw nae;
            if (securedInfo != null)
            {
               if (aSpec.returnCabinetDomain)
                  element.addAtt(new Att("cabinetDomain", securedInfo));
            }
         }
         if (personalCabinet == null)
         {
            if (cabinetNotAuthorized && securedInfo != null)
            {
               if (aSpec.returnCabinetDomainDisplay)
                  element.addAtt(new Att("cabinetDomainDisplay", securedInfo));
            }
         }
         if (personalCabinet != null)
         {
            if (aSpec.returnCabinetDomain)
            {
               try
               {
                  AdminDomainRef domainRef = personalCabinet.getDomainRef();
                  element.addAtt(new Att("cabinetDomain", AdministrativeDomainHelper.manager.getDomainPath(domainRef)));
               }
               catch (NotAuthorizedException ace)
               {
                  if (referenceExceptions)
                     throw ace;
                  if (securedInfo != null)
                     element.addAtt(new Att("cabinetDomain", securedInfo));
               }
            }
            if (aSpec.returnCabinetDomainDisplay)
            {
               try
               {
                  AdminDomainRef domainRef = personalCabinet.getDomainRef();
                  element.addAtt(new Att("cabinetDomainDisplay", AdministrativeDomainHelper.manager.getDisplayDomainPath(domainRef)));
               }
               catch (NotAuthorizedException ace)
               {
                  if (referenceExceptions)
                     throw ace;
                  if (securedInfo != null)
                     element.addAtt(new Att("cabinetDomainDisplay", securedInfo));
               }
            }
            if (aSpec.returnCabinetDomainRef)
            {
               try
               {
                  element.addAtt(new Att("cabinetDomainRef", BasicWebjectDelegate.getUfid(personalCabinet.getDomainRef())));
               }
               catch (NotAuthorizedException ace)
               {
                  if (referenceExceptions)
                     throw ace;
                  if (securedInfo != null)
                     element.addAtt(new Att("cabinetDomainRef", securedInfo));
               }
            }
            if (aSpec.returnCabinetRef)
            {
               try
               {
                  // cabinetRef is the ufid of a reference to the cabinet itself, while
                  // cabinetDomainRef refers to the cabinet's domain.
                  element.addAtt(new Att("cabinetRef", BasicWebjectDelegate.getUfid(ObjectReference.newObjectReference(personalCabinet))));
               }
               catch (NotAuthorizedException ace)
               {
                  if (referenceExceptions)
                     throw ace;
                  if (securedInfo != null)
                     element.addAtt(new Att("cabinetRef", securedInfo));
               }
            }
         }
      }

      // Add organization attribute; name of primary org.
      if (aSpec.returnOrganization)
      {
         WTOrganization org = null;
         String orgName = "";
         try
         {
            // A principal with no organization gets an empty organizationName; errors other than
            // authorization are printed and the attribute is left out.
            org = OrganizationServicesHelper.manager.getOrganization(principal);
            if (org != null)
               orgName = org.getName();
            element.addAtt(new Att("organizationName", orgName));
         }
         catch (NotAuthorizedException ace)
         {
            if (referenceExceptions)  // i.e. - throw exceptions rather than security excpetions
               throw ace;
            else if (securedInfo != null)  // secure the information
               element.addAtt(new Att("organizationName", securedInfo));
            // otherwise, simply do not return the attribute.
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }

      }

      // Add the ancestors
      if (aSpec.returnParents || aSpec.returnParentRefs)
      {
         // parentGroups yields principal references, and each is resolved to its principal before
         // its DN or ufid is added.
         Enumeration parents = OrganizationServicesHelper.manager.parentGroups(principal);
         while (parents.hasMoreElements())
         {
            WTPrincipalReference ref = (WTPrincipalReference)parents.nextElement();
            WTPrincipal parent = (WTPrincipal)ref.getPrincipal();
            if (aSpec.returnParents)
            {
               element.addAtt(new Att("parent", parent.getDn()));
            }
            if (aSpec.returnParentRefs)
            {
               element.addAtt(new Att("parentRef", OrganizationServicesHelper.manager.getUfid(parent)));
            }
         }
      }
      return element;
   }

   // ========================================
   // Static Methods
   // ========================================

   public static Element getPrincipal(String oid, String[] attributes) throws WTException
   {
      // Accepts either a reference ufid or a DN, each followed by ':' and a part that contains
      // '@'. The last ':' must come before the last '@': "a:b@c" passes, while "a@b:c", or text
      // missing either character, fails.
      Object obj = null;
      // See if we have a name or an oid
      int at = oid.lastIndexOf('@');
      int colon = oid.lastIndexOf(':');
      if (colon == -1 || colon > at)
      {
         throw new WTException(null, ADAPTER_RESOURCE, "22", new Object[]
                               { oid });
      }
      else
      {
         WTPrincipal p = null;
         // Text that starts with "OR:" or with one of the three principal class names is resolved
         // as an object reference. Anything else is taken as a DN, the text before the last ':',
         // so "uid=u1,ou=people:svc@dir" gives "uid=u1,ou=people".
         if (oid.startsWith("OR:") || oid.startsWith(WTGroup.class.getName()) || oid.startsWith(WTOrganization.class.getName())
             || oid.startsWith(WTUser.class.getName()))
         {
            WTReference r = BasicWebjectDelegate.getObjectRefByUfid(oid);
            p = OrganizationServicesHelper.manager.getPrincipal((ObjectIdentifier)r.getKey());
         }
         else
         {
            String name = oid.substring(0, colon).trim();
            p = OrganizationServicesHelper.manager.getPrincipalByDN(name);
         }
         // A null or disabled principal fails with the same message as an unparsable reference.
         if (p != null && !p.isDisabled())
         {
            // A fresh delegate keeps this static method free of any invoke state: reference
            // exceptions are off, securedInfo is always the placeholder and bDisplayDisabled is
            // false, so unauthorized values are masked instead of failing.
            QueryPrincipalsWebjectDelegate delegate = new QueryPrincipalsWebjectDelegate();
            delegate.formatAttributes = true;
            delegate.referenceExceptions = false;
            delegate.securedInfo = WTMessage.getLocalizedMessage(ACCESS_RESOURCE, "18", null);
            // Covers case of Internal users -- then isInternal() returns true
            if (p.isInternal())
            {
               // Internal principals get a spec with no directory contexts, so "*" yields no
               // reflected names; others use a context for their own repository.
               return delegate.getPrincipalElement(p, delegate.newAttributeSpec(p.getClass(), attributes));
            }
            else
            {
               return delegate.getPrincipalElement(p, delegate.newAttributeSpec(p.getClass(),
                                                   OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[]
                                                   { p.getRepository() }, null), attributes));
            }
         }
         else
         {
            throw new WTException(null, ADAPTER_RESOURCE, "22", new Object[]
                                  { oid });
         }
      }
   }


   /**
    * Get a directory context for the given <code>WTContainerRef</code>,
    * person class, and service names.  If the container ref has defined
    * directory services and/or mount points, use these for the directory
    * context, otherwise retrieve an <code>Enumeration</code> of available
    * service contexts for the given person class.
    *
    * @param containerRef  context for directory context
    * @param personClass   class of WTPrincipal to query
    * @param serviceNames  desired directory services to search in
    * @return a directory context provider
    */
   public static DirectoryContextProvider[] getDirectoryContexts(WTContainerRef containerRef, Class personClass, Enumeration serviceNames) throws WTException
   {
      try
      {
         // Convenience form that uses no organization filter and excludes internal groups.
         return getDirectoryContexts(containerRef, personClass, serviceNames, false, false);
      }
      catch (Exception cnfe)
      {
         if (cnfe instanceof WTException)
         {
            throw (WTException)cnfe;
         }
         else
         {
            throw new WTException(cnfe);
         }
      }
   }

   public static DirectoryContextProvider[] getDirectoryContexts(WTContainerRef containerRef, Class personClass, Enumeration serviceNames,
                 boolean filterByOrganization, boolean includeInternal) throws WTException
   {
      try
      {
         // Fetches the container's public context providers across all services, filtered by
         // organization when asked.
         PrincipalSpec ps = new PrincipalSpec(containerRef, personClass);
         ps.setIncludeAllServices(true);
         if (filterByOrganization)
            ps.setFilterByOrganization(true);
         DirectoryContextProvider[] dcp = WTContainerHelper.service.getPublicContextProviders(ps);
         if (!serviceNames.hasMoreElements())
         {
            // With no service names, the container's providers are returned as given, except that
            // their internal-group criteria are cleared unless includeInternal is set.
            for (int i = 0; i < dcp.length; i++)
            {
               if (!includeInternal)
                  dcp[i].setInternalGroupsSearchCriteria(null);
            }
  
            return dcp;
         }
  
         // There was some indication of where to search --
         // we can save queries by using this information
         ArrayList svclist = new ArrayList(2);
         // Each path is resolved to its directory service name and kept once, in the order first
         // seen; the enumeration is read to its end.
         while (serviceNames.hasMoreElements())
         {
            String path = (String)serviceNames.nextElement();
            String serviceName = OrganizationServicesHelper.manager.getDirectoryService(path).getName();
            if (!svclist.contains(serviceName))
               svclist.add(serviceName);
         }
  
         // This handles the case where the caller specified specific service names,
         // so we'll use those and ignore what the container ref gave us.
         String[] sarray = (String[])svclist.toArray(new String[svclist.size()]);
         ArrayList pruned = new ArrayList(dcp.length);
         // Builds one new provider per container provider, limited to the named services. For each
         // service it copies the creation base, search base, scope, size limit and per-class
         // search criteria from the container's provider, so the result has as many providers as
         // the container gave.
         for (int i = 0; i < dcp.length; i++)
         {
            DirectoryContextProvider dci = dcp[i];
            DirectoryContextProvider dco = OrganizationServicesHelper.manager.newDirectoryContextProvider(sarray, null);
            for (int j = 0; j < sarray.length; j++)
            {
               String logicalDirectoryServiceName = sarray[j];
               dco.setCreationBase(logicalDirectoryServiceName, dci.getCreationBase(logicalDirectoryServiceName));
               dco.setSearchBase(logicalDirectoryServiceName, dci.getSearchBase(logicalDirectoryServiceName));
               dco.setSearchScope(logicalDirectoryServiceName, dci.getSearchScope(logicalDirectoryServiceName));
               dco.setSizeLimit(logicalDirectoryServiceName, dci.getSizeLimit(logicalDirectoryServiceName));
  
               Enumeration e = dci.getSearchCriteriaClasses(logicalDirectoryServiceName);
               while (e.hasMoreElements())
               {
                  Class targetClass = (Class)e.nextElement();
                  dco.setSearchCriteria(logicalDirectoryServiceName, targetClass, dci.getSearchCriteria(logicalDirectoryServiceName, targetClass));
               }
               if (!includeInternal)
                  dco.setInternalGroupsSearchCriteria(null);
            }
            pruned.add(dco);
         }
         return (DirectoryContextProvider[])pruned.toArray(new DirectoryContextProvider[pruned.size()]);
      }
      catch (Exception cnfe)
      {
         if (cnfe instanceof WTException)
         {
            throw (WTException)cnfe;
         }
         else
         {
            throw new WTException(cnfe);
         }
      }
   }

   // ========================================
   // Private Classes
   // ========================================

   private class AttributeSpec
   {
      /**
       * Flags for attributes that are not read through getters; AttributeSpec sets them from
       * special names or from "*", and getPrincipalElement checks them.
       */
      public boolean returnCabinetDomain = false;
      public boolean returnCabinetDomainDisplay = false;
      public boolean returnCabinetDomainRef = false;
      public boolean returnCabinetRef = false;
      public boolean returnDn = false;
      public boolean returnDomain = false;
      public boolean returnDomainDisplay = false;
      public boolean returnDomainRef = false;
      public boolean returnMemberRefs = false;
      public boolean returnMembers = false;
      public boolean returnOrganization = false;
      public boolean returnParentRefs = false;
      public boolean returnParents = false;
      public boolean returnService = false;
      /**
       * Names read by reflection or from user directory attributes; the special names that set
       * flags never appear here.
       */
      public Set attributeSet;

      /**
       * Works in two passes. A "*" anywhere expands the list to the attribute names of the given
       * services and turns on every flag; then each name either sets a flag, matched ignoring
       * case, or is kept in attributeSet.
       */
      public AttributeSpec(Class type, DirectoryContextProvider[] dcpa, String[] attributes) throws WTException
      {
         try
         {
            if (attributes == null)
            {
               attributes = new String[]
               { "*" };
            }
            for (int i = 0; i < attributes.length; i++)
            {
               if (attributes[i].equals("*"))
               {
                  try
                  {
                     // Needs a public no-argument constructor; with null or empty dcpa the
                     // expanded list is empty.
                     WTPrincipal p = (WTPrincipal)type.newInstance();
                     // Collect the attribute names of each primary service
                     attributeSet = new HashSet(8);
                     for (int j = 0; dcpa != null && j < dcpa.length; j++)
                     {
                        Iterator ie = p.getAttributeMap(dcpa[j].getPrimaryService()).keySet().iterator();
                        while (ie.hasNext())
                        {
                           attributeSet.add(ie.next());
                        }
                     }
                     attributes = (String[])attributeSet.toArray(new String[attributeSet.size()]);
                  }
                  catch (InstantiationException e)
                  {
                     // Instantiation failure falls back to "name" only for WTPrincipal itself or a
                     // supertype; any other type rethrows and the spec fails.
                     if (type.isAssignableFrom(WTPrincipal.class))
                     {
                        attributes = new String[]
                        { "name" };
                     }
                     else
                     {
                        throw e;
                     }
                  }

                  // Add any others if * requested
                  returnCabinetDomain = true;
                  returnCabinetDomainDisplay = true;
                  returnCabinetDomainRef = true;
                  returnCabinetRef = true;
                  returnDn = true;
                  returnDomain = true;
                  returnDomainRef = true;
                  returnDomainDisplay= true;
                  // "*" never sets the member flags for organizations, though they can still ask
                  // for member or memberRef by name.
                  if (!WTOrganization.class.isAssignableFrom(type))
                  {
                     returnMemberRefs = true;
                     returnMembers = true;
                  }
                  returnOrganization = true;
                  returnParentRefs = true;
                  returnParents = true;
                  returnService = true;
                  // One "*" is enough; because attributes was replaced, names given beside it are
                  // kept only if the expansion also contains them.
                  break;
               }
            }
            // A fresh set; the one built during expansion only fed the array.
            attributeSet = new HashSet(8);
            for (int i = 0; i < attributes.length; i++)
            {
               if (attributes[i].equalsIgnoreCase("object"))
               {
                  returnDn = true;
               }
               else if (attributes[i].equalsIgnoreCase("service"))
               {
                  returnService = true;
               }
               else if (attributes[i].equalsIgnoreCase("memberRef"))
               {
                  returnMemberRefs = true;
               }
               else if (attributes[i].equalsIgnoreCase("member"))
               {
                  returnMembers = true;
               }
               else if (attributes[i].equalsIgnoreCase("organizationName"))
               {
                  returnOrganization = true;
               }
               else if (attributes[i].equalsIgnoreCase("parentRef"))
               {
                  returnParentRefs = true;
               }
               else if (attributes[i].equalsIgnoreCase("parent"))
               {
                  returnParents = true;
               }
               else if (attributes[i].equalsIgnoreCase("cabinetDomain"))
               {
                  returnCabinetDomain = true;
               }
               else if (attributes[i].equalsIgnoreCase("cabinetDomainDisplay"))
               {
                  returnCabinetDomainDisplay = true;
               }
               else if (attributes[i].equalsIgnoreCase("cabinetDomainRef"))
               {
                  returnCabinetDomainRef = true;
               }
               else if (attributes[i].equalsIgnoreCase("cabinetRef"))
               {
                  returnCabinetRef = true;
               }
               else if (attributes[i].equalsIgnoreCase("domain"))
               {
                  returnDomain = true;
               }
               else if (attributes[i].equalsIgnoreCase("domainDisplay"))
               {
                  returnDomainDisplay = true;
               }
               else if (attributes[i].equalsIgnoreCase("domainRef"))
               {
                  returnDomainRef = true;
               }
               else
               {
                  attributeSet.add(attributes[i]);
               }
            }
            // Asking for both first and last adds fullName as well.
            if (attributeSet.contains("first") && attributeSet.contains("last"))
            {
               attributeSet.add("fullName");
            }
         }
         catch (Exception cnfe)
         {
            if (cnfe instanceof WTException)
            {
               throw (WTException)cnfe;
            }
            else
            {
               throw new WTException(cnfe);
            }
         }
      }
   }

   /** Generate a AttributeSpec for the given type and attributes */
   private AttributeSpec newAttributeSpec(Class type, String[] attributes) throws WTException
   {
      // No contexts, so "*" adds no reflected names; used for internal principals.
      return new AttributeSpec(type, null, attributes);
   }

   /** Generate a AttributeSpec for the given type and attributes */
   private AttributeSpec newAttributeSpec(Class type, DirectoryContextProvider[] dcp, String[] attributes) throws WTException
   {
      return new AttributeSpec(type, dcp, attributes);
   }

   /** Generate a AttributeSpec for the given type and attributes */
   private AttributeSpec newAttributeSpec(Class type, DirectoryContextProvider dcp, String[] attributes) throws WTException
   {
      return new AttributeSpec(type, new DirectoryContextProvider[]
      { dcp }, attributes);
   }

   public Group getProfiles(Class type, String userOID, DirectoryContextProvider[] dcpa, String[] attributes) throws WTException
   {
      try
      {
         Class userClass = type;
         AttributeSpec aSpec = newAttributeSpec(userClass, dcpa, attributes);
         Enumeration e = null;
         // userOID is looked up as a DN and must name a WTUser; the profile set is the map entry
         // stored under Boolean true.
         WTUser user = (WTUser)OrganizationServicesHelper.manager.getPrincipalByDN(userOID);
         Set set = (Set)WTContainerHelper.service.getProfileGroupsForUser(user).get(new Boolean(true));
         Object[] profiles = set.toArray();
         Group g = new Group();
         for (int i = 0; i < profiles.length; i++)
         {
            g.addElement(getPrincipalElement((WTPrincipal)profiles[i], aSpec));
         }
         return g;
      }
      catch (Exception cnfe)
      {
         if (cnfe instanceof WTException)
         {
            throw (WTException)cnfe;
         }
         else
         {
            throw new WTException(cnfe);
         }
      }
   }

   public Group getAllProfiles(Class type, WTContainer container, DirectoryContextProvider[] dcpa, String[] attributes) throws WTException
   {
      try
      {
         Class userClass = type;
         AttributeSpec aSpec = newAttributeSpec(userClass, dcpa, attributes);
         Enumeration e = null;
         // The container's profile groups are the enumeration stored under key true; only the
         // attribute spec applies to them, not WHERE or service choice.
         e = (Enumeration)WTContainerHelper.service.getProfileGroups(container).get(new Boolean(true));
         Group g = new Group();
         while (e.hasMoreElements())
         {
            WTPrincipal profile = (WTPrincipal)e.nextElement();
            g.addElement(getPrincipalElement(profile, aSpec));
         }
         return g;
      }
      catch (Exception cnfe)
      {
         if (cnfe instanceof WTException)
         {
            throw (WTException)cnfe;
         }
         else
         {
            throw new WTException(cnfe);
         }
      }
   }

   /** Generate a Group holding the query results from the given parameters */
   public Group getPrincipalsWithRole(Class type, WTContainerRef contRef, String where, DirectoryContextProvider[] dcpa, String[] attributes, boolean cageCode, String showUserType)
   throws WTException
   {
      // Returns only principals that both match the directory query and hold the role named in the
      // WHERE text. For example "(name=a*)&(roleName='ALL')" queries "(name=a*)" and keeps users
      // in any role group of the container, each with a roleString listing its roles.
      try
      {
         Class userClass = type;
         AttributeSpec aSpec = newAttributeSpec(userClass, dcpa, attributes);
         Enumeration e = null;

         String roleClause[] = getRoleClause(where);
         String roleName = roleClause[0];
         String whereClause = roleClause[1];

         // With no roleName term, this is a plain getPrincipals call with the same flags and
         // showUserType.
         if (roleName.equals("*"))
         {
            // no role -- bail and just show all
            return getPrincipals(userClass, whereClause, dcpa, attributes, cageCode, showUserType);
         }

         if (userClass == WTUser.class)
         {
            if (showUserType.equals(ACTIVEONLY))
               e = OrganizationServicesHelper.manager.queryPrincipals(type, whereClause, dcpa);
            else if (showUserType.equals(ACTIVEANDDELETED))
               e = OrganizationServicesHelper.manager.findLikeActiveAndDisabledUsers(type, whereClause,dcpa);
            else if (showUserType.equals(DELETEDONLY))
               e = OrganizationServicesHelper.manager.findLikeDisabledUsers(whereClause);
         }
         else
            e = OrganizationServicesHelper.manager.queryPrincipals(type, whereClause, dcpa);


         // There was some role name specified -- we'll produce a list of principals in that role
         HashMap roleMap = new HashMap();
         // Role members are collected only for WTUser queries on a ContainerTeamManaged container;
         // otherwise roleMap stays empty, and so does the result.
         if (userClass == WTUser.class && roleName != null)
         {
            WTContainer container = (WTContainer) contRef.getObject();
            if (container instanceof ContainerTeamManaged)
            {
               // ALL walks every role group; a principal in several groups gets their names joined
               // by commas in the order found, for example "A,B".
               if (roleName.equals("ALL"))
               {
                  ObjectVector objectVector = new ObjectVector();
                  Enumeration roleGroups = ContainerTeamHelper.service.findContainerTeamGroups((ContainerTeamManaged) container, "roleGroups");
                  while (roleGroups.hasMoreElements())
                  {
                     WTGroup roleGroup = (WTGroup)roleGroups.nextElement();
                     Enumeration groupMembersWithRole = OrganizationServicesHelper.manager.members(roleGroup,true);
                     while (groupMembersWithRole.hasMoreElements())
                     {
                        WTPrincipal principal = (WTPrincipal) groupMembersWithRole.nextElement();
                        objectVector.addElement(principal);
                        if (!roleMap.containsKey(principal))
                        {
                           roleMap.put(principal, roleGroup.getName());
                        }
                        else
                        {
                           String tmpRoleName = (String) roleMap.get(principal);
                           roleMap.remove(principal);
                           tmpRoleName += "," + roleGroup.getName();
                           roleMap.put(principal, tmpRoleName);
                        }
                     }
                  }
                  Enumeration roleGroupsEnum = objectVector.elements();
               }
               else
               {
                  // A single role looks up the group with that name, and its members map to that
                  // name; if no such group exists the result is empty.
                  WTGroup roleGroup = ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged) container,
                        "roleGroups", roleName);
                  Enumeration roleGroupEnum = null;
                  if (roleGroup != null)
                  {
                     roleGroupEnum = OrganizationServicesHelper.manager.members(roleGroup, true);
                     while (roleGroupEnum.hasMoreElements())
                     {
                        WTPrincipal principal = (WTPrincipal) roleGroupEnum.nextElement();
                        if (!roleMap.containsKey(principal))
                        {
                           roleMap.put(principal, roleGroup.getName());
                        }
                     }
                  }
               }
            }
         }


         // The query results are gathered so role members can be tested against them with
         // contains, which relies on principal equality.
         ObjectVector objVector = new ObjectVector();
         while (e.hasMoreElements())
         {
            objVector.addElement((WTPrincipal)e.nextElement());
         }

         // Output order follows the HashMap iteration, not the query order, so it has no set order
         // unless sorted later.
         Iterator iter = roleMap.keySet().iterator();

         Group g = new Group();

         while(iter.hasNext())
         {
            // Enumerate and build the Group
            WTPrincipal wtp = (WTPrincipal)iter.next();
            if (objVector.contains(wtp))
            {
               String roleString = (String) roleMap.get(wtp);
               Element ele = getPrincipalElement(wtp, aSpec);
               if (roleString != null)
               {
                  ele.addAtt(new Att("roleString", roleString));
               }

               g.addElement(ele);
            }
         }

         return g;
      }
      catch (Exception cnfe)
      {
         if (cnfe instanceof WTException)
         {
            throw (WTException)cnfe;
         }
         else
         {
            throw new WTException(cnfe);
         }
      }
   }

   /**
    * Splits a roleName term out of a WHERE text and returns {role, remaining where}; with no such
    * term it returns {"*", where}. The index arithmetic expects the term to be wrapped in
    * parentheses and joined to the rest with '&'.
    */
   private String[] getRoleClause(String where)
   {
      String roleName = "*";
      String whereClause = where;

      // If where clause contains a "roleName" phrase (if the caller
      // wanted users in a particular role) then we have to extract it out
      // and treat it slightly specially.
      String erlySearchStr = "roleName=";
      String roleclause = null;
      int i = whereClause.indexOf(erlySearchStr);
      if (i != -1)
      {
         String prefix = whereClause.substring(0, i);
         String wparams = whereClause.substring(i, whereClause.length());
         String postfix = null;
         int restOfParamsIndex = wparams.indexOf("&");
         if (restOfParamsIndex != -1)
         {
            // Term followed by others, e.g. "(roleName='x')&(name=a*)": roleclause becomes
            // "roleName='x'", dropping the ')' before '&'; postfix skips "&(" and is "name=a*)";
            // the where becomes "(name=a*)".
            roleclause = wparams.substring(0, restOfParamsIndex - 1);
            postfix = wparams.substring(restOfParamsIndex + 2, wparams.length());
         }
         else
         {
            // Term last, e.g. "(name=a*)&(roleName='ALL')": roleclause is "roleName='ALL'", the
            // prefix "(name=a*)&(" loses three characters to become "(name=a*", and postfix is the
            // final ")", giving "(name=a*)".
            roleclause = wparams.substring(0, wparams.length() - 1); // -1 to remove end paren
            if (prefix.length() > 2)
            {
               prefix = prefix.substring(0, prefix.length() - 3); // -3 to remove & ( in "&(": only really need to remove "&", but doesn't
               // 'hurt' to take off (, which will be added back anyhow in the whereClause (always, it seems!)
            }
            postfix = wparams.substring(wparams.length() - 1, wparams.length()); // start at end paren: only really needed to include ")",
            // but doesn't hurt to include "&" which will be taken off above
         }
         whereClause = prefix + postfix;

         roleName = roleclause;

         // Only the part after the first '=' is looked at, and only a value in single quotes is
         // unquoted; an unquoted term such as "roleName=x" leaves the whole "roleName=x" as the
         // role name.
         String[] rclausearr = roleName.split("=");
         String finalRolePart = null;
         if (rclausearr.length > 1)
         {
            finalRolePart = rclausearr[1]; // ignore client search param name
            // only a quoted role name replaces the whole clause
            if (finalRolePart.startsWith("'") && finalRolePart.endsWith("'"))
            {
               if (finalRolePart.length() < 2)
               {
                  // TODO: ??? throw exception???
               }
               // Strips the quotes, so "'ALL'" becomes "ALL".
               finalRolePart = finalRolePart.substring(1, finalRolePart.length() - 1);
               if (finalRolePart.length() < 1)
               {
                  // TODO: ??? throw exception???
               }

               roleName = finalRolePart;
            }
         }

      }

      String[] ret = new String[2];
      ret[0] = roleName;
      ret[1] = whereClause;
      return ret;
   }
}
