/*
 * Keeps lazily built, filter-based views of the references held by an AbstractWTCollection, plus a
 * lazily built set of the classes those references point to. A view is a ReferenceList. It is
 * built on first request by scanning the source collection's reference iterator. After that, the
 * map's add, remove, connect and clear push each change into every cached view and into the class
 * set. Each view holds two lists, chosen by the filter's state for a reference's class: state 0
 * goes into both, state 1 only into the subclass-including list, and any other state into neither.
 * The iterators hand out references, persistables, query keys or classes; their edits call back
 * into the map and then notify the source collection, and a shared modCount lets them detect
 * changes made elsewhere.
 */
package wt.fc.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTRuntimeException;

final class ReferenceMap {
    private final AbstractWTCollection sourceCollection;
    /**
     * Running count kept by add, remove and clear rather than by scanning the views; it also sets
     * the initial capacity of every new buffer list.
     */
    private int size;
    /**
     * Bumped by every add, remove and clear; iterators copy it when created and compare against it
     * to detect changes made outside them.
     */
    private int modCount;
    /**
     * Null until initClasses builds it; while null, add and remove skip all class bookkeeping.
     */
    volatile Set classes;
    /**
     * Keyed by Class for single-class lookups and by the Filter object otherwise; null until the
     * first getReferenceList call. New entries replace the whole map rather than changing it in
     * place.
     */
    volatile Map data;
    /**
     * Callback told about each reference an iterator hands out through nextReference.
     */
    static interface IteratorListener {
        void referenceReturned( WTReference ref );
    }
    ReferenceMap( AbstractWTCollection sourceCollection ) {
        this( sourceCollection, 0);
    }
    ReferenceMap( AbstractWTCollection sourceCollection, int size )
    {
        this.sourceCollection = sourceCollection;
        this.size = size;
    }
    /**
     * Returns the cached view for cls, or builds one by running every non-null reference of the
     * source collection through the class's filter. Building clones the current map, puts the new
     * entry into the clone and only then assigns the clone to the volatile field, so the map
     * object seen before the call is left unchanged. Once cached, a view is kept current by this
     * map's add and remove and is never rebuilt.
     */
    ReferenceList getReferenceList( Class cls )
    {
        ReferenceList list = null;
        // The first call creates an empty map and skips the lookup, since nothing can be cached
        // yet.
        if ( data == null ) {
            data = new HashMap();
        } else  {
            list = (ReferenceList)data.get( cls );
        }
        if ( list == null ) {
            list = new ReferenceList( FilterUtility.getFilter( cls ));
            for ( Iterator iter = sourceCollection.referenceIterator(); iter.hasNext(); ) {
                WTReference ref = (WTReference)iter.next();
                if ( ref == null ) {
                    continue;
                }
                list.add( ref, null );
            }
            Map temp = (HashMap)((HashMap)data).clone();
            synchronized ( new Object() ) {
                temp.put( cls, list );
            }
            synchronized ( new Object() ) {
                this.data = temp;
            }
        }
        return list;
    }
    /**
     * Single-class filters are redirected to the Class-keyed entry, so both forms share one view.
     * Other filters are keyed by the filter object itself, so lookups depend on its equals and
     * hashCode.
     */
    ReferenceList getReferenceList( FilterUtility.Filter filter )
    {
        if ( filter instanceof FilterUtility.SingleClassFilter ) {
            return getReferenceList( ((FilterUtility.SingleClassFilter)filter).filter );
        }
        ReferenceList list = null;
        if ( data == null ) {
            data = new HashMap();
        } else {
            list = (ReferenceList)data.get( filter );
        }
        if ( list == null ) {
            list = new ReferenceList( filter );
            for ( Iterator iter = sourceCollection.referenceIterator(); iter.hasNext(); ) {
                WTReference ref = (WTReference)iter.next();
                if ( ref == null ) {
                    continue;
                }
                list.add( ref, null );
            }
            Map temp = (HashMap)((HashMap)data).clone();
            synchronized ( new Object() ) {
                temp.put( filter, list );
            }
            synchronized ( new Object() ) {
                this.data = temp;
            }
        }
        return list;
    }
    /**
     * One filtered view. topLevelOnly holds references whose class the filter rates state 0, and
     * descendantsIncluded holds those rated 0 or 1, each in the order added. Each list stays null
     * until something is put in it or initBuffers runs.
     */
    final class ReferenceList {
        private List topLevelOnly = null;
        private List descendantsIncluded = null;
        private final FilterUtility.Filter filter;
        ReferenceList( FilterUtility.Filter filter ) {
            this.filter = filter;
        }
        /**
         * Returns the live buffer, or the immutable empty list while the buffer is unset; a caller
         * that must add through the result has to call initBuffers first.
         */
        List getReferences( boolean includeSubclasses )
        {
            List result = (includeSubclasses) ? descendantsIncluded : topLevelOnly;
            if ( result == null ) {
                result = Collections.EMPTY_LIST;
            }
            return result;
        }
        FilterUtility.Filter getFilter()
        {
            return filter;
        }
        /**
         * The switch falls through on purpose: state 0 adds to both lists, state 1 only to
         * descendantsIncluded, and any other state to neither. A list identical to furtherExcluded
         * is skipped, because the caller changes that list itself. Returns true if at least one
         * list took the reference. For example, a state 0 class with furtherExcluded equal to
         * topLevelOnly still returns true through descendantsIncluded.
         */
        boolean add( WTReference ref, List furtherExcluded )
        {
            if ( ref == null ) {
                return false;
            }
            boolean added = false;
            Class cls = ref.getReferencedClass();
            switch( filter.getState( cls )) {
                case 0:
                    if ( topLevelOnly == null ) {
                        topLevelOnly = createList();
                    }
                    if ( topLevelOnly != furtherExcluded ) {
                        topLevelOnly.add( ref );
                        added = true;
                    }
                case 1:
                    if ( descendantsIncluded == null ) {
                        descendantsIncluded = createList();
                    }
                    if ( descendantsIncluded != furtherExcluded ) {
                        descendantsIncluded.add( ref );
                        added = true;
                    }
                default: break;
            }
            return added;
        }
        /**
         * Replaces, by identity, each slot holding original with transform in the lists that the
         * class's state selects, falling through from state 0 to 1 as add does. A reference that
         * is equal to original but not the same object is left in place.
         */
        private void connect( WTReference original, WTReference transform )
        {
            Class cls = original.getReferencedClass();
            switch( filter.getState( cls )) {
                case 0: {
                    for ( ListIterator iter = topLevelOnly.listIterator(); iter.hasNext(); ) {
                        Object current = iter.next();
                        if ( current == original ) {
                            iter.set( transform );
                        }
                    }
                }
                case 1: {
                    for ( ListIterator iter = descendantsIncluded.listIterator(); iter.hasNext(); ) {
                        Object current = iter.next();
                        if ( current == original ) {
                            iter.set( transform );
                        }
                    }
                }
            }
        }
        /**
         * List.remove takes out only the first element equal to ref in each list. Lists that are
         * null, empty or identical to furtherExcluded are skipped, and the same fall-through as
         * add applies.
         */
        private void remove( WTReference ref, List furtherExcluded )
        {
            Class cls = ref.getReferencedClass();
            switch( filter.getState( cls )) {
                case 0:
                    if ( topLevelOnly != null && !topLevelOnly.isEmpty() &&
                         topLevelOnly != furtherExcluded ) {
                        topLevelOnly.remove( ref );
                    }
                case 1:
                    if ( descendantsIncluded != null && !descendantsIncluded.isEmpty() &&
                         descendantsIncluded != furtherExcluded ) {
                        descendantsIncluded.remove( ref );
                    }
                default: break;
            }
        }
        /**
         * Empties the buffers but keeps them, so the view stays cached and later adds refill it.
         */
        private void clear()
        {
            if ( descendantsIncluded != null ) {
                descendantsIncluded.clear();
            }
            if ( topLevelOnly != null ) {
                topLevelOnly.clear();
            }
        }
        /**
         * Makes both buffers real lists, so getReferences hands out the very object that the map
         * later compares against furtherExcluded. Without this, an empty view would return the
         * shared immutable empty list instead.
         */
        void initBuffers()
        {
            if ( descendantsIncluded == null ) {
                descendantsIncluded = createList();
            }
            if ( topLevelOnly == null ) {
                topLevelOnly = createList();
            }
        }
        /**
         * Capacity comes from the outer map's current reference count.
         */
        private List createList()
        {
            return new ArrayList( size );
        }
        /**
         * Uses the source collection's listener; the two-argument form lets callers pass their own
         * or null, which turns notification off.
         */
        Iterator persistableIterator( boolean includeSubclasses )
        throws WTException
        {
            return persistableIterator( includeSubclasses, sourceCollection.getIteratorListener() );
        }
        /**
         * The whole selected list goes to ReferenceUtility.inflate before iteration starts; next
         * then turns each reference into a persistable through ReferenceUtility.getPersistable.
         */
        Iterator persistableIterator( boolean includeSubclasses, IteratorListener listener )
        throws WTException
        {
            List list = getReferences( includeSubclasses );
            ReferenceUtility.inflate( sourceCollection, list );
            return new PersistableIterator( list, listener );
        }
        Iterator queryKeyIterator( boolean includeSubclasses )
        {
            return queryKeyIterator( includeSubclasses, sourceCollection.getIteratorListener() );
        }
        /**
         * Iterates the live buffer. A removal through the iterator goes back through the map,
         * which skips this buffer and reports the removal to the source collection.
         */
        Iterator queryKeyIterator( boolean includeSubclasses, IteratorListener listener )
        {
            List list = getReferences( includeSubclasses );
            return new QueryKeyIterator( list, listener );
        }
        Iterator referenceIterator( boolean includeSubclasses )
        {
            return referenceIterator( includeSubclasses, sourceCollection.getIteratorListener() );
        }
        Iterator referenceIterator( boolean includeSubclasses, IteratorListener listener )
        {
            List list = getReferences( includeSubclasses );
            return new ReferenceIterator( list, listener );
        }
        /**
         * Inflates the current list as persistableIterator does, but the returned list iterator
         * rereads the buffer from this view on each access instead of holding one list.
         */
        ListIterator persistableListIterator( int index, boolean includeSubclasses )
        throws WTException
        {
            List list = getReferences( includeSubclasses );
            ReferenceUtility.inflate( sourceCollection, list );
            return new PersistableListIterator( this, index, includeSubclasses );
        }
        ListIterator queryKeyListIterator( int index, boolean includeSubclasses )
        {
            return new QueryKeyListIterator( this, index, includeSubclasses );
        }
        ListIterator referenceListIterator( int index, boolean includeSubclasses )
        {
            return new ReferenceListIterator( this, index, includeSubclasses );
        }
        public String toString()
        {
            return "ReferenceList [filter=\"" + filter + "\" topLevelOnly=\"" + topLevelOnly + "\" descendantsIncluded=\"" + descendantsIncluded + "\"]";
        }
    }
    void add( WTReference ref )
    {
        add( ref, (List)null );
    }
    /**
     * Records ref in the class set, when that set exists, and in every cached view except the list
     * passed as furtherExcluded. Null is ignored without touching size or modCount. A non-null
     * reference always counts toward size, even when no view accepts it.
     */
    void add( WTReference ref, List furtherExcluded )
    {
        if ( ref == null ) {
            return;
        }
        Class cls = ref.getReferencedClass();
        if ( classes != null && !classes.contains( cls )) {
            classes.add( cls );
        }
        if ( data != null ) {
            for ( Iterator iter = data.values().iterator(); iter.hasNext(); ) {
                ReferenceList list = (ReferenceList)iter.next();
                list.add( ref, furtherExcluded );
            }
        }
        modCount++;
        size++;
    }
    /**
     * Swaps original for transform by identity in every cached view; size, modCount and the class
     * set stay as they are.
     */
    void connect( WTReference original, WTReference transform )
    {
        if ( data != null ) {
            for ( Iterator iter = data.values().iterator(); iter.hasNext(); ) {
                ReferenceList list = (ReferenceList)iter.next();
                list.connect( original, transform );
            }
        }
    }
    /**
     * Iterates every known class, building the class set first if needed.
     */
    Iterator classIterator()
    {
        return new ClassIterator();
    }
    /**
     * Yields only the classes that topLevel's filter accepts: state 0 always, state 1 only when
     * includeSubclasses is set.
     */
    Iterator classIterator( Class topLevel, boolean includeSubclasses )
    {
        return classIterator( FilterUtility.getFilter( topLevel ), includeSubclasses );
    }
    Iterator classIterator( FilterUtility.Filter filter, boolean includeSubclasses )
    {
        return new FilteredClassIterator( filter, includeSubclasses );
    }
    /**
     * Scans the source collection, skipping null references, into a local set and assigns it to
     * classes only once it is complete; does nothing if the set already exists.
     */
    private void initClasses()
    {
        if ( classes == null ) {
            Set temp = new HashSet();
            synchronized ( new Object() ) {
                for ( Iterator iter = sourceCollection.referenceIterator(); iter.hasNext(); ) {
                    WTReference ref = (WTReference)iter.next();
                    if ( ref == null ) {
                        continue;
                    }
                    temp.add( ref.getReferencedClass() );
                }
            }
            synchronized ( new Object() ) {
                classes = temp;
            }
        }
    }
    /**
     * Walks the live class set directly. next fails with ConcurrentModificationException once
     * modCount has moved, while hasNext does no such check.
     */
    private final class ClassIterator implements Iterator {
        final Iterator iter;
        int expectedModCount;
        Class last;
        ClassIterator()
        {
            initClasses();
            iter = classes.iterator();
            expectedModCount = modCount;
        }
        public boolean hasNext()
        {
            return iter.hasNext();
        }
        public Object next()
        {
            if ( expectedModCount != modCount ) {
                throw new ConcurrentModificationException();
            }
            if ( !iter.hasNext() ) {
                throw new NoSuchElementException();
            }
            last = (Class)iter.next();
            return last;
        }
        public void remove()
        {
            if ( expectedModCount != modCount ) {
                throw new ConcurrentModificationException();
            }
            if ( last == null ) {
                throw new IllegalStateException();
            }
            // Removes every top-level reference of the class through a ReferenceIterator over that
            // class's own view; each removal updates the other views and notifies the source
            // collection.
            ReferenceList list = getReferenceList( last );
            // Explicitly pass false for removing the class; the class is removed
            // through iter below, so removing it here would break this iteration.
            Iterator it = new ReferenceIterator( list.getReferences( false ), false );
            while( it.hasNext()) {
                it.next();
                it.remove();
            }
            // The class leaves the set through the set's own iterator, which keeps iter usable for
            // the rest of the walk.
            iter.remove();
            last = null;
            // Resynchronises, because each reference removal above bumped modCount.
            expectedModCount = modCount;
        }
    }
    /**
     * Iterates a snapshot array of the class set, so classes can leave the set during iteration.
     * cursor always rests on the next accepted class or on the end, and last is -1 whenever remove
     * is not allowed. A changed modCount shows up here as IllegalStateException, not
     * ConcurrentModificationException.
     */
    private class FilteredClassIterator implements Iterator {
        final FilterUtility.Filter filter;
        final boolean includeSubclasses;
        int expectedModCount;
        Class[] classArray;
        int cursor, last;
        FilteredClassIterator( FilterUtility.Filter filter, boolean includeSubclasses )
        {
            initClasses();
            this.filter = filter;
            this.includeSubclasses = includeSubclasses;
            expectedModCount = modCount;
            classArray = (Class[])classes.toArray( new Class[ classes.size() ] );
            last = -1;
            // Moves cursor onto the first accepted class so that hasNext is a plain bounds check.
            peek();
        }
        public boolean hasNext()
        {
            return cursor < classArray.length;
        }
        public Object next()
        {
            if ( cursor == classArray.length ) {
                throw new NoSuchElementException();
            }
            if ( expectedModCount != modCount ) {
                throw new IllegalStateException();
            }
            last = cursor++;
            peek();
            return classArray[ last ];
        }
        public void remove()
        {
            if ( last == -1 ) {
                throw new IllegalStateException();
            }
            if ( expectedModCount != modCount ) {
                throw new IllegalStateException();
            }
            // The class leaves the set first. Its references then go through a ReferenceIterator,
            // and each removal may also drop its own class once that class has no top-level
            // references left.
            classes.remove( classArray[ last ] );
            // With includeSubclasses the class's subclass-including list is emptied, so references
            // of other classes that this class's filter rates state 1 are removed too.
            List references = getReferenceList( classArray[ last ] ).getReferences( includeSubclasses );
            Iterator it = new ReferenceIterator( references );
            while( it.hasNext()) {
                it.next();
                it.remove();
            }
            last = -1;
            expectedModCount = modCount;
        }
        private void peek()
        {
            while( cursor < classArray.length && !accept( classArray[ cursor ] )) {
                cursor++;
            }
        }
        /**
         * Package-visible so that retainAll can invert it. When includeSubclasses is false, state
         * 1 falls through to default and is rejected.
         */
        boolean accept( Class cls )
        {
            switch( filter.getState( cls )) {
                case 0:
                    return true;
                case 1: if ( includeSubclasses ) {
                    return true;
                }
                default: return false;
            }
        }
    }
    /**
     * If a view keyed by cls is already cached, its subclass-including list answers directly.
     * Otherwise each known class is tested with isAssignableFrom, building the class set if
     * needed. For example, with the set holding only B, and B a subclass of A, containsInstance(A)
     * returns true.
     */
    boolean containsInstance( Class cls )
    {
        if ( data != null ) {
            ReferenceList rl = (ReferenceList)data.get( cls );
            if ( rl != null ) {
                List l2 = rl.getReferences( true );
                return !l2.isEmpty();
            }
        }
        for ( Iterator iter = classIterator(); iter.hasNext(); ) {
            Class other = (Class)iter.next();
            if ( cls.isAssignableFrom( other )) {
                return true;
            }
        }
        return false;
    }
    AbstractWTCollection getSource()
    {
        return sourceCollection;
    }
    int getModCount()
    {
        return modCount;
    }
    int getSize()
    {
        return size;
    }
    /**
     * Builds and caches the view for topLevel if it is absent, which scans the whole source
     * collection.
     */
    int getSize( Class topLevel, boolean includeSubclasses )
    {
        return getReferenceList( topLevel ).getReferences( includeSubclasses ).size();
    }
    int getSize( FilterUtility.Filter filter, boolean includeSubclasses )
    {
        return getReferenceList( filter ).getReferences( includeSubclasses ).size();
    }
    /**
     * Empties the class set and every cached view but keeps the views in the map, so later adds
     * keep filling them.
     */
    void clear()
    {
        if ( classes != null ) {
            classes.clear();
        }
        if ( data != null ) {
            for ( Iterator iter = data.values().iterator(); iter.hasNext(); ) {
                ReferenceList list = (ReferenceList)iter.next();
                list.clear();
            }
        }
        size = 0;
        modCount++;
    }
    void remove( WTReference ref )
    {
        remove( ref, (List)null, true );
    }
    void remove( WTReference ref, List furtherExcluded )
    {
        remove( ref, furtherExcluded, true );
    }
    /**
     * Removes ref from every cached view except furtherExcluded. Then, if removeClass is set and a
     * class set exists, it drops the class once that class's own view has no top-level references
     * left; this check may build the view. ref must be non-null, since its class is read first.
     * size and modCount change even when no view held ref.
     */
    private void remove( WTReference ref, List furtherExcluded, boolean removeClass )
    {
        Class cls = ref.getReferencedClass();
        if ( data != null ) {
            for ( Iterator iter = data.values().iterator(); iter.hasNext(); ) {
                ReferenceList list = (ReferenceList)iter.next();
                list.remove( ref, furtherExcluded );
            }
        }
        if ( removeClass && classes != null && (getReferenceList( cls )).getReferences( false ).isEmpty()) {
            classes.remove( cls );
        }
        modCount++;
        size--;
    }
    boolean removeAll( Class topLevel, boolean includeSubclasses )
    {
        return removeAll( FilterUtility.getFilter( topLevel ), includeSubclasses );
    }
    /**
     * Empties the filter's view through its reference iterator, so each removal also updates every
     * other view, the class set and the source collection. Returns true if at least one reference
     * was removed.
     */
    boolean removeAll( FilterUtility.Filter filter, boolean includeSubclasses )
    {
        boolean modified = false;
        for ( Iterator iter = getReferenceList( filter ).referenceIterator( includeSubclasses ); iter.hasNext(); ) {
            iter.next();
            iter.remove();
            modified = true;
        }
        return modified;
    }
    boolean retainAll( Class topLevel, boolean includeSubclasses )
    {
        return retainAll( FilterUtility.getFilter( topLevel ), includeSubclasses );
    }
    /**
     * Removes every known class the filter does not accept, together with the references in that
     * class's view, by running a FilteredClassIterator with inverted acceptance. modified is read
     * before the loop and is true when at least one class is rejected.
     */
    boolean retainAll( FilterUtility.Filter filter, boolean includeSubclasses )
    {
        // Reverse any acceptance
        Iterator iter = new FilteredClassIterator( filter, includeSubclasses ) {
            // This override runs from the superclass constructor through peek; that works because
            // it reads no fields of its own.
            boolean accept( Class cls ) {
                return !super.accept( cls );
            }
        };
        boolean modified = iter.hasNext();
        while( iter.hasNext()) {
            iter.next();
            iter.remove();
        }
        return modified;
    }
    /**
     * Iterates a given list. Each removal goes through the map with that list as furtherExcluded,
     * so the map leaves the list alone, and is then reported to the source collection.
     * removeFromClasses decides whether an emptied class may leave the class set.
     */
    private class ReferenceIterator extends IteratorUtility.AbstractReferenceIterator {
        final List references;
        final boolean removeFromClasses;
        final IteratorListener listener;
        ReferenceIterator( List references ) {
            this( references, true );
        }
        ReferenceIterator( List references, IteratorListener listener ) {
            this( references, true, listener );
        }
        ReferenceIterator( List references, boolean removeFromClasses ) {
            this( references, removeFromClasses, null );
        }
        ReferenceIterator( List references, boolean removeFromClasses, IteratorListener listener ) {
            super( 0 );
            this.references = references;
            this.removeFromClasses = removeFromClasses;
            this.listener = listener;
            // expectedModCount is inherited from the base iterator and starts at the map's current
            // count.
            expectedModCount = getModCount();
        }
        /**
         * The listener hears about every reference handed out, including those that
         * PersistableIterator converts to persistables.
         */
        WTReference nextReference() {
            WTReference ref = super.nextReference();
            if ( listener != null ) {
                listener.referenceReturned( ref );
            }
            return ref;
        }
        void removeReference( WTReference ref ) {
            ReferenceMap.this.remove( ref, references, removeFromClasses );
            sourceCollection.referenceRemoved( ref );
        }
        int getModCount() {
            return ReferenceMap.this.getModCount();
        }
        List getReferences() {
            return references;
        }
    }
    /**
     * Hands out persistables through ReferenceUtility.getPersistable; removal and the modCount
     * check are inherited unchanged.
     */
    private final class PersistableIterator extends ReferenceIterator {
        PersistableIterator( List list )
        {
            super( list );
        }
        PersistableIterator( List list, IteratorListener listener )
        {
            super( list, listener );
        }
        public Object next()
        {
            return ReferenceUtility.getPersistable( nextReference() );
        }
    }
    /**
     * Query-key counterpart of ReferenceIterator. Its removals always let an emptied class leave
     * the class set.
     */
    private final class QueryKeyIterator extends IteratorUtility.AbstractQueryKeyIterator {
        final List references;
        final IteratorListener listener;
        QueryKeyIterator( List references )
        {
            this( references, null );
        }
        QueryKeyIterator( List references, IteratorListener listener )
        {
            super( 0 );
            this.references = references;
            this.listener = listener;
            expectedModCount = getModCount();
            // peek runs only after references and listener are assigned.
            peek();
        }
        void removeReference( WTReference ref ) {
            ReferenceMap.this.remove( ref, references );
            sourceCollection.referenceRemoved( ref );
        }
        int getModCount() {
            return ReferenceMap.this.getModCount();
        }
        List getReferences() {
            return references;
        }
        WTReference nextReference() {
            WTReference ref = super.nextReference();
            if ( listener != null ) {
                listener.referenceReturned( ref );
            }
            return ref;
        }
    }
    /**
     * List iterator over one view that rereads the view's current buffer through getReferences on
     * every access, so it picks up buffers created later by initBuffers. Its edits reach the other
     * views through the map and are reported to the source collection, always with the iterated
     * buffer passed as furtherExcluded.
     */
    private class ReferenceListIterator extends IteratorUtility.AbstractReferenceListIterator {
        final boolean includeSubclasses;
        final ReferenceList referenceList;
        ReferenceListIterator( ReferenceList referenceList, int index, boolean includeSubclasses )
        {
            super( index );
            this.includeSubclasses = includeSubclasses;
            this.referenceList = referenceList;
            expectedModCount = getModCount();
        }
        List getReferences()
        {
            return referenceList.getReferences( includeSubclasses );
        }
        FilterUtility.Filter getFilter()
        {
            return referenceList.filter;
        }
        public boolean isIncludeSubclasses()
        {
            return includeSubclasses;
        }
        /**
         * Accepts state 0 always and state 1 only with includeSubclasses; anything else falls
         * through to a ClassCastException naming the filter and the class.
         */
        void validate( Class cls )
        {
            switch( getFilter().getState( cls )) {
                case 0: break;
                case 1: if ( includeSubclasses ) { break; }
                default: throw new ClassCastException( "Filter \"" + getFilter() + "\" did not accept: \"" + cls.getName() + "\"" );
            }
        }
        void removeReference( WTReference ref )
        {
            ReferenceMap.this.remove( ref, getReferences() );
            sourceCollection.referenceRemoved( ref );
        }
        int getModCount()
        {
            return ReferenceMap.this.getModCount();
        }
        /**
         * Adds the replacement before removing the old reference, each followed by its notice to
         * the source collection. Both calls pass the iterated buffer as furtherExcluded, so that
         * buffer is not changed here. size ends where it started, while modCount rises by two.
         */
        void setReference( WTReference ref, WTReference current )
        {
            ReferenceMap.this.add( ref, getReferences() );
            sourceCollection.referenceAdded( ref );
            ReferenceMap.this.remove( current, getReferences() );
            sourceCollection.referenceRemoved( current );
        }
        /**
         * initBuffers must come first. Otherwise an empty view returns the shared empty list,
         * which is never identical to the buffer that ReferenceList.add creates, so the reference
         * would be put into this view here as well.
         */
        void addReference( WTReference ref )
        {
            referenceList.initBuffers();
            ReferenceMap.this.add( ref, getReferences() );
            sourceCollection.referenceAdded( ref );
        }
    }
    private final class PersistableListIterator extends ReferenceListIterator {
        PersistableListIterator( ReferenceList referenceList, int index, boolean includeSubclasses )
        {
            super( referenceList, index, includeSubclasses );
        }
        public Object next()
        {
            return ReferenceUtility.getPersistable( nextReference() );
        }
        public Object previous()
        {
            return ReferenceUtility.getPersistable( previousReference() );
        }
        /**
         * Rejects null and non-persistables, checks the object's runtime class against the filter,
         * and then builds a reference with the source collection's key mask.
         */
        WTReference getReference( Object element )
        {
            if ( element == null ) {
                throw new NullPointerException();
            } else if ( element instanceof Persistable ) {
                Persistable per = (Persistable)element;
                validate( per.getClass() );
                return ReferenceUtility.createReference( sourceCollection.getKeyMask(), per );
            } else {
                throw new ClassCastException( "Expected Persistable. Parameter was: " + element.getClass().getName() );
            }
        }
    }
    private final class QueryKeyListIterator extends ReferenceListIterator {
        QueryKeyListIterator( ReferenceList referenceList, int index, boolean includeSubclasses )
        {
            super( referenceList, index, includeSubclasses );
        }
        public Object next()
        {
            return ReferenceUtility.getQueryKey( nextReference() );
        }
        public Object previous()
        {
            return ReferenceUtility.getQueryKey( previousReference() );
        }
        /**
         * Checks the key against the source collection's key mask, loads the class named by the
         * key and validates it against the filter. Any failure to load that class is rethrown as
         * WTRuntimeException.
         */
        WTReference getReference( Object element ) {
            if ( element == null ) {
                throw new NullPointerException();
            } else if ( element instanceof QueryKey ) {
                QueryKey key = (QueryKey)element;
                ReferenceUtility.validate( sourceCollection.getKeyMask(), key );
                Class cls;
                try {
                    cls = Class.forName( key.getClassname() );
                } catch( Exception e ) {
                    throw new WTRuntimeException( e );
                }
                validate( cls );
                return ReferenceUtility.createReference( sourceCollection.getKeyMask(), key );
            } else {
                throw new ClassCastException( "Expected QueryKey. Parameter was: " + element.getClass().getName() );
            }
        }
    }
}
