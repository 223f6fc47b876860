package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.query.Query;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.fc.BinaryLink;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.sandbox.SandboxHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.Mastered;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class NavigatorUtils
{
	/**
	 * Obtains class object for the Master that tracks the given iterated.
	 *
	 * @see #getMasterClass(Class)
	 * @param iterated
	 * @return class object or null if none.
	 * @exception WTException
	 */
	public static Class<? extends Mastered> getMasterClass( final Iterated iterated ) throws WTException
	{
		return (Class<? extends Mastered>) getMasterClass( iterated.getClass() );
	}

	/**
	 * Obtains class object for the Master that tracks objects of the given class.
	 *
	 * @param c the type of iterated.
	 * @return class object or null if none.
	 * @exception WTException
	 */
	public static Class<? extends Persistable> getMasterClass( final Class<?> c ) throws WTException
	{
		// Any other class gets null rather than a master class.
		if( Iterated.class.isAssignableFrom( c ) || ModelItem.class.isAssignableFrom( c ) )
		{
			return WTIntrospector.getClassInfo( c ).getOtherSideRole("master").getValidClass();
		}
		return null;
	}

	/**
	 * Checks whether the class of the master is assignable from the specified member.
	 *
	 * @param c
	 * @param iteratedClass
	 * @return true if it is, false otherwise.
	 * @exception WTException
	 * @see Class#isAssignableFrom(Class)
	 */
	public static boolean isMasterOf( final Class<?> c, final Class<?> iteratedClass ) throws WTException
	{
		Class<? extends Persistable> masterClass = getMasterClass( iteratedClass );
		// True when c is the master class or a supertype of it, and false when iteratedClass has
		// no master.
		return masterClass != null ? c.isAssignableFrom( masterClass ) : false;
	}

	/**
	 * Gets one of the role classes of the given BinaryLink class.
	 *
	 * @param c the link class.
	 * @param flag true for roleA, false for roleB
	 * @return class for the role.
	 * @exception WTException
	 */
	public static Class<? extends Persistable> getRoleClass( final Class<? extends BinaryLink> c, boolean flag ) throws WTException
	{
		LinkInfo logiclass = WTIntrospector.getLinkInfo( c );
		return flag ? logiclass.getRoleA().getValidClass() : logiclass.getRoleB().getValidClass();
	}

	/**
	 * Gets the classes of the Object's that may track a given Master.
	 *
	 * @param type
	 * @return set of classes.
	 * @exception WTException
	 * @see wt.vc.Iterated
	 * @see wt.vc.Mastered
	 */
	public static Set<Class<? extends Persistable>> getIterationClasses( Class<?> type ) throws WTException
	{
		Set<Class<? extends Persistable>> iterationClasses = new HashSet<Class<? extends Persistable>>();
		ClassInfo masterLogicalClassInfo = WTIntrospector.getClassInfo( type );
		Class<? extends Persistable> iterationClass = masterLogicalClassInfo.getOtherSideRole("iteration").getValidClass();
		ClassInfo iterationLogicalClassInfo = WTIntrospector.getClassInfo( iterationClass );
		if( iterationLogicalClassInfo.isPersistable() && iterationLogicalClassInfo.isConcrete() )
		{
			iterationClasses.add( iterationClass );
		}
		for( ClassInfo desc : iterationLogicalClassInfo.getDescendentInfos() )
		{
			// Only descendants whose master role is exactly type are taken, so a descendant
			// tracked by a subclass of type is left out. Abstract or non-persistable classes are
			// never added.
			if( type.equals( desc.getOtherSideRole("master").getValidClass() ) && desc.isPersistable() && desc.isConcrete() )
			{
				iterationClasses.add( desc.getBusinessClass() );
			}
		}
		return iterationClasses;
	}

	/**
	 * Has descendants?
	 *
	 * @param c
	 * @return true if has, false otherwise.
	 * @exception WTException
	 */
	public static boolean hasSubClasses( Class<? extends Persistable> c ) throws WTException
	{
		// Only descendants are checked, not c itself, so an abstract class with one concrete
		// descendant gives true.
		for( ClassInfo desc : WTIntrospector.getClassInfo( c ).getDescendentInfos() )
		{
			if( desc.isConcrete() )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Obtains the concrete descendent classes of a given type.
	 *
	 * @param type
	 * @return set of classes.
	 * @exception WTException
	 */
	public static Set<Class<? extends Persistable>> getSubClasses( Class<? extends Persistable> type ) throws WTException
	{
		Set<Class<? extends Persistable>> subClasses = new HashSet<Class<? extends Persistable>>();
		// Unlike hasSubClasses, the type itself is included when it is concrete.
		if( WTIntrospector.getClassInfo( type ).isConcrete() )
		{
			subClasses.add( type );
		}

		for( ClassInfo desc : WTIntrospector.getClassInfo( type ).getDescendentInfos() )
		{
			if( desc.isConcrete() )
			{
				subClasses.add( desc.getBusinessClass() );
			}
		}
		return subClasses;
	}

	/**
	 * Checks whether there are ESRs within the given collection.
	 *
	 * @param ec
	 * @return true if there are, false otherwise.
	 * @exception WTException
	 */
	public static boolean containsESRs( WTCollection ec ) throws WTException
	{
		EPMDocSubType esrSubType = EPMDocSubType.toEPMDocSubType( "EXTERNALSIMPREP" );
		// Returns on the first ESR found, and an empty collection gives false.
		for( Iterator ecIt = ec.persistableIterator( EPMDocument.class, true ); ecIt.hasNext(); )
		{
			EPMDocument document = (EPMDocument) ecIt.next();
			if( esrSubType.equals( document.getDocSubType() ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Filters out and returns a set of ESREPMDocuments in a given WTCollection.
	 *
	 * @param ec
	 * @return WTSet
	 * @exception WTException
	 */
	public static WTSet extractESRs( WTCollection ec ) throws WTException
	{
		EPMDocSubType esrSubType = EPMDocSubType.toEPMDocSubType( "EXTERNALSIMPREP" );
		WTSet set = new WTHashSet();
		for( Iterator ecIt = ec.persistableIterator( EPMDocument.class, true ); ecIt.hasNext(); )
		{
			EPMDocument document = (EPMDocument) ecIt.next();
			if( esrSubType.equals( document.getDocSubType() ) )
			{
				set.add( document );
			}
		}
		return set;
	}

	/**
	 * Filters and returns a set of ESREPMDocuments in a given WTCollection whose new format is AlternateRepContainerLink
	 * linked.
	 *
	 * @param ec
	 * @return WTSet
	 * @exception WTException
	 */
	public static WTSet extractNewFormatESRs( WTCollection ec ) throws WTException
	{
		WTSet set = NavigatorUtils.extractESRs( ec );
		// Returning early skips the query entirely when no ESR is present, so the IN list is never
		// bound to an empty set.
		if( set.isEmpty() )
		{
			return new WTHashSet();
		}
		Query query = new Query( "SELECT link.aid FROM wt.epm.alternaterep.AlternateRepContainerLink link WHERE link.aid IN (:esrs)" );
		query.setParam( "esrs", set );
		Set<Long> ids = new HashSet<Long>();
		for( Number n : query.<Number>executeList( "link.aid" ) )
		{
			// The ids are normalized to Long because getDatabaseId returns Long, and Long.equals
			// is false against other Number types with the same value. Without this, an id
			// returned as another numeric type would never match.
			ids.add( new Long( n.longValue() ) );
		}
		WTSet newFormatSet = new WTHashSet();
		for( Iterator it = set.persistableIterator(); it.hasNext(); )
		{
			EPMDocument esr = (EPMDocument) it.next();
			if( ids.contains( NavigatorUtils.getDatabaseId( esr ) ) )
			{
				newFormatSet.add( esr );
			}
		}
		return newFormatSet;
	}

	private static Long getDatabaseId( Persistable o )
	{
		return PersistenceHelper.getObjectIdentifier( o ).getId();
	}

	//------------------------------------------------------------
	// Navigator filtering methods
	//------------------------------------------------------------

	/**
	 * Filter a list of Query rows by Master.  The client is responsible for indicating the
	 * column for Iterateds.
	 *
	 * @params list    A list of Query result rows.
	 *         idx     The Iterated column.
	 * @return List   The query rows with Iterateds (idx) with unique Master values
	 *                and the latest iteration.
	 * @exception WTException
	 * @see   #extractObjects
	 * @see   Iteration#selectLatest
	 */
	public static List<Object[]> filterByMaster( List<Object[]> list, int idx ) throws WTException
	{
		if( list.isEmpty() )
		{
			return new ArrayList<Object[]>();
		}

		// Entries at idx that are not Iterated never enter the index, so they never reach latest
		// and their rows are left out of the result.
		List<Iterated> iterateds = filterObjects( extractObjects( list, idx ), Iterated.class );

		Map<Object, Set<Iterated>> indx = new HashMap<Object, Set<Iterated>>();

		for( Iterated iterated : iterateds )
		{
			// Grouping keys on the master reference object itself, relying on its equals and
			// hashCode.
			Set<Iterated> s = indx.get( iterated.getMasterReference() );
			if( null == s )
			{
				s = new HashSet<Iterated>();
				indx.put( iterated.getMasterReference(), s );
			}
			s.add( iterated );
		}

		Set<Iterated> latest = new HashSet<Iterated>();

		for( Set<Iterated> s : indx.values() )
		{
			latest.add( Iteration.selectLatest( s ) );
		}

		List<Object[]> rc = new ArrayList<Object[]>();
		// The input row order is kept. If the chosen Iterated appears in several rows, all of
		// those rows are returned.
		for( Object[] row : list )
		{
			if( latest.contains( row[idx] ) )
			{
				rc.add( row );
			}
		}

		return rc;
	}

	/**
	 * Filter a list of Query rows by Version.  The client is responsible for indicating the
	 * column for Iterateds.
	 *
	 * @param list A list of Query result rows.
	 * @param idx  The Iterated column.
	 * @return List The query rows with Iterateds (idx) with unique Master
	 *              and Version values, and the latest iteration.
	 * @throws WTException
	 * @see #extractObjects
	 * @see Version#sort
	 * @see Iteration#selectLatest
	 */
	public static List<Object[]> filterByVersion( List<Object[]> list, int idx ) throws WTException
	{
		if( list.isEmpty() )
		{
			return new ArrayList<Object[]>();
		}
		// Unlike the master filter, entries are not filtered by type here, so every value at idx
		// must be an Iterated.
		List iterateds = extractObjects( list, idx );
		// Each distinct Version keeps only its latest iteration, so different versions or views of
		// one master all survive.
		Map<Version, Set<Iterated>> indx = Version.sort( iterateds );
		Set<Iterated> latest = new HashSet<Iterated>();

		for( Set<Iterated> s : indx.values() )
		{
			latest.add( Iteration.selectLatest( s ) );
		}

		List<Object[]> rc = new ArrayList<Object[]>();
		for( Object[] row : list )
		{
			if( latest.contains( row[idx] ) )
			{
				rc.add( row );
			}
		}

		return rc;
	}

	/**
	 * Get all iterations of the given set that are contained in a project container
	 * and are neither abandoned nor terminal.
	 *
	 * @param iterations
	 * @return iterations that satisfy the previous condition.
	 * @exception WTException
	 */
	private static List<Iterated> getProjectIterations( Collection<Iterated> iterations ) throws WTException
	{
		List<Iterated> array = new ArrayList<Iterated>( iterations.size() );
		for( Iterated iteration : iterations )
		{
			// The cast requires every Iterated passed in to be WTContained.
			if( EPMContainerHelper.inProject( (WTContained) iteration ) && !SandboxHelper.isObjectTerminal( iteration ) && !SandboxHelper.isObjectAbandoned( iteration ) )
			{
				array.add( iteration );
			}
		}
		return array;
	}

	/**
	 * Filter the list of iteratds by master, first taking only those of them that in fact belong to the Project Container.
	 *
	 * @param list
	 * @param iteratedIndex representation index for the Iterated object in wt.query.QueryResult
	 * @return List
	 * @exception WTException
	 */
	public static List<Object[]> removeSharedObjects( List<Object[]> list, int iteratedIndex ) throws WTException
	{
		if( list.isEmpty() )
		{
			return new ArrayList<Object[]>();
		}

		List iterateds = filterObjects( extractObjects( list, iteratedIndex ), Iterated.class );

		Map<Object, Set<Iterated>> indx = new HashMap<Object, Set<Iterated>>();

		for( Iterator iteratedsIt = iterateds.iterator(); iteratedsIt.hasNext(); )
		{
			final Iterated iterated = (Iterated) iteratedsIt.next();
			Set<Iterated> s = indx.get( iterated.getMasterReference() );
			if( null == s )
			{
				s = new HashSet<Iterated>();
				indx.put( iterated.getMasterReference(), s );
			}
			s.add( iterated );
		}

		Set<Iterated> projectIteratedSet = new HashSet<Iterated>();

		for( Iterator sIt = indx.values().iterator(); sIt.hasNext(); )
		{
			final Set<Iterated> s = (Set<Iterated>) sIt.next();
			List<Iterated> projectIterations = getProjectIterations( s );
			// Per master, only live project iterations (neither terminal nor abandoned) are kept.
			// When a master has none, all of its iterations are kept, so no master is dropped
			// entirely.
			projectIteratedSet.addAll( projectIterations.size() == 0 ? s : projectIterations );
		}

		List<Object[]> rc = new ArrayList<Object[]>();
		for( Iterator rowsIt = list.iterator(); rowsIt.hasNext(); )
		{
			Object[] row = (Object[]) rowsIt.next();
			if( projectIteratedSet.contains( row[iteratedIndex] ) )
			{
				rc.add( row );
			}
		}

		return rc;
	}

	/**
	 * Filters a list of Query rows to exclude Iterateds whose Master is already
	 * represented in another list of Iterateds.
	 *
	 * @param w The Iterateds to filter.
	 * @param necessary The Iterateds whose Masters should be excluded.
	 * @param idx The index of the Iterateds in the Query rows.
	 * @return List The rows of w less those whose Masters are represented in necessary.
	 * @throws WTException
	 * @see #extractObjects
	 */
	public static List<Object[]> filterByMaster( List<Object[]> w, List<Object[]> necessary, int idx ) throws WTException
	{
		if( w.isEmpty() )
		{
			return new ArrayList<Object[]>();
		}

		// Rows of w whose master key is found in the index built from necessary are dropped, and
		// the row order of w is kept.
		Set<?> unnecessaryMasterIndx = EPMHelper.indexByMaster( extractObjects( necessary, idx ) ).keySet();

		List<Object[]> rc = new ArrayList<Object[]>();
		for( Object[] row : w )
		{
			Iterated iterated = (Iterated) row[idx];
			if( !unnecessaryMasterIndx.contains( iterated.getMasterReference().getKey() ) )
			{
				rc.add( row );
			}
		}

		return rc;
	}

	/**
	 * Filters a list of Query rows to exclude Iterateds whose version/view have
	 * been used by another list of Iterateds.
	 *
	 * @param w The Iterateds to filter.
	 * @param necessary The Iterateds whose version/views should be excluded.
	 * @param idx The index of the Iterateds in the Query rows.
	 * @return List The rows of w less those whose version/views are represented in necessary.
	 * @throws WTException
	 * @see #extractObjects
	 */
	public static List<Object[]> filterByVersion( List<Object[]> w, List<Object[]> necessary, int idx ) throws WTException
	{
		if( w.isEmpty() )
		{
			return new ArrayList<Object[]>();
		}

		Set<Version> unnecessaryVersionIndx = Version.sort( extractObjects( necessary, idx ) ).keySet();

		// Now we are going to filter out other, *necessary* versions.
		Map<Version, Set<Iterated>> otherVersionIndx = Version.sort( extractObjects( w, idx ) );
		Set<Iterated> otherVersions = new HashSet<Iterated>();

		for( Map.Entry<Version, Set<Iterated>> entry : otherVersionIndx.entrySet() )
		{
			// A row of w survives only when its whole Version key is absent from necessary. Any
			// iteration of a Version present in necessary is dropped.
			if( !unnecessaryVersionIndx.contains( entry.getKey() ) )
			{
				otherVersions.addAll( entry.getValue() );
			}
		}

		List<Object[]> rc = new ArrayList<Object[]>();
		for( Object[] row : w )
		{
			Iterated iterated = (Iterated) row[idx];
			if( otherVersions.contains( iterated ) )
			{
				rc.add( row );
			}
		}

		return rc;
	}

	/**
	 * Extracts Object(s) from a list of Query rows.
	 *
	 * @param list The list.
	 * @param idx The index in the rows for the Objects.
	 * @return List of Objects.
	 * @see Query#executeList
	 */
	private static <T> List<T> extractObjects( List<Object[]> list, int idx )
	{
		return EPMHelper.extractObjects( list, idx );
	}

	/**
	 * Filters Objects from a Collection.
	 *
	 * @param collection The Objects to filter.
	 * @param c The type needed.
	 * @return List of Objects of the needed type.
	 * @see EPMHelper#filterObjects
	 */
	private static <T> List<T> filterObjects( Collection<?> collection, Class<T> c )
	{
		return EPMHelper.filterObjects( collection, c );
	}

	// Helper classes...
	private static class View
	{
		/**
		 * Object identifier of a View.
		 * @see ViewHelper#getView
		 */
		ObjectIdentifier viewId = null;

		/**
		 * The View sort id.
		 */
		private int sortId = -1;

		/**
		 * One of the Enum type variations for a ViewManageable.
		 */
		private EnumeratedType variations1;

		/**
		 * Another optional Enum type variation for an ViewManageable.
		 */
		private EnumeratedType variations2;


		/**
		 * Creates a View help for the given ViewManageable.
		 *
		 * @param viewManageable
		 * @see ViewHelper#getView
		 * @see ViewManageable#getVariation1
		 * @see ViewManageable#getVariation2
		 * @see wt.vc.views.View#getSortId
		 */
		public View( ViewManageable viewManageable )
		{
			wt.vc.views.View view = ViewHelper.getView( viewManageable );
			viewId = PersistenceHelper.getObjectIdentifier( view );
			// Without a view, sortId stays at -1.
			if( view != null )
			{
				sortId = view.getSortId();
			}
			variations1 = viewManageable.getVariation1();
			variations2 = viewManageable.getVariation2();
		}

		/**
		 * Compares two EnumeratedTye objects.
		 *
		 * @param name1
		 * @param name2
		 * @return true if both are null or equal, false otherwise.
		 * @see EnumeratedType#compareTo
		 */
		private static boolean equals( EnumeratedType name1, EnumeratedType name2 )
		{
			// Both are null?
			if( null == name1 && null == name2 )
			{
				return true;
			}

			// Is one null or not.
			if( null == name1 || null == name2 )
			{
				return false;
			}

			return 0 == name1.compareTo( name2 );
		}

		/**
		 * Checks if one EnumeratedType is greater than other using its compareTo() method.
		 *
		 * @param name1
		 * @param name2
		 * @return true if it is, false otherwise.
		 * @see EnumeratedType#compareTo
		 */
		private static boolean greaterThan( EnumeratedType name1, EnumeratedType name2 )
		{
			// Either is null?
			if( null == name1 || null == name2 )
			{
				// Here at least one side is null. The non-null side is greater, and two nulls give
				// false.
				return null != name1;
			}

			return 0 < name1.compareTo( name2 );
		}

		/**
		 * Are two View objects equal.
		 *
		 * @param other
		 * @return true if they are, false otherwise.
		 */
		private boolean equals( View other )
		{
			if( null == other )
			{
				return false;
			}
			// The view id is not compared, so two views with the same sort id and variations count
			// as equal.
			return sortId == other.sortId &&
							equals( variations1, other.variations1 ) &&
							equals( variations2, other.variations2 );
		}

		/**
		 * Checks if one View object is greater than the other, taking into account
		 * their equality, the compareTo() of their variations and sort id.
		 *
		 * @param other
		 * @return true if it is, false otherwise.
		 */
		public boolean greaterThan( View other )
		{
			if( null == other )
			{
				return true;
			}

			if( equals( other ) )
			{
				return false;
			}

			// The order is sort id first, then variation1, then variation2. A null variation ranks
			// below any non-null one, so (sortId 2, v1=null) is below (sortId 2, v1=X).
			if( sortId == other.sortId )
			{
				if( equals( variations1, other.variations1 ) )
				{
					return greaterThan( variations2, other.variations2 );
				}
				return greaterThan( variations1, other.variations1 );
			}
			else
			{
				return sortId > other.sortId;
			}
		}

		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append( "(" + viewId + ", " + sortId );
			if( variations1 != null )
			{
				buffer.append( ", v1=" + variations1 );
			}
			if( variations2 != null )
			{
				buffer.append( ", v2=" + variations2 );
			}
			buffer.append( ")" );
			return buffer.toString();
		}

	}

	private static class Version
	{
		/**
		 * Master identifier.
		 */
		private ObjectIdentifier masterID;

		/**
		 * Iterated's version identifier.
		 */
		private VersionIdentifier versionID;

		/**
		 * One Off version identifier, if any.
		 */
		private OneOffVersionIdentifier oneOffVersionID;

		/**
		 * Optional View information.
		 */
		private View view = null;

		public Version( Iterated iterated )
		{
			// The cast relies on the master reference key being an ObjectIdentifier.
			masterID = (ObjectIdentifier) iterated.getMasterReference().getKey();
			versionID = getVersionID( iterated );
			oneOffVersionID = getOneOffVersionID( iterated );
			if( iterated instanceof ViewManageable )
			{
				view = new View( (ViewManageable) iterated );
			}
		}

		public boolean isOneOff()
		{
			return oneOffVersionID != null;
		}

		public boolean hasView()
		{
			return view != null;
		}

		public boolean sameView( Version other )
		{
			// Does neither have views?
			if( !hasView() && !other.hasView() )
			{
				return true;
			}

			// Mismatch between having or view, or one view not matching other?
			if( hasView() )
			{
				// When only the other side has a view, this falls through to false. When only this
				// side has one, View.equals(null) also gives false.
				return view.equals( other.view );
			}

			return false;
		}

		public boolean greaterThan( Version other ) throws WTException
		{
			// Separate Masters?
			if( !masterID.equals( other.masterID ) )
			{
				// Versions of different masters are never ordered against each other, so neither
				// is later than the other.
				return false;
			}

			// Server only (no client generated) Identifiers...
			if( null == versionID && null == other.versionID )
			{
				return false;
			}
			// version series test
			if( versionID.getSeries().equals( other.versionID.getSeries() ) )
			{
				// same views ?
				if( sameView( other ) )
				{
					// the other is not a oneOff?
					if( !other.isOneOff() )
					{
						// Within the same series and view, a plain version is never beaten. A
						// plain version beats any one-off, and a one-off only beats another
						// one-off with a lower one-off series.
						return false;
					}
					return !isOneOff() || oneOffVersionID.getSeries().greaterThan( other.oneOffVersionID.getSeries() );
				}

				// this has the next view?
				if( hasView() )
				{
					// With the same series but different views, the view ordering decides, and
					// having a view ranks above having none.
					return view.greaterThan( other.view );
				}

				// the other has the next view?
				if( !hasView() && other.hasView() )
				{
					return false;
				}
			}

			// Only different series reach this line, and then the version series alone decides
			// without looking at the view.
			return versionID.getSeries().greaterThan( other.versionID.getSeries() );
		}

		/**
		 * @param obj
		 * @return true if equal.
		 * @override to insure object equality.
		 * @see java.lang.Object#equals(Object obj)
		 */
		public boolean equals( Object obj )
		{

			if( obj instanceof Version )
			{
				Version other = (Version) obj;

				if( masterID.equals( other.masterID ) )
				{
					// Both have null Version Identifiers (no null values)?

					if( null == versionID && null == other.versionID )
					{
						return true;
					}

					// Equality needs the same version value, then the same view, then matching
					// one-off state. A one-off and a plain version of the same value are not
					// equal, and two one-offs also need equal one-off values.
					if( versionID != null &&
							(versionID.getValue().equals( other.versionID.getValue() )) )
					{
						if( sameView( other ) )
						{
							// One or both are OneOffs?
							if( isOneOff() || other.isOneOff() )
							{
								// Both are OneOffs?
								if( isOneOff() && other.isOneOff() )
								{
									return oneOffVersionID.getValue().equals( other.oneOffVersionID.getValue() );
								}

								return false;
							}

							return true;
						}
					}
				}
			}

			return false;
		}

		/**
		 * @return int
		 * @override to make sure it stays in sync with equals().
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode()
		{
			// The view is left out of the hash, so Versions that differ only in view share a hash
			// and are told apart by equals. Example: a master hash of 10 and a version value hash
			// of 3 give 10*37+3 = 373.
			int rc = masterID.hashCode();

			if( versionID != null )
			{
				rc = rc * 37 + versionID.getValue().hashCode();
			}

			if( oneOffVersionID != null )
			{
				rc = rc * 37 + oneOffVersionID.getValue().hashCode();
			}

			return rc;
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			if( versionID != null )
			{

				sb.append( versionID.getValue() );

				if( oneOffVersionID != null )
				{
					sb.append( '-' ).append( oneOffVersionID.getValue() );
				}
			}
			else
			{
				if( oneOffVersionID != null )
				{
					// "??" marks a one-off that has no base version value.
					sb.append( "??" ).append( '-' ).append( oneOffVersionID.getValue() );
				}
				else
				{
					sb.append( "(Iterated)" );
				}
			}

			if( hasView() )
			{
				sb.append( view.toString() );
			}

			sb.append( ' ' ).append( EPMLogHelper.toString( masterID ) );

			return sb.toString();
		}

		/**
		 * Gets the Version Identifier of an Iterated object.
		 *
		 * @param iterated
		 * @return VersionIdentifier of the object.
		 */
		private static VersionIdentifier getVersionID( Iterated iterated )
		{
			VersionIdentifier id = null;
			if( iterated instanceof Versioned )
			{
				Versioned versionedObject = (Versioned) iterated;
				id = versionedObject.getVersionIdentifier();
				// An identifier whose value is null is reduced to null, so equals, hashCode,
				// greaterThan and toString all treat it as absent.
				id = null == id.getValue() ? null : id;
			}

			return id;
		}

		/**
		 * Gets the OneOffVersionIdentifier of an Iterated object.
		 *
		 * @param iterated
		 * @return OneOffVersionIdentifier.
		 */
		private static OneOffVersionIdentifier getOneOffVersionID( Iterated iterated )
		{
			OneOffVersionIdentifier id = null;
			if( iterated instanceof OneOffVersioned )
			{
				OneOffVersioned versionedObject = (OneOffVersioned) iterated;
				id = versionedObject.getOneOffVersionIdentifier();
				// Same reduction for the one-off identifier, which is what isOneOff relies on.
				id = null == id.getValue() ? null : id;
			}

			return id;
		}

		/**
		 * Sorts a Collection of Iterateds by their Version, Master.  This assumes
		 * the client brings the responsibility of extracting the Iterateds from
		 * the Query rows.
		 *
		 * @param c
		 * @return Map of Version -> Iterated objects.
		 * @see Version#Version(Iterated)
		 */
		public static Map<Version, Set<Iterated>> sort( Collection<Iterated> c )
		{
			Map<Version, Set<Iterated>> rc = new HashMap<Version, Set<Iterated>>();
			for( Iterated i : c )

			{
				// A fresh key is built for each Iterated. Grouping relies on Version.equals and
				// hashCode, so iterations of the same master, version value, one-off value and
				// view end up in one set.
				Version versionKey = new Version( i );

				Set<Iterated> s = rc.get( versionKey );
				if( null == s )

				{
					s = new HashSet<Iterated>();
					rc.put( versionKey, s );
				}

				s.add( i );
			}

			return rc;
		}
	}

	/**
	 * A helper class for comparing Iterated objects.
	 */
	private static class Iteration
	{
		/**
		 * The Iterated object associated with the Iteration.
		 */
		private Iterated object;

		public Iteration( Iterated object )
		{
			this.object = object;
		}

		/**
		 * @return true if Iterated is Workable, false otherwise.
		 */
		private boolean isWorkable()
		{
			return object instanceof Workable;
		}


		/**
		 * Get the IterationId associated with the object.
		 *
		 * @return IterationID
		 * @throws WTException
		 */
		private IterationIdentifier getIterationID() throws WTException
		{
			return VersionControlHelper.getIterationIdentifier( object );
		}

		/**
		 * 0 - Not workable
		 * 1 - Someone else's private WC.
		 * 2 - Someone else's reserved WC
		 * 3 - My private WC.
		 * 4 - Workable but not a WC
		 * 5 - My reserved WC
		 *
		 * @return WIP weight (see above).
		 * @throws WTException
		 */
		private int wipPriority() throws WTException
		{
			// A higher weight wins in isLaterIteration. The Ownable casts require every reserved
			// or private working copy met here to also be Ownable, otherwise a ClassCastException
			// is thrown.
			if( isWorkable() )
			{
				if( WorkInProgressHelper.isReservedWorkingCopy( (Workable) object ) )
				{
					if( OwnershipHelper.isOwnedBy( (Ownable) object, SessionHelper.manager.getPrincipal() ) )
					{
						return 5;  // My reserved WC
					}
					else
					{
						return 2; // Somebody else's reserved WC
					}
				}
				else if( WorkInProgressHelper.isPrivateWorkingCopy( (Workable) object ) )
				{
					if( OwnershipHelper.isOwnedBy( (Ownable) object, SessionHelper.manager.getPrincipal() ) )
					{
						return 3; // My private WC
					}
					else
					{
						return 1; // Someone else's private WC
					}
				}
				else
				{
					return 4; // Workable but not a working copy.
				}
			}
			else
			{
				return 0; // Not workable.
			}
		}

		/**
		 * Equal iff two Iterated object have the same ObjectId.
		 *
		 * @param obj
		 * @return true if equal.
		 * @override to ensure comparison works.
		 * @see java.lang.Object#equals(Object obj)
		 */
		public boolean equals( Object obj )
		{
			return obj instanceof Iteration ?
					object.equals( ((Iteration) obj).object ) : false;
		}

		/**
		 * @override to ensure consistency with equals().
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode()
		{
			return object.hashCode();
		}

		/**
		 * @param other
		 * @return <code>true</code> if other is before this iteration.
		 * @throws WTException
		 */
		public boolean isLaterIteration( Iteration other ) throws WTException
		{
			// An iteration is never later than itself; equality follows the wrapped Iterated's own
			// equals.
			if( equals( other ) )
			{
				return false;
			}

			Version thisVersion = new Version( object );
			Version otherVersion = new Version( other.object );

			// Iteration numbers are only compared within one Version, meaning the same master,
			// version value, one-off value and view. Across different Versions the version
			// ordering decides and iteration numbers are ignored.
			if( thisVersion.equals( otherVersion ) )
			{

				IterationIdentifier thisIt = getIterationID();
				IterationIdentifier otherIt = other.getIterationID();

				// Is the iteration value the same (but different object ids)?
				if( thisIt.getValue().equals( otherIt.getValue() ) )
				{
					return wipPriority() > other.wipPriority();
				}
				else
				{
					return thisIt.getSeries().greaterThan( otherIt.getSeries() );
				}
			}
			else
			{
				return thisVersion.greaterThan( otherVersion );
			}
		}

		/**
		 * Use this algorithm to select the latest iteration from a set
		 * containing the set of iterations coming from one source, and having
		 * the same Master and Version.
		 *
		 * @param c
		 * @return Iteration
		 * @throws WTException
		 * @see #isLaterIteration(Iteration)
		 */
		public static Iterated selectLatest( Set<? extends Iterated> c ) throws WTException
		{
			// The set must hold at least one element, because the first next() runs unchecked and
			// would throw on an empty set. The grouping maps built by the callers never store an
			// empty set. Only a strictly later candidate replaces the current pick, so among ties
			// the first one met in the set's iteration order wins.
			Iterator<? extends Iterated> it = c.iterator();
			Iteration latest = new Iteration( it.next() );
			while( it.hasNext() )
			{
				Iteration other = new Iteration( it.next() );
				if( other.isLaterIteration( latest ) )
				{
					latest = other;
				}
			}
			return latest.object;
		}
	}

	/**
	 * Adapter class so type of its Collection can be specified leaving no doubt that the correct type is used.
	 */
	private static class CollectorAdapter implements ResultCollector
	{
		private Collection<Object[]> rows;

		private CollectorAdapter( Collection<Object[]> collection )
		{
			// The caller's collection is stored without copying, and each row array is added as
			// given, so the caller sees every row as soon as it arrives.
			rows = collection;
		}

		public void addRow( final Object row[] ) throws WTException
		{
			rows.add( row );
		}

	}

	/**
	 * Instantiates a ResultCollector wrapper for a Collection.
	 *
	 * @param collection
	 * @return ResultCollector wrapper
	 */
	public static ResultCollector asCollector( final Collection<Object[]> collection )
	{
		return new CollectorAdapter( collection );
	}
}
