package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.vecmath.Matrix4d;

import wt.build.BuildHelper;
import wt.build.BuildReference;
import wt.build.BuildRule;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.occurrences.EPMUsesOccurrence;
import wt.epm.util.log.EPMLogger;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.occurrence.UsesOccurrence;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.part.build.WTPartBuildHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Class to get objects created as a result of build operation on 
 * an EPMMemberLink, ModelItemLink, object. This delegate expects an
 * implementation of EPMBuildRule interface. 
 */
public class EPMDefaultBuildLinksDelegate implements EPMBuildLinksDelegate, Externalizable 
{


	private static final String RESOURCE = "wt.epm.build.buildResource";

    private static final String CLASSNAME = EPMDefaultBuildLinksDelegate.class.getName();
    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 3362915130792991388L;
    
	private static final EPMLogger logger = EPMLogger.getLogger(EPMDefaultBuildLinksDelegate.class);
    

    /**
     * Only the format stamp is written; this delegate has no instance state to persist.
     * readExternal must consume exactly this one long.
     */
    public void writeExternal(ObjectOutput stream) throws IOException 
    {
			stream.writeLong(EXTERNALIZATION_VERSION_UID);
	}


    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException 
    {
		long formatStamp = stream.readLong();
					readVersion(this, stream, formatStamp, false, false);

	}


    /**
     * Reads versioned data out of the input stream, formatStamp = previously read SID format stamp
     **/
    protected boolean readVersion(EPMDefaultBuildLinksDelegate thisObj, ObjectInput stream, long formatStamp,
    		boolean localsOnly,
    		boolean skipReadingLocals) throws IOException, ClassNotFoundException
    {
		// Dispatch on the stamp written by writeExternal. The current stamp reads nothing more.
		// Any other stamp goes through readOldVersion, which accepts only OLD_FORMAT_VERSION_UID
		// and throws InvalidClassException for every other value.
		boolean evolved = true;
	        if (formatStamp == EXTERNALIZATION_VERSION_UID) {
	            evolved = readVersion957977401221134810L (stream, formatStamp, skipReadingLocals);
	        } else {
        	 	evolved = readOldVersion(stream, formatStamp, localsOnly, skipReadingLocals);
        	 	// An old-format blob read from a PDS stream is flagged for rewrite, so it is
        	 	// stored again in the current format. Other stream types are only read.
        	 	if (stream instanceof PDSObjectInput) {
        	     	EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        	    }
	        }    	
		return evolved;
	}
		
	private boolean readOldVersion(ObjectInput stream, long formatStamp,
    		boolean localsOnly,
    		boolean skipReadingLocals) throws IOException, ClassNotFoundException 
    	{
    		boolean evolved = true;
	        // The old format is accepted as is and needs no field conversion. The message reports
	        // the local current stamp, not OLD_FORMAT_VERSION_UID.
	        if ( formatStamp == OLD_FORMAT_VERSION_UID) {
	            // all ok
	        } else {
				throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + formatStamp + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    		}
		return evolved;		
    	}
    
    
    /**
     * Create a new link between the specified parent and child.
     *
     * @param parent	the WTPart which is the parent to this build link
     * @param childMaster	the WTPartMaster which is the child to this buildLink
     * @param appTag		a BuildReference which uniquely identifies the point in the application
     *						structure where the link was created.
     * @param quantity		the quantity to place on the build link.
     * @return a new WTPartUsageLink representing the link's position
     *         in the tree of buildable objects.
     * @exception WTException
     */

    public WTPartUsageLink createNewLink(WTPart parent, WTPartMaster childMaster, BuildReference appTag,Quantity quantity) throws WTException
    {

    	if(logger.isTraceEnabled()) logger.trace("Entering createNewLink with parent = "+parent+", childMaster = "+childMaster+", buildReference = "+appTag+", quantity = "+quantity);

    	Class linkClass = null;

    	try
    	{
    		// The link class comes from wt.epm.build.linkClass, with WTPartUsageLink as the
    		// default. It must produce a WTPartUsageLink, and any failure loading the class
    		// surfaces as WTException.
    		String className = WTProperties.getLocalProperties().getProperty("wt.epm.build.linkClass");
    		if(className==null){
    		  className = "wt.part.WTPartUsageLink";
    		}
    		linkClass = Class.forName(className);
    	}
    	catch(Exception ex)
    	{
    		throw new WTException(ex);
    	}


    	WTPartUsageLink link =(WTPartUsageLink)BuildHelper.service.newBuildableLink(linkClass,parent,childMaster,appTag);
    	// Marking the link as needed keeps it from being treated as obsolete when the build
    	// finishes.
    	link.setQuantity(quantity);
	    BuildHelper.service.markAsNeeded(link);

    	if(logger.isTraceEnabled()) logger.trace("Leaving createNewLink with link = "+link);
    	return link;
    }


    /**
     * Create a new link between the specified parent and child.
     *
     * @param parent	the WTPart which is the parent to this build link
     * @param childMaster	the WTPartMaster which is the child to this buildLink
     * @param appTag		a BuildReference which uniquely identifies the point in the application
     *						structure where the link was created.
     * @param quantity		the quantity to place on the build link.
     * @param isBulkItem	if true, the generated link's isBulkItem field will have a value of true.
     *
     * @return a new WTPartUsageLink representing the link's position
     *         in the tree of buildable objects.
     * @exception WTException
     */

    public WTPartUsageLink createNewLink(WTPart parent, WTPartMaster childMaster, BuildReference appTag,Quantity quantity, boolean isBulkItem) throws WTException
    {

    	if(logger.isTraceEnabled()) logger.trace("Entering createNewLink with parent = "+parent+", childMaster = "+childMaster+", buildReference = "+appTag+", quantity = "+quantity+", bulkItem = "+isBulkItem);

    	Class linkClass = null;
    	try
    	{
    		String className = WTProperties.getLocalProperties().getProperty("wt.epm.build.linkClass");
    		if(className==null){
    		  className = "wt.part.WTPartUsageLink";
    		}
    		linkClass = Class.forName(className);
    	}
    	catch(Exception ex)
    	{
    		throw new WTException(ex);
    	}

    	// Same as the overload above, except the bulk-item flag is passed through to the new link.
    	WTPartUsageLink link = (WTPartUsageLink)BuildHelper.service.newBuildableLink(linkClass,parent,childMaster,appTag,isBulkItem);
    	link.setQuantity(quantity);
    	BuildHelper.service.markAsNeeded(link);

    	if(logger.isTraceEnabled()) logger.trace("Leaving createNewLink with link = "+link);
    	return link;
    }


    /**
	 * This is a callback method. Called when a ModelItem for a Child has changed. So this
	 * will update the link so that it is pointing to the right child part.
	 *
	 * @param link the wtpartUsageLink
	 * @param usesTargetMaster the new WTPArtMaster for a ModelItem that has changed.
	 * @param newQuantity   the new Quantity for a ModelItem that has changed.
	 * @return true if the link was modified.
     * @exception WTException
	 */

    public boolean updateBuiltLink(WTPartUsageLink link,WTPartMaster usesTargetMaster,Quantity newQuantity) throws WTException
	{
		if(logger.isTraceEnabled()) logger.trace("Entering updateBuiltLink with link = "+link+", usesTargetMaster = "+usesTargetMaster+", newQuantity = "+newQuantity);

		boolean linkModified = false;

		Quantity oldQuantity = link.getQuantity();


		if(logger.isDebugEnabled())
		{
			logger.debug("oldQuantity = "+oldQuantity.getAmount()+" "+oldQuantity.getUnit());
			if(newQuantity!=null)logger.debug("newQuantity = "+newQuantity.getAmount()+" "+newQuantity.getUnit());
		}

		// A null newQuantity leaves the link quantity unchanged.
		if(newQuantity!=null && !oldQuantity.equals(newQuantity))
		{
			link.setQuantity(newQuantity);
			linkModified = true;
			if(logger.isDebugEnabled())logger.debug("quantity on link changed");
		}

		if(logger.isDebugEnabled())logger.debug("Role B of Link = "+link.getRoleBObjectRef());
		// The child is compared by object reference. It is re-pointed only when it refers to a
		// different master.
		if(!link.getRoleBObjectRef().equals(ObjectReference.newObjectReference(usesTargetMaster)))
		{
			try
			{
				link.setUses(usesTargetMaster);
			}
			catch(Exception e)
			{
				throw new WTException(e);
			}
			linkModified = true;
				if(logger.isDebugEnabled())logger.debug("Role B of link changed");
		}

		// The link is marked as needed even when nothing changed, so an unchanged link is still
		// kept by this build.
		BuildHelper.service.markAsNeeded(link);

		if(logger.isTraceEnabled()) logger.trace("Leaving updateBuiltLink with linkModified = "+linkModified);

		return linkModified;
	}		
		
	private void sort(ArrayList list) throws WTException
	{
		// Member links are ordered by member-link key and model item links by model-item key. A
		// member link compared with a model item link, or any other type, compares as equal, so
		// mixed types keep no defined order between them.
		Collections.sort(list, new Comparator() {

			/**
			 * @param arg0
			 * @param arg1
			 * @return returns an int indicating if arg0 before arg1
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			public int compare(Object arg0, Object arg1) {
				int rtnval = 0;
				if((arg0 instanceof EPMMemberLink) && (arg1 instanceof EPMMemberLink)){
					return EPMDefaultBuildLinksDelegate.getLinkSortKey((EPMMemberLink)arg0).compareTo(EPMDefaultBuildLinksDelegate.getLinkSortKey((EPMMemberLink)arg1));
				} else if(arg0 instanceof ModelItemLink && arg1 instanceof ModelItemLink){
					return EPMDefaultBuildLinksDelegate.getLinkSortKey((ModelItemLink)arg0).compareTo(EPMDefaultBuildLinksDelegate.getLinkSortKey((ModelItemLink)arg1));

				}
				return rtnval;
			}
		});
	}

	/**
	 * The key is the first non-null of name, identifier and unique ND id. Otherwise it is the
	 * unique link id as text, by string concatenation.
	 */
	private static String getLinkSortKey(EPMMemberLink link){
		String rtnval = "";
		if(link.getName()!=null){
			rtnval += link.getName();
		} else if(link.getIdentifier()!=null){
			rtnval += link.getIdentifier();
		} else if(link.getUniqueNDId()!=null){
			rtnval += link.getUniqueNDId();
		} else{
			rtnval += link.getUniqueLinkID();
		}
		return rtnval;
	}
	/**
	 * The key is the reference designator, else the item name, else the unique id as text.
	 */
	private static String getLinkSortKey(ModelItemLink link){
		String rtnval = "";
		if(link.getReferenceDesignator()!=null){
			rtnval += link.getReferenceDesignator();
		} else if(link.getItemName()!=null){
			rtnval += link.getItemName();
		} else{
			rtnval += link.getUniqueId();
		}
		return rtnval;
	}

    /**
     * This is a callback method. Called when a MemberLink for a Child has changed.
     * This method will return an existing PartUsageLink that was not build-managed.
     *
     * This method assumes that the following is true. An externally built wtparusagelink
     * will have either one usesoccurrence or many occurrences.  If there is only one then
     * that occurrence must be present in the memberlinks usesoccurrences.  If there are
     * two or more occurrences the first occurrence of this usagelink which is also contained
     * within the memberlinks usesoccurrences must be present.
     *
     *
     * @param usageLinks the list of PartUPsageLink objects connected from the same parent and the same child.
     * @param nonBuildableUsageLinks the list of PartUsageLink objects not managed by the build service.
     * @param appTag The BuildReferene that allows the delegate to know this is a link that represents
     * 		  a resulting build activity of a the relationship pointed to by applicationTag.
     * @param quantity Quantity for EPMMemberlink that has changed.
     * @param resetQuantity boolean to indiicate if quantity on link should be reset.
     * @param links the list of EPMMemberLink or ModelItemLink objects that require links to exist.
     * @param bulkBehaviorNeeded if true, then this link type can have multiple links
     *        with the same endpoints in the Windchill part structure. Must be true if there will
     *        be more than one rule or more than one occurrence from the same parent or same
     *        child, Must be true if one path with quantity > 1 collapses with one
     *        path with quantity not equal to one.
     * @return An existing WTPartUsageLink that is available to build and is now
     *         assigned to appTag, or null if none was found.
     * @exception WTException
     */

    public WTPartUsageLink subsumeNonBuiltLink(
        QueryResult usageLinks,
        QueryResult nonBuildableLinks,
        BuildReference appTag,
       Quantity quantity,
       boolean resetQuantity,
       WTCollection links,
       boolean bulkBehaviorNeeded)  throws WTException
       {

    	// The caller must pass a non-null quantity, because its unit is read unconditionally
    	// below. The result comes from the first match in a fixed sequence of passes: occurrence
    	// match on usage links, unit match on usage links, occurrence match on non-buildable
    	// links, then an unused non-buildable link with equal quantity.
    	if(logger.isTraceEnabled()) logger.trace("Entering subsumeNonBuiltLink with usageLinks = "+(new WTHashSet(usageLinks))+", nonBuildableLinks = "+(new WTHashSet(nonBuildableLinks))+", buildReference = "+appTag+", quantity = "+quantity.getAmount()+" "+quantity.getUnit()+", resetQuantity = "+resetQuantity+", links = "+links+", bulkItem = "+bulkBehaviorNeeded);

    	ArrayList list = new ArrayList();
    	Iterator it = links.persistableIterator();
    	while(it.hasNext()){
    		list.add(it.next());
    	}
    	// Sorting gives a repeatable order, so the same member or model item link wins the
    	// occurrence match on every build.
    	sort(list);
    	// Without bulk behaviour, more than one usage link between the same parent and child means
    	// the quantity cannot be tied to one link. That disables the unit-only pass and all
    	// non-buildable passes.
    	boolean isMultipleNonBulkUL = !bulkBehaviorNeeded && usageLinks.size() > 1;	

		if(logger.isTraceEnabled())logger.trace("multipleNonBulkUsageLinks = "+isMultipleNonBulkUL );

		WTPartUsageLink rtnLink = null;

		QuantityUnit newUnit =   quantity.getUnit();
        if(usageLinks.size()>0)
        {

    	    WTKeyedHashMap usageLink2Occs = new WTKeyedHashMap();
    	    usageLinks.reset();

    		while(usageLinks.hasMoreElements())
    		{
    			WTPartUsageLink ul = (WTPartUsageLink)usageLinks.nextElement();
    			WTCollection builtOccurrences =  BuildHelper.service.getBuiltOccurrences(ul);
    			QueryResult candidateOccurrences =  BuildHelper.service.getCandidateOccurrences(ul);
    	    	WTCollection nonBuildOccurrences =  BuildHelper.service.getNonBuildableOccurrences(ul);
    	    	// Each usage link is matched against the union of its built, candidate and
    	    	// non-buildable occurrences.
    	    	WTCollection setOfOccurrences = new WTHashSet();
				setOfOccurrences.addAll(builtOccurrences);
				setOfOccurrences.addAll(candidateOccurrences.getObjectVectorIfc().getVector());
				setOfOccurrences.addAll(nonBuildOccurrences);
				usageLink2Occs.put(ul,setOfOccurrences);
    		}

        	PartUsesOccurrence occ = null;
        	// find model item matching quantity
        	for(Iterator it2=list.iterator(); it2.hasNext(); ){
        		Object objLink = it2.next();
	        	Iterator it3 = usageLink2Occs.wtKeySet().persistableIterator();
	    		occ = null;
	        	while(it3.hasNext())
				{
					WTPartUsageLink  usageLink= (WTPartUsageLink)it3.next();
					WTCollection setOfOccurrences = (WTCollection)usageLink2Occs.get(usageLink);
					if(objLink instanceof EPMMemberLink){
						occ = EPMBuildServiceUtility.findMatchingOccurrence((EPMMemberLink)objLink,setOfOccurrences);
					}else if(objLink instanceof ModelItemLink){
						occ = EPMBuildServiceUtility.findMatchingOccurrence((ModelItemLink)objLink,setOfOccurrences);
					}

					// An occurrence match counts only when its unit equals the requested unit. The
					// first usage link that matches is claimed and returned at once, so links
					// sorted earlier take priority.
					if(occ != null && occ.getQuantity().getUnit().equals(newUnit)) {
						// Quantity is overwritten only when resetQuantity is set and the value
						// actually differs.
						if(resetQuantity)
						{
							Quantity oldQuantity =  usageLink.getQuantity();
							if(logger.isDebugEnabled())logger.debug("oldQuantity = "+oldQuantity.getAmount()+" "+oldQuantity.getUnit());
							if(!oldQuantity.equals(quantity))usageLink.setQuantity(quantity);
						}


						// Claiming a link tags it with appTag and keeps it from being treated as
						// obsolete in this build.
						BuildHelper.markAsBuilt(usageLink,appTag);
						BuildHelper.service.markAsNeeded(usageLink);
        		    	if(logger.isTraceEnabled()) logger.trace("Leaving subsumeNonBuiltLink with link = "+usageLink);

						return usageLink;
					}

				}

        	}

			// with multiple non-bulk usage links the quantity can't be mapped to a given usage link
			if(!isMultipleNonBulkUL){
				// find part usage link matching quantity and units
				usageLinks.reset();
				// Fallback: the first usage link whose unit equals the requested unit is claimed,
				// whatever its occurrences or amount.
				while(usageLinks.hasMoreElements()) {
					WTPartUsageLink  usageLink= (WTPartUsageLink) usageLinks.nextElement();
					if (newUnit.equals(usageLink.getQuantity().getUnit())){
						if (resetQuantity) {
							Quantity oldQuantity = usageLink.getQuantity();
							if (logger.isDebugEnabled())
								logger.debug("oldQuantity = " + oldQuantity.getAmount() + " " + oldQuantity.getUnit());
							if (!oldQuantity.equals(quantity))
								usageLink.setQuantity(quantity);
						}
						BuildHelper.markAsBuilt(usageLink, appTag);
						BuildHelper.service.markAsNeeded(usageLink);
						if(logger.isTraceEnabled())
							logger.trace("Leaving subsumeNonBuiltLink with link = " + usageLink);
						return usageLink;
					}
				}
			}

		}

		// Returning null here also skips the non-buildable links, so the caller must create a new
		// link.
		if(isMultipleNonBulkUL){
			//we can't map quantity to a given usage link.
			return null;
		}

        if(nonBuildableLinks.size()>0)
        {
    	    // code to deal with non buildable (external to PDM process) links
        	WTKeyedHashMap nonBuildableLink2Occs = new WTKeyedHashMap();
        	nonBuildableLinks.reset();

        	PartUsesOccurrence occ = null;

        	while(nonBuildableLinks.hasMoreElements())
        	{
        		WTPartUsageLink  link= (WTPartUsageLink)nonBuildableLinks.nextElement();
        		WTCollection nonBuildablePartUsesOccurrences = BuildHelper.service.getNonBuildableOccurrences(link);
				nonBuildableLink2Occs.put(link,nonBuildablePartUsesOccurrences);

        	}

        	// find model item matching quantity
        	for(Iterator it4=list.iterator(); it4.hasNext(); ){
        		Object objLink = it4.next();
	        	Iterator it3 = nonBuildableLink2Occs.wtKeySet().persistableIterator();
	    		occ = null;

	        	while(it3.hasNext())
				{
					WTPartUsageLink  usageLink= (WTPartUsageLink)it3.next();
					WTCollection setOfOccurrences = (WTCollection)nonBuildableLink2Occs.get(usageLink);
					if(objLink instanceof EPMMemberLink){
						occ = EPMBuildServiceUtility.findMatchingOccurrence((EPMMemberLink)objLink,setOfOccurrences);
					}else if(objLink instanceof ModelItemLink){
						occ = EPMBuildServiceUtility.findMatchingOccurrence((ModelItemLink)objLink,setOfOccurrences);
					}
					if(logger.isDebugEnabled())logger.debug("link = "+objLink+" Occ = "+occ);
					// Non-buildable links matched by occurrence keep their existing quantity;
					// resetQuantity is not applied in this pass.
					if(occ != null && occ.getQuantity().getUnit().equals(newUnit)) {
            		    BuildHelper.markAsBuilt(usageLink, appTag);
            		    BuildHelper.service.markAsNeeded(usageLink);
     		    	    if(logger.isTraceEnabled()) logger.trace("Leaving subsumeNonBuiltLink with link = "+usageLink);

            		    return usageLink;

					}

				}
        	}

        	// find part usage link matching quantity and units
        	nonBuildableLinks.reset();
        	while(nonBuildableLinks.hasMoreElements()) {
        	  	WTPartUsageLink  usageLink= (WTPartUsageLink)nonBuildableLinks.nextElement();
        		QueryResult candidateOccurrences = BuildHelper.service.getCandidateOccurrences(usageLink);
    	    	WTCollection nonBuildablePartUsesOccurrences = BuildHelper.service.getNonBuildableOccurrences(usageLink);
    	    	if(logger.isDebugEnabled())logger.debug("link = "+usageLink+" candidateOccurrences = "+(new WTHashSet(candidateOccurrences))+" nonBuildablePartUsesOccurrences = "+nonBuildablePartUsesOccurrences+" Link Quantity = "+usageLink.getQuantity().getAmount()+" "+usageLink.getQuantity().getUnit());

    		    // A non-buildable link is claimed only if it has no candidate and no non-buildable
    		    // occurrences and its quantity equals the requested quantity exactly, amount and
    		    // unit both.
    		    if(candidateOccurrences.size()==0 && nonBuildablePartUsesOccurrences.size()==0 && usageLink.getQuantity().equals(quantity))
    		    {
    		    	//we found a non build link that is not being used by the build process.
            		BuildHelper.markAsBuilt(usageLink,appTag);
            		BuildHelper.service.markAsNeeded(usageLink);
     		    	if(logger.isTraceEnabled()) logger.trace("Leaving subsumeNonBuiltLink with link = "+usageLink);

            		return usageLink;
    		    }

        	}

        }
        if(logger.isTraceEnabled()) logger.trace("Leaving subsumeNonBuiltLink with link = "+rtnLink);

		// Reached when no pass matched, or when both result sets are empty.
		return null;

	}

    /**
	 * CALLBACK

	 * @param link The WTPartUsageLink to be updated
	 * @param allBuiltQuantity The flag to determine if all occurrences are to be built.
	  */

   	public boolean updateQuantity(WTPartUsageLink link, boolean allBuiltQuantity) throws WTException
   	{

        if(logger.isTraceEnabled()) logger.trace("Entering updateQuantity with link = "+link+" allBuiltQuantity = "+allBuiltQuantity);
   		boolean isLinkModified = false;

   		// decide if the built quantity changed from prior build or
   		// non-PDM occurrences got rebuilt.
   	    double newBuiltOccurrences = BuildHelper.service.getBuiltQuantity(link);
   	   	double oldNonBuiltOccurrences = BuildHelper.service.getNonBuildableQuantity(link);
		Quantity oldQuantityOnLink = link.getQuantity();
		if(logger.isDebugEnabled()) logger.debug(" newBuiltOccurrences = "+newBuiltOccurrences+" oldNonBuiltOccurrences = "+oldNonBuiltOccurrences+" oldQuantityOnLink = "+oldQuantityOnLink.getAmount()+" "+oldQuantityOnLink.getUnit());

        // Rewrite when all occurrences are built and fewer are built than the link amount, or when
        // the link amount is below built plus non-buildable. For example, link 5, built 3,
        // non-buildable 1 with allBuiltQuantity true gives 3 < 5, so the amount becomes 4. With
        // allBuiltQuantity false, 5 < 4 is false and the link is left at 5. Link 2, built 3,
        // non-buildable 1 gives 2 < 4, so it becomes 4.
        if((allBuiltQuantity && newBuiltOccurrences < oldQuantityOnLink.getAmount())||(oldQuantityOnLink.getAmount() < (newBuiltOccurrences + oldNonBuiltOccurrences)))
        {
	    	// The amount is written only when it differs, but the method still reports true. For
	    	// example, link 4, built 3, non-buildable 1 with allBuiltQuantity true returns true
	    	// without changing the amount.
	    	if(oldQuantityOnLink.getAmount() != (newBuiltOccurrences + oldNonBuiltOccurrences))
		    {
		    	// This mutates the Quantity object held by the link in place; the unit is kept.
		    	// The new amount is built plus non-buildable.
		    	link.getQuantity().setAmount(newBuiltOccurrences + oldNonBuiltOccurrences);
		    }

            isLinkModified = true;

        }
     	if(logger.isTraceEnabled()) logger.trace("Leaving updateQuantity with linkModified = "+isLinkModified);

    	return isLinkModified;

	}


	/**
	 * Called to create a new PartUsesOccurrence if one could not be subsumed.
	 *
	 * @param buildLink the link that is built by the build activity
	 * @param sourceOccurrence the occurrence from the EPMStructure where the replica is copied from.
	 * @param applicationTag contains the information about how the new occurrence was created.
	 * @return a refernece to the new occurrence created or null.
	 */

    public PartUsesOccurrence createNewOccurrence(WTPartUsageLink buildLink,
										EPMUsesOccurrence sourceOccurrence,
										String applicationTag) throws WTException
    {
	    if(logger.isTraceEnabled()) logger.trace("Entering createNewOccurrence with link = "+buildLink+" sourceOccurrence = "+sourceOccurrence+"applicationTag = "+applicationTag);


		try
		{
           PartUsesOccurrence builtOccurrence = null;
		   EPMMemberLink link = (EPMMemberLink) sourceOccurrence.getLink();
		   // The lookup key is the application tag plus the member link's unique id. Reuse happens
		   // only if a built occurrence with that reference already exists on buildLink. The
		   // source occurrence's link must be an EPMMemberLink.
		   BuildReference buildRef = BuildReference.newBuildReference(applicationTag,""+link.getUniqueLinkID());
		   builtOccurrence = (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(buildLink, buildRef);
		   if(logger.isDebugEnabled())logger.debug("builtOccurrence = "+builtOccurrence);
		   // A new occurrence defaults to 1 EA, and its context is the link's parent (role A).
		   if(builtOccurrence==null){
		   	   builtOccurrence = PartUsesOccurrence.newPartUsesOccurrence(buildLink);
		   	   builtOccurrence.setQuantity(Quantity.newQuantity(1, QuantityUnit.EA));
		   	   builtOccurrence.setContextReference((ObjectReference)buildLink.getRoleAObjectRef());
		   }
           // Returns null and saves nothing when the configuration rules refuse the occurrence.
           // The object has still been marked as needed.
           BuildHelper.markAsBuilt(builtOccurrence,BuildHelper.makeBuildReference(applicationTag,sourceOccurrence));
	 	   builtOccurrence.setName(sourceOccurrence.getName());
	       builtOccurrence.setBuildStatus(BuildStatus.BUILT);
	       BuildHelper.service.markAsNeeded(builtOccurrence);
	       if(WTPartBuildHelper.service.canCreateOccurrence(builtOccurrence))
	       {
               WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(builtOccurrence);
	    	   BuildHelper.service.saveUsesOccurrenceAndData(builtOccurrence,parameters);
	    	   if(logger.isTraceEnabled()) logger.trace("Leaving createNewOccurrence with builtOccurrence = "+builtOccurrence);
	    	   return builtOccurrence;
	       }

   		   if(logger.isTraceEnabled()) logger.trace("Leaving createNewOccurrence with null");

           return null;
		}
		catch(WTPropertyVetoException e)
		{
			throw new WTException(e);
		}

    }
	
    
 	public PartUsesOccurrence createNewOccurrence(WTPartUsageLink buildLink,
										EPMMemberLink ml,
										String applicationTag)throws WTException
    {
	    if(logger.isTraceEnabled()) logger.trace("Entering createNewOccurrence with link = "+buildLink+" memberLink = "+ml+"applicationTag = "+applicationTag);

		try
		{
		   PartUsesOccurrence builtOccurrence = PartUsesOccurrence.newPartUsesOccurrence(buildLink);
		   builtOccurrence.setName(EPMBuildServiceUtility.getReferenceDesignatorName(ml));
		   builtOccurrence.setContextReference((ObjectReference)buildLink.getRoleAObjectRef());
		   // The quantity is copied into a new Quantity instead of sharing the member link's
		   // instance.
		   builtOccurrence.setQuantity(Quantity.newQuantity(ml.getQuantity().getAmount(), ml.getQuantity().getUnit()));

			 // The component id and transform are set only when the member link supplies them.
			 if (ml.getIdentifier() != null) {
						builtOccurrence.setComponentID(ml.getIdentifier());
			}

           // The build reference is made from the application tag plus the member link's unique
           // id; the updating and subsuming paths use the same key.
           BuildHelper.markAsBuilt(builtOccurrence,BuildReference.newBuildReference(applicationTag,""+ml.getUniqueLinkID()));
           builtOccurrence.setBuildStatus(BuildStatus.BUILT);
	       BuildHelper.service.markAsNeeded(builtOccurrence);


	 	   if(ml.getTransform()!=null){
					builtOccurrence.setTransform(ml.getTransform().toMatrix4d());
	       }

			// check if occurrence is allowed by configuration rules
			if(WTPartBuildHelper.service.canCreateOccurrence(builtOccurrence))
	       {
		       WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(builtOccurrence);
	    	   BuildHelper.service.saveUsesOccurrenceAndData(builtOccurrence,parameters);
	    	   if(logger.isTraceEnabled()) logger.trace("Leaving createNewOccurrence with builtOccurrence = "+builtOccurrence);
	    	   return builtOccurrence;
	       }

    	   if(logger.isTraceEnabled()) logger.trace("Leaving createNewOccurrence with null");

           return null;
		}
		catch(WTPropertyVetoException e)
		{
	  		throw new WTException(e);
		}

    }



    public PartUsesOccurrence createNewOccurrence(WTPartUsageLink buildLink,
			ModelItemLink mil,
			String applicationTag)throws WTException
	{
		if(logger.isTraceEnabled()) logger.trace("Entering createNewOccurrence with link = "+buildLink+" modelItemLink = "+mil+"applicationTag = "+applicationTag);

        try
        {
          PartUsesOccurrence builtOccurrence = PartUsesOccurrence.newPartUsesOccurrence(buildLink);
          builtOccurrence.setName(EPMBuildServiceUtility.getReferenceDesignatorName(mil));
          builtOccurrence.setContextReference((ObjectReference)buildLink.getRoleAObjectRef());
         builtOccurrence.setQuantity(Quantity.newQuantity(mil.getQuantity().getAmount(), mil.getQuantity().getUnit()));
          // Model item links use their unique id in the build reference and carry no component id.
          BuildHelper.markAsBuilt(builtOccurrence,BuildReference.newBuildReference(applicationTag,""+mil.getUniqueId()));
          builtOccurrence.setBuildStatus(BuildStatus.BUILT);

			if (mil.getOrientation() != null) {
					builtOccurrence.setTransform(mil.getOrientation().toMatrix4d());
			}
			
			BuildHelper.service.markAsNeeded(builtOccurrence);

			// check if occurrence is allowed by configuration rules
			if(WTPartBuildHelper.service.canCreateOccurrence(builtOccurrence))
	       {
		       WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(builtOccurrence);
	    	   BuildHelper.service.saveUsesOccurrenceAndData(builtOccurrence,parameters);
	    	   if(logger.isTraceEnabled()) logger.trace("Leaving createNewOccurrence with builtOccurrence = "+builtOccurrence);
	    	   return builtOccurrence;
	       }

    	   if(logger.isTraceEnabled()) logger.trace("Leaving createNewOccurrence with null");

           return null;
		}
		catch(WTPropertyVetoException e)
		{
	  		throw new WTException(e);
		}

    }


	public PartUsesOccurrence updateBuiltOccurrence(PartUsesOccurrence builtOccurrence, EPMUsesOccurrence sourceOccurrence)throws WTException
    {

		if(logger.isTraceEnabled()) logger.trace("Entering updateBuiltOccurrence with builtOccurrence = "+builtOccurrence+" sourceOccurrence = "+sourceOccurrence);

    	String curName = builtOccurrence.getName();
    	String newName = sourceOccurrence.getName();

	    // Names are compared null-safely. The occurrence is saved only when the name actually
	    // changed; otherwise it is only marked as needed.
	    if((curName==null && newName==null)||(curName!=null && newName!=null && curName.equals(newName))){
		       BuildHelper.service.markAsNeeded(builtOccurrence);
   	    }
		else{
			try
			{
 			    builtOccurrence.setName(newName);
		        BuildHelper.service.markAsNeeded(builtOccurrence);
		        WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(builtOccurrence);
	    	    BuildHelper.service.saveUsesOccurrenceAndData(builtOccurrence,parameters);
	    	}
	    	catch(WTPropertyVetoException e)
	    	{
	    		throw new WTException(e);
	    	}
   	  	}
 		if(logger.isTraceEnabled()) logger.trace("Leaving updateBuiltOccurrence with builtOccurrence = "+builtOccurrence);

    	return builtOccurrence;
    }

    public PartUsesOccurrence updateBuiltOccurrence(PartUsesOccurrence builtOccurrence, EPMMemberLink ml)throws WTException
    {
		if(logger.isTraceEnabled()) logger.trace("Entering updateBuiltOccurrence with builtOccurrence = "+builtOccurrence+" memberLink = "+ml);

		try
		{
 			// A null reference designator keeps the current name. A null identifier or transform
 			// clears the component id or transform. The occurrence is always saved.
 			String referenceDesignator = EPMBuildServiceUtility.getReferenceDesignatorName(ml);
		    if (referenceDesignator != null) {
					if(logger.isTraceEnabled()) logger.trace("reference designator not null. resetting occurrence name to "+referenceDesignator);
		 			builtOccurrence.setName(referenceDesignator);
   			}
   			if (ml.getIdentifier() == null) {
						builtOccurrence.setComponentID(null);
   		    }
		    else {
						builtOccurrence.setComponentID(ml.getIdentifier());
   		    }

   		    builtOccurrence.setBuildStatus(BuildStatus.BUILT);
   		    BuildHelper.service.markAsNeeded(builtOccurrence);
	        builtOccurrence.setQuantity(Quantity.newQuantity(ml.getQuantity().getAmount(), ml.getQuantity().getUnit()));
   		    if (ml.getTransform() == null) {
						builtOccurrence.clearTransform();
   			}
   			else {
						builtOccurrence.setTransform(ml.getTransform().toMatrix4d());
   			}
   			 WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(builtOccurrence);
	    	   BuildHelper.service.saveUsesOccurrenceAndData(builtOccurrence,parameters);
	    	if(logger.isTraceEnabled()) logger.trace("Leaving updateBuiltOccurrence with builtOccurrence = "+builtOccurrence);

	    }
	    catch(WTPropertyVetoException e)
	    {
	    	throw new WTException(e);
	    }

    	return builtOccurrence;
    }


    public PartUsesOccurrence updateBuiltOccurrence(PartUsesOccurrence builtOccurrence, ModelItemLink mil)throws WTException
   {
	    if(logger.isTraceEnabled()) logger.trace("Entering updateBuiltOccurrence with builtOccurrence = "+builtOccurrence+" modelItemLink = "+mil);

		try
		{
 			String referenceDesignator = EPMBuildServiceUtility.getReferenceDesignatorName(mil);
   	        if (referenceDesignator != null) {
			   if(logger.isTraceEnabled()) logger.trace("reference designator not null. resetting occurrence name to "+referenceDesignator);
			   builtOccurrence.setName(referenceDesignator);
   		    }
		    builtOccurrence.setQuantity(Quantity.newQuantity(mil.getQuantity().getAmount(), mil.getQuantity().getUnit()));
   		    builtOccurrence.setBuildStatus(BuildStatus.BUILT);
			BuildHelper.service.markAsNeeded(builtOccurrence);
   		    // A null orientation clears any earlier transform, so a stale placement does not
   		    // survive.
   		    if (mil.getOrientation() == null) {
						builtOccurrence.clearTransform();
   			}
   			else {
						builtOccurrence.setTransform(mil.getOrientation().toMatrix4d());
   			}
   			 WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(builtOccurrence);
	    	   BuildHelper.service.saveUsesOccurrenceAndData(builtOccurrence,parameters);
				if(logger.isTraceEnabled()) logger.trace("Leaving updateBuiltOccurrence with builtOccurrence = "+builtOccurrence);
	    }
	    catch(WTPropertyVetoException e)
	    {
	    		throw new WTException(e);
	    }

    	return builtOccurrence;
    }

    //*** for combining non built occurrences to a link due to poorly configured rules or multiple rules

    /**
    * Subsume external occurrences into a link. This is required
    * if the rule is not configured properly or if 2 built processes point
    * to the same parent/child part. Callback method.
    * @param nonBuiltOccurrences occurrences which are non-built.
    * @param ropSourceOccurrences occurrences in the EPMStructure.
    * @param applicationTag contains information about how the occurrence was created.
    * @return QueryResult of PartUsesOccurrence objects
    * @exception WTException
    */

    public QueryResult subsumeNonBuiltOccurrences(QueryResult nonBuiltOccurrences, QueryResult ropSourceOccurrences, String applicationTag)throws WTException
	{
		if(logger.isTraceEnabled()) logger.trace("Entering subsumeNonBuiltOccurrences with nonBuiltOccurrences = "+(new WTHashSet(nonBuiltOccurrences))+" sourceOccurrences = "+(new WTHashSet(ropSourceOccurrences))+" applicationTag = "+applicationTag);

		ObjectVector builtOccurrences = new ObjectVector();
		HashMap sourceOccurrences = new HashMap();
 		// Sources are keyed by occurrence name. With duplicate names only the last source is kept,
 		// and a null name is a valid key.
 		while(ropSourceOccurrences.hasMoreElements()){
			UsesOccurrence epmSource = (UsesOccurrence) ropSourceOccurrences.nextElement();
			sourceOccurrences.put(epmSource.getName(), epmSource);
		}
		if (logger.isDebugEnabled()) {logger.debug(" sources = "+sourceOccurrences);}
		ArrayList notSubsumed = new ArrayList();
		while(nonBuiltOccurrences.hasMoreElements())
		{
			PartUsesOccurrence nonBuiltOccurrence = (PartUsesOccurrence) nonBuiltOccurrences.nextElement();
			EPMUsesOccurrence epmSourceOccurrence = null;
			// A non-built occurrence with a null name never matches a source by name.
			if(nonBuiltOccurrence.getName() != null){
				epmSourceOccurrence = (EPMUsesOccurrence) sourceOccurrences.get(nonBuiltOccurrence.getName());
			}
			if(epmSourceOccurrence!=null)
			{
				PartUsesOccurrence newOcc = subsumeOccurrence(nonBuiltOccurrence,epmSourceOccurrence,applicationTag);
				if(newOcc!=null){
				builtOccurrences.addElement(newOcc);
				//remove the occurence to filter out subsequent subsume's using the same member link.
			    sourceOccurrences.remove(epmSourceOccurrence.getName());
				}
			}else{
				notSubsumed.add(nonBuiltOccurrence);
			}
		}
		if(logger.isDebugEnabled()) logger.debug(" notSubsumed = "+notSubsumed);
		if(logger.isDebugEnabled()) logger.debug(" sources = "+sourceOccurrences);
		// Exactly one unmatched occurrence and one unused source are paired even though their
		// names differ.
		if(notSubsumed.size()==1 && sourceOccurrences.size() == 1){
			EPMUsesOccurrence epmSourceOccurrence = (EPMUsesOccurrence)sourceOccurrences.values().iterator().next();
			PartUsesOccurrence newOcc = subsumeOccurrence((PartUsesOccurrence)notSubsumed.get(0),epmSourceOccurrence,applicationTag);
			if(newOcc!=null){
			builtOccurrences.addElement(newOcc);
			}
		}else{
			// Otherwise each unused source gets a new occurrence on the link of the first
			// non-built occurrence. This requires at least one non-built occurrence. Unmatched
			// non-built occurrences are left untouched in this branch.
			nonBuiltOccurrences.reset();
			WTPartUsageLink link = (WTPartUsageLink)((PartUsesOccurrence)nonBuiltOccurrences.nextElement()).getLink();
			Iterator srcIts = sourceOccurrences.values().iterator();
			while(srcIts.hasNext()){
				EPMUsesOccurrence newOcc = (EPMUsesOccurrence)srcIts.next();
				PartUsesOccurrence occ = createNewOccurrence(link,newOcc,applicationTag);
				if(occ!=null){
				 builtOccurrences.addElement(occ);
				}
			}
		}
	    if(logger.isTraceEnabled()) logger.trace("Leaving subsumeNonBuiltOccurrences with builtOccurrences = "+(new WTHashSet(builtOccurrences.getVector())));
		return new QueryResult(builtOccurrences);

	}

	/**
     * Subsumes existing occurrences into links for memberlinks
     * whose link may already exist
     */

	    public WTKeyedMap subsumeNonBuiltOccurrencesForMemberLinks(   WTCollection candidateOccurrences,
									   WTCollection nonBuildableOccurrences,
									   WTCollection membLinks,
									   WTValuedMap link2Rule,
									   WTPartUsageLink usageLink)throws WTException
   	{
		if(logger.isTraceEnabled()) logger.trace("Entering subsumeNonBuiltOccurrencesForMemberLinks with candidateOccurrences = "+candidateOccurrences+" nonBuiltOccurrences = "+nonBuildableOccurrences+" memberLinks = "+membLinks+" rulesForChild = "+link2Rule+" usageLink = "+usageLink);

		WTKeyedMap memberLink2SubsumedOccurrence = new WTKeyedHashMap();

		// The iterator removes each processed member link from membLinks, so the caller's
		// collection shrinks to the links still without an occurrence. Both occurrence collections
		// also lose every occurrence that is claimed.
		Iterator it = membLinks.persistableIterator(EPMMemberLink.class,true);
		while(it.hasNext()){
			EPMMemberLink ml = (EPMMemberLink)it.next();
			EPMBuildRule rule = (EPMBuildRule)link2Rule.getPersistable(ml);
			String applicationTag = getApplicationTag(rule);
			if(logger.isDebugEnabled()) logger.debug("procssing memberlink = "+ml+" applicationTag = "+applicationTag);
			//first try to find a matching occurrence to assign

			// assume we are looking for only as many occurrences as count built by this set of member links
       	    // we will either find it or not.

			PartUsesOccurrence po = EPMBuildServiceUtility.findMatchingOccurrence(ml,candidateOccurrences);
			if(po==null){
				po = EPMBuildServiceUtility.findMatchingOccurrence(ml,nonBuildableOccurrences);
			}

			if(logger.isDebugEnabled()) logger.debug("po = "+po);
			try
			{
			  if(po == null){
				  //attempt to find an empty occurrence (place holder)
			      Iterator candIt = candidateOccurrences.persistableIterator(PartUsesOccurrence.class,true);
				  while(candIt.hasNext()){
					PartUsesOccurrence cand = (PartUsesOccurrence)candIt.next();
					if(cand.getName()==null || "".equals(cand.getName().trim())){
						if (logger.isDebugEnabled()) logger.debug("assigning empty occurrence");
						po = cand;
						break;
					}
				  }//while
			     }//if
				 if (po != null) {

			        //if we found the best one we will reuse it.  Or a place holder

					// remember the original values in case the occurrence is not allowed
					Matrix4d originalMatrix = po.toMatrix4d();
			    	String originalName = po.getName();
					BuildReference originalBuildRef = po.getSourceIdentification();
					Quantity originalQuantity = po.getQuantity();
					BuildStatus originalBuildStatus = po.getBuildStatus();
					Integer originalComponentId = po.getComponentID();
					if (ml.getTransform() == null) {
							po.clearTransform();
					} else {
							po.setTransform(ml.getTransform().toMatrix4d());
					}
					String referenceDesignator = EPMBuildServiceUtility.getReferenceDesignatorName(ml);
					if (referenceDesignator != null) {
									if (logger.isTraceEnabled())
											logger.trace("reference designator not null. resetting occurrence name to " + referenceDesignator + " on subsumed occurrence");
									po.setName(referenceDesignator);
					}
					if (ml.getIdentifier() == null) {
							po.setComponentID(null);
					} else {
							po.setComponentID(ml.getIdentifier());
					}
			    	BuildHelper.markAsBuilt(po,BuildReference.newBuildReference(applicationTag,""+ml.getUniqueLinkID()));
					po.setQuantity(Quantity.newQuantity(ml.getQuantity().getAmount(), ml.getQuantity().getUnit()));
			        po.setBuildStatus(BuildStatus.BUILT);

   	 	 			BuildHelper.service.markAsNeeded(po);

 	 				// check if occurrence is allowed by configuration rules
					if (WTPartBuildHelper.service.canCreateOccurrence(po)) {
						candidateOccurrences.remove(po);
						nonBuildableOccurrences.remove(po);
						WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(po);
						BuildHelper.service.saveUsesOccurrenceAndData(po, parameters);
					} else {
						// not allowed: restore the original values
						po.setTransform(originalMatrix);
					    po.setName(originalName);
						po.setSourceIdentification(originalBuildRef);
						po.setQuantity(originalQuantity);
						po.setBuildStatus(originalBuildStatus);
						po.setComponentID(originalComponentId);
						po = null;
					}
				// The link is removed and mapped even when the occurrence was rejected. A null
				// value therefore means the link was handled but has no occurrence, and it is not
				// retried below.
				memberLink2SubsumedOccurrence.put(ml,po);
				it.remove();//remove the memberlink from incoming collection
				}//if
			}//try
		    catch(WTPropertyVetoException e)
		    {
			    throw new WTException(e);
		    }
		}//while()
				if(logger.isDebugEnabled())logger.debug("procssing memberLink2SubsumedOccurrence = "+memberLink2SubsumedOccurrence);

		try{
					// The remaining links are read after the removals above.
					WTCollection newMembLinks = membLinks.subCollection(EPMMemberLink.class,true);
					//Special case: one remaining candidate occurrence and one remaining member link
					if(candidateOccurrences.size()==1 && newMembLinks.size()==1)
					{
							if(logger.isDebugEnabled())logger.debug("subsumming the only remaining occurrence");
							EPMMemberLink ml = (EPMMemberLink)newMembLinks.persistableIterator().next();
							EPMBuildRule rule = (EPMBuildRule)link2Rule.getPersistable(ml);
							String applicationTag = getApplicationTag(rule);
							PartUsesOccurrence po = (PartUsesOccurrence)candidateOccurrences.persistableIterator().next();
							// remember the original values in case the occurrence is not allowed
							Matrix4d originalMatrix = po.toMatrix4d();
							String originalName = po.getName();
							BuildReference originalBuildRef = po.getSourceIdentification();
							Quantity originalQuantity = po.getQuantity();
							BuildStatus originalBuildStatus = po.getBuildStatus();
							Integer originalComponentId = po.getComponentID();
							if (ml.getTransform() == null) {
									po.clearTransform();
							} else {
									po.setTransform(ml.getTransform().toMatrix4d());
							}
							String referenceDesignator = EPMBuildServiceUtility.getReferenceDesignatorName(ml);
							if (referenceDesignator != null) {
									if (logger.isTraceEnabled())
											logger.trace("reference designator not null. resetting occurrence name to " + referenceDesignator + " on subsumed occurrence");
									po.setName(referenceDesignator);
							}
							if (ml.getIdentifier() == null) {
									po.setComponentID(null);
							} else {
									po.setComponentID(ml.getIdentifier());
							}
							BuildHelper.markAsBuilt(po, BuildReference.newBuildReference(applicationTag, "" + ml.getUniqueLinkID()));
							po.setQuantity(Quantity.newQuantity(ml.getQuantity().getAmount(), ml.getQuantity().getUnit()));
							po.setBuildStatus(BuildStatus.BUILT);

							BuildHelper.service.markAsNeeded(po);

							// check if occurrence is allowed by configuration rules
							if (WTPartBuildHelper.service.canCreateOccurrence(po)) {
									candidateOccurrences.remove(po);
									WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(po);
									BuildHelper.service.saveUsesOccurrenceAndData(po, parameters);
							} else {
									// not allowed: restore the original values
									po.setTransform(originalMatrix);
									po.setName(originalName);
								  po.setSourceIdentification(originalBuildRef);
									po.setQuantity(originalQuantity);
									po.setBuildStatus(originalBuildStatus);
									po.setComponentID(originalComponentId);
									po = null;
							}
							memberLink2SubsumedOccurrence.put(ml, po);
					}
					else // create new occurrences for the remaining member links.
					{
							// Every other case creates a fresh occurrence per remaining link. The
							// map value is null when the configuration rules refuse it.
							it = newMembLinks.persistableIterator(EPMMemberLink.class,true);
							while(it.hasNext()){
								EPMMemberLink ml = (EPMMemberLink)it.next();
								PartUsesOccurrence po = createNewOccurrence(usageLink,ml,getApplicationTag((EPMBuildRule)link2Rule.getPersistable(ml)));
								memberLink2SubsumedOccurrence.put(ml,po);
							}
					}
		}
		catch(WTPropertyVetoException e){
					throw new WTException(e);
		}

   		if(logger.isTraceEnabled()) logger.trace("Entering subsumeNonBuiltOccurrencesForMemberLinks with memberLink2SubsumedOccurrence = "+memberLink2SubsumedOccurrence);
   		return memberLink2SubsumedOccurrence;

   	}


    /**
     * Subsumes existing occurrences into links for model item links
     * whose link may already eixst
     */
   	 public WTKeyedMap subsumeNonBuiltOccurrencesForModelItemLinks(
								    WTCollection buildableOccurrences,
									WTCollection nonBuildableOccurrences,
									WTCollection modelItemLinks,
									WTValuedMap rulesForChild,
									WTPartUsageLink usageLink)throws WTException
   	{
		if(logger.isTraceEnabled()) logger.trace("Entering subsumeNonBuiltOccurrencesForModelItemLinks with candidateOccurrences = "+buildableOccurrences+" nonBuiltOccurrences = "+nonBuildableOccurrences+"  modelItemLinks = "+modelItemLinks+" rulesForChild = "+rulesForChild+" usageLink = "+usageLink);

   		WTKeyedMap modelItemLink2SubsumedOccurrence = new WTKeyedHashMap();

		// This mirrors the member-link variant: links and occurrence pools are mutated the same
		// way. Model item links have no component id, so none is snapshotted or restored.
		Iterator it = modelItemLinks.persistableIterator(ModelItemLink.class,true);
		while(it.hasNext()){
				ModelItemLink mil = (ModelItemLink)it.next();
				EPMBuildRule rule = (EPMBuildRule)rulesForChild.getPersistable(mil);
				String applicationTag = getApplicationTag(rule);

				if(logger.isDebugEnabled()) logger.debug("Processing modelItemLink = "+mil+" applicationTag = "+applicationTag);
				//find a matching occurrence to assign
				// assume we are looking for only as many occurrences as count built by this set of model item
       	    	// Links  we will either find it or not
				PartUsesOccurrence po = EPMBuildServiceUtility.findMatchingOccurrence(mil,buildableOccurrences);
				if(po==null){
					po = EPMBuildServiceUtility.findMatchingOccurrence(mil,nonBuildableOccurrences);
				}

				if(logger.isDebugEnabled()) logger.debug("po = "+po);
				try
				{
				  if(po==null){
					  //attempt to find an empty occurrence (place holder)
					  Iterator candIt = buildableOccurrences.persistableIterator(PartUsesOccurrence.class,true);
					  while(candIt.hasNext()){
						PartUsesOccurrence cand = (PartUsesOccurrence)candIt.next();
						if(cand.getName()==null || "".equals(cand.getName().trim())){
							if (logger.isDebugEnabled()) logger.debug("assigning empty occurrence");
							po = cand;
							break;
						}
					  }
				  }
				  if (po != null) {

						// remember the original values in case the occurrence is not allowed
						Matrix4d originalMatrix = po.toMatrix4d();
						String originalName = po.getName();
						BuildReference originalBuildRef = po.getSourceIdentification();
						Quantity originalQuantity = po.getQuantity();
						BuildStatus originalBuildStatus = po.getBuildStatus();
						if (mil.getOrientation() == null) {
								po.clearTransform();
						} else {
								po.setTransform(mil.getOrientation().toMatrix4d());
						}
						String referenceDesignator = EPMBuildServiceUtility.getReferenceDesignatorName(mil);
						if (referenceDesignator != null) {
								if (logger.isTraceEnabled())
										logger.trace("reference designator not null. resetting occurrence name to " + referenceDesignator + " on subsumed occurrence");
								po.setName(referenceDesignator);
						}
						// The build reference is made from the rule's application tag and the
						// model item link's unique id.
						BuildHelper.markAsBuilt(po, BuildReference.newBuildReference(applicationTag, "" + mil.getUniqueId()));
						po.setQuantity(Quantity.newQuantity(mil.getQuantity().getAmount(), mil.getQuantity().getUnit()));
						po.setBuildStatus(BuildStatus.BUILT);

						BuildHelper.service.markAsNeeded(po);

						// check if occurrence is allowed by configuration rules
						if (WTPartBuildHelper.service.canCreateOccurrence(po)) {
								buildableOccurrences.remove(po);
								nonBuildableOccurrences.remove(po);
								WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(po);
								BuildHelper.service.saveUsesOccurrenceAndData(po, parameters);
						} else {
								// not allowed: restore the original values
							    po.setTransform(originalMatrix);
								po.setName(originalName);
								po.setSourceIdentification(originalBuildRef);
								po.setQuantity(originalQuantity);
								po.setBuildStatus(originalBuildStatus);
								po = null;
						}
						modelItemLink2SubsumedOccurrence.put(mil, po);
						it.remove();
        			}
        		}
				catch(WTPropertyVetoException e)
				{
						throw new WTException(e);
				}
		}
		if(logger.isDebugEnabled())logger.debug("procssing modelItemLink2SubsumedOccurrence = "+modelItemLink2SubsumedOccurrence);

		try{
					WTCollection remainingModelItemLinks = modelItemLinks.subCollection(ModelItemLink.class,true);
					// Exactly one leftover buildable occurrence and one leftover link are paired
					// regardless of name.
					if(buildableOccurrences.size()==1 && remainingModelItemLinks.size()==1)
					{
							if(logger.isDebugEnabled())logger.debug("subsumming the only remaining occurrence");
							ModelItemLink mil = (ModelItemLink)remainingModelItemLinks.persistableIterator().next();
							EPMBuildRule rule = (EPMBuildRule)rulesForChild.getPersistable(mil);
							String applicationTag = getApplicationTag(rule);
							PartUsesOccurrence po = (PartUsesOccurrence)buildableOccurrences.persistableIterator().next();
							// remember the original values in case the occurrence is not allowed
							Matrix4d originalMatrix = po.toMatrix4d();
							String originalName = po.getName();
							BuildReference originalBuildRef = po.getSourceIdentification();
							Quantity originalQuantity = po.getQuantity();
							BuildStatus originalBuildStatus = po.getBuildStatus();
							if (mil.getOrientation() == null) {
									po.clearTransform();
							} else {
									po.setTransform(mil.getOrientation().toMatrix4d());
							}
							String referenceDesignator = EPMBuildServiceUtility.getReferenceDesignatorName(mil);
							if (referenceDesignator != null) {
									if (logger.isTraceEnabled())
											logger.trace("reference designator not null. resetting occurrence name to " + referenceDesignator + " on subsumed occurrence");
									po.setName(referenceDesignator);
							}
							BuildReference buildRef = BuildReference.newBuildReference(applicationTag,""+mil.getUniqueId());
							po.setQuantity(Quantity.newQuantity(mil.getQuantity().getAmount(), mil.getQuantity().getUnit()));
							BuildHelper.markAsBuilt(po,buildRef);
							po.setBuildStatus(BuildStatus.BUILT);
							BuildHelper.service.markAsNeeded(po);

							// check if occurrence is allowed by configuration rules
							if (WTPartBuildHelper.service.canCreateOccurrence(po)) {
									buildableOccurrences.remove(po);
									WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(po);
									BuildHelper.service.saveUsesOccurrenceAndData(po, parameters);
							} else {
									// not allowed: restore the original values
									po.setTransform(originalMatrix);
									po.setName(originalName);
									po.setSourceIdentification(originalBuildRef);
									po.setQuantity(originalQuantity);
									po.setBuildStatus(originalBuildStatus);
									po = null;
							}
							modelItemLink2SubsumedOccurrence.put(mil, po);
					} else {

						// Every other case creates new occurrences. Map values are null where
						// creation was refused.
						it = remainingModelItemLinks.persistableIterator(ModelItemLink.class,true);
						while(it.hasNext()){
							ModelItemLink mil = (ModelItemLink)it.next();
							PartUsesOccurrence po = createNewOccurrence(usageLink,mil,getApplicationTag((EPMBuildRule)rulesForChild.getPersistable(mil)));
							modelItemLink2SubsumedOccurrence.put(mil,po);
						}
					}
			}
		catch(WTPropertyVetoException e){
				throw new WTException(e);
		}

   		if(logger.isTraceEnabled()) logger.trace("Entering subsumeNonBuiltOccurrencesForModelItemLinks with modelItemLink2SubsumedOccurrence = "+modelItemLink2SubsumedOccurrence);
   		return modelItemLink2SubsumedOccurrence;
   	}



	
	
	
	
	//-----------------------------------------------------------------------------------------------------------------// 
	//***************** Some utility functions for building occurrences ***********************/
	//-----------------------------------------------------------------------------------------------------------------//
	
	private boolean readVersion957977401221134810L (ObjectInput stream, long formatStamp,
    		 boolean skipReadingLocals) throws IOException, ClassNotFoundException
    {
		return true;
	}
	
	/**
	 * Used to convert an existing occurrence that may have been rolled out
	 * of era to a PartUsesOccurrence representing the same and change its state
	 * to built.
	 *
	**/
	protected PartUsesOccurrence subsumeOccurrence(PartUsesOccurrence nonBuilt,EPMUsesOccurrence source,String applicationTag) throws WTException{
		if(logger.isTraceEnabled()) logger.trace("Entering subsumeOccurrence with nonBuilt = "+nonBuilt+" source = "+source+" applicationTag = "+applicationTag);
		try
		{
          PartUsesOccurrence builtOccurrence = nonBuilt;
          // The occurrence is forced to 1 EA and renamed after the source. If the configuration
          // rules refuse it, null is returned without saving, but the in-memory object keeps the
          // changed values.
          BuildHelper.markAsBuilt(builtOccurrence,BuildHelper.makeBuildReference(applicationTag,source));
          builtOccurrence.setQuantity(Quantity.newQuantity(1, QuantityUnit.EA));
          builtOccurrence.setName(source.getName());
          builtOccurrence.setBuildStatus(BuildStatus.BUILT);

          BuildHelper.service.markAsNeeded(builtOccurrence);
      	  if(WTPartBuildHelper.service.canCreateOccurrence(builtOccurrence))
	      {
		      WTCollection parameters = BuildHelper.service.getUsesOccurrenceData(builtOccurrence);
		      BuildHelper.service.saveUsesOccurrenceAndData(builtOccurrence,parameters);
    		   }
	      else
	       {
		      builtOccurrence = null;
		   }
   		if(logger.isTraceEnabled()) logger.trace("Leaving subsumeOccurrence with built = "+builtOccurrence);

		return  builtOccurrence;

		}
		catch(WTPropertyVetoException e)
		{
  			throw new WTException(e);
		}
	}
	
	/**
	 * Returns the application name used from the BuildRule.
	 *
	**/
	public String getApplicationTag(BuildRule rule) {
		// The rule must be an EPMBuildRule; any other BuildRule raises ClassCastException.
		EPMBuildRule epmBRule = (EPMBuildRule) rule;
		return epmBRule.getApplicationTag();
		}

}
