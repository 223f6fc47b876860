/*
 * Identifies a Cabinet by its name, which getIdentity returns. newCabinetIdentity copies the
 * cabinet's name and then runs the superclass initialize with the cabinet. setToObject writes the
 * name back through Cabinet.setName, so a name that fails the cabinet's name checks is rejected
 * there. A static block reads a verbose flag when the class loads, and the readVersion method
 * restores the name, the namespace reference and, for non-PDS streams only, the container fields.
 */
package wt.folder;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * 类wt.folder.Cabinet对应的标识对象，其标识即柜的名称
 * setToObject会把该名称写回到对应的wt.folder.Cabinet对象
 *
 */
@GenAsUnPersistable(superClass = IdentificationObject.class, interfaces = {WTContainerNamespace.class, Externalizable.class}, versions = -5488760402193732536L, properties = {@GeneratedProperty(name = "name", type = String.class, javaDoc = "Name uniquely identifies a "
        + "<code>Cabinet</code>", constraints = {@PropertyConstraints(changeable = Changeable.VIA_OTHER_MEANS, required = true)})})
public final class CabinetIdentity extends _CabinetIdentity {
	static final long serialVersionUID = 1L;
	// Set once when the class loads. In this class it only decides whether a startup message is
	// printed.
	private static final boolean VERBOSE;
	
	@Override
	public String getIdentity() {
		return getName();
	}
	static {
		try {
			// The flag is read from the local properties and defaults to false when the property
			// is absent.
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.folder.verboseClient", false);
			if (VERBOSE) {
				System.out.println("FolderHelper: VERBOSE enabled");
			}
		} catch (Throwable ex) {
			System.err.println("FolderHelper: Error reading wt.folder.* properties");
			ex.printStackTrace(System.err);
			// Any failure while reading the properties stops class loading, so the class cannot be
			// used.
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static final String NAME = "name";

	private static int NAME_UPPER_LIMIT = -1;
	
	/**
     * Creates a Cabinet identity object for the Cabinet provided.
     *
     * @param cabinet
     *            The Cabinet for which a identity should be created.
     * @return A new CabinetIdentity for the provided Cabinet.
     */
    protected static CabinetIdentity newCabinetIdentity(Cabinet cabinet) throws WTException {
        // Creates a new identity object on each call, populated from the given cabinet.
        CabinetIdentity containerIdentity = new CabinetIdentity();
        containerIdentity.initialize(cabinet);
        return containerIdentity;
    }
	
	/**
     * Initialize this CabinetIdentity.
     *
     */
    protected void initialize(Cabinet cabinet) throws WTException {
        // The name is copied before the superclass initialization runs. A veto on the name is
        // rethrown as a WTException.
        try {
            this.setName(cabinet.getName());
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        super.initialize(cabinet);
    }
	
	@Override
    public void setToObject(Identified identified) throws WTException {
        // The argument must be a Cabinet, or the cast fails. A name vetoed by Cabinet.setName
        // comes back as a WTException.
        try {
            ((Cabinet) identified).setName(this.name);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }
	
	@Override
	boolean readVersion_5488760402193732536L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
		// When superDone is true the superclass fields have already been read from the stream and
		// are not read again.
		if (!superDone) {
			this.super_readExternal_CabinetIdentity(input);
		}

		this.name = (String) input.readObject();
		this.namespaceReference = (WTContainerRef) input.readObject();
		// the container fields are only present outside of PDS streams
		if (!(input instanceof PDSObjectInput)) {
			this.containedIdentified = (WTContainedIdentified) input.readObject();
			this.containerReference = (WTContainerRef) input.readObject();
		}

		return true;
	}
	
}
