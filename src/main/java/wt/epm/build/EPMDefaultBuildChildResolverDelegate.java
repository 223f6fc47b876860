/*
 * Chooses which child part master a build should use for a CAD document reference under a parent
 * part. It does this by trying a fixed chain of tests and returning the first that yields exactly
 * one answer. Both getChildPart overloads run the same chain. First come the distinct masters of
 * the build rules' targets, then an explicit usage link, then the masters used by the parent's
 * usage links. After that comes occurrence matching against the reference link, then the usage
 * links that have built or candidate occurrences, and last a read-access filter over the build
 * targets. Any step that leaves more than one candidate hands over to the next, and null is
 * returned when no step settles on one master.
 */
package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.build.BuildHelper;
import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class EPMDefaultBuildChildResolverDelegate implements EPMBuildChildResolverDelegate, Externalizable {

    private static final String CLASSNAME = wt.epm.build.EPMDefaultBuildChildResolverDelegate.class.getName();
    static final long serialVersionUID = 1;
    /**
     * This is the only value written by writeExternal, and readExternal rejects any stream
     * carrying a different value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A mismatch throws InvalidClassException with both version numbers in the message, so an
        // incompatible stream fails on read.
        if(version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return;
    }

    @Override
    public WTPartMaster getChildPart(WTPart parent, EPMDocument parentDrawingDocument, EPMDocument childDrawingDocument, WTCollection buildRules,
    				EPMMemberLink doecLink, WTPartUsageLink duoclLink, WTCollection pulColl )   throws WTException
    {
    	WTHashSet accessiblePartCollection = null;
    	// Masters are collected rather than parts, so rules whose targets are different versions
    	// of one part count once. setOfParts keeps the parts themselves for the access check near
    	// the end.
    	WTHashSet buildPartCollection = new WTHashSet();
        WTHashSet setOfParts = new WTHashSet();
    	for (Iterator buildRulesI = buildRules.persistableIterator(); buildRulesI.hasNext();) {
            EPMBuildRule aBuildRule = (EPMBuildRule) buildRulesI.next();
            WTPart aBuildPart = (WTPart) aBuildRule.getBuildTarget();
            setOfParts.add(aBuildPart);
            WTPartMaster aMaster = (WTPartMaster) aBuildPart.getMaster();
            buildPartCollection.add(aMaster);
        }
    	
    	// Example: rules targeting A.1 and A.2, both of master A, give size 1 and return A without
    	// looking at any links. Targets of masters A and B, or an empty rule set, fall through.
    	if(buildPartCollection.size() == 1) {
    	return ((WTPartMaster) buildPartCollection.persistableIterator().next());
    	}
    	
    	else if(duoclLink != null)
    	{
    		// An explicit usage link takes priority over every later test, even when its used
    		// master is not a build target.
    		return (WTPartMaster) duoclLink.getUses(); 
    	}
    	
    	//Check to see if the parentDocument's associated childDocuments are also build children masters
		else
		{
			// The masters used by the parent's usage links count only if there is exactly one and
			// it is also a build target master. Example: two links both using B, with targets A
			// and B, give {B}, which is contained, so B is returned.
			WTHashSet partUsesColl = new WTHashSet();
    		for (Iterator itrDuox = pulColl.persistableIterator(); itrDuox.hasNext();) {
    			WTPartUsageLink parentDuox = (WTPartUsageLink) itrDuox.next();
    			partUsesColl.add(parentDuox.getUses());
    		}
    		if(partUsesColl.size() == 1 && buildPartCollection.containsAll(partUsesColl))
    		{
    			return (WTPartMaster)partUsesColl.persistableIterator().next();
    		}
    	}
    	
    	//can't tell which occurrence is built out of the buildHistory so use the doecLink to find which occurrence is built
    	for(Iterator itrDuox = pulColl.persistableIterator(); itrDuox.hasNext();)
    			{
    				WTPartUsageLink parentDuox = (WTPartUsageLink) itrDuox.next();
    				WTCollection alloccurrences = new WTHashSet();
    				// Built, candidate and non-buildable occurrences are pooled for each link. The
    				// first link whose pool holds an occurrence matching doecLink decides, so
    				// iteration order picks the winner when several match.
    				alloccurrences.addAll(BuildHelper.service.getBuiltOccurrences(parentDuox));
    				alloccurrences.addAll(BuildHelper.service.getCandidateOccurrences(parentDuox).getObjectVectorIfc().getVector());
    				alloccurrences.addAll(BuildHelper.service.getNonBuildableOccurrences(parentDuox));
    				if (EPMBuildServiceUtility.findMatchingOccurrence(doecLink, alloccurrences) != null){
			    		return (WTPartMaster) parentDuox.getUses();
			    	}
    			}
    	
    	//if only one usage link has built or candidate occurrences, use its child master
    	    	
    	WTHashSet buildPathRefdocsCollection = new WTHashSet();
    	// Unlike the previous loop, non-buildable occurrences are not counted here; a link
    	// qualifies only with built or candidate occurrences.
    	for(Iterator itrPartUsages = pulColl.persistableIterator(); itrPartUsages.hasNext();)
    	{
    		WTPartUsageLink pulParent = (WTPartUsageLink) itrPartUsages.next();
    		WTCollection refdocs = new WTHashSet();
    		refdocs.addAll(BuildHelper.service.getBuiltOccurrences(pulParent));
    		refdocs.addAll(BuildHelper.service.getCandidateOccurrences(pulParent).getObjectVectorIfc().getVector());
    		
    		if(!refdocs.isEmpty()){
    			buildPathRefdocsCollection.add((WTPartMaster) pulParent.getUses());
    		}
    	}
    	// Example: links to B carry occurrences and the link to C has none, giving {B}, so B is
    	// returned. Occurrences under both B and C stay ambiguous.
    	if(buildPathRefdocsCollection.size() == 1)
        {
    		return (WTPartMaster)buildPathRefdocsCollection.persistableIterator().next();
        }
    	
    	// The access fallback runs only when the parent has no usage links. With links present but
    	// no single answer, the method ends with null.
    	if(pulColl.isEmpty()){
    	// setAccessEnforced returns the previous mode, which the finally block restores, so the
    	// caller's enforcement setting survives even if filtering throws.
    	boolean flag = SessionServerHelper.manager.setAccessEnforced(true);
        try
        {
        	WTHashSet setOfRefdocs = new WTHashSet();
        	for(Iterator itr = setOfParts.persistableIterator(); itr.hasNext();)
        	{
        		WTPart part = (WTPart) itr.next();
        		setOfRefdocs.add(part);
        	}
        	
        		// Only build-target parts the session user can read survive. Their masters are
        		// then deduplicated, and a single remaining master is returned.
        		QueryResult accessiblePartLink = AccessControlHelper.manager.filterObjects(EPMHelper.toQueryResult(setOfRefdocs), AccessPermission.READ);
        		accessiblePartCollection = new WTHashSet();
        		 while(accessiblePartLink.hasMoreElements()) {
        			 WTPart pLink = (WTPart)accessiblePartLink.nextElement();
        			 WTPartMaster master = (WTPartMaster)pLink.getMaster();
        			 accessiblePartCollection.add(master);
        		 }
        		 if(accessiblePartCollection.size() == 1) {
        			 return (WTPartMaster) accessiblePartCollection.persistableIterator().next();
        		 }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(flag);
        } 
    	}
    	// Null tells the caller that no rule narrowed the choice to one master.
    	return null;
    }

	/**
	 * Same decision chain as the EPMDocument overload, for a model item child. Here the
	 * ModelItemLink is the reference that occurrences are matched against.
	 */
	@Override
	public WTPartMaster getChildPart(WTPart parent, EPMDocument parentDrawingDocument, ModelItemMaster childDrawingDocument,WTCollection buildRules, ModelItemLink doecLink, 
			WTPartUsageLink duoclLink, WTCollection pulColl) throws WTException {
		
		WTHashSet accessiblePartCollection = null;
		WTHashSet buildPartCollection = new WTHashSet();
        WTHashSet setOfParts = new WTHashSet();
    	
        //get list of build targets from epmBuildRules
        for(Iterator buildRulesI = buildRules.persistableIterator(); buildRulesI.hasNext();) {
        	EPMBuildRule aBuildRule = (EPMBuildRule)buildRulesI.next();
        	WTPart aBuildPart = (WTPart)aBuildRule.getBuildTarget();
        	//store Parts for access filtering
        	setOfParts.add(aBuildPart);
        	//also store masters for use comparison
        	WTPartMaster aMaster = (WTPartMaster)aBuildPart.getMaster();
        	buildPartCollection.add(aMaster);
        }
        
        //If there's only one master in the buildHistory collection, return it
        if(buildPartCollection.size() == 1)
        {
        	// Several build rules resolving to one master settle the choice before any link is
        	// examined.
        	return (WTPartMaster) buildPartCollection.persistableIterator().next();
        }
        
        //If a specific part usage link is given, return the master it uses
        if(duoclLink != null){
        	return (WTPartMaster)duoclLink.getUses();
        }
        //Check to see if the parentDocument's associated childDocuments are also build children masters
		else {
			WTHashSet partUsesColl = new WTHashSet();
    		for(Iterator itrDuox = pulColl.persistableIterator(); itrDuox.hasNext();){
    			WTPartUsageLink parentDuox = (WTPartUsageLink)itrDuox.next();
    			partUsesColl.add(parentDuox.getUses());
    		}
    		// Both conditions are needed: a single used master that is not a build target is not
    		// returned here.
    		if(partUsesColl.size() == 1 && buildPartCollection.containsAll(partUsesColl))
    		{
    			return (WTPartMaster)partUsesColl.persistableIterator().next();
    		}
    	}
		
		//Figure out if a child part of the parent is being built from the childReferenceDocument which means that any
		//part that uses the referenced document will likely have been built in terms of this source so use that;
		for(Iterator itrDuox = pulColl.persistableIterator(); itrDuox.hasNext();)
		{
			WTPartUsageLink parentDuox = (WTPartUsageLink)itrDuox.next();
			WTCollection alloccurrences = new WTHashSet();
    		alloccurrences.addAll(BuildHelper.service.getBuiltOccurrences(parentDuox));
    		alloccurrences.addAll(BuildHelper.service.getCandidateOccurrences(parentDuox).getObjectVectorIfc().getVector());
    		alloccurrences.addAll(BuildHelper.service.getNonBuildableOccurrences(parentDuox));
    		// The first usage link whose built, candidate or non-buildable occurrences match the
    		// model item link wins, whatever later links hold.
    		if (EPMBuildServiceUtility.findMatchingOccurrence(doecLink, alloccurrences) != null){
    			return (WTPartMaster) parentDuox.getUses();
    		}
		}
    	
    	//if only one of the parent part's usage links has built or candidate occurrences, return its child master
        WTHashSet buildPathRefdocsCollection = new WTHashSet();
    	for(Iterator itrPartUsages = pulColl.persistableIterator(); itrPartUsages.hasNext();)
    	{
    		WTPartUsageLink pulParent = (WTPartUsageLink)itrPartUsages.next();
    		WTCollection refdocs = new WTHashSet();
    		refdocs.addAll(BuildHelper.service.getBuiltOccurrences(pulParent));
    		// Non-buildable occurrences are left out, so only links with built or candidate
    		// occurrences count toward a unique master.
    		refdocs.addAll(BuildHelper.service.getCandidateOccurrences(pulParent).getObjectVectorIfc().getVector());
    		
    		if(!refdocs.isEmpty()){
    			buildPathRefdocsCollection.add((WTPartMaster) pulParent.getUses());
    		}
    	}
    	if(buildPathRefdocsCollection.size() == 1)
        {
    		return (WTPartMaster)buildPathRefdocsCollection.persistableIterator().next();
        }

        //enforce access so that only build targets readable by the session user are considered
        if(pulColl.isEmpty()){
        // The previous enforcement mode is captured here and put back in finally, whether or not a
        // master is returned.
        boolean flag = SessionServerHelper.manager.setAccessEnforced(true);
        try
        {
        	WTHashSet setOfRefdocs = new WTHashSet();
        	for(Iterator itr = setOfParts.persistableIterator(); itr.hasNext();)
        	{
        		WTPart part = (WTPart) itr.next();
        		setOfRefdocs.add(part);
        	}
        	
        		// Read filtering can drop targets the user cannot see. Example: targets of masters
        		// A and B with only A readable leave {A}, which is returned.
        		QueryResult accessiblePartLink = AccessControlHelper.manager.filterObjects(EPMHelper.toQueryResult(setOfRefdocs), AccessPermission.READ);
        		accessiblePartCollection = new WTHashSet();
        		 while(accessiblePartLink.hasMoreElements()) {
        			 WTPart pLink = (WTPart)accessiblePartLink.nextElement();
        			 WTPartMaster master = (WTPartMaster)pLink.getMaster();
        			 accessiblePartCollection.add(master);
        		 }
        		 if(accessiblePartCollection.size() == 1) {
        			 return (WTPartMaster) accessiblePartCollection.persistableIterator().next();
        		 }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(flag);
        }
        }
		// Reached when every step left zero or several candidate masters.
		return null;
	}
}
