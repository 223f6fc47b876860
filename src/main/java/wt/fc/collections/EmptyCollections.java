package wt.fc.collections;

import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;

final class EmptyCollections
{
    private EmptyCollections()
    {
    }

    static final class EmptyIterator implements Iterator
    {
        public boolean hasNext()
        {
            return false;
        }

        public Object next()
        {
            throw new NoSuchElementException();
        }

        public void remove()
        {
            throw new IllegalStateException();
        }
    }

    static final class EmptyListIterator implements ListIterator
    {
        private final ListIterator delegate = Collections.emptyList().listIterator();

        public boolean hasNext()
        {
            return false;
        }

        public Object next()
        {
            return delegate.next();
        }

        public boolean hasPrevious()
        {
            return false;
        }

        public Object previous()
        {
            return delegate.previous();
        }

        public int nextIndex()
        {
            return 0;
        }

        public int previousIndex()
        {
            return -1;
        }

        public void remove()
        {
            delegate.remove();
        }

        public void set( Object o )
        {
            delegate.set( o );
        }

        public void add( Object o )
        {
            delegate.add( o );
        }
    }

    static class EmptyCollection extends AbstractWTCollection implements java.io.Serializable
    {
        static final long serialVersionUID = 1L;

        public Iterator referenceIterator()
        {
            return CollectionsHelper.EMPTY_ITERATOR;
        }

        public int getKeyMask()
        {
            return CollectionsHelper.OBJECT_IDENTIFIER;
        }

        public int size()
        {
            return 0;
        }
    }

    static final class EmptySet extends EmptyCollection implements WTSet
    {
        static final long serialVersionUID = 1L;

        public boolean equals( Object o )
        {
            return o instanceof java.util.Set && ( (java.util.Set)o ).isEmpty();
        }

        public int hashCode()
        {
            return 0;
        }
    }

    static final class EmptyList extends WTArrayList
    {
        static final long serialVersionUID = 1L;

        EmptyList()
        {
            super( 0 );
        }

        public boolean add( WTReference ref )
        {
            throw new UnsupportedOperationException();
        }

        public void add( int index, Object element )
        {
            throw new UnsupportedOperationException();
        }

        public boolean addAll( int index, java.util.Collection c )
        {
            throw new UnsupportedOperationException();
        }

        public Object set( int index, Object element )
        {
            throw new UnsupportedOperationException();
        }

        public java.util.List subList( int fromIndex, int toIndex )
        {
            return Collections.unmodifiableList( super.subList( fromIndex, toIndex ) );
        }

        public ListIterator listIterator()
        {
            return CollectionsHelper.EMPTY_LIST_ITERATOR;
        }

        public ListIterator listIterator( int index )
        {
            if ( index != 0 )
                throw new IndexOutOfBoundsException( "Index: " + index );
            return CollectionsHelper.EMPTY_LIST_ITERATOR;
        }
    }

    static final class EmptyKeyedMap extends WTKeyedHashMap
    {
        static final long serialVersionUID = 1L;

        EmptyKeyedMap()
        {
            super( 1 );
        }

        public Object put( Persistable key, Object value )
        {
            throw new UnsupportedOperationException();
        }

        public Object put( QueryKey key, Object value )
        {
            throw new UnsupportedOperationException();
        }

        public Object put( WTReference key, Object value )
        {
            throw new UnsupportedOperationException();
        }

        Object connect( WTReference key, Object object, boolean is_putAll_set )
        {
            throw new UnsupportedOperationException();
        }
    }

    static final class EmptyValuedMap extends WTValuedHashMap
    {
        static final long serialVersionUID = 1L;

        EmptyValuedMap()
        {
            super( 1 );
        }

        public Object put( Persistable key, Object value )
        {
            throw new UnsupportedOperationException();
        }

        public Object put( QueryKey key, Object value )
        {
            throw new UnsupportedOperationException();
        }

        public Object put( WTReference key, Object value )
        {
            throw new UnsupportedOperationException();
        }

        Object connect( WTReference key, Object object, boolean is_putAll_set )
        {
            throw new UnsupportedOperationException();
        }
    }
}
