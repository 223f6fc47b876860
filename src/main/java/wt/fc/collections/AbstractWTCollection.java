package wt.fc.collections;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

abstract class AbstractWTCollection extends AbstractCollection implements WTCollection
{
    transient boolean deflatedOnSerialization;

    public abstract Iterator referenceIterator();

    public void setDeflatedOnSerialization( boolean deflatedOnSerialization ) throws WTPropertyVetoException
    {
        this.deflatedOnSerialization = deflatedOnSerialization;
    }

    public abstract int getKeyMask();

    public Iterator iterator()
    {
        return referenceIterator();
    }

    public Object[] toArray( Object[] a )
    {
        Class type = a.getClass().getComponentType();
        if ( Persistable.class.isAssignableFrom( type ) )
            return persistableCollection().toArray( a );
        if ( !QueryKey.class.isAssignableFrom( type ) )
            return super.toArray( a );
        Collection keys = new ArrayList( size() );
        for ( Iterator i = queryKeyIterator(); i.hasNext(); )
            keys.add( i.next() );
        return keys.toArray( a );
    }

    public boolean add( Object o )
    {
        if ( o instanceof Persistable )
            return add( (Persistable)o );
        if ( o instanceof QueryKey )
            return add( (QueryKey)o );
        if ( o instanceof WTReference )
            return add( (WTReference)o );
        throw new ClassCastException( "WTCollection accepts Persistable, QueryKey, and WTReference object types. You supplied: " + ( o == null ? null : o.getClass().getName() ) );
    }

    public boolean add( Persistable obj )
    {
        return add( ReferenceUtility.createReference( getKeyMask(), obj ) );
    }

    public boolean add( QueryKey key )
    {
        return add( ReferenceUtility.createReference( getKeyMask(), key ) );
    }

    public boolean add( WTReference ref )
    {
        return super.add( ref );
    }

    boolean connect( WTReference ref, boolean is_addAll_set )
    {
        return ( is_addAll_set || contains( ref ) ) ? add( ref ) : false;
    }

    public boolean connectAll( WTCollection other, boolean is_putAll_set )
    {
        boolean changed = false;
        for ( Iterator i = other.referenceIterator(); i.hasNext(); )
            changed |= connect( (WTReference)i.next(), is_putAll_set );
        return changed;
    }

    public boolean contains( Object o )
    {
        if ( o instanceof Persistable )
            return contains( (Persistable)o );
        if ( o instanceof QueryKey )
            return contains( (QueryKey)o );
        if ( o instanceof WTReference )
            return contains( (WTReference)o );
        return false;
    }

    public boolean contains( Persistable obj )
    {
        return getReference( obj ) != null;
    }

    public boolean contains( QueryKey key )
    {
        return getReference( key ) != null;
    }

    public boolean contains( WTReference ref )
    {
        return getReference( ref ) != null;
    }

    public boolean remove( Object o )
    {
        if ( o instanceof Persistable )
            return remove( (Persistable)o );
        if ( o instanceof QueryKey )
            return remove( (QueryKey)o );
        if ( o instanceof WTReference )
            return remove( (WTReference)o );
        return false;
    }

    public boolean remove( Persistable obj )
    {
        return removeKey( ReferenceUtility.lookupKey( getKeyMask(), obj ) );
    }

    public boolean remove( QueryKey key )
    {
        return removeKey( key );
    }

    public boolean remove( WTReference ref )
    {
        return removeKey( ReferenceUtility.lookupKey( ref ) );
    }

    private boolean removeKey( Object key )
    {
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            if ( key != null && key.equals( ReferenceUtility.lookupKey( (WTReference)i.next() ) ) )
            {
                i.remove();
                return true;
            }
        }
        return false;
    }

    public WTReference getReference( Persistable obj )
    {
        return findReference( ReferenceUtility.lookupKey( getKeyMask(), obj ) );
    }

    public WTReference getReference( QueryKey key )
    {
        return findReference( key );
    }

    public WTReference getReference( WTReference ref )
    {
        return findReference( ReferenceUtility.lookupKey( ref ) );
    }

    private WTReference findReference( Object key )
    {
        if ( key == null )
            return null;
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            WTReference ref = (WTReference)i.next();
            if ( key.equals( ReferenceUtility.lookupKey( ref ) ) )
                return ref;
        }
        return null;
    }

    public boolean containsInstance( Class type )
    {
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            if ( ReferenceUtility.matches( (WTReference)i.next(), type, true ) )
                return true;
        }
        return false;
    }

    public boolean removeAll( Class type, boolean includeSubclasses )
    {
        boolean changed = false;
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            if ( ReferenceUtility.matches( (WTReference)i.next(), type, includeSubclasses ) )
            {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }

    public boolean retainAll( Class type, boolean includeSubclasses )
    {
        boolean changed = false;
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            if ( !ReferenceUtility.matches( (WTReference)i.next(), type, includeSubclasses ) )
            {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }

    public boolean containsOnly( Class type )
    {
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            if ( !ReferenceUtility.matches( (WTReference)i.next(), type, true ) )
                return false;
        }
        return true;
    }

    public Iterator classIterator()
    {
        Set classes = new LinkedHashSet();
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            Class cls = ( (WTReference)i.next() ).getReferencedClass();
            if ( cls != null )
                classes.add( cls );
        }
        return classes.iterator();
    }

    public Iterator persistableIterator() throws WTException
    {
        inflate();
        return ReferenceUtility.persistables( referenceIterator() );
    }

    public Iterator persistableIterator( Class type, boolean includeSubclasses ) throws WTException
    {
        inflate();
        return ReferenceUtility.persistables( referenceIterator( type, includeSubclasses ) );
    }

    public Iterator queryKeyIterator()
    {
        return ReferenceUtility.queryKeys( referenceIterator() );
    }

    public Iterator queryKeyIterator( Class type, boolean includeSubclasses )
    {
        return ReferenceUtility.queryKeys( referenceIterator( type, includeSubclasses ) );
    }

    public Iterator referenceIterator( Class type, boolean includeSubclasses )
    {
        return ReferenceUtility.filter( referenceIterator(), type, includeSubclasses ).iterator();
    }

    public Collection persistableCollection()
    {
        return new PersistableCollection();
    }

    class PersistableCollection extends AbstractCollection
    {
        public Iterator iterator()
        {
            try
            {
                return persistableIterator();
            }
            catch ( WTException e )
            {
                throw new WTRuntimeException( e );
            }
        }

        public int size()
        {
            return AbstractWTCollection.this.size();
        }
    }

    private transient WTReference lastReturnedReference;

    void setLastReturnedReference( WTReference ref )
    {
        lastReturnedReference = ref;
    }

    WTReference getLastReturnedReference()
    {
        return lastReturnedReference;
    }

    ReferenceMap.IteratorListener getIteratorListener()
    {
        return new ReferenceMap.IteratorListener()
        {
            public void referenceReturned( WTReference ref )
            {
                setLastReturnedReference( ref );
            }
        };
    }

    void referenceAdded( WTReference ref )
    {
    }

    void referenceRemoved( WTReference ref )
    {
    }

    public WTCollection subCollection( Class type )
    {
        return subCollection( type, true );
    }

    public WTCollection subCollection( Class type, boolean includeSubclasses )
    {
        WTHashSet result = new WTHashSet( WTHashSet.getInitialCapacity( size() ), getKeyMask() );
        for ( Iterator i = referenceIterator( type, includeSubclasses ); i.hasNext(); )
            result.add( (WTReference)i.next() );
        return result;
    }

    public void inflate() throws WTException
    {
        ReferenceUtility.inflate( this, null );
    }

    public long[] toIdArray()
    {
        long[] ids = new long[size()];
        int n = 0;
        for ( Iterator i = referenceIterator(); i.hasNext(); )
        {
            QueryKey key = ( (WTReference)i.next() ).getKey();
            if ( key != null )
                ids[n++] = key.getId();
        }
        if ( n < ids.length )
        {
            long[] trimmed = new long[n];
            System.arraycopy( ids, 0, trimmed, 0, n );
            ids = trimmed;
        }
        return ids;
    }
}
