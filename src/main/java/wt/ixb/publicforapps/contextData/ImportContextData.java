package wt.ixb.publicforapps.contextData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.workspaces.EPMWorkspace;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ImportContextData extends ExpImpContextData implements Externalizable
{
    private EPMWorkspace workspace = null;
    public static final String IMPORT_IN_WORKSPACE_KEY = "IMPORT_IN_WORKSPACE";

	/** Map of sets keyed by ImportContextDataType for the different types
	  * of objects that will be encountered while reading in the xml file.
	  */
	Map<ImportContextDataType,Set> dataMap = Collections.synchronizedMap(new HashMap<ImportContextDataType,Set>());

	/**
	 * This keeps track of the object currently being processed.
	 * It is null for objects processed outside of a briefcase.
	 */
	private ThreadLocal<Object> currentObject = new java.lang.ThreadLocal<Object>(){ protected Object initialValue(){ return null; } };
	private String lastknownRepository = null;
	private Map<Persistable,Boolean> mapinfoRepositoryFlag = new HashMap<Persistable,Boolean>();

	/**
	 * This keeps track of the id of the briefcase currently being processed.
	 * It is null for objects processed outside of a briefcase.
	 */
	private ThreadLocal<String> currentObjectId = new java.lang.ThreadLocal<String>(){ protected String initialValue(){ return null; } };
	
	/**
	 * This keeps track of the key (ObjectIdentifier.getStringValue())
	 * of the object currently being processed.
	 */
	private ThreadLocal<String> currentObjectKey = new java.lang.ThreadLocal<String>(){ protected String initialValue(){ return null; } };
	
	/**
	 * If true, ignore any object of type wt.change2.SignalPersistenceOf.
	 * Default is true.
	 */
	private boolean ignoreSignalPersistenceOf = true;

	
	/**
	 * If true, IBAs are not copied forward. Default is true.
	 */
	private boolean skipCopyForwardIBAs = true;

	/**
	 * If true, type constraints are checked.
	 * Default is false.
	 */
	private boolean checkTypeConstraints = false;

	/**
	 * If true, populate any missing Type attributes
	 */
	private boolean populateMissingTypeAttributess = false;
	
	/**
	 * method of import
	 */
	private String methodOfImport = "LABEL_BASED_IMPORT";
	
	/**
	 * support for PartialImport
	 */
	private boolean partialImport = false;
	
	/**
	 * use container from XML
	 */
	private boolean useContainerFromXML = false;
	
	/**
	 * ignore any missing role failure during import
	 */
	private boolean ignoreMissingRoleFailure = false;
	
	/**
	 * establish any references that may be missing
	 */
	private boolean establishMissingRelationships = false;

	// Baseline timestamp of the system
	private Timestamp systemBaselineTimeStamp = null;

	/**
	 * name of the import delegate
	 */
	private String delegateName;

        /**
	 * need this lookup table when handle attributes that represent objects
	 * because need to be able to handle ufid and other field name values
	 * that are not the objects
         */
	private ThreadLocal<HashMap<String,Object>> ufidMap = new java.lang.ThreadLocal<HashMap<String,Object>> () { protected HashMap<String,Object> initialValue () { return new HashMap<String,Object>(); } };

	/**
	 * if true, attempt to recover from DTD errors
	 */
	private boolean recoverDTDErrors = false;
		
	/**
	 * if true, only try to append any new content
	 */
	private boolean onlyAppendNewContent = false;
	
    public ImportContextData() throws WTException
    {
    	super();
    	initialize();
    }
	
	private void initialize() throws WTException{
		try{	
			// Property values loaded here override the field initializers; if any lookup throws,
			// the remaining properties keep their defaults and the constructor still completes,
			// because the exception is only logged.
			this.checkTypeConstraints = IxbHndHelper.getIxbProperty( "import.checkTypeConstraints", false );
			this.populateMissingTypeAttributess = IxbHndHelper.getIxbProperty( "import.populateMissingTypeAttributess", false );
			this.partialImport = IxbHndHelper.getIxbProperty( "import.partial", false);
			
		}catch( Exception se ){
			LogHelper.devExc( se , "ImporterContextData constructor" );
		}
	}
	
	public Set getObjectsOfType(ImportContextDataType type){
		return (Set)dataMap.get(type);
	}

	public boolean isOfType(ImportContextDataType type, Object obj){
		Set set = getObjectsOfType(type);
		if ( null == set )
			return false;
		else if ( set.contains( obj ))
			return true;
		else return false;
	}

	public boolean putinObjectContext(ImportContextDataType type, Object obj)
	{
		boolean didNotContain = true;
		Set set = getObjectsOfType(type);
		if ( null == set )
		{
			// The set is created lazily and wrapped so that concurrent adds through the
			// synchronized map are each atomic. The get-then-put is done while holding the map's
			// lock, so only one set is ever created for a type.
			Map<ImportContextDataType,Set> map = dataMap;
			synchronized ( map )
			{
				set = map.get( type );
				if ( null == set )
				{
					set = Collections.synchronizedSet(new HashSet() );
					map.put( type , set );
				}
			}
		}
		// Returns false when the object was already recorded for this type, so callers can use
		// this to detect a duplicate.
		didNotContain = set.add( obj);
		return didNotContain;
	}

	public void reinitialize(){
		// Replaces the map instead of clearing it, so a set already handed out by getObjectsOfType
		// keeps its old contents. Only the calling thread's current object is cleared; its key and
		// id, and other threads' values, stay as they were.
		dataMap = Collections.synchronizedMap(new HashMap<ImportContextDataType,Set>() );
		currentObject.set( null );
	}

	/**
	 * Get the object currently being processed.
	 * If the object is a briefcase then we are currently processing
	 * objects that are in the briefcase.
	 * @see #getCurrentObjectId()
	 */
	public Object getCurrentObject(){
		return currentObject.get();
	}
	
	/**
	 * Get the id of the briefcase currently being processed.
	 * If the value returned is null then we are currently processing
	 * objects that are not in a briefcase.
	 * @see #getCurrentObject()
	 */
	public Object getCurrentObjectId(){
		return currentObjectId.get();
	}
	public String getCurrentObjectKey(){
		return currentObjectKey.get();
	}

	/**
	 * Get the object currently being processed only if its key matches expected
	 * If the object is a briefcase then we are currently processing
	 * objects that are in the briefcase.
	 * @see #getCurrentObjectId()
	 */
	public Object getCurrentObject(String expectedKey){
            // A null key never matches, even when no object is current.
            if (expectedKey == null)
            {
                return null;
            }
            else if (expectedKey.equals (currentObjectKey.get()))
            {
                return currentObject.get();
            }

            return null;
        }

	/**
	 * Set the object currently being processed.
	 * If the object is a briefcase then we are currently processing
	 * objects that are in the briefcase.
	 * @link #setCurrentObject(Object, String)
	 */
	public void setCurrentObject(Object curObject){
		currentObject.set( curObject );
		// Clearing the object also clears its key so getCurrentObject(String) cannot match a stale
		// key.
		if ( null == curObject )
			currentObjectKey.set( null );
		else
		{
			// A non-null object must be a Persistable, or the cast throws ClassCastException; its
			// key is taken from its object identifier.
			ObjectIdentifier oid = ((Persistable)curObject).getPersistInfo().getObjectIdentifier();		
			currentObjectKey.set( oid.getStringValue() );
		}
	}
	
	/**
	 * Set the object currently being processed together with its key.
	 * If the object is a briefcase then we are currently processing
	 * objects that are in the briefcase.
	 * @link #setCurrentObject(Object)
	 */
	public void setCurrentObject(Object curObject, String sKey){
		// The key is stored as given and is not checked against the object, so callers must keep
		// the pair consistent.
		currentObject.set( curObject );
		currentObjectKey.set( sKey );
	}
	
	public void setCurrentObjectId(String sobjId){
		currentObjectId.set( sobjId );
	}
	
	/**
	 * The read order must match writeExternal field for field, since the stream carries no names;
	 * a field added to one method and not the other shifts every later read. The set-based map,
	 * thread-local state, repository flags, ufid map, DTD-recovery flag and baseline timestamp are
	 * not written, so a deserialized instance starts with them at their field defaults.
	 */
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		super.readExternal( in );
		
		workspace = (EPMWorkspace) in.readObject();
		ignoreSignalPersistenceOf = in.readBoolean();
		skipCopyForwardIBAs = in.readBoolean();
		checkTypeConstraints = in.readBoolean();
		populateMissingTypeAttributess = in.readBoolean();
		
		methodOfImport = (String) in.readObject();
		partialImport = in.readBoolean();
		useContainerFromXML = in.readBoolean();
		delegateName = (String) in.readObject();
		ignoreMissingRoleFailure = in.readBoolean();
		establishMissingRelationships = in.readBoolean();
		onlyAppendNewContent = in.readBoolean();
	}  
	/**
	 * Write order must mirror readExternal exactly, after the superclass fields. recoverDTDErrors
	 * and systemBaselineTimeStamp are not written, so a copy sent across the stream loses them.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal( out );
		
		out.writeObject( workspace );
		out.writeBoolean( ignoreSignalPersistenceOf );
		out.writeBoolean( skipCopyForwardIBAs );
		out.writeBoolean( checkTypeConstraints );
		out.writeBoolean( populateMissingTypeAttributess );
	
		out.writeObject( methodOfImport );
		out.writeBoolean( partialImport );
		out.writeBoolean( useContainerFromXML );
		out.writeObject( delegateName );
		out.writeBoolean( ignoreMissingRoleFailure );
		out.writeBoolean( establishMissingRelationships );
		out.writeBoolean( onlyAppendNewContent );
	}
	
	public String getLastknownRepository() {
		return lastknownRepository;
	}

	public void setLastknownRepository(String lastknownRepository) {
		this.lastknownRepository = lastknownRepository;
	}

	/**
	 * Presence of the entry is the flag; the stored Boolean value is never read. The map is plain
	 * and not synchronized.
	 */
	public boolean getInfoRepositoryFlag(Persistable infoObj){
		return mapinfoRepositoryFlag.containsKey(infoObj);
	}

	
	public void setInfoRepositoryFlag(Persistable infoObj){
		mapinfoRepositoryFlag.put(infoObj, true);
	}
	
	public void removeInfoRepositoryFlag(Persistable infoObj){
		mapinfoRepositoryFlag.remove(infoObj);
	}

	public EPMWorkspace getWorkspace(){
		return workspace;
	}
	
	public void setWorkspace(EPMWorkspace w){
		this.workspace = w;
		// Setting null leaves any earlier marker in the method context in place; only
		// resetContextData removes it.
		if (w != null)
			MethodContext.getContext().put(IMPORT_IN_WORKSPACE_KEY, Boolean.TRUE);
	}
	
	public void resetContextData(){
		super.resetContextData();
		// Removes the workspace marker so it does not remain in the method context after this
		// import.
		MethodContext.getContext().remove(IMPORT_IN_WORKSPACE_KEY);
	}

	

	public boolean isIgnoreSignalPersistenceOf() {
		return ignoreSignalPersistenceOf;
	}

	public void setIgnoreSignalPersistenceOf(boolean ignoreSignalPersistenceOf) throws WTPropertyVetoException
	{
		this.ignoreSignalPersistenceOf = ignoreSignalPersistenceOf;
	}

	/**
	 * @return the skipCopyForwardIBAs
	 */
	public boolean isSkipCopyForwardIBAs() {
		return skipCopyForwardIBAs;
	}

	/**
	 * @param skipCopyForwardIBAs the skipCopyForwardIBAs to set
	 */
	public void setSkipCopyForwardIBAs(boolean skipCopyForwardIBAs) throws WTPropertyVetoException{
		this.skipCopyForwardIBAs = skipCopyForwardIBAs;
	}

	/**
	 * @return the checkTypeConstraints
	 */
	public boolean isCheckTypeConstraints() {
		return checkTypeConstraints;
	}

	/**
	 * @param checkTypeConstraints the checkTypeConstraints to set
	 */
	public void setCheckTypeConstraints(boolean checkTypeConstraints) {
		this.checkTypeConstraints = checkTypeConstraints;
	}

	/**
	 * @return the populateMissingTypeAttributess
	 */
	public boolean isPopulateMissingTypeAttributess() {
		return populateMissingTypeAttributess;
	}

	/**
	 * @param populateMissingTypeAttributess the populateMissingTypeAttributess to set
	 */
	public void setPopulateMissingTypeAttributess(
			boolean populateMissingTypeAttributess) {
		this.populateMissingTypeAttributess = populateMissingTypeAttributess;
	}

	/**
	 * @param methodOfImport the methodOfImport to set
	 */
	public void setMethodOfImport(String methodOfImport) {
		this.methodOfImport = methodOfImport;
	}

	/**
	 * @return the methodOfImport
	 */
	public String getMethodOfImport() {
		return methodOfImport;
	}
	
	/**
	* are we doing a partial import
	* @return the partialImport
	*/
	public boolean isPartialImport() {
		return partialImport;
	}

	/**
	* @param partialImport the partialImport to set
	*/
	public void setPartialImport(boolean partialImport) {
		this.partialImport = partialImport;
	}
	
	/**
	 * @return the boolean useContainerFromXML
	 */
	public boolean isUseContainerFromXML() {
		return useContainerFromXML;
	}

	/**
	* default is set to false
	* @param useContainerFromXML is true or false, should container from XML content be used
	*/
	public void setUseContainerFromXML(boolean useContainerFromXML) {
		this.useContainerFromXML = useContainerFromXML;
	}

	/**
	 * @return the delegate name
	 */
	public String getDelegateName() { return delegateName; }

	/**
	* @return true/false for ignoring any roles that can't be established
	*/
	 public boolean isIgnoreMissingRoleFailure () { return ignoreMissingRoleFailure; }

	/**
	* @param ignoreMissingRoleFailure set to true to ignore any roles that can't be established
	*/
	public void setIgnoreMissingRoleFailure (boolean ignoreMissingRoleFailure) { this.ignoreMissingRoleFailure = ignoreMissingRoleFailure; }

 	/**
	 * @return the establish missing reference flag
	 */
	public boolean isEstablishMissingRelationships () { return establishMissingRelationships;}

	/**
	 * @param establishMissingRelationships the establish missing reference flag
	 */
	public void setEstablishMissingRelationships (boolean establishMissingRelationships) { this.establishMissingRelationships = establishMissingRelationships;}


	/**
	 * @param delegateName the delegate name
	 */
	public void setDelegateName(String delegateName) { this.delegateName = delegateName; }

        /**
	 * handle case where element external reference or non object
	 * @param ufid
	 * @return boolean
	 */
	public boolean containsUfid(String ufid)
	{
		// Lookups are per thread: a ufid stored by one thread is not visible to another.
		return (ufid == null) ? false : ufidMap.get().containsKey(ufid);
	}

        /**
	 * handle case where element external reference
	 * @param ufid
	 * @return the mapped object or null
	 */
	public Object getObjectForUfid(String ufid)
	{
		return (ufid == null) ? null : ufidMap.get().get(ufid);
	}

        /**
         * add a mapping where we don't have an objectIdentifier or master ufid, e.g. externalType
	 * @param ufid
	 * @param o
	 * @return previous object for key or null
        */
	public Object putObjectForUfid(String ufid, Object o)
	{
		Object prevObj = null;
		// A null ufid is ignored and null is returned, the same as when there was no previous
		// mapping.
		if (ufid != null)
		{
			prevObj = ufidMap.get().put(ufid, o);
		}
		return prevObj;
	}

	public void clearUfids(List<IxbHndHelper.ElementObjectPair> list) throws WTException {
		// A null list is treated as empty.
		int count = (list == null ? 0 : list.size());
		for ( int i = 0; i < count; i++ )
		{
			IxbElement ixbEl = list.get(i).element;
			String tempUfid = ixbEl.getValue("ObjectID/ufid");
			// The objectId value is used only when no ufid is present; the master ufid entry is
			// removed in either case.
			if (tempUfid == null)
			{
				tempUfid = ixbEl.getValue("ObjectID/objectId");
			}
			ufidMap.get().remove(tempUfid);
			tempUfid = ixbEl.getValue("masterUfid");
			ufidMap.get().remove(tempUfid);
		}
        }

        /**
	 * clear ufid mappings
        */
	public void clearUfids ()
	{
		ufidMap.get().clear();
	}

        public boolean isRecoverDTDErrors()
        {
            return recoverDTDErrors;
        }

        public void setRecoverDTDErrors (boolean b)
        {
            recoverDTDErrors = b;
        }

        public boolean isOnlyAppendNewContent()
        {
            return onlyAppendNewContent;
        }

        public void setOnlyAppendNewContent (boolean b)
        {
            onlyAppendNewContent = b;
        }

	public Timestamp getSystemBaselineTimeStamp() {
		return systemBaselineTimeStamp;
	}

	public void setSystemBaselineTimeStamp(Timestamp systemBaselineTimeStamp) {
		this.systemBaselineTimeStamp = systemBaselineTimeStamp;
	}
}
