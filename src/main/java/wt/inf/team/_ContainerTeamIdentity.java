package wt.inf.team;

import java.io.InvalidClassException;
import wt.introspection.introspectionResource;

/**
 * Holds the name that identifies a ContainerTeam, with length checking and a versioned
 * externalized form.
 */
public abstract class _ContainerTeamIdentity extends wt.fc.IdentificationObject implements java.io.Externalizable {

	static final long serialVersionUID = 1L;

	/** Resource bundle for the class */
	static final String RESOURCE = "wt.inf.team.teamResource";

	/** Fully Qualified classname of the class */
	static final String CLASSNAME = ContainerTeamIdentity.class.getName();

	/** name property */
	public static final String NAME = "name";
		/**
		 * A value below 1 means not yet loaded. It is read once from introspection, and 600 is
		 * used if introspection fails.
		 */
		static int NAME_UPPER_LIMIT = -1;

	/** name member variable */
	String name;

	/** Version written to and expected in the externalized form */
	public static final long EXTERNALIZATION_VERSION_UID = 2438185513296908203L;
	
		
	/** Returns the value of name */
	public String getName() {
		return name;
	}
	
		
	/** Sets the value of name */
	public void setName(String newValue)
			throws wt.util.WTPropertyVetoException {
		nameValidate(newValue);
		this.name = newValue;
	}
	
		
	/** Checks if the value is valid */
	void nameValidate(java.lang.String newValue)
			throws wt.util.WTPropertyVetoException {
		// Null is always accepted. The error message shows the smaller of the limit and the
		// database string size divided by the maximum bytes per character.
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();				
			} catch (wt.introspection.WTIntrospectionException theException) {
				NAME_UPPER_LIMIT = 600;
			}
		}
		if (newValue != null && !wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(), NAME_UPPER_LIMIT, true)) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
						introspectionResource.UPPER_LIMIT,
						new Object [] { new wt.introspection.PropertyDisplayName(CLASSNAME, NAME),
										String.valueOf(Math.min(NAME_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
						new java.beans.PropertyChangeEvent (this, NAME, this.name, newValue));
		}
	}
	
		
	/**
	 * @return the conceptual class name
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}
	
	/**
	 * @return the introspection ClassInfo object for this object.
	 * @exception wt.introspection.WTIntrospectionException when introspection information cannot be found
	 */
	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
	/**
	 * Write persistent form of an instance to an ObjectOutput stream.
	 *
	 * <p>This method must be overridden to implement Externalizable interface and should not be called by programmers directly.
	 */
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {	 
		// The order is version UID, then the superclass fields, then the name.
		// readVersion2438185513296908203L must read in this same order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
	}
	
	protected void super_writeExternal_ContainerTeamIdentity(java.io.ObjectOutput output)
			throws java.io.IOException {
		super.writeExternal(output);
	}
	
	/**
	 * Read an ContainerTeamIdentity instance from an ObjectInput stream.
	 *
	 * <p>This method must be overridden to implement an Externalizable interface
	 * and should not be called by programmers directly.
	 */
	public void readExternal(java.io.ObjectInput input)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		// The version UID is read first and chooses which layout is used to read the rest.
		long inputVersionUID = input.readLong();
		readVersion((ContainerTeamIdentity) this, input, inputVersionUID, false, false);
	}
	
	protected void super_readExternal_ContainerTeamIdentity(java.io.ObjectInput input)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}
	
	boolean readVersion2438185513296908203L(java.io.ObjectInput input, long arg_serialVersionUID, boolean localOnly)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		// When localOnly is true the superclass fields are not read, only this class's name.
		if (!localOnly)
		super.readExternal(input);
		name = (String)input.readObject();
		return true;
	}
	
	
	/**
	 * Read a version of ContainerTeamIdentity from an ObjectInput stream.
	 *
	 * <p>This method should not be called by programmers directly.
	 */
	protected boolean readVersion(ContainerTeamIdentity instance, java.io.ObjectInput input, long arg_serialVersionUID, boolean superOnly, boolean localOnly)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		
		if (arg_serialVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion2438185513296908203L(input, arg_serialVersionUID, localOnly);	
		else if (arg_serialVersionUID == EXTERNALIZATION_VERSION_UID)
			return ((ContainerTeamIdentity) this).readVersion2438185513296908203L(input, arg_serialVersionUID, localOnly);	
			
		// It doesn't appear to be the current version so try an older version
		boolean flag = readOldVersion(input, arg_serialVersionUID, superOnly, localOnly);
		if(input instanceof wt.pds.PDSObjectInput){
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return flag;
	}
	
	protected boolean super_readVersion_ContainerTeamIdentity(_ContainerTeamIdentity instance, java.io.ObjectInput input, long arg_serialVersionUID, boolean superOnly, boolean localOnly)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(instance, input, arg_serialVersionUID, superOnly, localOnly);
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long arg_serialVersionUID, boolean superOnly, boolean localOnly)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + arg_serialVersionUID + " local class externalizationVersionUID=" + (EXTERNALIZATION_VERSION_UID));
	}
	
}
