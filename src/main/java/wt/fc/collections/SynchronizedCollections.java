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

final class SynchronizedCollections
{
    private SynchronizedCollections()
    {
    }

    static class SynchronizedWTCollection implements WTCollection, Serializable
    {
        static final long serialVersionUID = 1L;

        private final WTCollection collection;
        final Object mutex = this;

        SynchronizedWTCollection( WTCollection collection )
        {
            this.collection = collection;
        }

        public int size() { synchronized ( mutex ) { return collection.size(); } }
        public boolean isEmpty() { synchronized ( mutex ) { return collection.isEmpty(); } }
        public boolean contains( Object o ) { synchronized ( mutex ) { return collection.contains( o ); } }
        public Iterator iterator() { synchronized ( mutex ) { return collection.iterator(); } }
        public Object[] toArray() { synchronized ( mutex ) { return collection.toArray(); } }
        public Object[] toArray( Object[] a ) { synchronized ( mutex ) { return collection.toArray( a ); } }
        public boolean add( Object o ) { synchronized ( mutex ) { return collection.add( o ); } }
        public boolean remove( Object o ) { synchronized ( mutex ) { return collection.remove( o ); } }
        public boolean containsAll( Collection c ) { synchronized ( mutex ) { return collection.containsAll( c ); } }
        public boolean addAll( Collection c ) { synchronized ( mutex ) { return collection.addAll( c ); } }
        public boolean removeAll( Collection c ) { synchronized ( mutex ) { return collection.removeAll( c ); } }
        public boolean retainAll( Collection c ) { synchronized ( mutex ) { return collection.retainAll( c ); } }
        public void clear() { synchronized ( mutex ) { collection.clear(); } }
        public boolean equals( Object o ) { synchronized ( mutex ) { return collection.equals( o ); } }
        public int hashCode() { synchronized ( mutex ) { return collection.hashCode(); } }
        public int getKeyMask() { synchronized ( mutex ) { return collection.getKeyMask(); } }
        public boolean add( Persistable obj ) { synchronized ( mutex ) { return collection.add( obj ); } }
        public boolean add( QueryKey key ) { synchronized ( mutex ) { return collection.add( key ); } }
        public boolean add( WTReference ref ) { synchronized ( mutex ) { return collection.add( ref ); } }
        public boolean contains( Persistable obj ) { synchronized ( mutex ) { return collection.contains( obj ); } }
        public boolean contains( QueryKey key ) { synchronized ( mutex ) { return collection.contains( key ); } }
        public boolean contains( WTReference ref ) { synchronized ( mutex ) { return collection.contains( ref ); } }
        public boolean containsInstance( Class type ) { synchronized ( mutex ) { return collection.containsInstance( type ); } }
        public boolean containsOnly( Class type ) { synchronized ( mutex ) { return collection.containsOnly( type ); } }
        public boolean remove( Persistable obj ) { synchronized ( mutex ) { return collection.remove( obj ); } }
        public boolean remove( QueryKey key ) { synchronized ( mutex ) { return collection.remove( key ); } }
        public boolean remove( WTReference ref ) { synchronized ( mutex ) { return collection.remove( ref ); } }
        public boolean removeAll( Class type, boolean includeSubclasses ) { synchronized ( mutex ) { return collection.removeAll( type, includeSubclasses ); } }
        public boolean retainAll( Class type, boolean includeSubclasses ) { synchronized ( mutex ) { return collection.retainAll( type, includeSubclasses ); } }
        public WTReference getReference( Persistable obj ) { synchronized ( mutex ) { return collection.getReference( obj ); } }
        public WTReference getReference( QueryKey key ) { synchronized ( mutex ) { return collection.getReference( key ); } }
        public WTReference getReference( WTReference ref ) { synchronized ( mutex ) { return collection.getReference( ref ); } }
        public Iterator classIterator() { synchronized ( mutex ) { return collection.classIterator(); } }
        public Iterator persistableIterator() throws WTException { synchronized ( mutex ) { return collection.persistableIterator(); } }
        public Iterator persistableIterator( Class type, boolean includeSubclasses ) throws WTException { synchronized ( mutex ) { return collection.persistableIterator( type, includeSubclasses ); } }
        public Iterator queryKeyIterator() { synchronized ( mutex ) { return collection.queryKeyIterator(); } }
        public Iterator queryKeyIterator( Class type, boolean includeSubclasses ) { synchronized ( mutex ) { return collection.queryKeyIterator( type, includeSubclasses ); } }
        public Iterator referenceIterator() { synchronized ( mutex ) { return collection.referenceIterator(); } }
        public Iterator referenceIterator( Class type, boolean includeSubclasses ) { synchronized ( mutex ) { return collection.referenceIterator( type, includeSubclasses ); } }
        public Collection persistableCollection() { synchronized ( mutex ) { return collection.persistableCollection(); } }
        public WTCollection subCollection( Class type ) { synchronized ( mutex ) { return collection.subCollection( type ); } }
        public WTCollection subCollection( Class type, boolean includeSubclasses ) { synchronized ( mutex ) { return collection.subCollection( type, includeSubclasses ); } }
        public void inflate() throws WTException { synchronized ( mutex ) { collection.inflate(); } }
        public void setDeflatedOnSerialization( boolean deflatedOnSerialization ) throws WTPropertyVetoException { synchronized ( mutex ) { collection.setDeflatedOnSerialization( deflatedOnSerialization ); } }
        public long[] toIdArray() { synchronized ( mutex ) { return collection.toIdArray(); } }
    }

    static class SynchronizedWTSet extends SynchronizedWTCollection implements WTSet
    {
        static final long serialVersionUID = 1L;

        SynchronizedWTSet( WTSet set )
        {
            super( set );
        }
    }

    static class SynchronizedWTList extends SynchronizedWTCollection implements WTList
    {
        static final long serialVersionUID = 1L;

        private final WTList list;

        SynchronizedWTList( WTList list )
        {
            super( list );
            this.list = list;
        }

        public Object get( int index ) { synchronized ( mutex ) { return list.get( index ); } }
        public Object set( int index, Object element ) { synchronized ( mutex ) { return list.set( index, element ); } }
        public void add( int index, Object element ) { synchronized ( mutex ) { list.add( index, element ); } }
        public Object remove( int index ) { synchronized ( mutex ) { return list.remove( index ); } }
        public int indexOf( Object o ) { synchronized ( mutex ) { return list.indexOf( o ); } }
        public int lastIndexOf( Object o ) { synchronized ( mutex ) { return list.lastIndexOf( o ); } }
        public ListIterator listIterator() { synchronized ( mutex ) { return list.listIterator(); } }
        public ListIterator listIterator( int index ) { synchronized ( mutex ) { return list.listIterator( index ); } }
        public List subList( int fromIndex, int toIndex ) { synchronized ( mutex ) { return list.subList( fromIndex, toIndex ); } }
        public boolean addAll( int index, Collection c ) { synchronized ( mutex ) { return list.addAll( index, c ); } }
        public Persistable getPersistable( int index ) throws WTException { synchronized ( mutex ) { return list.getPersistable( index ); } }
        public WTReference getReference( int index ) { synchronized ( mutex ) { return list.getReference( index ); } }
        public QueryKey getQueryKey( int index ) { synchronized ( mutex ) { return list.getQueryKey( index ); } }
        public int indexOf( Persistable obj ) { synchronized ( mutex ) { return list.indexOf( obj ); } }
        public int indexOf( QueryKey key ) { synchronized ( mutex ) { return list.indexOf( key ); } }
        public int indexOf( WTReference ref ) { synchronized ( mutex ) { return list.indexOf( ref ); } }
    }

    static class SynchronizedKeyedMap implements WTKeyedMap, Serializable
    {
        static final long serialVersionUID = 1L;

        private final WTKeyedMap map;
        final Object mutex = this;

        SynchronizedKeyedMap( WTKeyedMap map )
        {
            this.map = map;
        }

        public int size() { synchronized ( mutex ) { return map.size(); } }
        public boolean isEmpty() { synchronized ( mutex ) { return map.isEmpty(); } }
        public boolean containsKey( Object key ) { synchronized ( mutex ) { return map.containsKey( key ); } }
        public boolean containsValue( Object value ) { synchronized ( mutex ) { return map.containsValue( value ); } }
        public Object get( Object key ) { synchronized ( mutex ) { return map.get( key ); } }
        public Object put( Object key, Object value ) { synchronized ( mutex ) { return map.put( key, value ); } }
        public Object remove( Object key ) { synchronized ( mutex ) { return map.remove( key ); } }
        public void putAll( Map m ) { synchronized ( mutex ) { map.putAll( m ); } }
        public void clear() { synchronized ( mutex ) { map.clear(); } }
        public Set keySet() { synchronized ( mutex ) { return map.keySet(); } }
        public Collection values() { synchronized ( mutex ) { return map.values(); } }
        public Set entrySet() { synchronized ( mutex ) { return map.entrySet(); } }
        public boolean equals( Object o ) { synchronized ( mutex ) { return map.equals( o ); } }
        public int hashCode() { synchronized ( mutex ) { return map.hashCode(); } }
        public int getKeyMask() { synchronized ( mutex ) { return map.getKeyMask(); } }
        public boolean isEnabled( int keyMask ) { synchronized ( mutex ) { return map.isEnabled( keyMask ); } }
        public boolean containsKey( Persistable key ) { synchronized ( mutex ) { return map.containsKey( key ); } }
        public boolean containsKey( QueryKey key ) { synchronized ( mutex ) { return map.containsKey( key ); } }
        public boolean containsKey( WTReference key ) { synchronized ( mutex ) { return map.containsKey( key ); } }
        public Object get( Persistable key ) { synchronized ( mutex ) { return map.get( key ); } }
        public Object get( QueryKey key ) { synchronized ( mutex ) { return map.get( key ); } }
        public Object get( WTReference key ) { synchronized ( mutex ) { return map.get( key ); } }
        public Object put( Persistable key, Object value ) { synchronized ( mutex ) { return map.put( key, value ); } }
        public Object put( QueryKey key, Object value ) { synchronized ( mutex ) { return map.put( key, value ); } }
        public Object put( WTReference key, Object value ) { synchronized ( mutex ) { return map.put( key, value ); } }
        public Object remove( Persistable key ) { synchronized ( mutex ) { return map.remove( key ); } }
        public Object remove( QueryKey key ) { synchronized ( mutex ) { return map.remove( key ); } }
        public Object remove( WTReference key ) { synchronized ( mutex ) { return map.remove( key ); } }
        public WTSet wtKeySet() { synchronized ( mutex ) { return map.wtKeySet(); } }
        public Object connect( Persistable key, WTKeyedMap map ) { synchronized ( mutex ) { return this.map.connect( key, map ); } }
        public Object connect( QueryKey key, WTKeyedMap map ) { synchronized ( mutex ) { return this.map.connect( key, map ); } }
        public Object connect( WTReference key, WTKeyedMap map ) { synchronized ( mutex ) { return this.map.connect( key, map ); } }
        public void connectAll( WTKeyedMap map ) { synchronized ( mutex ) { this.map.connectAll( map ); } }
        public boolean isDeflatedOnSerialization() { synchronized ( mutex ) { return map.isDeflatedOnSerialization(); } }
        public void setDeflatedOnSerialization( boolean deflatedOnSerialization ) throws WTPropertyVetoException { synchronized ( mutex ) { map.setDeflatedOnSerialization( deflatedOnSerialization ); } }
    }

    static class SynchronizedValuedMap extends SynchronizedKeyedMap implements WTValuedMap
    {
        static final long serialVersionUID = 1L;

        private final WTValuedMap valuedMap;

        SynchronizedValuedMap( WTValuedMap valuedMap )
        {
            super( valuedMap );
            this.valuedMap = valuedMap;
        }

        public int getValueMask() { synchronized ( mutex ) { return valuedMap.getValueMask(); } }
        public WTCollection wtValues() { synchronized ( mutex ) { return valuedMap.wtValues(); } }
        public Persistable getPersistable( Persistable key ) throws WTException { synchronized ( mutex ) { return valuedMap.getPersistable( key ); } }
        public Persistable getPersistable( QueryKey key ) throws WTException { synchronized ( mutex ) { return valuedMap.getPersistable( key ); } }
        public Persistable getPersistable( WTReference key ) throws WTException { synchronized ( mutex ) { return valuedMap.getPersistable( key ); } }
        public QueryKey getQueryKey( Persistable key ) { synchronized ( mutex ) { return valuedMap.getQueryKey( key ); } }
        public QueryKey getQueryKey( QueryKey key ) { synchronized ( mutex ) { return valuedMap.getQueryKey( key ); } }
        public QueryKey getQueryKey( WTReference key ) { synchronized ( mutex ) { return valuedMap.getQueryKey( key ); } }
        public WTReference getReference( Persistable key ) { synchronized ( mutex ) { return valuedMap.getReference( key ); } }
        public WTReference getReference( QueryKey key ) { synchronized ( mutex ) { return valuedMap.getReference( key ); } }
        public WTReference getReference( WTReference key ) { synchronized ( mutex ) { return valuedMap.getReference( key ); } }
        public void connectAllEntries( WTCollection collection ) { synchronized ( mutex ) { valuedMap.connectAllEntries( collection ); } }
    }
}
