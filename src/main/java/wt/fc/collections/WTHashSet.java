package wt.fc.collections;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;

public class WTHashSet extends AbstractWTCollection implements WTSet, Cloneable, Serializable
{
    static final long serialVersionUID = 1L;

    private void writeObject( ObjectOutputStream output ) throws IOException
    {
        if ( deflatedOnSerialization )
            deflate();
        output.defaultWriteObject();
    }

    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private final int keyMask;
    private LinkedHashMap map;

    public WTHashSet()
    {
        this( DEFAULT_INITIAL_CAPACITY, CollectionsHelper.OBJECT_IDENTIFIER );
    }

    public WTHashSet( int initialCapacity )
    {
        this( initialCapacity, CollectionsHelper.OBJECT_IDENTIFIER );
    }

    public WTHashSet( int initialCapacity, int keyMask )
    {
        this.keyMask = keyMask;
        this.map = new LinkedHashMap( initialCapacity );
    }

    public WTHashSet( Collection c )
    {
        this( c, c instanceof WTCollection ? ( (WTCollection)c ).getKeyMask() : CollectionsHelper.OBJECT_IDENTIFIER );
    }

    public WTHashSet( Collection c, int keyMask )
    {
        this( getInitialCapacity( c.size() ), keyMask );
        addAll( c );
    }

    public WTHashSet( QueryResult qr )
    {
        this( getInitialCapacity( qr.size() ), CollectionsHelper.OBJECT_IDENTIFIER );
        while ( qr.hasMoreElements() )
            add( qr.nextElement() );
    }

    public static int getInitialCapacity( int size )
    {
        return Math.max( (int)( size / DEFAULT_LOAD_FACTOR ) + 1, DEFAULT_INITIAL_CAPACITY );
    }

    public int getKeyMask()
    {
        return keyMask;
    }

    public int size()
    {
        return map.size();
    }

    public void clear()
    {
        map.clear();
    }

    public Iterator referenceIterator()
    {
        return map.values().iterator();
    }

    public boolean add( WTReference ref )
    {
        ref = ReferenceUtility.toKeyType( keyMask, ref );
        Object key = ReferenceUtility.lookupKey( ref );
        if ( map.containsKey( key ) )
            return false;
        map.put( key, ref );
        return true;
    }

    public boolean connect( WTReference ref, WTCollection source )
    {
        WTReference shared = source.getReference( ref );
        return add( shared != null ? shared : ref );
    }

    public WTReference getReference( Persistable obj )
    {
        return (WTReference)map.get( ReferenceUtility.lookupKey( getKeyMask(), obj ) );
    }

    public WTReference getReference( QueryKey key )
    {
        return (WTReference)map.get( key );
    }

    public WTReference getReference( WTReference ref )
    {
        return (WTReference)map.get( ReferenceUtility.lookupKey( ReferenceUtility.toKeyType( keyMask, ref ) ) );
    }

    public boolean remove( Persistable obj )
    {
        return map.remove( ReferenceUtility.lookupKey( getKeyMask(), obj ) ) != null;
    }

    public boolean remove( QueryKey key )
    {
        return map.remove( key ) != null;
    }

    public boolean remove( WTReference ref )
    {
        return map.remove( ReferenceUtility.lookupKey( ReferenceUtility.toKeyType( keyMask, ref ) ) ) != null;
    }

    public Object clone()
    {
        try
        {
            WTHashSet copy = (WTHashSet)super.clone();
            copy.map = (LinkedHashMap)map.clone();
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
        if ( !( o instanceof Set ) )
            return false;
        Collection c = (Collection)o;
        return c.size() == size() && containsAll( c );
    }

    public int hashCode()
    {
        int h = 0;
        for ( Iterator i = map.keySet().iterator(); i.hasNext(); )
            h += i.next().hashCode();
        return h;
    }
}
