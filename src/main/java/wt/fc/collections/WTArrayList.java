package wt.fc.collections;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.util.WTException;

public class WTArrayList extends AbstractWTCollection implements WTList, Cloneable, Serializable
{
    static final long serialVersionUID = 1L;

    private void writeObject( ObjectOutputStream output ) throws IOException
    {
        if ( deflatedOnSerialization )
            deflate();
        output.defaultWriteObject();
    }

    private final int keyMask;
    private ArrayList list;

    public WTArrayList()
    {
        this( 10, CollectionsHelper.OBJECT_IDENTIFIER );
    }

    public WTArrayList( int initialCapacity )
    {
        this( initialCapacity, CollectionsHelper.OBJECT_IDENTIFIER );
    }

    public WTArrayList( int initialCapacity, int keyMask )
    {
        this.keyMask = keyMask;
        this.list = new ArrayList( initialCapacity );
    }

    public WTArrayList( Collection c )
    {
        this( c, c instanceof WTCollection ? ( (WTCollection)c ).getKeyMask() : CollectionsHelper.OBJECT_IDENTIFIER );
    }

    public WTArrayList( QueryResult result )
    {
        this( result.size(), CollectionsHelper.OBJECT_IDENTIFIER );
        for ( Enumeration e = result.getEnumeration(); e.hasMoreElements(); )
            add( e.nextElement() );
    }

    public WTArrayList( Collection c, int keyMask )
    {
        this( c.size(), keyMask );
        addAll( c );
    }

    public int getKeyMask()
    {
        return keyMask;
    }

    public int size()
    {
        return list.size();
    }

    public void clear()
    {
        list.clear();
    }

    public Iterator referenceIterator()
    {
        return list.iterator();
    }

    public boolean add( WTReference ref )
    {
        return list.add( ReferenceUtility.toKeyType( keyMask, ref ) );
    }

    public boolean connectAll( WTCollection other, boolean is_putAll_set )
    {
        boolean changed = false;
        for ( Iterator i = other.referenceIterator(); i.hasNext(); )
        {
            WTReference ref = (WTReference)i.next();
            int index = indexOf( ref );
            if ( index >= 0 )
            {
                list.set( index, ReferenceUtility.toKeyType( keyMask, ref ) );
                changed = true;
            }
            else if ( is_putAll_set )
                changed |= add( ref );
        }
        return changed;
    }

    public void add( int index, Object element )
    {
        list.add( index, toReference( element ) );
    }

    public boolean addAll( int index, Collection c )
    {
        List refs = new ArrayList( c.size() );
        for ( Iterator i = c.iterator(); i.hasNext(); )
            refs.add( toReference( i.next() ) );
        return list.addAll( index, refs );
    }

    public Object get( int index )
    {
        return list.get( index );
    }

    public Object set( int index, Object element )
    {
        return list.set( index, toReference( element ) );
    }

    public Object remove( int index )
    {
        return list.remove( index );
    }

    public Persistable getPersistable( int index ) throws WTException
    {
        WTReference ref = getReference( index );
        if ( !ReferenceUtility.isInflated( ref ) )
            inflate();
        return ref.getObject();
    }

    public WTReference getReference( int index )
    {
        return (WTReference)list.get( index );
    }

    public QueryKey getQueryKey( int index )
    {
        return getReference( index ).getKey();
    }

    public int indexOf( Object o )
    {
        if ( o instanceof Persistable )
            return indexOf( (Persistable)o );
        if ( o instanceof QueryKey )
            return indexOf( (QueryKey)o );
        if ( o instanceof WTReference )
            return indexOf( (WTReference)o );
        return -1;
    }

    public int indexOf( Persistable obj )
    {
        return indexOfKey( ReferenceUtility.lookupKey( getKeyMask(), obj ) );
    }

    public int indexOf( QueryKey key )
    {
        return indexOfKey( key );
    }

    public int indexOf( WTReference ref )
    {
        return indexOfKey( ReferenceUtility.lookupKey( ref ) );
    }

    private int indexOfKey( Object key )
    {
        for ( int i = 0; i < list.size(); i++ )
        {
            if ( key != null && key.equals( ReferenceUtility.lookupKey( (WTReference)list.get( i ) ) ) )
                return i;
        }
        return -1;
    }

    public int lastIndexOf( Object o )
    {
        Object key = o instanceof Persistable ? ReferenceUtility.lookupKey( keyMask, (Persistable)o )
            : o instanceof WTReference ? ReferenceUtility.lookupKey( (WTReference)o ) : o;
        for ( int i = list.size() - 1; i >= 0; i-- )
        {
            if ( key != null && key.equals( ReferenceUtility.lookupKey( (WTReference)list.get( i ) ) ) )
                return i;
        }
        return -1;
    }

    public ListIterator listIterator()
    {
        return list.listIterator();
    }

    public ListIterator listIterator( int index )
    {
        return list.listIterator( index );
    }

    public ListIterator persistableListIterator( int index ) throws WTException
    {
        inflate();
        final ListIterator refs = list.listIterator( index );
        return new ListIterator()
        {
            public boolean hasNext() { return refs.hasNext(); }
            public Object next() { return ( (WTReference)refs.next() ).getObject(); }
            public boolean hasPrevious() { return refs.hasPrevious(); }
            public Object previous() { return ( (WTReference)refs.previous() ).getObject(); }
            public int nextIndex() { return refs.nextIndex(); }
            public int previousIndex() { return refs.previousIndex(); }
            public void remove() { refs.remove(); }
            public void set( Object o ) { refs.set( toReference( o ) ); }
            public void add( Object o ) { refs.add( toReference( o ) ); }
        };
    }

    public List subList( int fromIndex, int toIndex )
    {
        return list.subList( fromIndex, toIndex );
    }

    public WTCollection subCollection( Class type, boolean includeSubclasses )
    {
        WTArrayList result = new WTArrayList( size(), keyMask );
        for ( Iterator i = referenceIterator( type, includeSubclasses ); i.hasNext(); )
            result.add( (WTReference)i.next() );
        return result;
    }

    private WTReference toReference( Object element )
    {
        if ( element instanceof Persistable )
            return ReferenceUtility.createReference( keyMask, (Persistable)element );
        if ( element instanceof QueryKey )
            return ReferenceUtility.createReference( keyMask, (QueryKey)element );
        if ( element instanceof WTReference )
            return ReferenceUtility.toKeyType( keyMask, (WTReference)element );
        throw new ClassCastException( "WTList accepts Persistable, QueryKey, and WTReference object types. You supplied: " + ( element == null ? null : element.getClass().getName() ) );
    }

    public Object clone()
    {
        try
        {
            WTArrayList copy = (WTArrayList)super.clone();
            copy.list = (ArrayList)list.clone();
            return copy;
        }
        catch ( CloneNotSupportedException e )
        {
            throw new InternalError( e.toString() );
        }
    }

    public boolean equals( Object o )
    {
        if ( o == this )
            return true;
        if ( !( o instanceof List ) )
            return false;
        List other = (List)o;
        if ( other.size() != size() )
            return false;
        for ( int i = 0; i < size(); i++ )
        {
            Object mine = ReferenceUtility.lookupKey( getReference( i ) );
            Object theirs = other.get( i );
            Object key = theirs instanceof WTReference ? ReferenceUtility.lookupKey( (WTReference)theirs ) : theirs;
            if ( mine == null ? key != null : !mine.equals( key ) )
                return false;
        }
        return true;
    }

    public int hashCode()
    {
        int h = 1;
        for ( Iterator i = list.iterator(); i.hasNext(); )
        {
            Object key = ReferenceUtility.lookupKey( (WTReference)i.next() );
            h = 31 * h + ( key == null ? 0 : key.hashCode() );
        }
        return h;
    }
}
