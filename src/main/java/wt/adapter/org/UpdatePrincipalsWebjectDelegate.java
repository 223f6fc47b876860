package wt.adapter.org;

import com.infoengine.log.ServiceWriter;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Param;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;
import com.infoengine.util.IEResource;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.adapter.BasicWebjectDelegate;
import wt.adapter.WebjectServiceException;
import wt.adapter.adapterResource;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.OrganizationServicesServerHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Externalizable needs the public no-argument constructor below. None of the fields declared here
 * are written to the stream; only the version number and the superclass state are.
 */
public class UpdatePrincipalsWebjectDelegate extends BasicWebjectDelegate implements Externalizable
{
	private static final String RESOURCE = "wt.adapter.org.orgResource";
	/**
	 * Used in the InvalidClassException message when a stream carries a version this class cannot
	 * read.
	 */
	private static final String CLASSNAME = UpdatePrincipalsWebjectDelegate.class.getName();
	static final long serialVersionUID = 1;
	/**
	 * Written first by writeExternal. On reading, a match means the current layout: superclass
	 * state follows directly.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -8853844739639935062L;
	/**
	 * A stream tagged with this id makes readOldVersion return true without reading anything
	 * further.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 3942824404390113466L;

	// attributes for preserving the context across invocations of this webject
	private Enumeration containerRefs = null;
	/**
	 * Filled from the ATTRIBUTE parameters on each invoke and passed to getPrincipals during
	 * replace-mode parent reconciliation.
	 */
	private String[] outputAttributeNames = null;

	/**
	 * Values of the SERVICE parameters from the current invoke. They are passed to
	 * getDirectoryContexts when parents are looked up per container.
	 */
	Enumeration services = null;

	private static final String ADAPTER_RESOURCE = "wt.adapter.adapterResource";
	private static final String IE_RESOURCE = "com.infoengine.util.IEResource";
	/**
	 * When true, updateObject prints the DN and repository of each principal it is about to change
	 * to standard output.
	 */
	private static boolean VERBOSE = false;
	private static String UPDATE_PRINCIPAL_TASK; // path of the update principal task

	// key used to obtain the current user from the session context
	private static final String PRINCIPAL_KEY = "wt.session.principal";

	/**
	 * Reads both settings once, when the class loads. If the local properties cannot be read, the
	 * class fails to initialise, so no instance can be made.
	 */
	static
	{
		try
		{
			WTProperties props = WTProperties.getLocalProperties();
			VERBOSE = props.getProperty("wt.adapter.verboseWebject", false);
			// The second argument is the default used when the property is absent.
			UPDATE_PRINCIPAL_TASK = props.getProperty("wt.federation.task.updatePrincipal", "/wt/federation/UpdatePrincipal.xml");
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	public UpdatePrincipalsWebjectDelegate()
	{
		super();
	}

	/**
	 * The version id goes before the superclass data so that readExternal can pick the layout
	 * before reading anything else.
	 */
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// read old format or latest format
		readVersion(this, input, input.readLong(), false, false);
	}

	/**
	 * Returns whether superclass state was read. With skip true, a matching id only confirms the
	 * format and reads nothing; readOldVersion uses this to check a trailing id after the
	 * superclass has already consumed its data.
	 */
	protected boolean readVersion(UpdatePrincipalsWebjectDelegate object, ObjectInput input, long readSerialVersionUID, boolean oldFormat, boolean skip) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		boolean superRead = true;
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
		{
			if (!skip)
			{
				super.readExternal(input);
			}
		}
		else
		{
			// Any id other than the current one is handled as an older layout.
			superRead = readOldVersion(input, readSerialVersionUID, oldFormat, skip);
			// When the object came from persisted blob storage, a rewrite is requested so that the
			// stored form is brought up to the current layout.
			if(input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return superRead;
	}

	/**
	 * Handles ids that are not the current one. The old-format id reads nothing. Any other id is
	 * treated as the superclass's own version, unless skip is set.
	 */
	private boolean readOldVersion(java.io.ObjectInput input, long readSerialVersionUID, boolean oldFormat, boolean skip) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		boolean superRead = true;
		if (readSerialVersionUID != OLD_FORMAT_VERSION_UID)
		{
			// During a skip check, an id that is neither current nor old-format cannot be
			// interpreted, so reading stops with InvalidClassException.
			if (skip)
			{
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}
			else
			{
				// The superclass reads its own fields for this id. Its result decides whether a
				// trailing id of this class still follows.
				superRead = super.readVersion(this, input, readSerialVersionUID, false, false);
				// For streams tagged with this one superclass id, or when oldFormat is set, no
				// further id is read. Otherwise, the next long is checked with skip true, which
				// accepts only the current or old-format id.
				if (superRead && !oldFormat && readSerialVersionUID != -4753740290956700017L)
				{
					readVersion(this, input, input.readLong(), false, true);
				}
			}
		}
		return superRead;
	}

	// ------------------------------------------------------------------------------------------
	// Task implementation
	// ------------------------------------------------------------------------------------------

	public Task invoke(Task task, Properties groups, ServiceWriter serviceWriter) throws WebjectServiceException, WTException
	{
		// Works in three phases: query and update the matches for WHERE/OBJECT_REF, update each
		// element of the input group, then query the updated objects again to build the output. It
		// returns that query's Task, or an empty Task when nothing was updated.
		Webject w = task.getWebject();

		// construct the query criteria
		String typeToUse = w.paramValue("CLASS");
		// CLASS takes precedence. TYPE is used only when CLASS is empty, and a leading "WCTYPE|"
		// in any case is cut off, so "wctype|wt.org.WTUser" becomes "wt.org.WTUser".
		if (typeToUse.equals(""))
		{
			typeToUse = w.paramValue("TYPE");
			if (typeToUse.toUpperCase().startsWith("WCTYPE|"))
			{
				typeToUse = typeToUse.substring("WCTYPE|".length());
			}
		}
		String where = w.paramValue("WHERE");
		Enumeration refs = w.paramValues("OBJECT_REF");
		// These three fields are read later by updateObject, so they must be set here before any
		// update runs.
		containerRefs = w.paramValues("CONTAINER_REF");
		services = w.paramValues("SERVICE");
		// FIELD values are later parsed by createElement as name=value pairs.
		String[] attributesToUpdate = getProperties(w, "FIELD");
		outputAttributeNames = getProperties(w, "ATTRIBUTE");
		Group groupIn = task.getGroupIn();

		// query the objects to update, if any
		if (refs.hasMoreElements())
		{
			// With explicit references, a type is required only when WHERE criteria or FIELD
			// values are also given.
			if (!where.equals("") || attributesToUpdate.length > 0)
			{
				if (typeToUse.equals(""))
				{
					// if refs are specified together with criteria or fields, then we still must have a TYPE
					throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER, new Object[] {"TYPE"});
				}
			}
		}
		else
		{
			// Without references, an input group can stand in for both WHERE and TYPE.
			if (where.equals("") && groupIn == null)
			{
				// if we don't have any references we must have some query criteria
				throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER, new Object[] {"WHERE"});
			}
			if (typeToUse.equals("") && groupIn == null)
			{
				// if we don't have any references we must have a TYPE
				throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER, new Object[] {"TYPE"});
			}
		}

		// Elements of an input group carry their own attributes, so FIELD is optional only when
		// such a group exists.
		if (groupIn == null && attributesToUpdate.length < 1)
		{
			throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.MISSING_PARAMETER, new Object[] {"FIELD"});
		}

		String groupOutName = w.paramValue("GROUP_OUT");
		// The output group name falls back to the resolved type, then to the WTPrincipal class
		// name.
		if (groupOutName.equals(""))
		{
			groupOutName = typeToUse;
			if (groupOutName.equals(""))
			{
				groupOutName = WTPrincipal.class.getName();
			}
		}
		// Defaults to replace. Any value other than add or delete is handled like replace for
		// membership sets, but renaming happens only when the value is replace itself, ignoring
		// case.
		String mode = w.paramValue("MODIFICATION", "replace");

		try
		{
			// first, query objects to update if needed
			//
			Webject query = new Webject("Query-Objects");
			// Only name is requested; the update loop reads just obid and class from each result.
			query.addParam(new Param("ATTRIBUTE", "name"));
			// Counts WHERE and OBJECT_REF parameters together, so OBJECT_REF alone is enough to
			// run the first query.
			int numWhereClauses = 0;
			Enumeration enm = w.getParams("WHERE");
			while (enm.hasMoreElements())
			{
				query.addParam((Param) enm.nextElement());
				numWhereClauses++;
			}
			enm = w.getParams("OBJECT_REF");
			while (enm.hasMoreElements())
			{
				query.addParam((Param) enm.nextElement());
				numWhereClauses++;
			}
			Group resultGroup = new Group();

			// use a Set so we can add groups of the same DN without fear of duplicates in the output
			Set updatedObjects = new HashSet(8);

			// proceed with query only if we have where clauses or OBJECT_REF parameters
			if (numWhereClauses > 0)
			{
				// CLASS and TYPE are copied unchanged, including any WCTYPE prefix that was cut
				// only from the local typeToUse.
				enm = w.getParams("CLASS");
				while (enm.hasMoreElements())
				{
					query.addParam((Param) enm.nextElement());
				}
				enm = w.getParams("TYPE");
				while (enm.hasMoreElements())
				{
					query.addParam((Param) enm.nextElement());
				}
				enm = w.getParams("SERVICE");
				while (enm.hasMoreElements())
				{
					query.addParam((Param) enm.nextElement());
				}
				enm = w.getParams("CONTAINER_REF");
				while (enm.hasMoreElements())
				{
					query.addParam((Param) enm.nextElement());
				}
				// A fixed group name lets the matches be read back with getVdb below.
				query.addParam(new Param("GROUP_OUT", "results"));

				// perform the query
				QueryPrincipalsWebjectDelegate qpwd = new QueryPrincipalsWebjectDelegate();
				Task updatedTask = new Task(query);
				updatedTask = qpwd.invoke(updatedTask, groups, serviceWriter);
				resultGroup = updatedTask.getVdb("results");
				// If WHERE or OBJECT_REF were given and nothing matches, the whole webject fails,
				// even when an input group was also supplied.
				if (resultGroup == null || resultGroup.getElementCount() < 1)
				{
					throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.NO_MATCH, null);
				}

				// Built once from the FIELD values; its attributes are added to every matched
				// object's update element.
				Element alteredAtts = createElement(attributesToUpdate);

				// now, process each element
				for (Enumeration enm2 = resultGroup.getElements(); enm2.hasMoreElements(); )
				{
					Element elem = (Element) enm2.nextElement();
					String ufid = (String) elem.getValue("obid");
					// obid and class identify the principal, and updateObject skips both when it
					// walks the attributes to apply.
					Element updateElement = new Element();
					updateElement.addAtt(new Att("obid", ufid));
					updateElement.addAtt(new Att("class", (Object) elem.getValue("class")));

					for (Enumeration enm3 = alteredAtts.getAtts(); enm3.hasMoreElements();)
					{
						updateElement.addAtt((Att) enm3.nextElement());
					}
					// Each call commits its own transaction, so if a later element fails, earlier
					// elements stay updated.
					String updatedUfid = updateObject(updateElement, mode);
					updatedObjects.add(updatedUfid);
				}
			}

			// second, if we've been passed groupIn (these might have been originally from query), then update them
			//
			if (groupIn != null)
			{
				// Input group elements are passed to updateObject as they are, with every
				// attribute they carry.
				Enumeration elements = groupIn.getElements();
				int elementNum = 0;
				while (elements.hasMoreElements())
				{
					Element elem = (Element) elements.nextElement();
					String ufid = elem.getUfid();

					// elementNum is the zero-based position of the failing element and is reported
					// with the group's name.
					if (ufid == null || ufid.equals(""))
					{
						throw new WebjectServiceException(null, IE_RESOURCE, IEResource.NO_ELEMENT_REFERENCE, new Object[] {String.valueOf(elementNum), groupIn.getName()});
					}
					String updatedUfid = updateObject(elem, mode);
					updatedObjects.add(updatedUfid);
					elementNum++;
				}
			}

			// third, use a new Query-Objects webject to get the desired output
			//
			if (updatedObjects.size() < 1)
			{
				// Reached when no query ran and the input group had no elements.
				return new Task();
			}
			// Each updated object is referenced by the ufid updateObject returns, which is
			// computed after any rename.
			Webject query2 = new Webject("Query-Objects");
			for (Iterator iter2 = updatedObjects.iterator(); iter2.hasNext(); )
			{
				query2.addParam(new Param("OBJECT_REF", (String) iter2.next()));
			}
			// Only output-related parameters are forwarded here; WHERE, CLASS and TYPE are left
			// out because the references already identify the objects.
			enm = w.getParams("ATTRIBUTE");
			while (enm.hasMoreElements())
			{
				query2.addParam((Param) enm.nextElement());
			}
			enm = w.getParams("SERVICE");
			while (enm.hasMoreElements())
			{
				query2.addParam((Param) enm.nextElement());
			}
			enm = w.getParams("CONTAINER_REF");
			while (enm.hasMoreElements())
			{
				query2.addParam((Param) enm.nextElement());
			}
			enm = w.getParams("FORMAT");
			while (enm.hasMoreElements())
			{
				query2.addParam((Param) enm.nextElement());
			}
			enm = w.getParams("REFERENCE_EXCEPTIONS");
			while (enm.hasMoreElements())
			{
				query2.addParam((Param) enm.nextElement());
			}
			query2.addParam(new Param("GROUP_OUT", groupOutName));

			// perform the query
			QueryPrincipalsWebjectDelegate qpwd = new QueryPrincipalsWebjectDelegate();
			Task updatedTask = new Task(query2);
			updatedTask = qpwd.invoke(updatedTask, groups, serviceWriter);
			return updatedTask;
		}
		catch (Exception ex)
		{
			// A WTException passes through unchanged; any other exception is wrapped in one.
			if (ex instanceof WTException)
			{
				throw (WTException) ex;
			}
			throw new WTException(ex);
		}
	}

	// Update the object specified by the given webject element.
	private String updateObject(Element updateElement, String mode) throws WTException
	{
		String objRef = updateElement.getUfid();
		if (objRef == null || objRef.equals(""))
		{
			throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_REFERENCE, new Object[] {""});
		}
		WTPrincipal object = (WTPrincipal) getObjectByUfid(objRef);
		// A principal that cannot be found and a disabled principal are both reported as a bad
		// reference.
		if (object == null || object.isDisabled())
		{
			throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_REFERENCE, new Object[] {objRef});
		}
		String name = object.getName();
		String dn = object.getDn();
		String loc = object.getRepository();
		String newName = null;
		String recalculateMembership = null;
		AdminDomainRef domainRef = null;
		AdminDomainRef personalCabinetDomainRef = null;
		HashSet members = null;
		HashSet parents = null;
		HashSet profileGroups = null;

		// attributeMap gives, for each attribute name, the key used in updateAttributeMap. The
		// lower-cased copy lets a webject attribute match whatever its case, so "Foo" finds the
		// entry stored under "foo".
		Map attributeMap = object.getAttributeMap(loc);
		Map noCaseAttributeMap = new HashMap(attributeMap.size());
		for (Iterator iter = attributeMap.keySet().iterator(); iter.hasNext(); )
		{
			String omapName = (String) iter.next();
			noCaseAttributeMap.put(omapName.toLowerCase(), attributeMap.get(omapName));
		}
		// Keys are mapped attribute names and values are String arrays built up across repeated
		// values. It is applied only if something was added.
		Map updateAttributeMap = new HashMap(attributeMap.size());

		for (Enumeration enm = updateElement.getAtts(); enm.hasMoreElements(); )
		{
			Att att = (Att) enm.nextElement();
			String attName = att.getName();
			// These attribute names are ignored, so sending back an element taken from a query
			// result has no effect through them.
			if (!attName.equalsIgnoreCase("obid") && !attName.equalsIgnoreCase("class")
				&& !attName.equalsIgnoreCase("cabinetRef") && !attName.equalsIgnoreCase("domainDisplay") && !attName.equalsIgnoreCase("cabinetDomainDisplay")
				&& !attName.equalsIgnoreCase("service"))
			{
				Enumeration enm2 = att.getValues();
				// An attribute with values is handled value by value. One without values is
				// handled in the else branch below.
				if (enm2.hasMoreElements())
				{
					while (enm2.hasMoreElements())
					{
						Object attValue = enm2.nextElement();
						// zero-length Strings are the same as null here
						if ("".equals(attValue))
						{
							attValue = null;
						}
						// The domain attribute is a domain path, turned into a reference here.
						if (attName.equalsIgnoreCase("domain"))
						{
							if (attValue != null)
							{
								domainRef = AdministrativeDomainHelper.getAdminDomainRef((String) attValue);
							}
							else
							{
								// verify that we don't already have an Administrative Domain assigned
								try
								{
									// If the current domain path can be read, clearing is refused
									// with BAD_ATTRIBUTE_VALUE. Only NotAuthorizedException lets
									// an empty value pass, and then domainRef stays null, so no
									// domain change follows.
									String path = AdministrativeDomainHelper.manager.getDomainPath(object.getDomainRef());
									throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
								}
								catch (NotAuthorizedException e)
								{
									// if protected, then we don't have any Administrative Domain assigned to the current op
								}
							}
						}
						else if (attName.equalsIgnoreCase("domainRef"))
						{
							// domainRef is given as a ufid. The referenced object's identifier
							// becomes the AdminDomainRef. Unlike domain, an empty value is always
							// rejected.
							if (attValue != null)
							{
								String ufid = (String) attValue;
								ObjectReference ref = (ObjectReference) getObjectRefByUfid(ufid);
								domainRef = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) ref.getKey());
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else if (attName.equalsIgnoreCase("cabinetDomain"))
						{
							if (attValue != null)
							{
								// The personal cabinet domain is given as a path; it is applied
								// later only when it differs from the cabinet's current domain.
								personalCabinetDomainRef = AdministrativeDomainHelper.getAdminDomainRef((String) attValue);
							}
							else
							{
								// verify that we don't already have an Administrative Domain assigned to personal cabinet
								try
								{
									// An empty value is accepted only if the cabinet's domain path
									// cannot be read or the user has no personal cabinet.
									// Otherwise, reaching the throw rejects it.
									Cabinet cabinet = (Cabinet) FolderHelper.service.getPersonalCabinet((WTUser) object);
									String path = AdministrativeDomainHelper.manager.getDomainPath(cabinet.getDomainRef());
									throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
								}
								catch (NotAuthorizedException e)
								{
									// if protected, then we don't have any Administrative Domain assigned to the current op
								}
								catch (FolderNotFoundException e)
								{
									// user does not have a personal cabinet
								}
							}
						}
						else if (attName.equalsIgnoreCase("cabinetDomainRef"))
						{
							if (attValue != null)
							{
								String ufid = (String) attValue;
								ObjectReference ref = (ObjectReference) getObjectRefByUfid(ufid);
								personalCabinetDomainRef = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) ref.getKey());
							}
							else
							{
								// verify that the user does not have a personal cabinet
								try
								{
									// Any personal cabinet that is found makes an empty
									// cabinetDomainRef invalid.
									Cabinet cabinet = (Cabinet) FolderHelper.service.getPersonalCabinet((WTUser) object);
									throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
								}
								catch (NotAuthorizedException e)
								{
									// if protected, then we don't have any Administrative Domain assigned to the current op
								}
								catch (FolderNotFoundException e)
								{
									// user does not have personal cabinet
								}
							}
						}
						else if (attName.equalsIgnoreCase("member"))
						{
							// member values are DNs and memberRef values are ufids. Both feed the
							// same set, so the two forms can be mixed in one update.
							if (attValue != null)
							{
								if (members == null)
								{
									members = new HashSet(128);
								}
								members.add(OrganizationServicesHelper.manager.getPrincipalByDN((String) attValue));
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else if (attName.equalsIgnoreCase("memberRef"))
						{
							if (attValue != null)
							{
								if (members == null)
								{
									members = new HashSet(128);
								}
								members.add((WTPrincipal) getObjectByUfid((String) attValue));
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else if (attName.equalsIgnoreCase("parent"))
						{
							// parent and parentRef both collect the groups that should contain
							// this principal, found by DN or by ufid.
							if (attValue != null)
							{
								if (parents == null)
								{
									parents = new HashSet(128);
								}
								parents.add((WTGroup) OrganizationServicesHelper.manager.getPrincipalByDN((String) attValue));
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else if (attName.equalsIgnoreCase("parentRef"))
						{
							if (attValue != null)
							{
								if (parents == null)
								{
									parents = new HashSet(128);
								}
								parents.add((WTGroup) getObjectByUfid((String) attValue));
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else if (attName.equalsIgnoreCase("profileRef"))
						{
							// Profile groups are handled separately from parents and changed later
							// through DirectoryHelperSvr.
							if (attValue != null)
							{
								if (profileGroups == null)
								{
									profileGroups = new HashSet(128);
								}
								profileGroups.add((WTGroup) getObjectByUfid((String) attValue));
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else if (attName.equalsIgnoreCase("name"))
						{
							if (attValue != null)
							{
								// Stored only here. The rename happens near the end, and only in
								// replace mode.
								newName = (String) attValue;
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else if (attName.equalsIgnoreCase("recalculateMembership"))
						{
							if (attValue != null)
							{
								// Kept as a string and compared with "true", ignoring case, when
								// memberships are recomputed.
								recalculateMembership = (String) attValue;
							}
							else
							{
								throw new WebjectServiceException(null, ADAPTER_RESOURCE, adapterResource.BAD_ATTRIBUTE_VALUE, new Object[] {attName, attValue});
							}
						}
						else
						{
							// all others are directory attribute names
							String newName2 = (String)noCaseAttributeMap.get(attName.toLowerCase());
							if (newName2 == null)
							{
								newName2 = attName;
							}
							String[] vals = (String[]) updateAttributeMap.get(newName2);
							// Values are appended, so two values "a" and "b" give {"a","b"}. Names
							// that differ only in case merge into one entry, and an empty string
							// arrives here as a null entry.
							if (vals == null)
							{
								updateAttributeMap.put(newName2, new String[] {(String) attValue});
							}
							else
							{
								// append to String array
								String[] vals2 = new String[vals.length + 1];
								System.arraycopy(vals, 0, vals2, 0, vals.length);
								vals2[vals.length] = (String) attValue;
								updateAttributeMap.put(newName2, vals2);
							}
						}
					}
				}
				else
				{
					// an attribute without values yields an empty set for that relationship
					if (attName.equalsIgnoreCase("member") || attName.equalsIgnoreCase("memberRef"))
					{
						members = new HashSet(1);
					}
					else if (attName.equalsIgnoreCase("parent") || attName.equalsIgnoreCase("parentRef"))
					{
						parents = new HashSet(1);
					}
					else if (attName.equalsIgnoreCase("profileRef"))
					{
						profileGroups = new HashSet(1);
					}
				}
			}
		}
		// Runs only for users whose attribute map has an "sn" entry. The derived surname replaces
		// any value already collected under that key.
		if (object instanceof WTUser)
		{
			// the surname attribute is derived from the update values
			String snKey = (String) attributeMap.get("sn");
			if (snKey != null)
			{
				// highest priority is in update attribute map
				String[] vals = (String[])updateAttributeMap.get("last");
				// With no "last" value collected, the first fullName attribute that has a value is
				// parsed for the surname.
				if (vals == null)
				{
					// if we have any fullName values in there, then extract the surname part
					Att attElem;
					for (Enumeration enm = updateElement.getAtts(); enm.hasMoreElements(); )
					{
						attElem = (Att) enm.nextElement();
						if (attElem.getName().equalsIgnoreCase("fullName"))
						{
							Enumeration enm2 = attElem.getValues();
							if (enm2.hasMoreElements())
							{
								String fullName = (String) enm2.nextElement();
								if (fullName != null)
								{
									String surname = OrganizationServicesServerHelper.getSurNameFromFullName(fullName);
									updateAttributeMap.put(snKey, new String[] {surname});
								}
								// Only the first value of the first fullName attribute that has
								// values is used. A fullName attribute without values lets the
								// loop go on to later ones.
								break;
							}
						}
					}
				}
				else
				{
					// if we have a last attribute value, then build the surname from last name & suffix
					StringBuilder fullName = new StringBuilder(vals[0]).append(' ');
					vals = (String[])updateAttributeMap.get("suffix");
					if (vals != null)
					{
						fullName.append(vals[0]);
					}
					updateAttributeMap.put(snKey, new String[] {fullName.toString().trim()});
				}
			}
		}

		Transaction trs = null;
		try
		{
			if (VERBOSE)
			{
				System.out.println("update Windchill attributes of \"" + dn + "\" in " + loc);
			}

			// Checked before the transaction starts, so a denied principal has nothing changed.
			AccessControlHelper.manager.checkAccess(object, AccessPermission.MODIFY);

			trs = new Transaction();
			trs.start();

			if (updateAttributeMap.size() > 0)
			{
				// updatePrincipal's result replaces object, because later steps need the stored
				// state.
				object.mapAttributes(updateAttributeMap);
				object = OrganizationServicesHelper.manager.updatePrincipal(object);
			}
			// The domain is changed only when the requested reference differs from the current
			// one.
			if (domainRef != null && !domainRef.equals(object.getDomainRef()))
			{
				object = (WTPrincipal) AdministrativeDomainHelper.manager.changeAdministrativeDomain(object, domainRef);
			}
			if (personalCabinetDomainRef != null)
			{
				Cabinet cabinet = (Cabinet) FolderHelper.service.getPersonalCabinet((WTUser) object);
				if (!personalCabinetDomainRef.equals(cabinet.getDomainRef()))
				{
					cabinet = (Cabinet) AdministrativeDomainHelper.manager.changeAdministrativeDomain(cabinet, personalCabinetDomainRef);
				}
			}
			// Member values sent for a user are parsed but have no effect here.
			if (members != null && object instanceof WTGroup)
			{
				// for WTGroup objects, we optionally add/delete/assign members based on 'mode' attribute
				WTGroup group = (WTGroup) object;
				// delete removes each listed member one by one; add adds all listed members in a
				// single call, skipping an empty set.
				if (mode.equalsIgnoreCase("delete"))
				{
					for (Iterator iter = members.iterator(); iter.hasNext(); )
					{
						OrganizationServicesHelper.manager.removeMember(group, (WTPrincipal) iter.next());
					}
				}
				else if (mode.equalsIgnoreCase("add"))
				{
					if (members.size() > 0)
					{
						OrganizationServicesHelper.manager.addMembers(group, (WTPrincipal[]) members.toArray(new WTPrincipal[members.size()]));
					}
				}
				else
				{
					// first query, the current members to determine who to add or delete
					ObjectVector cursor = new ObjectVector();
					// Current members are read with access enforcement off, so the full list is
					// seen. The finally block restores the previous setting even if listing fails.
					boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
					try
					{
						Enumeration enm = OrganizationServicesHelper.manager.members(group, false);
						while (enm.hasMoreElements())
						{
							cursor.addElement(enm.nextElement());
						}
					}
					finally
					{
						SessionServerHelper.manager.setAccessEnforced(enforce);
					}
					HashSet membersCanRead = new HashSet(cursor.size());
					for (Enumeration enm = AccessControlHelper.manager.filterObjects(cursor, AccessPermission.READ).elements(); enm.hasMoreElements(); )
					{
						membersCanRead.add(enm.nextElement());
					}
					HashSet unreadableMembers = new HashSet(64);
					// Members the caller cannot read are never deleted. For example, with current
					// {A,B,C}, C unreadable and requested {B,D}: D is added, A is deleted, and B
					// and C stay.
					for (Enumeration enm = cursor.elements(); enm.hasMoreElements(); )
					{
						WTPrincipal aMember = (WTPrincipal) enm.nextElement();
						if (!membersCanRead.contains(aMember))
						{
							unreadableMembers.add(aMember);
						}
					}
					HashSet membersToDelete = new HashSet(64);
					for (Enumeration enm = cursor.elements(); enm.hasMoreElements(); )
					{
						WTPrincipal aMember = (WTPrincipal) enm.nextElement();
						if (members.contains(aMember))
						{
							// Members already present are dropped from the requested set, so only
							// new ones are added below.
							members.remove(aMember);
						}
						else if (!unreadableMembers.contains(aMember))
						{
							membersToDelete.add(aMember);
						}
					}

					// now, add the ones left in members set and delete those in membersToDelete set
					if (members.size() > 0)
					{
						OrganizationServicesHelper.manager.addMembers(group, (WTPrincipal[]) members.toArray(new WTPrincipal[members.size()]));
					}
					for (Iterator iter = membersToDelete.iterator(); iter.hasNext(); )
					{
						OrganizationServicesHelper.manager.removeMember(group, (WTPrincipal) iter.next());
					}
				}
			}
			if (parents != null)
			{
				// for 'parent' values, optionally add/remove/assign the parent based on 'mode' attribute
				if (mode.equalsIgnoreCase("delete"))
				{
					for (Iterator iter = parents.iterator(); iter.hasNext(); )
					{
						OrganizationServicesHelper.manager.removeMember((WTGroup) iter.next(), object);
					}
				}
				else if (mode.equalsIgnoreCase("add"))
				{
					for (Iterator iter = parents.iterator(); iter.hasNext(); )
					{
						OrganizationServicesHelper.manager.addMember((WTGroup) iter.next(), object);
					}
				}
				else
				{
					// first query, the current parents to determine who to add and delete
					ObjectVector cursor = new ObjectVector();
					HashSet parentsCanRead = new HashSet(32);
					boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
					try
					{
						// containerRefs is an Enumeration kept as a field from invoke; it is copied
						// into a list and renewed so every object in the same call sees the same
						// container references.
						Vector containerRefList = new Vector();
						// Copying the enumeration and replacing the field with a fresh one lets
						// the next object in the same invoke read the same references again.
						while (containerRefs.hasMoreElements())
						{
							containerRefList.addElement(containerRefs.nextElement());
						}
						containerRefs = containerRefList.elements();
						// With container references, parents are found by querying each
						// container's directory contexts for groups whose uniqueMember equals this
						// principal's DN. Duplicates across containers are skipped. Without them,
						// the principal's parent groups are listed directly.
						if (containerRefList.size() > 0)
						{
							for (Enumeration crEnm = containerRefList.elements(); crEnm.hasMoreElements(); )
							{
								// get the directory context for this service
								WTContainerRef containerRef = WTContainerRef.newWTContainerRef((WTContainer) getObjectByUfid((String)crEnm.nextElement()));
								DirectoryContextProvider[] dcps = QueryPrincipalsWebjectDelegate.getDirectoryContexts(containerRef, WTPrincipal.class, services);
								// For a DN "cn=x,o=y" the criteria string is "uniqueMember
								// ='cn=x,o=y'".
								Vector v = getPrincipals(WTGroup.class, "uniqueMember ='" + object.getDn() + "'", dcps, outputAttributeNames);
								int size = v.size();
								for (int i = 0; i < size; i++)
								{
									WTPrincipal element = (WTPrincipal)v.get(i);
									if (!cursor.contains(element))
									{
										cursor.addElement(element);
									}
								}
							}
						}
						else
						{
							for (Enumeration enm = OrganizationServicesHelper.manager.parentGroups(object); enm.hasMoreElements(); )
							{
								cursor.addElement(((WTPrincipalReference) enm.nextElement()).getPrincipal());
							}
						}
					}
					finally
					{
						SessionServerHelper.manager.setAccessEnforced(enforce);
					}
					// Parents the caller cannot read are never removed, just as with members.
					// Listed parents already present are left alone.
					for (Enumeration enm = AccessControlHelper.manager.filterObjects(cursor, AccessPermission.READ).elements(); enm.hasMoreElements(); )
					{
						parentsCanRead.add(enm.nextElement());
					}
					HashSet unreadableParents = new HashSet(64);
					for (Enumeration enm = cursor.elements(); enm.hasMoreElements(); )
					{
						WTPrincipal aParent = (WTPrincipal) enm.nextElement();
						if (!parentsCanRead.contains(aParent))
						{
							unreadableParents.add(aParent);
						}
					}
					HashSet parentsToDelete = new HashSet(64);
					for (Enumeration enm = cursor.elements(); enm.hasMoreElements(); )
					{
						WTPrincipal aParent = (WTPrincipal) enm.nextElement();
						if (parents.contains(aParent))
						{
							parents.remove(aParent);
						}
						else if (!unreadableParents.contains(aParent))
						{
							parentsToDelete.add(aParent);
						}
					}

					// now, add the ones left in the parents set and delete those in parentsToDelete set
					for (Iterator iter = parents.iterator(); iter.hasNext(); )
					{
						OrganizationServicesHelper.manager.addMember((WTGroup) iter.next(), object);
					}
					for (Iterator iter = parentsToDelete.iterator(); iter.hasNext(); )
					{
						OrganizationServicesHelper.manager.removeMember((WTGroup) iter.next(), object);
					}
				}
			}
			if (profileGroups != null)
			{
				// for 'profile' values, optionally add/remove/assign the group membership based on 'mode' attribute
				if (mode.equalsIgnoreCase("delete"))
				{
					for (Iterator iter = profileGroups.iterator(); iter.hasNext(); )
					{
						DirectoryHelperSvr.removeMember((WTGroup) iter.next(), object);
					}
				}
				else if (mode.equalsIgnoreCase("add"))
				{
					for (Iterator iter = profileGroups.iterator(); iter.hasNext(); )
					{
						DirectoryHelperSvr.addMember((WTGroup) iter.next(), object);
					}
				}
				else
				{
					// first, determine which of the profile groups to add and delete
					HashSet profileGroupsToDelete = null;
					// Current profile groups are the set stored under TRUE in the returned map.
					// Unlike members and parents, no read-access filter is applied, so every
					// current profile group not listed is removed.
					Object[] profileGroupArray = ((Set) WTContainerHelper.service.getProfileGroupsForUser((WTUser) object).get(new Boolean(true))).toArray();
					profileGroupsToDelete = new HashSet(64);
					for (int i = 0; i < profileGroupArray.length; i++)
					{
						WTPrincipal px = (WTPrincipal) profileGroupArray[i];
						if (profileGroups.contains(px))
						{
							profileGroups.remove(px);
						}
						else
						{
							profileGroupsToDelete.add(px);
						}
					}

					// now, add the ones left in profileGroups set and delete those in profileGroupsToDelete set
					for (Iterator iter = profileGroups.iterator(); iter.hasNext(); )
					{
						WTGroup px = (WTGroup) iter.next();
						DirectoryHelperSvr.addMember(px, object);
					}
					for (Iterator iter = profileGroupsToDelete.iterator(); iter.hasNext(); )
					{
						WTGroup px = (WTGroup) iter.next();
						DirectoryHelperSvr.removeMember(px, object);
					}
				}
			}
			// The comparison ignores case, so changing "abc" to "ABC" does not rename.
			if (newName != null && !newName.equalsIgnoreCase(name) && mode.equalsIgnoreCase("replace"))
			{
				// renaming is only done in replace mode
				int matchCurrentUser = 0;
				// The session is captured before the rename so that its stored principal can be
				// swapped for the renamed object afterwards.
				SessionContext sc = SessionContext.getContext();
				if (object instanceof WTUser)
				{
					// if the object to be renamed is the current login user, then we need to replace session:user
					WTUser loginUser = (WTUser) sc.get(PRINCIPAL_KEY);
					if (object.equals(loginUser))
					{
						matchCurrentUser = 1;
					}
				}
				object = OrganizationServicesHelper.manager.rename(object, newName);
				if (matchCurrentUser != 0)
				{
					// when we rename the current login user, we need to replace the session:user value in the user's SessionContext
					sc.put(PRINCIPAL_KEY, object);
				}
			}
			
			// recompute memberships if necessary
			if (parents != null && parents.size() > 0)
			{
				// only done when the 'recalculateMembership' attribute is true
				for (Iterator iter2 = parents.iterator(); iter2.hasNext(); )
				{
					WTPrincipal parent = (WTPrincipal) iter2.next();
					if (recalculateMembership != null && (parent instanceof WTGroup) && recalculateMembership.equalsIgnoreCase("true"))
					{
						ContainerTeamHelper.service.recomputeMembership((WTGroup) parent);
					}
				}
			}
			// Clearing trs after commit stops the finally block from rolling back.
			trs.commit();
			trs = null;

			// The ufid is taken from the object after all changes, including any rename.
			objRef = OrganizationServicesHelper.manager.getUfid(object);
			return objRef;
		}
		catch (Exception ex)
		{
			if (ex instanceof WTException)
			{
				throw (WTException) ex;
			}
			throw new WTException(ex);
		}
		finally
		{
			if (trs != null)
			{
				// Reached only when an exception left the transaction uncommitted; any partial
				// changes of this principal are then undone.
				trs.rollback();
			}
		}
	}


	// Returns an Element having Atts for each attribute=value string in values array
	private Element createElement(String[] values)
	{
		Element elem = new Element();

		for (int i = 0; i < values.length; i++)
		{
			String str = values[i];
			int equal = str.indexOf('=');
			if (equal != -1)
			{
				String attName = str.substring(0, equal).trim();
				String attValue = str.substring(equal + 1).trim();

				if (attValue.startsWith("'") && attValue.endsWith("'"))
				{
					attValue = attValue.substring(1, attValue.length() - 1);
				}
				elem.addAtt(new Att(attName, attValue));
			}
		}
		return elem;
	}

	// Queries the given directory contexts for principals of the given principalClass
	// that match the query criteria specified by queryCriteria.
	public Vector getPrincipals(Class principalClass, String queryCriteria, wt.org.DirectoryContextProvider[] directoryContexts,
		String[] attributesToReturn) throws WTException
	{
		try
		{
			// All results are collected into a Vector. A result that is not a WTPrincipal fails
			// the cast and is rethrown wrapped in WTException.
			Enumeration enm = OrganizationServicesHelper.manager.queryPrincipals(principalClass, queryCriteria, directoryContexts);
			Vector answer = new Vector();
			while (enm.hasMoreElements())
			{
				answer.addElement((WTPrincipal) enm.nextElement());
			}
			return answer;
		}
		catch (Exception e)
		{
			if (e instanceof WTException)
			{
				throw (WTException) e;
			}
			throw new WTException(e);
		}
	}


	/**
	 * Turns a list of attribute names into flags for the special names and a set holding the
	 * remaining names.
	 */
	private class AttributeSpec
	{
		// we have "basic" attributes /dn and /service, and additional common Org:WTGroup attributes /memberRef, /member, 
		//  /parent, /parentRef, /profileRef and /organizationName
		public boolean returnDn = false;
		public boolean returnService = false;
		public boolean returnMemberRefs = false;
		public boolean returnMembers = false;
		public boolean returnOrganization = false;
		public boolean returnParents = false;
		public boolean returnParentRefs = false;
		public boolean returnProfileRefs = false;

		// for Org:WTUser, we interpret some attributes of the return group:
		//  cabinetDomain, cabinetDomainDisplay, cabinetDomainRef, cabinetRef, domain, domainDisplay, domainRef
		public boolean returnCabinetDomain = false;
		public boolean returnCabinetDomainDisplay = false;
		public boolean returnCabinetDomainRef = false;
		public boolean returnCabinetRef = false;
		public boolean returnDomain = false;
		public boolean returnDomainDisplay = false;
		public boolean returnDomainRef = false;

		// we collect naively any other attributes (extensions)
		public Set attributeSet;


		/**
		 * parse the attribute specification given in attributesToReturn and store options internally
		 */
		@SuppressWarnings("deprecation")
		public AttributeSpec(Class clazz, DirectoryContextProvider[] dcps, String[] attributesToReturn) throws WTException
		{
			// A null list means "*". The first "*" replaces the whole list with the attribute
			// names of every given directory context's primary service and sets every flag; the
			// second pass then sorts that list.
			try
			{
				// expand elements of special value "*" to all available directory attributes
				if (attributesToReturn == null)
				{
					attributesToReturn = new String[] {"*"};
				}
				for (int i = 0; i < attributesToReturn.length; i++)
				{
					if (attributesToReturn[i].equals("*"))
					{
						try
						{
							// create Set whose elements are the attribute names of the given dcps
							WTPrincipal sample = (WTPrincipal) clazz.newInstance();
							attributeSet = new HashSet(8);
							for (int j = 0; j < dcps.length; j++)
							{
								Map attributeMap = sample.getAttributeMap(dcps[j].getPrimaryService());
								Iterator iter = attributeMap.keySet().iterator();
								while (iter.hasNext())
								{
									attributeSet.add(iter.next());
								}
							}
							attributesToReturn = (String[]) attributeSet.toArray(new String[attributeSet.size()]);
						}
						catch (InstantiationException e)
						{
							// Only an InstantiationException for WTPrincipal itself or a supertype
							// is absorbed. It falls back to returning name alone; any other class
							// rethrows.
							if (!clazz.isAssignableFrom(WTPrincipal.class))
							{
								throw e;
							}
							// a non-instantiable principal class only returns the name
							attributesToReturn = new String[] {"name"};
						}
						returnDn = true;
						returnService = true;
						returnMemberRefs = true;
						returnMembers = true;
						returnOrganization = true;
						returnParentRefs = true;
						returnProfileRefs = true;
						returnParents = true;

						returnCabinetDomain = true;
						returnCabinetDomainDisplay = true;
						returnCabinetDomainRef = true;
						returnCabinetRef = true;
						returnDomain = true;
						returnDomainRef = true;
						returnDomainDisplay = true;
						break;
					}
				}
				// Rebuilt for the second pass, so the expanded names from "*" go through the same
				// matching; "object" sets returnDn.
				attributeSet = new HashSet(8);
				for (int i = 0; i < attributesToReturn.length; i++)
				{
					if (attributesToReturn[i].equalsIgnoreCase("object"))
					{
						returnDn = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("service"))
					{
						returnService = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("memberRef"))
					{
						returnMemberRefs = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("member"))
					{
						returnMembers = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("organizationName"))
					{
						returnOrganization = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("parentRef"))
					{
						returnParentRefs = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("profileRef"))
					{
						returnProfileRefs = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("parent"))
					{
						returnParents = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("cabinetDomain"))
					{
						returnCabinetDomain = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("cabinetDomainDisplay"))
					{
						returnCabinetDomainDisplay = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("cabinetDomainRef"))
					{
						returnCabinetDomainRef = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("cabinetRef"))
					{
						returnCabinetRef = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("domain"))
					{
						returnDomain = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("domainDisplay"))
					{
						returnDomainDisplay = true;
					}
					else if (attributesToReturn[i].equalsIgnoreCase("domainRef"))
					{
						returnDomainRef = true;
					}
					else
					{
						attributeSet.add(attributesToReturn[i]);
					}
				}
			}
			catch (Exception ex)
			{
				if (ex instanceof WTException)
				{
					throw (WTException) ex;
				}
				throw new WTException(ex);
			}
		}
	}

	private AttributeSpec newAttributeSpec(Class principalClass, DirectoryContextProvider[] directoryContexts,	String[] attributesToReturn) throws WTException
	{
		return new AttributeSpec(principalClass, directoryContexts, attributesToReturn);
	}

	private AttributeSpec newAttributeSpec(Class principalClass, DirectoryContextProvider directoryContext,	String[] attributesToReturn) throws WTException
	{
		// The single context is wrapped in a one-element array so that both overloads build the
		// spec the same way.
		DirectoryContextProvider[] directoryContexts = new DirectoryContextProvider[] {directoryContext};
		return new AttributeSpec(principalClass, directoryContexts, attributesToReturn);
	}
}
