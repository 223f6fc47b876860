package wt.adapter.org;

import com.infoengine.log.ServiceWriter;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import wt.adapter.BasicWebjectDelegate;
import wt.adapter.WebjectServiceException;
import wt.adapter.adapterResource;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesException;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Creates principals.  Examples:
 * <BR><BR><B>Sample action</B>
 * <BLOCKQUOTE>
 * <PRE>&lt;Webject req="CREATEPRINCIPALS">
 * &lt;Param key="CLASS" value="wt.org.WTUser"/>
 * &lt;Param key="SERVICE" value="e847de79-12db-11d7-906e-0090279e321c"/>
 * &lt;Param key="GROUP_OUT" value="users"/>
 * &lt;Field name="service=e847de79-12db-11d7-906e-0090279e321c; name=...; fullname=...; userPassword=password; defaultCabinetId=71b4ab89-5807-440e-8b14-72ed524b11dd"/>
 * &lt;Field name="service=e847de79-12db-11d7-906e-0090279e321c; name=...; fullname=...; userPassword=password; defaultCabinetId=fce14c79-45c2-4417-849a-e002db4f5d54"/>
 * &lt;/Webject></PRE>
 * </BLOCKQUOTE>
 * <BR><BR><B>Sample action</B>
 * <BLOCKQUOTE>
 * <PRE>&lt;Webject req="CREATEPRINCIPALS">
 * &lt;Param key="CLASS" value="wt.org.WTUser"/>
 * &lt;Param key="GROUP_OUT" value="users"/>
 * &lt;Group name="input" req='SRV_DIRECTORIES'>
 * &lt;E_DOMAIN id='OBJECT_1'>&lt;ATT name='uuid'>...&lt;/ATT>&lt;ATT name='class'>wt.admin.AdministrativeDomain&lt;/ATT>&lt;/E_DOMAIN>&lt;/Group>
 * &lt;Field name="name=...; domainRef=OBJECT_1; fullname=...; userPassword=password; defaultCabinetId=71b4ab89-5807-440e-8b14-72ed524b11dd"/>
 * &lt;Field name="name=...; domainRef=OBJECT_1; fullname=...; userPassword=password; defaultCabinetId=fce14c79-45c2-4417-849a-e002db4f5d54"/>
 * &lt;/Webject></PRE>
 * </BLOCKQUOTE>
 * <BR><BR><B>Parameters: &nbsp;</B>&nbsp; The follow table describes the parameters for this Webject:
 * <TABLE CLASS="ProductSans" WIDTH="100%" CELLPADDING="5" CELLSPACING="0">
 * <TR CLASS="ProductMedium">
 * <TD COLSPAN="2">
 * <IMG SRC="docs/shim.gif" HEIGHT="5" WIDTH="1" ALT="shim"><BR>
 * <B CLASS="ProductMediumBlue">Parameters</B>
 * <DIV CLASS="ProductParagraphEnd"><IMG SRC="docs/shim.gif" HEIGHT="3" WIDTH="1" ALT="shim"></DIV></TD>
 * </TR>
 * <TR CLASS="ProductSmallGrey">
 * <TD WIDTH="22%" VALIGN="Top">
 * <DIV CLASS="ProductSmallGreyGutterLeft">Parameter</DIV></TD>
 * <TD WIDTH="78%">
 * <DIV CLASS="ProductSmallGreyGutterRight">Description</DIV></TD>
 * </TR>
 * <TR>
 * <TD WIDTH="22%" VALIGN="Top">
 * <DIV CLASS="ProductSmallGutter"><TT>CLASS</TT></DIV></TD>
 * <TD WIDTH="78%">
 * <DIV CLASS="ProductSmallGutter">
 * The java class to create.<BR><B>Type: &nbsp;</B>&nbsp; String</DIV></TD>
 * </TR>
 * <TR>
 * <TD WIDTH="22%" VALIGN="Top">
 * <DIV CLASS="ProductSmallGutter"><TT>SERVICE</TT></DIV></TD>
 * <TD WIDTH="78%">
 * <DIV CLASS="ProductSmallGutter">
 * The directory service id of the service to use.  If omitted the default
 * service will be used.
 * <BR><B>Type: &nbsp;</B>&nbsp; String</DIV></TD>
 * </TR>
 * <TR>
 * <TD WIDTH="22%" VALIGN="Top">
 * <DIV CLASS="ProductSmallGutter"><TT>CONTAINER_REF</TT></DIV></TD>
 * <TD WIDTH="78%">
 * <DIV CLASS="ProductSmallGutter">
 * The ufid of a WTContainer.
 * <BR><B>Type: &nbsp;</B>&nbsp; String</DIV></TD>
 * </TR>
 * <TR>
 * <TD WIDTH="22%" VALIGN="Top">
 * <DIV CLASS="ProductSmallGutter"><TT>GROUP_OUT</TT></DIV></TD>
 * <TD WIDTH="78%">
 * <DIV CLASS="ProductSmallGutter">
 * The name of the output group.
 * Defaults to the class parameter if not specified.
 * <BR><B>Type: &nbsp;</B>&nbsp; String</DIV></TD>
 * </TR>
 * </TABLE>
 * <P CLASS="ProductParagraphEnd"><IMG SRC="docs/shim.gif" HEIGHT="15" WIDTH="1" ALT="Shim"></P>
 * 
 * @see QueryPrincipalsWebjectDelegate
 */

public class CreatePrincipalsWebjectDelegate
    extends BasicWebjectDelegate
    implements Externalizable
{
    
    // constants for inside of methods:
    private static final String CLASSNAME =
        CreatePrincipalsWebjectDelegate.class.getName();
    static final long serialVersionUID = 1;
        
    // ---- Externalization Version Number ----------------
    public static final long EXTERNALIZATION_VERSION_UID =
        -8853844739639935062L;
    
    protected static final long OLD_FORMAT_VERSION_UID =
        -1971392258784423424L;
    // -----------------------------------------------------
    
    private static final String RESOURCE =
        "wt.adapter.org.orgResource";
    
    private static final String ADAPTER_RESOURCE =
        "wt.adapter.adapterResource";
    
    /**
     * Set once from wt.adapter.verboseWebject, defaulting to false. If loading properties fails,
     * the class cannot initialize.
     */
    private static boolean VERBOSE;

    static {
        try {
            WTProperties properties =
                WTProperties.getLocalProperties();

            VERBOSE = properties.getProperty(
                "wt.adapter.verboseWebject", false);
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }
    
    
  /**
   * Write the CreatePrincipalsWebjectDelegate object to the output stream,
   * using Java Object Serialization.  Specifically, write out the
   * following: <br>
   * EXTERNALIZATION_VERSION_UID (long)<br>
   * Instance of the base class BasicWebjectDelegate.
   * <br>
   * @param output the stream to write the object to
  **/
  public void writeExternal(ObjectOutput output) 
    throws IOException
  {

      // The version id is written before the base class data, and readExternal reads it back
      // first, so this order must match on both sides.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);

  }

  /**
   * Read from the input stream and re-constitute the object
   * using Java Object Serialization.
   * @param input the stream to read data from in order to restore the object
  **/
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
      /* Long old version ID, top of object */
      long serialVersionUID = input.readLong();
      // read in the data
      boolean success = readVersion( this, input,
                                     serialVersionUID,
                                     false, false );
  }

  /**
   * Read the externalized object, after the version number has been read
   * <br>
   * @param obj The actual object to initialize with information on the input stream
   * @param serialVersionUID the version number of the object as found by its
   * wrapper
   * @param inheritedClass should only be used by inheriting classes with the
   * same version number.  This is used to indicate to superclasses that the
   * wrapper class is not of the same Class as obj<br>
   * @return boolean indicating if the read method is supported
  **/
  protected boolean readVersion(CreatePrincipalsWebjectDelegate obj, ObjectInput input, 
					     long serialVersionUID, boolean recursed, boolean inheritedClass)
    throws IOException, ClassNotFoundException
  {

      boolean readSuccess = true;
      if( serialVersionUID == EXTERNALIZATION_VERSION_UID )
      {
          if( !inheritedClass )
          {
              super.readExternal( input );
          }
      }
      else
      {
          // An unknown id is passed to the old-format reader. When the stream comes from
          // persistent storage, the object is marked for rewriting in the current format.
          readSuccess =
              readOldVersion( input, serialVersionUID, recursed,
                              inheritedClass );
          // if we read in a old format object that
          // was an EvolvableBlobbedObject and we really read it
          // let's set it up to get rewritten to persistent store
          if( input instanceof PDSObjectInput )
          {
              EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
          }
      }
      return readSuccess;
  }
  /**
   * Read the externalized object, after the version number has been read
   * <br>
   * @param serialVersionUID the version number of the object as found by its
   * wrapper
   * @param inheritedClass should only be used by inheriting classes with the
   * same version number.  This is used to indicate to superclasses that the
   * wrapper class is not of the same Class as this object<br>
   * @return boolean indicating if the read method is supported
  **/
  private boolean readOldVersion(ObjectInput input, 
     long serialVersionUID, boolean recursed, boolean inheritedClass)
      throws IOException, ClassNotFoundException
  {
      // only one old version so far
      boolean readSuccess = true;

      // OLD_FORMAT_VERSION_UID is accepted with no further data to read. Any other unknown id
      // either fails for a subclass or is treated as the base class version.
      if( serialVersionUID != OLD_FORMAT_VERSION_UID )
      {

          if ( inheritedClass )
          {
              throw new InvalidClassException(
                                              CLASSNAME, "Local class not compatible:"  +
                                              " stream classdesc externalizationVersionUID=" +
                                              serialVersionUID + " local class externalizationVersionUID=" +
                                              EXTERNALIZATION_VERSION_UID );

          }
          else
          {

              readSuccess = super.readVersion( this, input,
                                               serialVersionUID,
                                               false, false );

              // After the base class reads its part, this class's own version id follows unless
              // the base id is the one listed here. The nested read passes inheritedClass as true,
              // so the base data is not read twice.
              if( readSuccess && !recursed &&
                  (serialVersionUID != -4753740290956700017L))
              {

                  // now read the version code for this object
                  serialVersionUID = input.readLong();
                  readSuccess = readVersion( this, input,
                                             serialVersionUID,
                                             false, true );
              }
          }
      }
      return readSuccess;
  }

  
  
  /**
   * The method called to effect the action to which this delegate is assigned.
   * @param vdb the current <CODE>VDB</CODE> for this action.
   * @param propertyData contains properties data that comes from a <CODE>PSUD</CODE>
   * object.
   * @param sw a stream connected to the user agent just in case a Webject
   * needs to send something to the user agent.  For example, binary data might
   * be written to this stream with/without <CODE>HTML</CODE> within its
   * encoding.
   * @exception wt.adapter.WebjectServiceException
   * @exception wt.util.WTException
   */
    public Task invoke (Task vdb, Properties propertyData, ServiceWriter
			sw)
        throws WebjectServiceException, WTException
    {
	Webject webject = vdb.getWebject();

        String className = webject.paramValue("CLASS");
        // TYPE is used only when CLASS is empty. A "WCTYPE|" prefix of seven characters, matched
        // in any case, is stripped, so "WCTYPE|wt.org.WTGroup" becomes "wt.org.WTGroup".
        if ( className.equals("") )
        {
            className = webject.paramValue("TYPE");
            if ( className.toUpperCase().startsWith("WCTYPE|") )
                className = className.substring(7);
        }

        String groupOutName = webject.paramValue("GROUP_OUT");
        
        Group groupIn = vdb.getGroupIn();

        String[] fields = getProperties(webject, "FIELD");
        String[] attributes = getProperties(webject, "ATTRIBUTE");
        
        String service = webject.paramValue("SERVICE");
        
        String userPassword = webject.paramValue("USERPASSWORD");        

        String containerRefString = webject.paramValue("CONTAINER_REF");        
        // An empty CONTAINER_REF means no container. When one is given, the ufid must resolve to a
        // WTContainer, or the cast fails.
        WTContainerRef containerRef = containerRefString.equals("") ? null : WTContainerRef.newWTContainerRef((WTContainer)getObjectByUfid(containerRefString));

        if ( className.equals("") && fields.length > 0 )
            throw new WebjectServiceException(
                null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER,
                new Object[] {"CLASS"} );
        
        // FIELD parameters add one more element after the input group's elements. With neither an
        // input group nor fields, the webject fails, naming FIELD.
        if ( groupIn != null )
        {
            if ( fields.length > 0 )
            {
                Group tmp = new Group();
                // The elements are copied into a new group so the caller's input group is not
                // changed by the appended element.
                for (int i=0, l=groupIn.getElementCount(); i<l; i++)
                    tmp.addElement( groupIn.getElementAt(i) );
                tmp.addElement( createElement( className, fields ) );
                groupIn = tmp;
            }
        }
        else if ( fields.length > 0 )
        {
            groupIn = new Group();
            groupIn.addElement( createElement( className, fields ) );
        }
        else
            throw new WebjectServiceException(
                null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER,
                new Object[] {"FIELD"} );
        
        // The output group name falls back to CLASS, then to the WTPrincipal class name.
        if ( groupOutName.equals("") )
        {
            groupOutName = className;
            if ( groupOutName.equals("") )
                groupOutName = WTPrincipal.class.getName();
        }
        Group groupOut = new Group(groupOutName);
        groupOut.setClassName(WTPrincipal.class.getName());

	Transaction transaction = null;
	try
        {
  	    // Without SERVICE, a container's primary public provider chooses the service. Without a
  	    // container, the organization default directory service is used.
  	    if ( service.equals("") )
            {
                if ( containerRef == null )
                    service = OrganizationServicesHelper.manager.getDefaultDirectoryService();
                else
                {
                    PrincipalSpec principalSpec = new PrincipalSpec(containerRef, Class.forName(className.equals("") ? WTUser.class.getName() : className));
                    principalSpec.setPerformLookup(false);
                    principalSpec.setIncludeAllServices(true);
                    DirectoryContextProvider primaryDCP = (DirectoryContextProvider) WTContainerHelper.service.getPublicContextProviders(principalSpec)[0];
                    service = primaryDCP.getPrimaryService();
                }
            }
        
	    Enumeration elements = groupIn.getElements();
	    // The transaction is started only after the default service is resolved and covers every
	    // element. One failing element rolls back all principals created earlier in the same call.
	    transaction = new Transaction();
	    transaction.start();
	    while (elements.hasMoreElements())
	    {
		Element fldsElement = (Element)elements.nextElement();

                String elementClassName = fldsElement.getFti();
                // Elements built from FIELD parameters carry the CLASS value as their type, while
                // elements from the input group may carry none or the generic "com.ptc.object". In
                // those cases CLASS is used, falling back to WTUser when CLASS is empty.
                if ( elementClassName == null || elementClassName.equals("com.ptc.object") )
                {
                    elementClassName = className;
                    if ( elementClassName.equals("") )
                        elementClassName = WTUser.class.getName();
                }

                Class classObj = Class.forName(elementClassName);
                
                int packageNameSize = elementClassName.lastIndexOf('.');
                // The factory method name is "new" followed by the simple class name, for example
                // wt.org.WTUser gives newWTUser. That method must be public and static, taking a
                // String name and a DirectoryContextProvider, or getMethod fails and the whole
                // batch rolls back.
                String createMethodName = "new" + elementClassName.substring(packageNameSize+1);
                Class[] formalParameters = {String.class, DirectoryContextProvider.class};
                Method createMethod = classObj.getMethod(createMethodName, formalParameters);
                
                String thisService = (String) fldsElement.getValue("service");
                if ( thisService == null ) thisService = service;
                String objectDN = (String) fldsElement.getValue("dn");
                if ( objectDN == null ) objectDN = (String) fldsElement.getValue("object");

                // if we aren't creating this object in the service containing
                // the constraining object, move to that service.

                if ( objectDN != null )
                {
                    // A DN from "dn" or "object" can override both the element's "service" value
                    // and the SERVICE parameter. In that case the principal is created in the
                    // directory that holds that DN.
                    String dnDirectory = OrganizationServicesHelper.manager.getDirectoryServiceOfDn(objectDN);
                    if ( dnDirectory != null ) thisService = dnDirectory;
                }
                
                DirectoryContextProvider dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[] {thisService}, null);

                // setup the creation properties from properties.
                // Make sure the DCP.search base matches the search bases
                // of the PrincipalSpec if there is a PrincipalSpec.
                //
                if ( containerRef != null && objectDN == null )
                {
                    PrincipalSpec principalSpec = new PrincipalSpec(containerRef, classObj);
                    principalSpec.setPerformLookup(false);
                    principalSpec.setIncludeAllServices(true);
                    DirectoryContextProvider primaryDCP = (DirectoryContextProvider) WTContainerHelper.service.getPublicContextProviders(principalSpec)[0];
                    String creationBase = primaryDCP.getCreationBase(thisService);
                    if ( creationBase == null )
                        throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.NO_CREATION_BASE,
                            new Object[] {containerRef.getName(), className, thisService});
                    else
                    {
                        dcp.setCreationBase(thisService, creationBase);
                        // The search base, scope, size limit and criteria are copied from the
                        // container's primary provider so the new principal is placed and later
                        // found under the same directory bases the container uses. Without this
                        // copy, the fresh provider keeps its defaults and the principal could be
                        // created outside the container's view.
                        dcp.setSearchBase(thisService, primaryDCP.getSearchBase(thisService));
                        dcp.setSearchScope(thisService, primaryDCP.getSearchScope(thisService));
                        dcp.setSizeLimit(thisService, primaryDCP.getSizeLimit(thisService));
                        Class criteriaClasses = null;
                        Enumeration criteriaClassEnum = primaryDCP.getSearchCriteriaClasses(thisService);
                        while ( criteriaClassEnum.hasMoreElements() )
                        {
                            criteriaClasses = (Class) criteriaClassEnum.nextElement();
                            dcp.setSearchCriteria(thisService, criteriaClasses, primaryDCP.getSearchCriteria(thisService, criteriaClasses));
                        }
                    }
                }

                WTPrincipal principal = null;
		Object[] arguments = { (String) fldsElement.getValue("name"), dcp };
                principal = (WTPrincipal) createMethod.invoke(null, arguments);
                
                HashMap attMap = principal.getAttributeMap(principal.getRepository());
                
                AdminDomainRef domainRef = null;
                AdminDomainRef cabinetDomainRef = null;
                
                HashSet members = new HashSet(4);
                HashSet parents = new HashSet(4);
                HashSet profileRefs = null;
                HashMap mapValues = new HashMap(attMap.size());
                String recalculateMembership = null;

		for (Enumeration r=fldsElement.getAtts(); r.hasMoreElements();)
		{
		    Att att = (Att) r.nextElement();
		    String attributeName = att.getName();
                    // These attributes steer creation (class, service, dn/object) or are
                    // display-only values, so they are never passed to mapAttributes.
                    if ( attributeName.equalsIgnoreCase("class") ) continue;
                    if ( attributeName.equalsIgnoreCase("obid") ) continue;
                    if ( attributeName.equalsIgnoreCase("service") ) continue;
                    if ( attributeName.equalsIgnoreCase("domainDisplay") ) continue;
                    if ( attributeName.equalsIgnoreCase("cabinetRef") ) continue;
                    if ( attributeName.equalsIgnoreCase("cabinetDomainDisplay") ) continue;
                    if ( attributeName.equalsIgnoreCase("object") ) continue;
                    if ( attributeName.equalsIgnoreCase("dn") ) continue;
                    for (Enumeration t=att.getValues(); t.hasMoreElements();)
		    {
                        String value = (String) t.nextElement();
                        // Domain, membership, profile and recalculation attributes are collected
                        // here and applied after creation, not mapped as directory attributes. For
                        // single-valued ones such as domain, the last non-empty value wins.
                        if ( attributeName.equalsIgnoreCase("domain") )
                        {
                            if ( !"".equals(value) ) domainRef = AdministrativeDomainHelper.getAdminDomainRef(value);
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("domainRef") )
                        {
                            if ( !"".equals(value) ) domainRef = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) ((ObjectReference) getObjectRefByUfid(value)).getKey());
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("cabinetDomain") )
                        {
                            if ( !"".equals(value) ) cabinetDomainRef = AdministrativeDomainHelper.getAdminDomainRef(value);
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("cabinetDomainRef") )
                        {
                            if ( !"".equals(value) ) cabinetDomainRef = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) ((ObjectReference) getObjectRefByUfid(value)).getKey());
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("member") )
                        {
                            members.add( OrganizationServicesHelper.manager.getPrincipalByDN(value) );
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("memberRef") )
                        {
                            members.add( (WTPrincipal) getObjectByUfid(value) );
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("parent") )
                        {
                            parents.add( (WTGroup) OrganizationServicesHelper.manager.getPrincipalByDN(value) );
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("parentRef") )
                        {
                            parents.add( (WTGroup) getObjectByUfid(value) );
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("profileRef") )
                        {
                            if (value == null) {
                              throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE,
                                 new Object[] {attributeName, value});
                            }
                            if (profileRefs == null)
                                profileRefs = new HashSet(128);
                            profileRefs.add( (WTGroup) getObjectByUfid(value) );
                            continue;
                        }
                        else if ( attributeName.equalsIgnoreCase("recalculateMembership") )
                        {
                            if (value == null)
                              throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE,
                                 new Object[] {attributeName, value});
                            recalculateMembership = value;
                            continue;
                        }

                        // Find out what the field's csf attribute name
                        // is and make sure the name matches.
                        String serverAttributeName = (String) attMap.get(attributeName);
                        if ( serverAttributeName == null ) serverAttributeName = attributeName;
                                
                        // Repeated values for one attribute accumulate in order. For example, two
                        // "mail" values produce a two-element array.
                        String[] mapV = (String[]) mapValues.get(serverAttributeName);
                        if ( mapV == null )
                            mapValues.put(serverAttributeName, new String[] {value});
                        else
                        {
                            String[] tmp = new String[mapV.length + 1];
                            System.arraycopy(mapV, 0, tmp, 0, mapV.length);
                            tmp[mapV.length] = value;
                            mapValues.put(serverAttributeName, tmp);
                        }
                    }
                }
                
                // a USERPASSWORD parameter overrides any userPassword field
                if ( userPassword != null && !userPassword.equalsIgnoreCase("") )
                {
                    mapValues.put("userPassword", new String[] {userPassword});
                }
                principal.mapAttributes(mapValues);
                
                // now set the domain ref
                if ( domainRef == null )
                    domainRef = DirectoryHelperSvr.getDomainForPrincipal(principal);
                if ( domainRef != null )
                    DomainAdministeredHelper.setAdminDomain(principal, domainRef);
        
                // if creation fails, an exception is thrown.
                WTPrincipal principalObject =
                    OrganizationServicesHelper.manager.createPrincipal(principal);

                // create the personal cabinet for this principal.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
                try
                {
                    if ( principalObject instanceof WTUser )
                    {
                        WTUser aUser = (WTUser) principalObject;
                        Cabinet aCabinet = FolderHelper.service.getPersonalCabinet(aUser);
                        if ( aCabinet == null )
                        {
                            // With no cabinet domain given, the default personal cabinet is
                            // created. Otherwise a cabinet named after the user is created in the
                            // requested domain.
                            if ( cabinetDomainRef == null )
                                FolderHelper.service.createPersonalCabinet(aUser);
                            else
                                FolderHelper.service.createCabinet(aUser.getName(), cabinetDomainRef, "", aUser, true);
                        }
                        else
                        {
                            // An existing cabinet is moved only when a different cabinet domain
                            // was requested.
                            if ( cabinetDomainRef != null )
                            {
                                if ( !cabinetDomainRef.equals(aCabinet.getDomainRef()) )
                                    aCabinet = (Cabinet) AdministrativeDomainHelper.manager.changeAdministrativeDomain(aCabinet, cabinetDomainRef);
                            }
                        }
		    }
                }
                finally
                {
		    SessionServerHelper.manager.setAccessEnforced(enforce);
                }

                // add any members and parents
                try
                {
                    // Members are added only when the new principal is a group. Member values on a
                    // user are ignored.
                    if ( members.size() > 0 && (principalObject instanceof WTGroup) )
                        OrganizationServicesHelper.manager.addMembers((WTGroup) principalObject, (WTPrincipal[]) members.toArray(new WTPrincipal[members.size()]) );
                    if ( parents.size() > 0 )
                    {
                        WTPrincipal parent = null;
                        for ( Iterator i=parents.iterator(); i.hasNext(); )
                        {
                            parent = (WTPrincipal) i.next();
                            OrganizationServicesHelper.manager.addMember((WTGroup) parent, principalObject);
                            // Membership is recomputed only when recalculateMembership is "true",
                            // ignoring case, and is done once per parent.
                            if ( recalculateMembership != null && parent instanceof WTGroup )
                            {
                              if (recalculateMembership.equalsIgnoreCase("true"))
                              {
                                ContainerTeamHelper.service.recomputeMembership((WTGroup)parent);
                              }
                            }
                        }
                    }
                           
                    // Add resulting object to the group out.
                    groupOut.addElement(QueryPrincipalsWebjectDelegate.getPrincipal(OrganizationServicesHelper.manager.getUfid(principalObject), attributes));

                    // deal with profile creation
                    if (profileRefs != null && profileRefs.size() > 0) {
                      Iterator pItr = profileRefs.iterator();
                      while (pItr.hasNext()) 
                        {
                          WTGroup pGroup = (WTGroup) pItr.next();
                          DirectoryHelperSvr.addMember(pGroup, principalObject);
                        }
                    }
                }
                catch (OrganizationServicesException e)
                {
                    // remove the principal
                    if ( principalObject instanceof WTGroup )
                        OrganizationServicesHelper.manager.delete((WTGroup) principalObject);
                    throw e;
                }
            }
	    transaction.commit();
	    transaction = null;
            Task vdbOut = new Task();
            vdbOut.addVdb(groupOut);

            return vdbOut;
        }
	catch (Exception e)
	{
	    // Virtual machine errors are rethrown as they are. WTExceptions propagate unchanged and
	    // any other cause is wrapped in a WTException.
	    Throwable cause = ThrowableUtils.
		unwrapAndRethrowVirtualMachineErrors(e);
	    if ( cause instanceof WTException )
		throw (WTException) cause;
	    else
		throw new WTException(cause);
        }
	finally
	{
	    // The transaction is cleared only after commit, so every failure path reaches this
	    // rollback.
	    if ( transaction != null )
		transaction.rollback();
	
	}
    }

   private Element createElement(String classname, String[] fields)
   {
      Element element = new Element();
      element.addAtt(new Att("class", classname));
      element.setFti(classname);

      for (int i=0; i < fields.length; i++)
      {
         String field = fields[i];

         int index = field.indexOf('=');
         if (index != -1)
         {
            String name = field.substring(0, index).trim();
            String value = field.substring(index + 1).trim();
            // Fields without '=', with an empty value, or named class are skipped, since the class
            // attribute is already set above. Single quotes around a value are removed, so name='a
            // b' yields a b.
            if ( value.equals("") || name.equalsIgnoreCase("class") ) continue;
            if ( value.length() > 1 && value.startsWith("'") && value.endsWith("'") )
                value = value.substring(1, value.length()-1);
            element.addAtt(new Att(name, value));
         }
      }
      return element;
   }
}
