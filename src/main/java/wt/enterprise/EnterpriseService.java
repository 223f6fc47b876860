package wt.enterprise;

import java.util.Locale;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.util.SortedEnumeration;
import wt.util.WTException;

/**
 * Remote service for copying revision-controlled objects and for the made-from and made-into
 * relations they keep. The instance in use is EnterpriseHelper.service, obtained from
 * ServiceFactory when EnterpriseHelper loads. Every method reports failure as WTException. A
 * single copy is made in two steps: newCopy builds an unsaved copy, then saveCopy persists it with
 * its link to the original. The CopyRules overload decides which connections are saved. The
 * multi-object methods do the same for arrays of CopyObjectInfo, resolving links among the copied
 * objects within one transaction. The getTemplates overloads each add a filter flag or a domain to
 * the previous one.
 */
@RemoteInterface
public interface EnterpriseService
{
    /**
     * make a new object which is a COPY of the passed one. Call before
     * _persisting_. This new object shall have NO RELATIONS TO THE OBJECT IT
     * WAS MADE FROM. The new object's RELATION AND ATTRIBUTE values should be
     * COPIES (decoupled) from those of the original object it was made from.
     * Default is a deep copy, ie. copy the re-sponder's contents as well and
     * include in the copy of the object.
     * 
     * @param obj - the object to base the copies on
     */
    public RevisionControlled newCopy(RevisionControlled obj)
        throws WTException;

    /**
     * save the first object and all of its contents with managable connections
     * for the second object.
     * 
     * @param copy - the object to be persisted
     * @param original - the object copy was made from
     */
    public RevisionControlled saveCopy(RevisionControlled copy, RevisionControlled original)
    	throws WTException;

    /**
     * Save the first object and all of its contents with managable connections
     * for the second object and save connections according to a passed ruleset
     * 
     * @param copy - the object to be persisted
     * @param original - the object copy was made from
     */
    public RevisionControlled saveCopy(CopyRules rules, RevisionControlled copy, RevisionControlled original)
    	throws WTException;
    	
    /**
     * Retrieve links where the given object is the "Made Into" end.
     * Pretty much, the object was "Made From" the retrieved objects.
     * 
     * retrieve the managable links where the object passed is the "Made Into"
     * end. Navigate and return whatever "made ME".
     */
    public RevisionControlled navigateMadeFrom(RevisionControlled obj)
    	throws WTException;

    /**
     * Retrieve links where the given object is the "Made From" end.
     * Pretty much, the object is currently "Made Into" the retrieved objects. 
     * 
     * navigate and return objects that "me" was made into -- that is, those
     * things that "me" is the direct template for
     */
    public QueryResult navigateMadeInto(RevisionControlled obj)
    	throws WTException;
    
    /**
     * Retrieve navigational data where the given object is the "Made From/Into"
     * end.  Calls isMadeFrom or isMadeInto on the passed vector depending.
     * 
     * navigate and return objects that "me" was made into -- that is, those
     * things that "me" is the direct template for
     */
    public SortedEnumeration presentMadeInto(RevisionControlled obj, Vector path, String sortBy, Locale aLocale)
    	throws WTException;
    
    /**
     * Copies multiple objects in one transaction
     */   
    public CopyObjectInfo[] newMultiObjectCopy(RevisionControlled[] objy)
    	throws WTException;
    
    /**
     * Saves multiple objects and resolves links between the objects in one
     * transaction.
     */    
    public CopyObjectInfo[] saveMultiObjectCopy(CopyObjectInfo[] info)
    	throws WTException;

    /**
     * Saves multiple objects and resolves links between the objects in one
     * transaction.
     */    
    public CopyObjectInfo[] saveMultiObjectCopy(CopyObjectInfo[] info, WTCollection resolvedObjects)
    	throws WTException;
    	
    /**
     * Saves multiple objects and resolves links between the objects in one
     * transaction using a passed set of CopyMultiRules
     */    
    public CopyObjectInfo[] saveMultiObjectCopy(CopyMultiRules rules, CopyObjectInfo[] info)
    	throws WTException;

    /**
     * Get the templates for a container.
     * Call from {org, executive, workgroup, program, library}.getTemplates
     */
    public QueryResult getTemplates(WTContainer container, 
    	QuerySpec querySpec, OrderBy[] orderBy, 
        boolean ignoreIterations, boolean ignoreVersions, 
        boolean ignoreCheckedOut)
        throws WTException;

    /**
     * Get the templates for a container.
     * Call from {org, executive, workgroup, program, library}.getTemplates
     */
	public QueryResult getTemplates(WTContainer container, 
		QuerySpec querySpec, OrderBy[] orderBy,
		boolean ignoreIterations, boolean ignoreVersions, 
		boolean ignoreCheckedOut, boolean ignoreCheckedIn)
		throws WTException;
		
	/**
	 * Get the templates for a given container, sorted by an
	 * array of OrderBy.
	 */
	public QueryResult getTemplates(
		WTContainer container, 
		QuerySpec querySpec, 
		OrderBy[] orderBy,
		boolean ignoreIterations, 
		boolean ignoreVersions, 
		boolean ignoreCheckedOut, 
		boolean ignoreCheckedIn,
		boolean templatesofChildren)
		throws WTException;
	
	/**
	 * Get the templates for a given container based on the admin domain, sorted by an
	 * array of OrderBy.
	 */
	public QueryResult getTemplates(
		WTContainer container, 
		QuerySpec querySpec, 
		OrderBy[] orderBy,
		boolean ignoreIterations, 
		boolean ignoreVersions, 
		boolean ignoreCheckedOut, 
		boolean ignoreCheckedIn,
		boolean templatesofChildren,
		AdminDomainRef domainRef)
		throws WTException;

	
	/**
	 * Return boolean depending on if templates of the passed in type exist in the passed in container (and its children). 
	 *
	 * @param container
	 * @param templateClass
	 * @param ignoreIterations
	 * @param ignoreVersions
	 * @return boolean
	 * @throws WTException
	 */
	public boolean templatesExist(
	    WTContainer container, Class templateClass, boolean ignoreIterations,
	    boolean ignoreVersions) throws WTException;
	
	/**
	 * Sets the history checkbox for the given object.
	 */
    public QueryResult saveAsHistory(RevisionControlled original)
		throws WTException;
	    
    /**
	 * Save the passed object as a new object with an auto-generated name based on
	 * the name of the template and save a "made-from" relationship between the two.
	 *
	 * @param template
	 * @param initObj the "instance of the template".
	 * @throws WTException
	 */
	public RevisionControlled saveFromTemplateObject(
	    RevisionControlled template, RevisionControlled initObj)
	    throws WTException;	
}
