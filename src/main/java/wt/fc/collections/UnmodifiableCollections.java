package wt.fc.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

final class UnmodifiableCollections
{
    private UnmodifiableCollections()
    {
    }

    static class UnmodifiableIterator implements Iterator
    {
        private final Iterator iterator;

        UnmodifiableIterator( Iterator iterator )
        {
            this.iterator = iterator;
        }

        public boolean hasNext() { return iterator.hasNext(); }
        public Object next() { return iterator.next(); }
        public void remove() { throw new UnsupportedOperationException(); }
    }

    static final class UnmodifiableListIterator extends UnmodifiableIterator implements ListIterator
    {
        private final ListIterator iterator;

        UnmodifiableListIterator( ListIterator iterator )
        {
            super( iterator );
            this.iterator = iterator;
        }

        public boolean hasPrevious() { return iterator.hasPrevious(); }
        public Object previous() { return iterator.previous(); }
        public int nextIndex() { return iterator.nextIndex(); }
        public int previousIndex() { return iterator.previousIndex(); }
        public void set( Object o ) { throw new UnsupportedOperationException(); }
        public void add( Object o ) { throw new UnsupportedOperationException(); }
    }

    static class UnmodifiableCollection implements WTCollection, Serializable
    {
        static final long serialVersionUID = 1L;

        private final WTCollection collection;

        UnmodifiableCollection( WTCollection collection )
        {
            this.collection = collection;
        }

        public int size() { return collection.size(); }
        public boolean isEmpty() { return collection.isEmpty(); }
        public boolean contains( Object o ) { return collection.contains( o ); }
        public Iterator iterator() { return new UnmodifiableIterator( collection.iterator() ); }
        public Object[] toArray() { return collection.toArray(); }
        public Object[] toArray( Object[] a ) { return collection.toArray( a ); }
        public boolean add( Object o ) { throw new UnsupportedOperationException(); }
        public boolean remove( Object o ) { throw new UnsupportedOperationException(); }
        public boolean containsAll( Collection c ) { return collection.containsAll( c ); }
        public boolean addAll( Collection c ) { throw new UnsupportedOperationException(); }
        public boolean removeAll( Collection c ) { throw new UnsupportedOperationException(); }
        public boolean retainAll( Collection c ) { throw new UnsupportedOperationException(); }
        public void clear() { throw new UnsupportedOperationException(); }
        public boolean equals( Object o ) { return collection.equals( o ); }
        public int hashCode() { return collection.hashCode(); }
        public int getKeyMask() { return collection.getKeyMask(); }
        public boolean add( Persistable obj ) { throw new UnsupportedOperationException(); }
        public boolean add( QueryKey key ) { throw new UnsupportedOperationException(); }
        public boolean add( WTReference ref ) { throw new UnsupportedOperationException(); }
        public boolean contains( Persistable obj ) { return collection.contains( obj ); }
        public boolean contains( QueryKey key ) { return collection.contains( key ); }
        public boolean contains( WTReference ref ) { return collection.contains( ref ); }
        public boolean containsInstance( Class type ) { return collection.containsInstance( type ); }
        public boolean containsOnly( Class type ) { return collection.containsOnly( type ); }
        public boolean remove( Persistable obj ) { throw new UnsupportedOperationException(); }
        public boolean remove( QueryKey key ) { throw new UnsupportedOperationException(); }
        public boolean remove( WTReference ref ) { throw new UnsupportedOperationException(); }
        public boolean removeAll( Class type, boolean includeSubclasses ) { throw new UnsupportedOperationException(); }
        public boolean retainAll( Class type, boolean includeSubclasses ) { throw new UnsupportedOperationException(); }
        public WTReference getReference( Persistable obj ) { return collection.getReference( obj ); }
        public WTReference getReference( QueryKey key ) { return collection.getReference( key ); }
        public WTReference getReference( WTReference ref ) { return collection.getReference( ref ); }
        public Iterator classIterator() { return new UnmodifiableIterator( collection.classIterator() ); }
        public Iterator persistableIterator() throws WTException { return new UnmodifiableIterator( collection.persistableIterator() ); }
        public Iterator persistableIterator( Class type, boolean includeSubclasses ) throws WTException { return new UnmodifiableIterator( collection.persistableIterator( type, includeSubclasses ) ); }
        public Iterator queryKeyIterator() { return new UnmodifiableIterator( collection.queryKeyIterator() ); }
        public Iterator queryKeyIterator( Class type, boolean includeSubclasses ) { return new UnmodifiableIterator( collection.queryKeyIterator( type, includeSubclasses ) ); }
        public Iterator referenceIterator() { return new UnmodifiableIterator( collection.referenceIterator() ); }
        public Iterator referenceIterator( Class type, boolean includeSubclasses ) { return new UnmodifiableIterator( collection.referenceIterator( type, includeSubclasses ) ); }
        public Collection persistableCollection() { return java.util.Collections.unmodifiableCollection( collection.persistableCollection() ); }
        public WTCollection subCollection( Class type ) { return new UnmodifiableCollection( collection.subCollection( type ) ); }
        public WTCollection subCollection( Class type, boolean includeSubclasses ) { return new UnmodifiableCollection( collection.subCollection( type, includeSubclasses ) ); }
        public void inflate() throws WTException { collection.inflate(); }
        public void setDeflatedOnSerialization( boolean deflatedOnSerialization ) throws WTPropertyVetoException { throw new UnsupportedOperationException(); }
        public long[] toIdArray() { return collection.toIdArray(); }
    }

    static class UnmodifiableSet extends UnmodifiableCollection implements WTSet
    {
        static final long serialVersionUID = 1L;

        UnmodifiableSet( WTSet set )
        {
            super( set );
        }

        public WTCollection subCollection( Class type ) { return new UnmodifiableSet( (WTSet) ((UnmodifiableCollection) this).collection.subCollection( type ) ); }
        public WTCollection subCollection( Class type, boolean includeSubclasses ) { return new UnmodifiableSet( (WTSet) ((UnmodifiableCollection) this).collection.subCollection( type, includeSubclasses ) ); }
    }

    static class UnmodifiableList extends UnmodifiableCollection implements WTList
    {
        static final long serialVersionUID = 1L;

        private final WTList list;

        UnmodifiableList( WTList list )
        {
            super( list );
            this.list = list;
        }

        public Object get( int index ) { return list.get( index ); }
        public Object set( int index, Object element ) { throw new UnsupportedOperationException(); }
        public void add( int index, Object element ) { throw new UnsupportedOperationException(); }
        public Object remove( int index ) { throw new UnsupportedOperationException(); }
        public int indexOf( Object o ) { return list.indexOf( o ); }
        public int lastIndexOf( Object o ) { return list.lastIndexOf( o ); }
        public ListIterator listIterator() { return new UnmodifiableListIterator( list.listIterator() ); }
        public ListIterator listIterator( int index ) { return new UnmodifiableListIterator( list.listIterator( index ) ); }
        public List subList( int fromIndex, int toIndex ) { return java.util.Collections.unmodifiableList( list.subList( fromIndex, toIndex ) ); }
        public boolean addAll( int index, Collection c ) { throw new UnsupportedOperationException(); }
        public Persistable getPersistable( int index ) throws WTException { return list.getPersistable( index ); }
        public WTReference getReference( int index ) { return list.getReference( index ); }
        public QueryKey getQueryKey( int index ) { return list.getQueryKey( index ); }
        public int indexOf( Persistable obj ) { return list.indexOf( obj ); }
        public int indexOf( QueryKey key ) { return list.indexOf( key ); }
        public int indexOf( WTReference ref ) { return list.indexOf( ref ); }
    }

    static class UnmodifiableKeyedMap implements WTKeyedMap, Serializable
    {
        static final long serialVersionUID = 1L;

        private final WTKeyedMap map;

        UnmodifiableKeyedMap( WTKeyedMap map )
        {
            this.map = map;
        }

        public int size() { return map.size(); }
        public boolean isEmpty() { return map.isEmpty(); }
        public boolean containsKey( Object key ) { return map.containsKey( key ); }
        public boolean containsValue( Object value ) { return map.containsValue( value ); }
        public Object get( Object key ) { return map.get( key ); }
        public Object put( Object key, Object value ) { throw new UnsupportedOperationException(); }
        public Object remove( Object key ) { throw new UnsupportedOperationException(); }
        public void putAll( Map m ) { throw new UnsupportedOperationException(); }
        public void clear() { throw new UnsupportedOperationException(); }
        public Set keySet() { return java.util.Collections.unmodifiableSet( map.keySet() ); }
        public Collection values() { return java.util.Collections.unmodifiableCollection( map.values() ); }
        public Set entrySet() { return java.util.Collections.unmodifiableSet( map.entrySet() ); }
        public boolean equals( Object o ) { return map.equals( o ); }
        public int hashCode() { return map.hashCode(); }
        public int getKeyMask() { return map.getKeyMask(); }
        public boolean isEnabled( int keyMask ) { return map.isEnabled( keyMask ); }
        public boolean containsKey( Persistable key ) { return map.containsKey( key ); }
        public boolean containsKey( QueryKey key ) { return map.containsKey( key ); }
        public boolean containsKey( WTReference key ) { return map.containsKey( key ); }
        public Object get( Persistable key ) { return map.get( key ); }
        public Object get( QueryKey key ) { return map.get( key ); }
        public Object get( WTReference key ) { return map.get( key ); }
        public Object put( Persistable key, Object value ) { throw new UnsupportedOperationException(); }
        public Object put( QueryKey key, Object value ) { throw new UnsupportedOperationException(); }
        public Object put( WTReference key, Object value ) { throw new UnsupportedOperationException(); }
        public Object remove( Persistable key ) { throw new UnsupportedOperationException(); }
        public Object remove( QueryKey key ) { throw new UnsupportedOperationException(); }
        public Object remove( WTReference key ) { throw new UnsupportedOperationException(); }
        public WTSet wtKeySet() { return new UnmodifiableSet( map.wtKeySet() ); }
        public Object connect( Persistable key, WTKeyedMap map ) { throw new UnsupportedOperationException(); }
        public Object connect( QueryKey key, WTKeyedMap map ) { throw new UnsupportedOperationException(); }
        public Object connect( WTReference key, WTKeyedMap map ) { throw new UnsupportedOperationException(); }
        public void connectAll( WTKeyedMap map ) { throw new UnsupportedOperationException(); }
        public boolean isDeflatedOnSerialization() { return map.isDeflatedOnSerialization(); }
        public void setDeflatedOnSerialization( boolean deflatedOnSerialization ) throws WTPropertyVetoException { throw new UnsupportedOperationException(); }
    }

    static class UnmodifiableValuedMap extends UnmodifiableKeyedMap implements WTValuedMap
    {
        static final long serialVersionUID = 1L;

        private final WTValuedMap valuedMap;

        UnmodifiableValuedMap( WTValuedMap valuedMap )
        {
            super( valuedMap );
            this.valuedMap = valuedMap;
        }

        public int getValueMask() { return valuedMap.getValueMask(); }
        public WTCollection wtValues() { return new UnmodifiableCollection( valuedMap.wtValues() ); }
        public Collection values() { return wtValues(); }
        public Persistable getPersistable( Persistable key ) throws WTException { return valuedMap.getPersistable( key ); }
        public Persistable getPersistable( QueryKey key ) throws WTException { return valuedMap.getPersistable( key ); }
        public Persistable getPersistable( WTReference key ) throws WTException { return valuedMap.getPersistable( key ); }
        public QueryKey getQueryKey( Persistable key ) { return valuedMap.getQueryKey( key ); }
        public QueryKey getQueryKey( QueryKey key ) { return valuedMap.getQueryKey( key ); }
        public QueryKey getQueryKey( WTReference key ) { return valuedMap.getQueryKey( key ); }
        public WTReference getReference( Persistable key ) { return valuedMap.getReference( key ); }
        public WTReference getReference( QueryKey key ) { return valuedMap.getReference( key ); }
        public WTReference getReference( WTReference key ) { return valuedMap.getReference( key ); }
        public void connectAllEntries( WTCollection collection ) { throw new UnsupportedOperationException(); }
    }
}
