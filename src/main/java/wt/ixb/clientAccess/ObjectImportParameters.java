package wt.ixb.clientAccess;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.fc.EvolvableHelper;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
* Parameters for importing objects into Windchill 
*/
public class ObjectImportParameters extends ExportImportParameters
{
	/**
	 * Current layout after the parent data: containerMappingFile, dataFile, overrideConflicts,
	 * needContextMapping.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -1076533004062619957L;
	/**
	 * Older layout: the same fields without the final needContextMapping boolean, which then stays
	 * false.
	 */
	public static final long X10_EXTERNALIZATION_VERSION_UID = -2606417628392586969L;


    /**
     * Oldest layout: containerMappingFile, dataFile and overrideConflicts, read without parent
     * data.
     */
    protected static final long OLD_FORMAT_VERSION_UID =  -8574507227375017353L;
    
    private static final String CLASSNAME = ObjectImportParameters.class.getName();//add class name 
    
    private static final long serialVersionUID = 1L;//serial number
    
    /**
     * ixb mapping file 
     */
    private IXBCommonStreamer containerMappingFile;

    private boolean overrideConflicts;
    
    private IXBCommonStreamer dataFile;
    // needContextMapping = false; when set to false the context mapping file inside ixb data file would take care of it,default remains false;
    private boolean needContextMapping;
    
    /**
     * jaxb object used by preview
     */
    private Object jaxbObject;

    /**
     * Not written by writeExternal, so it is false after readExternal; jaxbObject and repository
     * are likewise null after readExternal.
     */
    private boolean lightPreviewOnly;
    
	private IxbReadRepository repository;
    
    /*
     * serialData externalizationVersionUID (long) -- for 
     * versioning @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
	public void writeExternal(final ObjectOutput output) throws IOException
    {
        // The UID must come first because readExternal reads this long before the parent data.
        output.writeLong(EXTERNALIZATION_VERSION_UID);//do not modify the parent class with the same method
        super.writeExternal(output);
        // This order must match readVersion_1076533004062619957L.
        output.writeObject(containerMappingFile);
        output.writeObject(dataFile);
        output.writeBoolean(overrideConflicts);
        output.writeBoolean(needContextMapping);
    }

    @Override
	public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException
    {
    	readVersion(this, input, input.readLong(), false, false);
    }   
    /**
     * Reads the fields written with the given externalizationVersionUID.
     */
    protected boolean readVersion(final ObjectImportParameters parameters, final ObjectInput input, final long version, final boolean jump, final boolean noUID) throws IOException, ClassNotFoundException
    {
    	boolean result = true;
    	if (version == EXTERNALIZATION_VERSION_UID)//LatestVersion
    	{ 
            // Returns directly, so the rewrite request below is made only for the formats read by
            // readOldVersion.
            return readVersion_1076533004062619957L(input,noUID);
        }
    	else if (version==X10_EXTERNALIZATION_VERSION_UID)
        {
            return readVersion_2606417628392586969L(input,noUID);
        }
        else
        {
            result = readOldVersion(input, version, jump, noUID);
        }
    	
        if (input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    /**
     * Read old version of object.
     * 
     * @param input
     * @param version
     * @param jump
     * @param noUID
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private boolean readOldVersion(final ObjectInput input, final long version, final boolean jump, final boolean noUID) throws IOException, ClassNotFoundException
    {
        boolean result = true;
        
        if (version == OLD_FORMAT_VERSION_UID)
        {
            // No parent fields are read for this format.
            containerMappingFile=(IXBCommonStreamer) input.readObject();
            dataFile=(IXBCommonStreamer) input.readObject();
            overrideConflicts=input.readBoolean();
        }       
        else if (noUID)
        {
            // noUID true means this is already the chained read after parent data. An unknown UID
            // ends the recursion here.
            throw new InvalidClassException(CLASSNAME,
                "Local class not compatible:" +
                " stream classdesc externalizationVersionUID=" + version +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        else
        {
            // The parent tries the version as its own UID and reads its fields if it knows it.
            result = super.readVersion(this, input, version, false, false);
            if (result)
            {
                // jump or this specific parent version means no UID for this class follows.
                if (!jump && version != 5329378278991912063L)
                {
                    long nextUID = input.readLong();
                    // noUID true so the parent data is not read twice. This result is ignored; the
                    // parent result is returned.
                    readVersion(this, input, nextUID, false, true);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Get ixb mapping file
     * @return containerMappingFile
     */
    public IXBCommonStreamer getContainerMappingFile()
    {
        return containerMappingFile;
    }

    /**
     * Set ixb mapping file
     * @param containerMappingFile new value of property containerMappingFile.
     */
    public void setContainerMappingFile( final IXBCommonStreamer containerMappingFile )
        throws WTPropertyVetoException
    {
        this.containerMappingFile = containerMappingFile;
    }
    
    /**
     * Get flag of overrideConflicts
     * @return overrideConflicts
     */
    public boolean isOverrideConflicts()
    {
        return overrideConflicts;
    }

    /**
     * Set flag for overrideConflicts
     * @param overrideConflicts the value of property overrideConflicts.
     */
    public void setOverrideConflicts( final boolean overrideConflicts )
        throws WTPropertyVetoException
    {
        this.overrideConflicts = overrideConflicts;
    }
    
    /**
     * Get data file 
     * @return dataFile
     */
    public IXBCommonStreamer getDataFile()
    {
        return dataFile;
    }

    /**
     * Set data file 
     * @param dataFile  new value of property dataFile.
     */
    public void setDataFile( final IXBCommonStreamer dataFile )
        throws WTPropertyVetoException
    {
        this.dataFile = dataFile;
    }
    
    /*Methods for versioning.*/
        
    private boolean readVersion_2606417628392586969L(final ObjectInput input,boolean noUID) throws IOException, ClassNotFoundException
    {
        if (!noUID) {super.readExternal(input);}
        containerMappingFile=(IXBCommonStreamer) input.readObject();
        // The stored dataFile must be an IXBStreamer, otherwise ClassCastException; the oldest
        // format accepts any IXBCommonStreamer.
        dataFile=(IXBStreamer)input.readObject();
        overrideConflicts=input.readBoolean();
        
        return true;
    }

    private boolean readVersion_1076533004062619957L(final ObjectInput input,boolean noUID) throws IOException, ClassNotFoundException
    {
        if (!noUID) {super.readExternal(input);}
        containerMappingFile=(IXBCommonStreamer) input.readObject();
        dataFile=(IXBCommonStreamer)input.readObject();
        overrideConflicts=input.readBoolean();
        // Read last; its absence is what distinguishes the X10 layout.
        needContextMapping=input.readBoolean();
        return true;
    }
    
    /**
     * Set the jaxb object
     * @param jaxbObject
     */
	public void setJaxbObject(final Object jaxbObject) {
		this.jaxbObject = jaxbObject;
	}

	/**
     * Get the jaxb object
     * 
     * @return
     */
	public Object getJaxbObject() {
		return jaxbObject;
	}
    /**
     * initial instance for later settings.(Constructor)
     * @throws WTException 
     */
    public ObjectImportParameters() throws WTException
    {
        // context data is set so that it is never null
        try
        {
            // setContextData declares a veto, which is rewrapped so the constructor throws only
            // WTException.
            setContextData(new ImportContextData());
        }
        catch (WTPropertyVetoException e)
        {
           throw new  WTException(e);
        }
    }

    /**get attribute
     *generally this is not need. u can reset the context mapping file directly 
     */
    public boolean isNeedContextMapping()
    {
        return needContextMapping;
    }

    /**set attribute
     *generally this is not need. u can reset the context mapping file directly 
     */
    public void setNeedContextMapping( final boolean needContextMapping )
        throws WTPropertyVetoException
    {
        this.needContextMapping = needContextMapping;
    }
	/**
	 * @param lightPreviewOnly the lightPreviewOnly to set
	 */
	public void setLightPreviewOnly(final boolean lightPreviewOnly) throws WTPropertyVetoException {
		this.lightPreviewOnly = lightPreviewOnly;
	}
	/**
	 * @return the lightPreviewOnly
	 */
	public boolean isLightPreviewOnly() {
		return lightPreviewOnly;
	}

	public IxbReadRepository getRepository() {
		return repository;
	}

	public void setRepository(IxbReadRepository repository) {
		this.repository = repository;
	}
}
