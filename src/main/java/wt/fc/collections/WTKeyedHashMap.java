/*
 * Maps persistence keys (Persistable objects, QueryKeys and WTReferences) to values, with every
 * key held in its entry as a WTReference built under the map's key mask. Two structures share this
 * state. keyMap resolves a query key, or an object that had no query key when it was added, to its
 * entry, and nonPersistedCount tracks how many entries are keyed by an object. referenceMap holds
 * the same references grouped for type-filtered key-set views and iterators, and its modification
 * count guards every EntryIterator. A query-key lookup that misses re-keys any object that has
 * since gained a query key, swapping in a rebuilt copy of keyMap. Externalization writes a
 * version, the mask, the size and the key and value pairs; reading accepts only the current
 * version.
 */
package wt.fc.collections;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * WTKeyedHashMap provides an Evolvable HashMap customized for use with persistence.
 * It supports Persistable, QueryKey, and WTReference keys and inflation of objects stored as references.
 **/
@SuppressWarnings("serial") 
public class WTKeyedHashMap
  extends AbstractMap
  implements Cloneable, WTKeyedMap, ResultProcessor, Evolvable
{

    private static final String RESOURCE = "wt.fc.collections.collectionsResource";
    private static final String CLASSNAME = WTKeyedHashMap.class.getName();

    /**
     * Transient and false by default. When set, writeExternal writes key references in
     * externalized form even when the output is not a PDSObjectOutput.
     */
    private transient boolean deflatedOnSerialization = false;




    //****************************************************************
    // Externalization support
    //****************************************************************
    static final long serialVersionUID = 1L;

    /**
	 * Version ID for externalized form
	 **/
    public static final long EXTERNALIZATION_VERSION_UID = -6072853333460501533L;
    protected static final long OLD_FORMAT_VERSION_UID = 9221278576205298507L;


    // Defaults.
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    /**
     * Used when no mask is given, or when a copied source map is not a WTKeyedMap.
     */
    static final int DEFAULT_KEY_MASK = 1;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Passed to ReferenceUtility when creating and validating references and when deriving query
     * keys from objects. Connect and putAll compare it with the other map's mask to choose their
     * path. It is not transient, and writeExternal also writes it.
     */
    int keyMask;

    /**
     * Number of keyMap entries keyed by the object itself because it had no query key when added.
     * When it is zero, lookups skip the scans and the identity-proxy fallbacks.
     */
    transient int nonPersistedCount;
    /**
     * Volatile because getEntry(QueryKey) replaces the whole map under synchronized(this). Readers
     * then see either the old map or the rebuilt one, and an EntryIterator keeps the map it
     * started with.
     */
    transient volatile HashMap keyMap;

    /**
     * Holds every key reference and backs the key-set views, class iteration and type filtering.
     * EntryIterator compares its modification count against the value it captured.
     */
    transient ReferenceMap referenceMap;
    /**
     * Lazily created views bound to this instance. clone() resets them so a copy does not reuse
     * views that read the original map.
     */
    transient WTSet wtKeySet;
    transient Set wtEntrySet;
    transient Collection wtValues;

    /**
	 * Writes externalized form
	 * @serialData  Record the externalization version (a long), the key mask (an int) and the
	 *              size of the map (an int).  Then record each entry in the map.  The first field
	 *              of the entry is the externalized form of the key reference and the
	 *              second is an object used as the value.
	 **/
    public void writeExternal( ObjectOutput output ) throws IOException
    {
        // The version comes first so readVersion can decide how to parse the rest of the stream.
        output.writeLong( WTKeyedHashMap.EXTERNALIZATION_VERSION_UID );
        output.writeInt( keyMask );
        // readVersion reads exactly this many key and value pairs back.
        output.writeInt( size() );

        if ( size() > 0 )
        {
            // Keys are written in externalized form when the flag is set or when the stream goes
            // to PDS storage, and otherwise as the reference itself.
            boolean externalize = isDeflatedOnSerialization() || output instanceof PDSObjectOutput;

            Iterator i = entryIterator();
            while ( i.hasNext() )
            {
                WTEntry e = (WTEntry)i.next();
                // Each key is written as its reference, never as a Persistable or QueryKey, and
                // the value follows it in the same order.
                output.writeObject( ReferenceUtility.getExternalizedForm( e.getKeyAsReference(), externalize ) );
                output.writeObject( e.getValue() );
            }
        }
    }

    /**
	 * Reads externalized form
	 **/
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
    {
        // The version long is read here and passed in, with both free-form flags false.
        readVersion( this, input, input.readLong(), false, false );
    }
    
    /**
	 * This method reads a version of the externalized form. <p>
	 * 
	 * @throws InvalidClassException if the stream version is not supported
	 **/
    @SuppressWarnings("unchecked")
    protected boolean readVersion( WTKeyedHashMap map, ObjectInput input, long version, boolean freeform, boolean accept_free_forms_earlier ) throws IOException, ClassNotFoundException
    {
        boolean ok_free_forms = true;

        // Only the current version is parsed inline. Its layout mirrors writeExternal: mask, size,
        // then the pairs.
        if ( version == EXTERNALIZATION_VERSION_UID )
        {
            // The mask must be restored before the puts below, because each put creates or
            // validates its reference under this mask.
            keyMask = input.readInt();

            int size = input.readInt();

            // Each pair goes back through put(Object, Object), which dispatches on the key's
            // runtime type and rebuilds keyMap, referenceMap and nonPersistedCount. A key of an
            // unsupported type throws ClassCastException.
            for ( int i = 0; i < size; ++i )
                put( input.readObject(), input.readObject() );
        }
        else
        {
            // Every other version goes to readOldVersion, which as written throws an
            // InvalidClassException naming both version numbers.
            ok_free_forms = readOldVersion( input, version, freeform, accept_free_forms_earlier );

            // Request a rewrite of the blobbed object when read from a PDSObjectInput
            if ( input instanceof PDSObjectInput )
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        // This stays true on the current-version path and otherwise carries whatever
        // readOldVersion returns.
        return ok_free_forms;
    }

    /**
	 * No older externalized versions are supported; always throws an InvalidClassException.
	 **/
    private boolean readOldVersion( ObjectInput input, long version, boolean freeform, boolean accept_free_forms_earlier ) throws IOException, ClassNotFoundException
    {
        // The message gives the stream's version and the local EXTERNALIZATION_VERSION_UID so a
        // mismatch can be diagnosed.
        throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }


	/** 
	* Creates a shallow copy of this map. The elements themselves are not cloned
	**/
	public Object clone()
	{
	    // Copies without inflating the cloned key references.
	    return clone( false );
	}	
	
    /** 
    * Creates a shallow copy of this map. The elements themselves are not cloned.
    **/
    public WTKeyedHashMap clone( boolean inflate )
    {
        try
        {
            // Object.clone copies the fields shallowly, so until they are reset below the copy
            // would share keyMap, referenceMap and the views with this map.
            WTKeyedHashMap map = (WTKeyedHashMap)super.clone();
            // Reset because each putClone below counts the copy's non-persisted keys afresh.
            map.nonPersistedCount = 0;

            // Reset the transient views and internal maps of the copy
            map.wtKeySet = null;
            map.wtEntrySet = null;
            map.wtValues = null;
            // wtKeySet was nulled on the copy just above, so createReferenceMap builds a new
            // KeySet bound to the copy rather than reusing this map's view.
            map.referenceMap = map.createReferenceMap();
            // Sized from this map's entry count. For 30 entries, 30 / 0.75 = 40, plus 1 gives 41.
            map.keyMap = new HashMap( getInitialCapacity( keyMap.size() ) );
                    
            // Walks this map's entries and puts a cloned reference with the same value object into
            // the copy, so values are shared, not copied.
            Iterator i = entryIterator();
            while ( i.hasNext() )
                map.putClone( (WTKeyedMap.WTEntry)i.next(), inflate);

            return map;
        }
        catch ( CloneNotSupportedException e )
        {
            // CloneNotSupportedException is rethrown unchecked because clone() declares no checked
            // exception.
            throw new WTRuntimeException( e );
        }
	}	

    public WTKeyedHashMap()
    {
        // Capacity 16 and key mask 1.
        this( DEFAULT_INITIAL_CAPACITY, DEFAULT_KEY_MASK );
    }
  
    public WTKeyedHashMap( int initialCapacity )
    {
        this( initialCapacity, DEFAULT_KEY_MASK );
    }
  
    public WTKeyedHashMap( int initialCapacity, int keyMask )
    {
        this.keyMask = keyMask;
        keyMap = new HashMap( initialCapacity );
        // The reference map is built over the key-set view, which wtKeySet() creates here on first
        // use.
        referenceMap = createReferenceMap();
    }

    /**
     * @throws ClassCastException if the specified map contains keys that are not supported by 
     * WTKeyedHashMap.
     **/
    public WTKeyedHashMap( Map map )
    {
        // A keyed source lends its own mask, so putAll takes the equal-mask path and clones each
        // reference. Any other map uses the default mask.
        this( getInitialCapacity( map.size() ), map instanceof WTKeyedMap ? ( (WTKeyedMap)map ).getKeyMask() : DEFAULT_KEY_MASK );

        putAll( map );
    }

    /**
     * @param keyMask The key mask to use during the construction of this map.
     * @throws ClassCastException if the specified map contains keys that are not supported by 
     *                            WTKeyedHashMap.
     **/
    public WTKeyedHashMap( Map map, int keyMask )
    {
        // If the source is a WTKeyedMap with a different mask, putAll inflates its keys and
        // re-puts them by object.
        this( getInitialCapacity( map.size() ), keyMask );

        putAll( map );
    }

    public boolean isDeflatedOnSerialization()
    {
        return deflatedOnSerialization;
    }

    /**
    * Specifies whether keys are written in externalized form on serialization. Defaults to false. <p>
    */
    public void setDeflatedOnSerialization( boolean deflatedOnSerialization ) throws WTPropertyVetoException
    {
        // Read only by writeExternal.
        this.deflatedOnSerialization = deflatedOnSerialization;
    }

    public void clear()
    {
        // Both structures are cleared together so size() and the key-set views agree afterwards.
        keyMap.clear();
        referenceMap.clear();
    }

    public Object connect( Persistable key, WTKeyedMap map )
    {
        // Defaults is_putAll_set to true, so a key that is not matched is added.
        return connect( key, map, true );
    }

    public Object connect( QueryKey key, WTKeyedMap map )
    {
        return connect( key, map, true );
    }

    public Object connect( WTReference key, WTKeyedMap map )
    {
        return connect( key, map, true );
    }

    /**
     * Looks up the matching reference in the other map's key set. If one is found, this map's
     * entry, or a new one, takes that reference as its key and takes the other map's value. If
     * none is found, the key is put with map.get(key) only when is_putAll_set is true; otherwise
     * null is returned. The other key set must be ReferenceBased and the masks must match, or an
     * exception is thrown.
     */
    public Object connect( Persistable key, WTKeyedMap map, boolean is_putAll_set )
    {
        WTSet keySet = (WTSet)map.wtKeySet();

        if ( keySet instanceof ReferenceBased )
        {
            if ( map.getKeyMask() == getKeyMask())
            {
                WTReference ref = ( (ReferenceBased)keySet ).getReference( key );

                if ( ref == null )
                    return is_putAll_set ? put( key, map.get( key ) ) : null;

                // The other map's reference is filled in with the given object when it has none,
                // so the key this entry takes on is inflated.
                if ( ReferenceUtility.getPersistable( ref ) == null )
                    ReferenceUtility.inflate( ref, key );

                // Hands off to the helper that swaps this map's entry key over to the other map's
                // reference.
                return connect( ref, map.get( key ), is_putAll_set );
            }
            else
                throw new IllegalArgumentException("Can only connect collections with the same key mask");            
        }
        else
            throw new ClassCastException( "Can only connect with ReferenceBased collections. Bad collection type: " + map.getClass().getName() );
    }

    /**
     * Connects the given key with the matching key of the given map, putting the map's value.
     **/
    @SuppressWarnings("unchecked")
    public Object connect( WTReference key, WTKeyedMap map, boolean is_putAll_set )
    {
        WTSet keySet = (WTSet)map.wtKeySet();

        if ( keySet instanceof ReferenceBased )
        {
            if ( map.getKeyMask() == getKeyMask())
            {
                WTReference ref = ( (ReferenceBased)keySet ).getReference( key );

                // Nested choice: no match in the other map means put or null depending on
                // is_putAll_set, and a match goes to the connecting helper with the other map's
                // value.
                return ref == null ? is_putAll_set ? put( key, map.get( key ) ) : null : connect( ref, map.get( key ), is_putAll_set );
            }
            else
                throw new IllegalArgumentException("Can only connect collections with the same key mask");            
        }
        else
            throw new ClassCastException( "Can only connect with ReferenceBased collections. Bad collection type: " + map.getClass().getName() );
    }

    public Object connect( QueryKey key, WTKeyedMap map, boolean is_putAll_set )
    {
        WTSet keySet = (WTSet)map.wtKeySet();

        if ( keySet instanceof ReferenceBased )
        {
            if ( map.getKeyMask() == getKeyMask())
            {
                WTReference ref = ( (ReferenceBased)keySet ).getReference( key );

                // Same rule as the WTReference overload, with the match found by query key.
                return ref == null ? is_putAll_set ? put( key, map.get( key ) ) : null : connect( ref, map.get( key ), is_putAll_set );
            }
            else
                throw new IllegalArgumentException("Can only connect collections with the same key mask");
        }
        else
            throw new ClassCastException( "Can only connect with ReferenceBased collections. Bad collection type: " + map.getClass().getName() );
    }

    /**
     * Helper method to connect a key pair and is used by the other connect methods.
     **/
    @SuppressWarnings("unchecked")
    Object connect( WTReference key, Object object, boolean is_putAll_set )
    {
        // getEntry by reference may inflate the given reference from this map's stored key before
        // the swap.
        WTKeyedEntry entry = (WTKeyedEntry)getEntry( key );

        if ( entry == null )
            return is_putAll_set ? put( key, object ) : null;
        else
        {
            // Simply replace the key(s) with the one passed in.
            WTReference old = entry.connectKey( key );
            // referenceMap must swap the old reference for the new one so it holds the same
            // reference object as the entry's key.
            referenceMap.connect( old, key );

            // Returns the previous value of the entry.
            return entry.setValue( object );
        }
    }

    /**
     * Unlike connect(Persistable, WTKeyedMap), a match takes the given object as its value and
     * is_putAll_set is fixed at true. A key missing from the other map is put with
     * map.get(fromKey) instead.
     */
    public Object connect( Persistable fromKey, Object object, WTKeyedMap map )
    {
        WTSet keySet = (WTSet)map.wtKeySet();

        if ( keySet instanceof ReferenceBased )
        {
            if ( map.getKeyMask() == getKeyMask())
            {
                WTReference ref = ( (ReferenceBased)keySet ).getReference( fromKey );

                if ( ref == null )
                    return put( fromKey, map.get( fromKey ) );

                if ( ReferenceUtility.getPersistable( ref ) == null )
                    ReferenceUtility.inflate( ref, fromKey );

                return connect( ref, object, true );
            }
            else
                throw new IllegalArgumentException("Can only connect collections with the same key mask");            
        }
        else
            throw new ClassCastException( "Can only connect with ReferenceBased collections. Bad collection type: " + map.getClass().getName() );
    }

    public Object connect( QueryKey key, Object object, WTKeyedMap map )
    {
        WTSet keySet = (WTSet)map.wtKeySet();

        if ( keySet instanceof ReferenceBased )
        {
            if ( map.getKeyMask() == getKeyMask())
            {
                WTReference ref = ( (ReferenceBased)keySet ).getReference( key );

                // A key not in the other map is put with the other map's value lookup, and a
                // matched key receives the given object.
                return ref == null ? put( key, map.get( key ) ) : connect( ref, object, true );            
            }
            else
                throw new IllegalArgumentException("Can only connect collections with the same key mask");
        }
        else
            throw new ClassCastException( "Can only connect with ReferenceBased collections. Bad collection type: " + map.getClass().getName() );
    }

    public Object connect( WTReference key, Object object, WTKeyedMap map )
    {
        WTSet keySet = (WTSet)map.wtKeySet();

        if ( keySet instanceof ReferenceBased )
        {
            if ( map.getKeyMask() == getKeyMask())
            {
                WTReference ref = ( (ReferenceBased)keySet ).getReference( key );

                return ref == null ? put( key, map.get( key ) ) : connect( ref, object, true );
            }
            else
                throw new IllegalArgumentException("Can only connect collections with the same key mask");
        }
        else
            throw new ClassCastException( "Can only connect with ReferenceBased collections. Bad collection type: " + map.getClass().getName() );
    }

    public void connectAll( WTKeyedMap map )
    {
        // Adds unmatched keys by default.
        connectAll( map, true );
    }

    public void connectAll( WTKeyedMap map, boolean is_putAll_set )
    {
        // Walks the other map's key references. Each connect call resolves the reference again in
        // the other map, which supplies both the matching reference and the value.
        Iterator i = map.wtKeySet().referenceIterator();

        while ( i.hasNext() )
            connect( (WTReference)i.next(), map, is_putAll_set );
    }

    public boolean containsKey( Object key )
    {
        // Null and unsupported key types answer false instead of throwing, as the Map contract
        // permits.
        if ( key == null )
            return false;
        else if ( key instanceof Persistable )
            return containsKey( (Persistable)key );
        else if ( key instanceof QueryKey )
            return containsKey( (QueryKey)key );
        else if ( key instanceof WTReference )
            return containsKey( (WTReference)key );
        else
            return false;
    }

    public boolean containsKey( Persistable key )
    {
        return getEntry( key ) != null;
    }

    public boolean containsKey( QueryKey key )
    {
        return getEntry( key ) != null;
    }

    public boolean containsKey( WTReference key )
    {
        return getEntry( (WTReference)key ) != null;
    }

    public boolean containsValue( Object value )
    {
        // Linear scan over all entries. The conditional evaluates only one branch, so next() is
        // called once per pass, and a null argument matches entries whose value is null.
        Iterator i = entryIterator();

        while ( i.hasNext() )
            if ( value == null ? ( (WTEntry)i.next() ).getValue() == null : value.equals( ( (WTEntry)i.next() ).getValue() ) )
                return true;

        return false;
    }

    public Set entrySet()
    {
        // Created on first use and cached, so repeated calls return the same view.
        if ( wtEntrySet == null )
            wtEntrySet = createEntrySet();

        return wtEntrySet;
    }

    public boolean equals( Object o )
    {
        if ( o == this )
            return true;
        // Only another WTKeyedHashMap can be equal. An ordinary Map holding the same pairs is not.
        if ( !(o instanceof WTKeyedHashMap) )
            return false;

        // A non-empty map is equal only to itself here, consistent with hashCode using identity
        // for the empty case.
        if ( isEmpty() )
            return false;

        WTKeyedHashMap that = (WTKeyedHashMap)o;

        if ( this.size() != that.size() )
            return false;

        // Sizes match at this point, so the entry-set comparison, which looks up each of the other
        // map's entries in this one, completes the check.
        return this.entrySet().equals( that.entrySet() );
    }

    public Object get( Object key )
    {
        Object object = null;

        // Dispatches on runtime type. Unsupported types and null fall through and return null.
        if ( key instanceof Persistable )
            object = get( (Persistable)key );
        else if ( key instanceof QueryKey )
            object = get( (QueryKey)key );
        else if ( key instanceof WTReference )
            object = get( (WTReference)key );

        return object;
    }

    public Object get( Persistable key )
    {
        // getEntry decides between identity lookup and query-key lookup under this map's mask.
        WTEntry entry = getEntry( key );

        return entry == null ? null : entry.getValue();
    }

    public Object get( QueryKey key )
    {
        WTEntry entry = getEntry( key );

        return entry == null ? null : entry.getValue();
    }

    public Object get( WTReference key )
    {
        WTEntry entry = getEntry( key );

        return entry == null ? null : entry.getValue();
    }

    public int getKeyMask()
    {
        return keyMask;
    }

    public int hashCode()
    {
        // An empty map hashes by identity, matching equals, where a non-empty map equals only
        // itself.
        if ( size() == 0 )
            return System.identityHashCode( this );

        int hash = 0;
        Iterator i = entryIterator();

        // XOR of the entry hashes, each combining the key reference's hash with the value's hash.
        // XOR makes the result independent of iteration order.
        while ( i.hasNext() )
            hash ^= i.next().hashCode();

        return hash;
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public boolean isEnabled( int keyMask )
    {
        // The test is ReferenceUtility's, applied to this map's mask and the given mask.
        return ReferenceUtility.isEnabled( getKeyMask(), keyMask );
    }

    public Set keySet()
    {
        // Returns the WTSet view, which also serves the reference and type-filtered operations.
        return wtKeySet();
    }

    /**
     * @throws ClassCastException if the specified key is not supported by WTKeyedHashMap.
     **/
    public Object put( Object key, Object value )
    {
        // Null keys are rejected, unlike HashMap, because every key must become a reference.
        if ( key == null )
            throw new NullPointerException();

        if ( key instanceof Persistable )
            return put( (Persistable)key, value );
        else if ( key instanceof QueryKey )
            return put( (QueryKey)key, value );
        else if ( key instanceof WTReference )
            return put( (WTReference)key, value );
        else
            throw new ClassCastException( "WTKeyedMap accepts Persistable, QueryKey, and WTReference object types. You supplied: " + key.getClass().getName() );
    }

    @SuppressWarnings("unchecked")
    public Object put( Persistable key, Object value )
    {
        // When the object is already present, whether keyed by itself or by its query key, only
        // the value is replaced.
        WTEntry entry = getEntry( key );

        if ( entry == null )
        {
            // The new reference is created under this map's mask and becomes the entry's key.
            WTReference ref = ReferenceUtility.createReference( keyMask, key );
            entry = createEntry( ref );

            // A reference without a query key means the object is not yet persisted, so the entry
            // is keyed by the object and counted. Otherwise it is keyed by the query key, and
            // later lookups by the object, its query key or a reference all meet the same entry.
            QueryKey query_key = ReferenceUtility.getQueryKey( ref );

            if ( query_key == null )
            {
                keyMap.put( key, entry );
                ++nonPersistedCount;
            }
            else
                keyMap.put( query_key, entry );

            // Every new key reference is also registered with referenceMap, which the views and
            // iterators read.
            referenceMap.add( ref );
        }

        // Returns the previous value, which is null for a new entry.
        return entry.setValue( value );
    }

    @SuppressWarnings("unchecked")
    public Object put( QueryKey key, Object value )
    {
        // The query key is checked against this map's mask before anything is stored.
        ReferenceUtility.validate( getKeyMask(), key );

        WTEntry entry = getEntry( key );

        if ( entry == null )
        {
            WTReference ref = ReferenceUtility.createReference( keyMask, key );
            entry = createEntry( ref );

            // A query-key put keys the map by query key directly and does not change
            // nonPersistedCount.
            keyMap.put( key, entry );
            referenceMap.add( ref );
        }

        return entry.setValue( value );
    }

    @SuppressWarnings("unchecked")
    public Object put( WTReference key, Object value )
    {
        // The reference is checked against the mask first. Unlike the other overloads, the given
        // reference object itself becomes the entry key.
        ReferenceUtility.validate( getKeyMask(), key );

        WTEntry e = getEntry( key );

        if ( e == null )
        {
            e = createEntry( key );

            QueryKey query_key = ReferenceUtility.getQueryKey( key );

            if ( query_key == null )
            {
                // A reference with no query key is stored under the object it refers to and
                // counted as non-persisted.
                keyMap.put( ReferenceUtility.getPersistable( key ), e );
                ++nonPersistedCount;
            }
            else
                keyMap.put( query_key, e );

            referenceMap.add( key );
        }

        return e.setValue( value );
    }

    /**
     * @throws ClassCastException if the specified map contains at least one key whose type is unsupported by WTKeyedHashMap.
     **/
    public void putAll( Map map )
    {
        // With equal masks each source key reference is cloned without inflation and put. With
        // different masks the source keys are first inflated in one call on its key set, then each
        // is put by object so the reference is rebuilt under this map's mask. A failed inflation
        // is rethrown unchecked.
        if ( map instanceof WTKeyedMap )
        {
            WTKeyedMap keyed_map = (WTKeyedMap)map;

            if ( getKeyMask() == keyed_map.getKeyMask() )
            {
                Iterator i = keyed_map.entrySet().iterator();

                while ( i.hasNext() )
                {
                    WTEntry e = (WTEntry)i.next();
                    put( ReferenceUtility.clone( e.getKeyAsReference(), getKeyMask(), false ), e.getValue() );
                }
            }

            else
                try
                {
                    keyed_map.wtKeySet().inflate();

                    Iterator i = keyed_map.entrySet().iterator();

                    while ( i.hasNext() )
                    {
                        WTEntry e = (WTEntry)i.next();
                        put( e.getKeyAsPersistable(), e.getValue() );
                    }
                }
                catch ( WTException e )
                {
                    throw new WTRuntimeException( e );
                }
        }

        else
            super.putAll( map );
    }

    public Object remove( Object key )
    {
        Object object = null;

        // Dispatches on runtime type. Unsupported types and null remove nothing and return null.
        if ( key instanceof Persistable )
            object = remove( (Persistable)key );

        else if ( key instanceof QueryKey )
            object = remove( (QueryKey)key );

        else if ( key instanceof WTReference )
            object = remove( (WTReference)key );

        return object;
    }

    public Object remove( Persistable key )
    {
        WTEntry e = null;

        // The query key is derived under this map's mask and decides how the object is stored.
        QueryKey query_key = ReferenceUtility.getQueryKey( keyMask, key );

        if ( query_key == null )
        {
            // Without a query key the object was stored as itself, so it is removed by HashMap
            // equality and uncounted.
            e = (WTEntry)keyMap.remove( key );

            if ( e != null )
                --nonPersistedCount;
        }

        else
        {
            // The object may now have a query key but still be stored under itself from before it
            // was persisted. The proxy fallback only runs while non-persisted entries exist.
            e = (WTEntry)keyMap.remove( query_key );

            if ( e == null && nonPersistedCount > 0 )
            {
                // The proxy hashes by identity hash and equals only the same instance, so a stored
                // key can match only when it is this very object.
                e = (WTEntry)keyMap.remove( new HashMapProxy( key ) );

                if ( e != null )
                    --nonPersistedCount;
            }
        }

        Object object = null;

        if ( e != null )
            object = removeEntry( e );

        return object;
    }

    @SuppressWarnings("unchecked")
    public Object remove( QueryKey key )
    {
        // A direct hit needs no scan. Otherwise, while non-persisted entries exist, the object
        // keys are scanned for the first one whose current query key equals the given one.
        WTEntry entry = (WTEntry)keyMap.remove( key );

        if ( entry == null && nonPersistedCount > 0 )
            for ( Iterator i = keyMap.keySet().iterator(); i.hasNext(); )
            {
                Object object = i.next();

                if ( object instanceof Persistable )
                {
                    Persistable p = (Persistable)object;

                    QueryKey query_key = ReferenceUtility.getQueryKey( keyMask, p );

                    if ( query_key != null && key.equals( query_key ) )
                    {
                        // Removing through the proxy ends the scan at once with break, so the
                        // key-set iterator is not advanced after the map changes.
                        entry = (WTEntry)keyMap.remove( new HashMapProxy( p ) );
                        --nonPersistedCount;

                        break;
                    }
                }
            }

        Object value = null;

        if ( entry != null )
            value = removeEntry( entry );

        return value;
    }

    public Object remove( WTReference ref )
    {
        QueryKey query_key = ReferenceUtility.getQueryKey( ref );

        // A reference that has a query key is removed by that key; otherwise by the object it
        // refers to, through remove(Object)'s dispatch.
        Object object = query_key == null ? remove( ref.getObject() ) : remove( query_key );

        return object;
    }

    public int size()
    {
        // Each entry has exactly one keyMap key, so the keyMap size is the map size.
        return keyMap.size();
    }

    public Collection values()
    {
        if ( wtValues == null )
            wtValues = createValues();

        return wtValues;
    }

    public WTSet wtKeySet()
    {
        // Created on first use. The constructor and clone reach it through createReferenceMap, so
        // it exists before referenceMap does.
        if ( wtKeySet == null )
            wtKeySet = createKeySet();

        return wtKeySet;
    }

    public void addElement( Object element ) throws WTException
    {
        // Adding goes through CollectionsHelper, which receives this map as the target.
        CollectionsHelper.addElement( this, element );
    }

    //****************************************************************************************************
    // Internal - Evolved read version methods come here
    //****************************************************************************************************

    private boolean readVersion_6072853333460501533L( ObjectInput input, long version, boolean freeform ) throws IOException, ClassNotFoundException
    {
        // Reads nothing from the stream and reports true.
        return true;
    }


    /**
     * Entry whose key is held as a WTReference. getKey returns that reference, not the object or
     * its query key, so equality and hashing are based on the reference.
     */
    class WTKeyedEntry implements WTKeyedMap.WTEntry
    {
        WTReference key;
        Object value;

        WTKeyedEntry( WTReference key )
        {
            this.key = key;
        }

        public Object getKey()
        {
            return getKeyAsReference();
        }

        public Persistable getKeyAsPersistable() throws WTException
        {
            // An uninflated key inflates the whole key set in one call rather than just this
            // reference, and then reads the object. Failures surface as WTException.
            if ( !ReferenceUtility.isInflated( key ) )
                CollectionsHelper.inflate( wtKeySet() );

            return ReferenceUtility.getPersistable( key );
        }

        public QueryKey getKeyAsQueryKey()
        {
            return ReferenceUtility.getQueryKey( key );
        }

        public WTReference getKeyAsReference()
        {
            return key;
        }

        public Persistable getPersistable() throws WTException
        {
            return getKeyAsPersistable();
        }

        public QueryKey getQueryKey()
        {
            return getKeyAsQueryKey();
        }

        public WTReference getReference()
        {
            return getKeyAsReference();
        }

        public Object getValue()
        {
            return value;
        }

        public Object setValue( Object value )
        {
            // Returns the previous value, as the Map.Entry contract requires.
            Object old = this.value;
            this.value = value;

            return old;
        }

        public boolean equals( Object o )
        {
            if ( o == this )
                return true;

            if ( o instanceof WTKeyedMap.WTEntry )
            {
                WTKeyedMap.WTEntry e = (WTKeyedMap.WTEntry)o;

                // Compares this key reference with the other entry's getKey(), then compares the
                // values, with a null value equal only to null.
                if ( key.equals( e.getKey() ) )
                    return value == null ? e.getValue() == null : value.equals( e.getValue() );
            }

            return false;
        }

        public int hashCode()
        {
            // The key's hash is XORed with the value's hash when there is a value, which keeps it
            // consistent with equals.
            int hash = key.hashCode();

            if ( value != null )
                hash ^= value.hashCode();

            return hash;
        }

        /**
         * Replaces the key with the given reference, inflating it from the current key if necessary,
         * and returns the previous key reference
         **/
        WTReference connectKey( WTReference new_key )
        {
            // For the same instance nothing changes, and the returned old and new references are
            // identical.
            if ( key == new_key )
                return key;

            WTReference old = key;

            // Carries the object over when the current key is inflated and the new one is not, so
            // the swap does not lose inflation.
            if ( ReferenceUtility.isInflated( key ) && !ReferenceUtility.isInflated( new_key ) )
                ReferenceUtility.inflate( new_key, ReferenceUtility.getPersistable( key ) );

            key = new_key;

            return old;
        }
    }

    /**
     * Creates the ReferenceMap instance backing the key set.
     **/
    ReferenceMap createReferenceMap()
    {
        // The key-set view is cast to AbstractWTCollection, which ReferenceMap is constructed
        // over.
        return new ReferenceMap( (AbstractWTCollection)wtKeySet() );
    }

    /**
     * Creates the entry set view of this map.
     **/
    Set createEntrySet()
    {
        return new EntrySet();
    }

    WTSet createKeySet()
    {
        return new KeySet();
    }

    Collection createValues()
    {
        return new Values();
    }

    /**
    * Returns whether the given object is held as a non-persisted key.
    */
    boolean containsNonPersistedKey( Persistable key )
    {
        // When the count is zero the lookup is skipped and false is returned.
        return nonPersistedCount > 0 && keyMap.containsKey( key );
    }

    Object removeNonPersistedKey( Persistable key )
    {
        // Removal by plain HashMap equality, attempted only while non-persisted entries exist. A
        // hit is uncounted and its reference dropped.
        WTEntry e = nonPersistedCount > 0 ? (WTEntry)keyMap.remove( key ) : null;

        if ( e == null )
            return null;
        else
        {
            --nonPersistedCount;
            return removeEntry( e );
        }
    }

    /**
     * Creates an instance of a WTEntry for the given key reference.
     * 
     * @param ref The reference to wrap
     * @return A WTEntry instance; never <code>null</code>
     **/
    WTEntry createEntry( WTReference ref )
    {
        return new WTKeyedEntry( ref );
    }

    /**
     * Routes by whether the object has a query key under this map's mask. If it does, the
     * query-key lookup can still find the entry filed under the object before it was persisted.
     */
    WTEntry getEntry( Persistable key )
    {
        WTEntry e = null;
        QueryKey query_key = ReferenceUtility.getQueryKey( keyMask, key );

        if ( query_key == null )
            e = (WTEntry)keyMap.get( key );

        else
            e = getEntry( query_key );

        return e;
    }

    /**
     * Returns the entry for the given query key. Non-persisted keys that have acquired a query key
     * since they were added are lazily re-keyed by their query keys in a copy of the key map, which
     * then replaces the key map.
     **/
    WTEntry getEntry( QueryKey key )
    {
        // A direct hit returns at once with no scan. Worked case: object A is put unpersisted,
        // giving keyMap {A to entry} and a count of 1. A later gets query key q. get(q) misses
        // here, the scan finds A, returns its entry, re-keys it under q, and the count drops to 0.
        WTEntry result = (WTEntry)keyMap.get( key );

        // If there are non-persisted objects in the map, update the map with query key variants.
        if ( result == null && nonPersistedCount > 0 )
        {
            List persistable_objects = null;

            // Collect all non-persisted objects that now have a query key and check
            // whether one of them matches the given query key.
            for ( Iterator i = keyMap.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry mapEntry = (Map.Entry)i.next();
                Object object = mapEntry.getKey();

                if ( object instanceof Persistable )
                {
                    Persistable persistable = (Persistable)object;
                    QueryKey query_key = ReferenceUtility.getQueryKey( keyMask, persistable );

                    if ( query_key != null )
                    {
                        if ( persistable_objects == null )
                            persistable_objects = new LinkedList();

                        // Every object key that now has a query key is collected, not only the
                        // matching one, so one scan re-keys all of them.
                        persistable_objects.add( persistable );

                        WTEntry wt_entry = (WTEntry)mapEntry.getValue();
                        if ( key.equals( query_key ) )
                            result = wt_entry;
                    }
                }
            }

            if ( persistable_objects != null )
            {
                // Copying, re-keying and swapping under the lock keeps concurrent re-keys from
                // interleaving. Iterators created earlier keep walking the old map.
                synchronized ( this )
                {
                    // Re-key the collected objects by their query keys in a copy of the map
                    HashMap new_map = (HashMap)keyMap.clone();

                    for ( Iterator i = persistable_objects.iterator(); i.hasNext(); )
                    {
                        Persistable object = (Persistable)i.next();
                        WTEntry entry = (WTEntry)new_map.remove( object );

                        // Another lookup may already have re-keyed this object
                        if ( entry == null )
                            continue;

                        // Connect up the reference to the persistable
                        ReferenceUtility.inflate( entry.getKeyAsReference(), object );
                        // The new key is read back from the inflated reference, so it must now
                        // yield the query key that the scan found.
                        new_map.put( entry.getKeyAsQueryKey(), entry );

                        // Each re-keyed object stops being counted as non-persisted.
                        --nonPersistedCount;
                    }

                    // The volatile write publishes the rebuilt map to other threads.
                    keyMap = new_map;
                }
            }
        }

        return result;
    }

    /**
     *  Returns the entry for this reference key. If the given reference is not inflated and the
     *  entry's key reference holds a persistable, the given reference is inflated with it.
     */
    WTEntry getEntry( WTReference ref )
    {
        QueryKey query_key = ReferenceUtility.getQueryKey( ref );
        // A reference with no query key is looked up by the object it refers to.
        WTEntry entry = query_key == null ? getEntry( ref.getObject() ) : getEntry( query_key );

        // When the caller's reference is not inflated and this map's stored key is, the caller's
        // reference receives the object.
        if ( entry != null && ReferenceUtility.getPersistable( ref ) == null )
        {
            Persistable p = ReferenceUtility.getPersistable( entry.getKeyAsReference() );

            if ( p != null )
                ReferenceUtility.inflate( ref, p );
        }

        return entry;
    }

    /**
     * Removes the key of the entry for the given reference from the internal key map after the
     * reference has been removed from the reference map.
     *
     *  @return The corresponding map entry, or <code>null</code> if none was found
     */
    WTEntry referenceRemoved( WTReference ref )
    {
        // Tries the query key first. While non-persisted entries exist, it then tries the object
        // by equality and finally by identity through the proxy. Only a removal on that fallback
        // path lowers nonPersistedCount.
        WTEntry entry = null;

        QueryKey query_key = ReferenceUtility.getQueryKey( ref );

        if ( query_key != null )
        {
            entry = (WTEntry)keyMap.remove( query_key );
        }

        // Here if the query_key key was not found in the map.
        if ( entry == null && nonPersistedCount > 0 )
        {
            // Optimistically remove the reference as a persistable
            Persistable p = ReferenceUtility.getPersistable( ref );
            entry = (WTEntry)keyMap.remove( p );

            // Attempt to remove a non-persisted object
            if ( entry == null )
                entry = (WTEntry)keyMap.remove( new HashMapProxy( p ) );

            if ( entry != null )
                --nonPersistedCount;
        }

        return entry;
    }

    /**
     *  Removes the given entry's key from the reference map and returns its value.
     */
    Object removeEntry( WTEntry e )
    {
        // The value is read from the entry after its reference leaves referenceMap, so it is still
        // available to return.
        referenceMap.remove( e.getKeyAsReference() );

        return e.getValue();
    }


    /**
     * Returns an iterator over the entry set; the returned Entry objects will implement the WTEntry
     * interface.
     **/
    Iterator entryIterator()
    {
        return new EntryIterator();
    }

    /**
     * Iterates over the key map that was current when the iterator was created. The key map
     * may be replaced during iteration, in which case remove() removes from the current key map.
     **/
    class EntryIterator implements Iterator
    {
        /**
         * The modification count and the keyMap snapshot are captured together at construction, so
         * iteration follows one consistent map.
         */
        int expectedModCount = referenceMap.getModCount();
        final Map localKeyMap = keyMap;
        final Iterator iter = localKeyMap.entrySet().iterator();
        Map.Entry last = null;

        public boolean hasNext()
        {
            return iter.hasNext();
        }

        public Object next()
        {
            return nextEntry();
        }

        WTEntry nextEntry()
        {
            // The check uses referenceMap's count. Re-keying in getEntry(QueryKey) does not touch
            // referenceMap, so it does not trip this check.
            if ( expectedModCount != referenceMap.getModCount() )
                throw new ConcurrentModificationException();

            last = (Map.Entry)iter.next();

            return (WTEntry)last.getValue();
        }

        public void remove()
        {
            if ( expectedModCount != referenceMap.getModCount() )
                throw new ConcurrentModificationException();

            // next() must have been called first.
            if ( last == null )
                throw new IllegalStateException();

            // If keyMap is still the snapshot, the snapshot iterator removes directly. After a
            // swap, the current map is tried by the old key, then by the object's query key under
            // the mask, since re-keying may have moved the entry.
            if ( localKeyMap == keyMap )
                iter.remove();

            else
            {
                Object object = last.getKey();
                Object e = keyMap.remove( object );

                if ( e == null )
                {
                    if ( object instanceof Persistable )
                        e = keyMap.remove( ReferenceUtility.getQueryKey( getKeyMask(), (Persistable)object ) );

                    if ( e == null )
                        throw new WTRuntimeException( "Could not remove entry for key: " + object );
                }
            }

            // The reference leaves referenceMap, and the expected count is advanced to account for
            // this iterator's own removal.
            removeEntry( (WTEntry)last.getValue() );
            ++expectedModCount;
        }
    }

    /**
     *  Returns a query key iterator.
     */
    Iterator queryKeyIterator()
    {
        // An empty map gives the empty iterator. With no non-persisted keys, entries are walked
        // for their query keys. Otherwise referenceMap's Persistable list, subtypes included,
        // supplies them.
        return isEmpty() ? CollectionsHelper.EMPTY_ITERATOR
                        : nonPersistedCount == 0 ? new QueryKeyIterator() : queryKeyIterator( Persistable.class, true );
    }

    Iterator queryKeyIterator( Class type, boolean allow_subtypes )
    {
        // Iterates the reference list that referenceMap keeps for the given type.
        return referenceMap.getReferenceList( type ).queryKeyIterator( allow_subtypes );
    }

    class QueryKeyIterator extends EntryIterator
    {
        public Object next()
        {
            return nextEntry().getKeyAsQueryKey();
        }
    }

    /**
     *  Returns a persistable object iterator.
     */
    Iterator persistableIterator() throws WTException
    {
        Iterator pi;

        if ( isEmpty() )
            pi = CollectionsHelper.EMPTY_ITERATOR;

        else
        {
            // Inflates all key references first, so getKeyAsPersistable finds each one inflated
            // during iteration.
            ReferenceUtility.inflate( wtKeySet(), null );
            pi = new PersistableIterator();
        }

        return pi;
    }

    Iterator persistableIterator( Class type, boolean allow_subtypes ) throws WTException
    {
        return referenceMap.getReferenceList( type ).persistableIterator( allow_subtypes );
    }

    class PersistableIterator extends EntryIterator
    {
        public Object next()
        {
            try
            {
                return nextEntry().getKeyAsPersistable();
            }
            catch ( WTException e )
            {
                throw new WTRuntimeException( e );
            }
        }
    }

    Iterator referenceKeyIterator()
    {
        return isEmpty() ? CollectionsHelper.EMPTY_ITERATOR : new ReferenceIterator();
    }

    class ReferenceIterator extends EntryIterator
    {
        public Object next()
        {
            return nextEntry().getKeyAsReference();
        }
    }

    Iterator referenceKeyIterator( Class type, boolean allow_subtypes )
    {
        return referenceMap.getReferenceList( type ).referenceIterator( allow_subtypes );
    }

    /**
     *  Key set view backed by this map.
     */
    @SuppressWarnings("serial")
    class KeySet extends AbstractWTCollection implements WTSet, ReferenceBased, Serializable
    {
        /**
         * Serializes a standalone WTHashSet holding these keys, sized for the current count, in
         * place of this view and its enclosing map.
         */
        Object writeReplace() throws ObjectStreamException
        {
            // Serialize a standalone WTHashSet copy of the keys instead of this view
            WTSet set = new WTHashSet( WTHashSet.getInitialCapacity( size() ) );

            set.addAll( this );

            return set;
        }

        public Iterator classIterator()
        {
            return referenceMap.classIterator();
        }

        public void clear()
        {
            WTKeyedHashMap.this.clear();
        }

        boolean connect( WTReference ref, boolean is_addAll_set )
        {
            // The match is found by reference. An unmatched reference is added only when
            // is_addAll_set is true, and only that add can return true.
            WTKeyedEntry entry = (WTKeyedEntry)WTKeyedHashMap.this.getEntry( (WTReference)ref );

            if ( entry == null )
                return is_addAll_set ? add( ref ) : false;

            else
            {
                // An existing entry takes the given reference as its key, and referenceMap swaps
                // it in the same way, so false means nothing was added.
                WTReference old = entry.connectKey( ref );
                referenceMap.connect( old, ref );

                return false;
            }
        }

        public boolean contains( QueryKey key )
        {
            return WTKeyedHashMap.this.containsKey( key );
        }

        protected boolean containsNonPersisted( Persistable obj )
        {
            return containsNonPersistedKey( obj );
        }

        public boolean contains( WTReference key )
        {
            return WTKeyedHashMap.this.containsKey( key );
        }

        public boolean containsInstance( Class type )
        {
            return referenceMap.containsInstance( type );
        }

        public void referenceRemoved( WTReference ref )
        {
            WTKeyedHashMap.this.referenceRemoved( ref );
        }
        
        @SuppressWarnings("deprecation") 
        public WTReference getReference( Persistable key )
        {
            WTEntry entry = WTKeyedHashMap.this.getEntry( key );

            return entry == null ? null : entry.getKeyAsReference();
        }

        public WTReference getReference( QueryKey key )
        {
            WTEntry entry = WTKeyedHashMap.this.getEntry( key );

            return entry == null ? null : entry.getKeyAsReference();
        }

        public WTReference getReference( WTReference key )
        {
            WTEntry entry = WTKeyedHashMap.this.getEntry( key );

            return entry == null ? null : entry.getKeyAsReference();
        }

        public WTReference[] getReferences( WTReference key )
        {
            WTReference ref = getReference( key );

            // A match gives a one-element array; no match gives null rather than an empty array.
            return ref == null ? null : new WTReference[] { ref };
        }

        public int getKeyMask()
        {
            return WTKeyedHashMap.this.getKeyMask();
        }

        public Collection persistableCollection()
        {
            // A view that accepts only Persistables. Other objects are reported as absent and are
            // not removed, while add casts its argument.
            return new AbstractWTCollection.PersistableCollection()
            {
                public boolean add( Object o )
                {
                    return KeySet.this.add( (Persistable)o );
                }

                public boolean contains( Object o )
                {
                    return o instanceof Persistable ? KeySet.this.contains( (Persistable)o ) : false;
                }

                public boolean remove( Object o )
                {
                    return o instanceof Persistable ? KeySet.this.remove( (Persistable)o ) : false;
                }
            };
        }

        public Iterator persistableIterator() throws WTException
        {
            return WTKeyedHashMap.this.persistableIterator();
        }

        public Iterator persistableIterator( Class type, boolean inclusive ) throws WTException
        {
            return WTKeyedHashMap.this.persistableIterator( type, inclusive );
        }

        public Iterator queryKeyIterator()
        {
            return WTKeyedHashMap.this.queryKeyIterator();
        }

        public Iterator queryKeyIterator( Class type, boolean inclusive )
        {
            return WTKeyedHashMap.this.queryKeyIterator( type, inclusive );
        }

        public Iterator referenceIterator()
        {
            return WTKeyedHashMap.this.referenceKeyIterator();
        }

        public Iterator referenceIterator( Class type, boolean inclusive )
        {
            return WTKeyedHashMap.this.referenceKeyIterator( type, inclusive );
        }

        protected boolean removeNonPersisted( Persistable obj )
        {
            // True only when a non-persisted key was found and removed.
            return removeNonPersistedKey( obj ) != null;
        }

        public boolean remove( WTReference key )
        {
            return WTKeyedHashMap.this.remove( key ) != null;
        }

        public boolean remove( QueryKey key )
        {
            return WTKeyedHashMap.this.remove( key ) != null;
        }

        public boolean removeAll( Class type, boolean allow_subtypes )
        {
            // Bulk type removals work on referenceMap.
            return referenceMap.removeAll( type, allow_subtypes );
        }

        public boolean retainAll( Class type, boolean allow_subtypes )
        {
            return referenceMap.retainAll( type, allow_subtypes );
        }

        public int size()
        {
            return WTKeyedHashMap.this.size();
        }

        public WTCollection subCollection( Class type, boolean allow_subtypes )
        {
            // Returns a live view over this same map restricted to the given type.
            return new FilteredSet( type, allow_subtypes );
        }
    }

    /**
     *  Sub-collection/view implementation.
     */
    class FilteredSet extends KeySet
    {
        /**
         * Key-set view limited by a class filter. inclusive decides whether filter state 1 is
         * accepted.
         */
        final FilterUtility.Filter filter;
        final boolean inclusive;

        FilteredSet( Class type, boolean allow_subtypes )
        {
            this( FilterUtility.getFilter( type ), allow_subtypes );
        }

        FilteredSet( FilterUtility.Filter filter, boolean allow_subtypes )
        {
            this.filter = filter;
            inclusive = allow_subtypes;
        }

        /**
         * @return <code>true</code> if the given class is acceptable within this collection
         **/
        boolean accept( Class type )
        {
            // Filter state 0 is accepted, state 1 only when the set includes subtypes, and any
            // other state is rejected.
            switch ( filter.getState( type ) )
            {
                case 0:
                    return true;
                case 1:
                    return inclusive;
                default:
                    return false;
            }
        }

        public Iterator classIterator()
        {
            return referenceMap.classIterator( filter, inclusive );
        }

        public void clear()
        {
            // Removes only the references the filter accepts, leaving the rest of the map intact.
            referenceMap.removeAll( filter, inclusive );
        }

        boolean connect( WTReference ref, boolean is_addAll_set )
        {
            // References of rejected classes are neither connected nor added.
            return accept( ref.getReferencedClass() ) ? super.connect( ref, is_addAll_set ) : false;
        }

        public boolean contains( QueryKey query_key )
        {
            WTEntry e = WTKeyedHashMap.this.getEntry( query_key );

            // The class checked is that of the stored entry's reference, because a query key alone
            // carries no class object here.
            return e == null ? false : accept( e.getKeyAsReference().getReferencedClass() );
        }

        public boolean contains( Persistable obj )
        {
            return accept( obj.getClass() ) ? super.contains( obj ) : false;
        }

        public boolean contains( WTReference ref )
        {
            return accept( ref.getReferencedClass() ) ? super.contains( ref ) : false;
        }

        public boolean containsInstance( Class type )
        {
            // Scans the classes present and requires both that the type be assignable from the
            // class and that the filter accept it.
            Iterator iter = classIterator();

            while ( iter.hasNext() )
            {
                Class k = (Class)iter.next();

                if ( type.isAssignableFrom( k ) && accept( k ) )
                    return true;
            }

            return false;
        }

        public WTReference getReference( Persistable obj )
        {
            if ( accept( obj.getClass() ) )
            {
                WTEntry e = WTKeyedHashMap.this.getEntry( obj );

                return e == null ? null : e.getKeyAsReference();
            }
            else
                return null;
        }

        public WTReference getReference( QueryKey query_key )
        {
            WTEntry e = WTKeyedHashMap.this.getEntry( query_key );

            // The entry is found first, and then its reference's class is filtered.
            return e != null && accept( e.getKeyAsReference().getReferencedClass() ) ? e.getKeyAsReference() : null;
        }

        public WTReference getReference( WTReference ref )
        {
            if ( accept( ref.getReferencedClass() ) )
            {
                WTEntry e = WTKeyedHashMap.this.getEntry( ref );

                return e == null ? null : e.getKeyAsReference();
            }
            else
                return null;
        }

        /**
         * Builds the persistable iterator for the filtered list and discards it, leaving the
         * filtered references inflated.
         */
        public void inflate() throws WTException
        {
            // Obtaining the persistable iterator inflates the filtered references
            referenceMap.getReferenceList( filter ).persistableIterator( inclusive );
        }

        public Iterator persistableIterator() throws WTException
        {
            return referenceMap.getReferenceList( filter ).persistableIterator( inclusive );
        }

        public Iterator persistableIterator( Class type, boolean inclusive ) throws WTException
        {
            // Intersects this filter with the requested type. A null range means the two cannot
            // overlap, so the result is empty.
            FilterUtility.Filter range = FilterUtility.getFilter( filter, type );

            if ( range != null )
                return referenceMap.getReferenceList( range ).persistableIterator( inclusive );
            else
                return CollectionsHelper.EMPTY_ITERATOR;
        }

        public Iterator queryKeyIterator()
        {
            return referenceMap.getReferenceList( filter ).queryKeyIterator( inclusive );
        }

        public Iterator queryKeyIterator( Class type, boolean inclusive )
        {
            FilterUtility.Filter range = FilterUtility.getFilter( filter, type );

            if ( range != null )
                return referenceMap.getReferenceList( range ).queryKeyIterator( inclusive );
            else
                return CollectionsHelper.EMPTY_ITERATOR;
        }

        public Iterator referenceIterator()
        {
            return referenceMap.getReferenceList( filter ).referenceIterator( inclusive );
        }

        public Iterator referenceIterator( Class type, boolean inclusive )
        {
            FilterUtility.Filter range = FilterUtility.getFilter( filter, type );

            if ( range != null )
                return referenceMap.getReferenceList( range ).referenceIterator( inclusive );
            else
                return CollectionsHelper.EMPTY_ITERATOR;
        }

        public boolean remove( Persistable obj )
        {
            boolean removed = false;

            if ( accept( obj.getClass() ) )
                removed = super.remove( obj );

            return removed;
        }

        public boolean remove( WTReference ref )
        {
            boolean removed = false;

            if ( accept( ref.getReferencedClass() ) )
                removed = super.remove( ref );

            return removed;
        }

        public boolean remove( QueryKey query_key )
        {
            boolean removed = false;

            // Checking through contains filters by the stored entry's class before removing.
            if ( contains( query_key ) )
                removed = super.remove( query_key );

            return removed;
        }

        public boolean removeAll( Class c, boolean value )
        {
            boolean removed = false;
            FilterUtility.Filter range = FilterUtility.getFilter( filter, c );

            if ( range != null )
                removed = referenceMap.removeAll( range, value );

            return removed;
        }

        public boolean retainAll( Class c, boolean value )
        {
            boolean removed = false;
            FilterUtility.Filter range = FilterUtility.getFilter( filter, c );

            if ( range != null )
                removed = referenceMap.retainAll( range, value );

            return removed;
        }

        public int size()
        {
            // Counts only references accepted by the filter, so it can be smaller than the map
            // size.
            return referenceMap.getSize( filter, inclusive );
        }

        public WTCollection subCollection( Class c, boolean value )
        {
            FilterUtility.Filter range = FilterUtility.getFilter( filter, c );

            // Narrows the filter further. A range that does not overlap gives the shared empty
            // set.
            return range != null ? new FilteredSet( range, value ) : CollectionsHelper.EMPTY_SET;
        }
    }

    /**
     *  @return A set view of the defined range
     */
    WTSet expandableFilteredSet( Class type, boolean allow_subtypes, WTSet set )
    {
        // Builds a filtered view over this map whose additions are sent to the given set.
        return new ExpandableFilteredSet( type, allow_subtypes, set );
    }

    /**
     * Sub-collection that uses a source set for additions.
     */
    class ExpandableFilteredSet extends FilteredSet
    {
        /**
         * Target set for additions. Adding goes to this set, not to the enclosing map, after the
         * type check.
         */
        final WTSet source;

        ExpandableFilteredSet( Class type, boolean allow_subtypes, WTSet source )
        {
            super( type, allow_subtypes );
            this.source = source;
        }

        ExpandableFilteredSet( FilterUtility.Filter range, boolean allow_subtypes, WTSet source )
        {
            super( range, allow_subtypes );
            this.source = source;
        }

        void validate( Class ref_class )
        {
            if ( !accept( ref_class ) )
                throw new ClassCastException( "Subcollections only support objects that are assignable from their filter. Filter: \"" + filter + "\" Reference type: \"" + ref_class.getName() + "\"" );
        }

        /**
         * @throws ClassCastException if the type is not accepted by the filter
         */
        public boolean add( WTReference ref )
        {
            validate( ref.getReferencedClass() );
            // Both the filter's class rule and the key mask are checked before the reference
            // reaches the source.
            ReferenceUtility.validate( getKeyMask(), ref );

            return source.add( ref );
        }

        public boolean add( Object o )
        {
            if ( o == null )
                throw new NullPointerException();

            // Dispatches on runtime type. Null throws NullPointerException and any other type
            // throws ClassCastException.
            if ( o instanceof Persistable )
                return add( (Persistable)o );

            if ( o instanceof QueryKey )
                return add( (QueryKey)o );

            if ( o instanceof WTReference )
                return add( (WTReference)o );

            throw new ClassCastException( "Unsupported object type: " + o.getClass() );
        }

        /**
         * @throws ClassCastException if the type is not accepted by the filter
         */
        public boolean add( Persistable obj )
        {
            validate( obj.getClass() );

            return source.add( obj );
        }

        public boolean add( QueryKey key )
        {
            Class ref_class;

            try
            {
                // The class is loaded by the query key's class name so the filter can test it. A
                // loading failure is rethrown unchecked.
                ref_class = Class.forName( key.getClassname() );
            }
            catch ( Exception e )
            {
                throw new WTRuntimeException( e );
            }

            validate( ref_class );

            return source.add( key );
        }

        public WTCollection subCollection( Class c, boolean value )
        {
            FilterUtility.Filter range = FilterUtility.getFilter( filter, c );

            // Narrower subcollections keep the same source set for additions.
            return range != null ? new ExpandableFilteredSet( range, value, source ) : CollectionsHelper.EMPTY_SET;
        }
    }

    class ValuesIterator extends EntryIterator
    {
        public Object next()
        {
            return nextEntry().getValue();
        }
    }

    class Values extends AbstractCollection
    {
        public void clear()
        {
            WTKeyedHashMap.this.clear();
        }

        /**
         * AbstractCollection's remove goes through this iterator, so removing a value removes its
         * whole entry from the map.
         */
        public Iterator iterator()
        {
            return new ValuesIterator();
        }

        public int size()
        {
            return WTKeyedHashMap.this.size();
        }
    }

    class EntrySet extends AbstractSet
    {
        public void clear()
        {
            WTKeyedHashMap.this.clear();
        }

        /**
         *  Bulk equality check. Each entry of the given set must be a WTEntry whose key is
         *  found in this map; value equality is delegated to the WTEntry equality check.
         */
        public boolean equals( Object o )
        {
            // Compares only in one direction and checks no sizes, so WTKeyedHashMap.equals
            // compares sizes before calling this.
            if ( o == this )
                return true;
            else if ( o == null )
                return false;
            else if ( o instanceof Set )
            {
                for ( Iterator i = ( (Set)o ).iterator(); i.hasNext(); )
                {
                    Object object = i.next();

                    if ( !( object instanceof WTEntry ) )
                        return false;
                    else
                    {
                        WTEntry entry = (WTEntry)object;
                        // The lookup goes by the other entry's key reference and may inflate that
                        // reference from this map's stored key.
                        WTEntry get = getEntry( entry.getKeyAsReference() );

                        if ( get == null || !get.equals( entry ) )
                            return false;
                    }
                }

                return true;
            }
            else
                return false;
        }

        public Iterator iterator()
        {
            return entryIterator();
        }

        public int size()
        {
            return WTKeyedHashMap.this.size();
        }
    }

    //****************************************************
    // HashMapProxy class is used for marking non-persisted objects
    // in the HashMap.  This will prevent the collection from
    // returning false positives during key discrimination in the map.
    //****************************************************
    private final static class HashMapProxy
    {
        /**
         * Wraps an object so a HashMap lookup matches by identity rather than by the object's
         * equals.
         */
        final Persistable p;

        HashMapProxy( Persistable obj )
        {
            this.p = obj;
        }

        public int hashCode()
        {
            // Identity hash, so the proxy's hash does not depend on the object's own hashCode.
            return System.identityHashCode( p );
        }

        public boolean equals( Object object )
        {
            // Make sure this proxy is the same instance of the underlying object
            // in order to match.
            return object == p;
        }
    }

    //****************************************************************************************************
    // Utility methods
    //****************************************************************************************************
    /**
     * Returns an initial hash map capacity large enough to hold the given number of entries at the
     * default load factor, and at least the default initial capacity.
     **/
    public static int getInitialCapacity( int size )
    {
        float load_factor = DEFAULT_LOAD_FACTOR;

        // Sized so the entries fit below the 0.75 load factor, with 16 as the floor. For 12
        // entries, 12 / 0.75 = 16, plus 1 gives 17; for 0 entries, 1 is raised to 16.
        int initial_capacity = Math.max( (int)( size / load_factor ) + 1, DEFAULT_INITIAL_CAPACITY );

        return initial_capacity;
    }
    
    /**
     * Puts a clone of the entry's key reference with the entry's value in this map.
     */
    protected void putClone( WTEntry orig_e, boolean inflate )
    {
        // The key reference is cloned under this map's mask, inflated or not as requested, while
        // the value object itself is shared.
        put( ReferenceUtility.clone( orig_e.getKeyAsReference(), getKeyMask(), inflate ), orig_e.getValue() );
    }

}
