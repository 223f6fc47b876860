package wt.fc.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

public final class ReferenceUtility
{
    private ReferenceUtility()
    {
    }

    static WTReference createReference( int keyMask, Persistable obj )
    {
        QueryKey key = getQueryKey( keyMask, obj );
        if ( key instanceof VersionForeignKey )
            return newReference( key, (Iterated)obj );
        ObjectReference ref = new ObjectReference();
        ref.setObject( obj );
        return ref;
    }

    static WTReference createReference( int keyMask, QueryKey key )
    {
        validate( keyMask, key );
        return newReference( key, null );
    }

    private static WTReference newReference( QueryKey key, Iterated iteration )
    {
        try
        {
            if ( iteration != null )
                return VersionReference.newVersionReference( iteration );
            if ( key instanceof VersionForeignKey )
                return VersionReference.newVersionReference( (VersionForeignKey)key );
        }
        catch ( WTException e )
        {
            throw new WTRuntimeException( e );
        }
        ObjectReference ref = new ObjectReference();
        ref.setKey( (ObjectIdentifier)key );
        return ref;
    }

    static WTReference toKeyType( int keyMask, WTReference ref )
    {
        int type = ref instanceof VersionReference ? CollectionsHelper.VERSION_FOREIGN_KEY : CollectionsHelper.OBJECT_IDENTIFIER;
        Class cls = ref.getKey() == null ? null : ref.getReferencedClass();
        if ( ( keyMask & type ) == 0 && cls != null && getKeyType( keyMask, cls ) != -1 )
            return createReference( keyMask, ref.getObject() );
        validate( keyMask, ref );
        return ref;
    }

    static QueryKey createQueryKey( int keyMask, String classname, long id )
    {
        QueryKey key = ObjectIdentifier.newObjectIdentifier( classname, id );
        validate( keyMask, key );
        return key;
    }

    static void validate( int keyMask, QueryKey key )
    {
        int type = key instanceof ObjectIdentifier ? CollectionsHelper.OBJECT_IDENTIFIER : key instanceof VersionForeignKey ? CollectionsHelper.VERSION_FOREIGN_KEY : 0;
        if ( ( keyMask & type ) == 0 )
            throw new ClassCastException( "Key type not enabled by key mask " + keyMask + ": " + ( key == null ? null : key.getClass().getName() ) );
    }

    static void validate( int keyMask, WTReference ref )
    {
        QueryKey key = ref.getKey();
        if ( key != null )
            validate( keyMask, key );
    }

    static QueryKey getQueryKey( WTReference ref )
    {
        return ref.getKey();
    }

    static QueryKey getQueryKey( int keyMask, Persistable obj )
    {
        if ( getKeyType( keyMask, obj.getClass() ) == CollectionsHelper.VERSION_FOREIGN_KEY )
        {
            long branchId = ( (Iterated)obj ).getBranchIdentifier();
            return branchId == 0 ? null : VersionForeignKey.newVersionForeignKey( obj.getClass(), branchId );
        }
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier( obj );
        return ( oid == null || oid.isNotAssigned() ) ? null : oid;
    }

    static long getId( QueryKey key )
    {
        return key.getId();
    }

    static boolean isKeyFor( QueryKey key, Persistable obj )
    {
        return key != null && key.equals( key instanceof VersionForeignKey ? getQueryKey( CollectionsHelper.VERSION_FOREIGN_KEY, obj ) : PersistenceHelper.getObjectIdentifier( obj ) );
    }

    static WTReference clone( WTReference ref, int keyMask, boolean inflate )
    {
        Persistable obj = inflate ? ref.getObject() : getPersistable( ref );
        if ( obj != null )
            return createReference( keyMask, obj );
        return createReference( keyMask, ref.getKey() );
    }

    static Persistable getPersistable( WTReference ref )
    {
        if ( ref instanceof ObjectReference && !( (ObjectReference)ref ).isObjectInflated() || ref instanceof VersionReference && !( (VersionReference)ref ).isInflated() )
            return null;
        return ref.getObject();
    }

    static boolean isInflated( WTReference ref )
    {
        return getPersistable( ref ) != null;
    }

    static void inflate( WTReference ref, Persistable obj )
    {
        if ( ref instanceof ObjectReference )
            ( (ObjectReference)ref ).setObject( obj );
    }

    static boolean isEnabled( int keyMask, int testMask )
    {
        return ( keyMask & testMask ) != 0;
    }

    static int getKeyType( int keyMask, Class cls )
    {
        if ( ( keyMask & CollectionsHelper.VERSION_FOREIGN_KEY ) != 0 && Iterated.class.isAssignableFrom( cls ) )
            return CollectionsHelper.VERSION_FOREIGN_KEY;
        return ( keyMask & CollectionsHelper.OBJECT_IDENTIFIER ) != 0 ? CollectionsHelper.OBJECT_IDENTIFIER : -1;
    }

    static void deflate( WTReference ref ) throws WTException
    {
        if ( ref instanceof ObjectReference )
            ( (ObjectReference)ref ).deflate();
        else if ( ref instanceof VersionReference )
            ( (VersionReference)ref ).deflate();
    }

    static WTReference getExternalizedForm( WTReference ref, boolean deflate )
    {
        if ( !deflate || !isInflated( ref ) || ref.getKey() == null )
            return ref;
        return newReference( ref.getKey(), null );
    }

    static void inflate( WTCollection collection, List references ) throws WTException
    {
        Iterator i = ( references == null ) ? collection.referenceIterator() : references.iterator();
        while ( i.hasNext() )
        {
            WTReference ref = (WTReference)i.next();
            if ( ref == null || isInflated( ref ) )
                continue;
            try
            {
                ref.getObject();
            }
            catch ( WTRuntimeException e )
            {
                if ( e.getNestedThrowable() instanceof WTException )
                    throw (WTException)e.getNestedThrowable();
                throw e;
            }
        }
    }

    static void inflate( WTCollection collection, List references, RefreshSpec spec ) throws WTException
    {
        inflate( collection, references );
    }

    static Object lookupKey( WTReference ref )
    {
        QueryKey key = ref.getKey();
        if ( key == null || ( key instanceof ObjectIdentifier && ( (ObjectIdentifier)key ).isNotAssigned() ) )
            return getPersistable( ref );
        return key;
    }

    static Object lookupKey( int keyMask, Persistable obj )
    {
        QueryKey key = getQueryKey( keyMask, obj );
        return key != null ? key : obj;
    }

    static boolean matches( WTReference ref, Class type, boolean includeSubclasses )
    {
        Class cls = ref.getReferencedClass();
        if ( cls == null )
            return false;
        return includeSubclasses ? type.isAssignableFrom( cls ) : type == cls;
    }

    static List filter( Iterator references, Class type, boolean includeSubclasses )
    {
        List result = new ArrayList();
        while ( references.hasNext() )
        {
            WTReference ref = (WTReference)references.next();
            if ( matches( ref, type, includeSubclasses ) )
                result.add( ref );
        }
        return result;
    }

    static Iterator persistables( final Iterator references )
    {
        return new Iterator()
        {
            public boolean hasNext()
            {
                return references.hasNext();
            }

            public Object next()
            {
                return ( (WTReference)references.next() ).getObject();
            }

            public void remove()
            {
                references.remove();
            }
        };
    }

    static Iterator queryKeys( final Iterator references )
    {
        return new Iterator()
        {
            public boolean hasNext()
            {
                return references.hasNext();
            }

            public Object next()
            {
                return ( (WTReference)references.next() ).getKey();
            }

            public void remove()
            {
                references.remove();
            }
        };
    }
}
