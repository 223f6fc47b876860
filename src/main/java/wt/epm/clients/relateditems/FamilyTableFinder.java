/*
 * Finds, for family members, one family table each, and for family tables, their members,
 * optionally limited to one project. findFamilyTables gets compatible tables per member group from
 * EPMFamilyTableHelper and picks one per group through selectFamilyTable, which prefers tables in
 * the project set and then the higher database id. findFamilyMembers navigates EPMContainedIn
 * links from the tables, adding a query that limits members to the project container or to objects
 * in the project's sandbox baselines. The project's family table set is loaded on the first
 * selection and then kept in the instance for every later call.
 */
package wt.epm.clients.relateditems;

import java.util.Collection;
import java.util.Iterator;

import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.familytable.CompatibleFamilyTables;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMFilters;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.query.ClassAttribute;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.sandbox.SandboxBaseline;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Handles the related items functionality related to family tables.
 */

class FamilyTableFinder
{
/**
 * Constructor.
 */
public FamilyTableFinder( FamilyTableOptions options )
	{
	// The finder keeps its own FamilyTableOptions object, so assigning new field values on the
	// caller's object afterwards does not change this finder.
	this.options = new FamilyTableOptions(options.projectRef, options.onlyInProject, options.excludeCheckedOut);
	// Null means "not loaded yet"; with no project, the loaded value is the empty set, not null,
	// so the query is not repeated.
	familyTablesInProject = null;	 // lazy init
	}

/**
 * Returns a map of family members to their selected family tables.  Family tables are searched in the project
 * specified in the caller options.
 *
 * @see FamilyTableOptions
 */
public WTValuedMap findFamilyTables( Collection objects ) throws WTException
	{
	// Non-members are dropped first; when none remain, the empty map returns without calling the
	// helper.
	Collection candidates = EPMFilters.ONLY_FAMILY_MEMBERS.filter(objects);
	if ( candidates.isEmpty() )
		return CollectionsHelper.EMPTY_VALUED_MAP;
	// getProject gives null when no project reference is set, and that null is passed to the
	// helper as is.
	WTKeyedMap compatibles = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(candidates, getProject());
	WTValuedMap results = new WTValuedHashMap(candidates.size());
	// Each CompatibleFamilyTables value groups members that share one candidate list, so selection
	// runs once per group and its result is mapped to every member reference of that group.
	for ( Iterator iter = compatibles.values().iterator(); iter.hasNext(); )
		{
		CompatibleFamilyTables next = (CompatibleFamilyTables)iter.next();
		// The selected table is null when every candidate was a skipped working copy, and members
		// are then mapped to null.
		EPMSepFamilyTable family = selectFamilyTable(next.getCompatibleFamilyTables(), options.excludeCheckedOut);
		Iterator members = next.getMembers().referenceIterator();
		while ( members.hasNext() )
			results.put((ObjectReference)members.next(), family);
		}
	return results;
	}

/**
 * Returns a map of family table references to their family members.  Family members are searched in
 * the project specified in the caller options.
 *
 * @see FamilyTableOptions
 */
public WTKeyedMap findFamilyMembers( WTCollection families ) throws WTException
	{
	if ( families.isEmpty() )
		return CollectionsHelper.EMPTY_MAP;
	// Converting a non-set input to a WTHashSet collapses duplicate tables before navigation.
	WTCollection source = (families instanceof WTSet) ? families : new WTHashSet(families);
	QuerySpec query = null;
	// Without a project reference, or when onlyInProject is false, query stays null and is passed
	// to navigate unchanged.
	if ( options.projectRef != null && options.onlyInProject )
		{
		query = new QuerySpec();
		int epmIndex = query.addClassList(EPMDocument.class, false);
		query.setAdvancedQueryEnabled(true);
		// The parentheses keep the two conditions as one OR, so a member matches if it lives in
		// the project container or is shared into it.
		query.appendOpenParen();
		query.appendWhere(new SearchCondition(EPMDocument.class, "containerReference.key.id", "=", ((ObjectIdentifier)options.projectRef.getKey()).getId()), new int[]{epmIndex});
		query.appendOr();
		// sharedToProject yields the ids of baseline members of the project's sandbox baselines,
		// letting members stored elsewhere but shared into the project match.
		query.appendWhere(new SearchCondition(new ClassAttribute(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id"), "IN", sharedToProject(options.projectRef)), new int[]{epmIndex});
		query.appendCloseParen();
		}
	WTKeyedMap familyMembers = new WTKeyedHashMap(source.size());
	// Results are keyed by family table, each with the objects on the other side of its "contains"
	// links.
	EPMSrvStructureHelper.service.navigate(source, EPMContainedIn.class, "contains", query, new NavigateCollectors.OtherSideObjects(familyMembers, false));
	return familyMembers;
	}

/**
 * Selection rule, traced: candidates A (id 10, not in project), B (id 5, in project), C (id 7, in
 * project) give A first, then B because it is in the project and A is not, then C because both are
 * in the project and 7 > 5; result C. A table outside the project never replaces one inside it.
 */
private EPMSepFamilyTable selectFamilyTable( WTCollection familyTables, boolean excludeWorkingCopies ) throws WTException
	{
	initFamilyTablesInProject();
	EPMSepFamilyTable selected = null;
	for ( Iterator iter = familyTables.persistableIterator(); iter.hasNext(); )
		{
		EPMSepFamilyTable next = (EPMSepFamilyTable)iter.next();
		// Skipped working copies never become the selection; if all are skipped, null returns.
		if ( excludeWorkingCopies && WorkInProgressHelper.isWorkingCopy(next) )
			continue;
		if ( selected == null )
			selected = next;
		else
			{
			if ( familyTablesInProject.contains(selected) )
				{
				if ( familyTablesInProject.contains(next) && isLater(next, selected) )
					selected = next;		// project
				}
			else if ( familyTablesInProject.contains(next) )
				selected = next;			// project
			else if ( isLater(next, selected) )
				selected = next;			// database id
			}
		}
	return selected;
	}

/**
 * Returns the role B objects of EPMContainedIn links whose role A is a latest-iteration
 * EPMDocument in the project container, with sandbox-hidden objects filtered out.
 */
private WTSet findFamilyTables( WTContainerRef projectRef ) throws WTException
	{
	// With no project the set is empty, so selectFamilyTable falls back to the database id rule
	// alone.
	if ( projectRef == null )
		return CollectionsHelper.EMPTY_SET;
	QuerySpec query = new QuerySpec();
	int epmIndex = query.addClassList(EPMDocument.class, false);
	query.appendWhere(new SearchCondition(EPMDocument.class, "containerReference.key.id", "=", ((ObjectIdentifier)projectRef.getKey()).getId()), new int[]{epmIndex});
	query.appendAnd();
	query.appendWhere(VersionControlHelper.getSearchCondition(EPMDocument.class, true), new int[]{epmIndex});
	SandboxHelper.addHiddenObjectFilter(query, EPMDocument.class, epmIndex, LogicalOperator.AND);
	int rdIndex = query.addClassList(EPMContainedIn.class, false);
	query.appendSelectAttribute("roleBObjectRef.key.classname", rdIndex, false);
	query.appendSelectAttribute("roleBObjectRef.key.id", rdIndex, false);
	query.appendAnd();
	query.appendWhere(new SearchCondition(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id", EPMContainedIn.class, "roleAObjectRef.key.id"), new int[]{epmIndex, rdIndex});
	return (WTSet)PersistenceHelper.manager.find(query, new WTHashSet());
	}

private SubSelectExpression sharedToProject( WTContainerRef projectRef ) throws WTException
	{
	try
		{
		QuerySpec query = new QuerySpec();
		// The subselect gets its own alias prefix, separate from the outer query it is embedded
		// in.
		query.getFromClause().setAliasPrefix("S");
		int sbIndex = query.addClassList(SandboxBaseline.class, false);
		int bmIndex = query.addClassList(BaselineMember.class, false);
		query.appendSelectAttribute("roleBObjectRef.key.id", bmIndex, false);
		// Only the BaselineMember link class itself is queried, not its subclasses.
		query.setDescendantsIncluded(false, bmIndex);
		query.appendWhere(new SearchCondition(SandboxBaseline.class, "containerReference.key.id", "=", ((ObjectIdentifier)projectRef.getKey()).getId()), new int[]{sbIndex});
		query.appendAnd();
		query.appendWhere(new SearchCondition(SandboxBaseline.class, "thePersistInfo.theObjectIdentifier.id", BaselineMember.class, "roleAObjectRef.key.id"), new int[]{sbIndex, bmIndex});
		return new SubSelectExpression(query);
		}
	catch ( WTPropertyVetoException e )
		{
		// Query setup vetoes are wrapped so callers only handle WTException.
		throw new WTException(e);
		}
	}

/**
 * A project exists here only while the config spec has an active sandbox; otherwise null.
 */
private WTContainerRef getProjectFromConfigSpec( EPMDocConfigSpec configSpec )
	{
	return configSpec.isSandboxActive() ? configSpec.getSandboxConfig().getSandboxContainer() : null;
	}

/**
 * A higher database id counts as later; ties return false, so the earlier-seen candidate stays
 * selected.
 */
private boolean isLater( Persistable object1, Persistable object2 )
	{
	return getDatabaseId(object1) > getDatabaseId(object2);
	}

private long getDatabaseId( Persistable persistable )
	{
	return PersistenceHelper.getObjectIdentifier(persistable).getId();
	}

private void initFamilyTablesInProject() throws WTException
	{
	if ( familyTablesInProject != null )
		return;
	familyTablesInProject = findFamilyTables(options.projectRef);
	}

private WTContainer getProject()
	{
	// Null project reference gives a null container rather than a lookup.
	return (WTContainer)(options.projectRef != null ? options.projectRef.getObject() : null);
	}

private FamilyTableOptions options;
/**
 * Lazily filled by initFamilyTablesInProject and shared by every selectFamilyTable call on this
 * instance.
 */
private WTSet familyTablesInProject;
}
