/*
 * Wraps the superclass's externalized form for unit-based effectivity formats with a version
 * check. writeExternal writes EXTERNALIZATION_VERSION_UID as a long ahead of the superclass data,
 * and readExternal reads that long first and hands the rest of the stream to the superclass only
 * when it matches.
 */
package wt.eff.format;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class UnitEffFormat extends AbstractEffFormat implements Externalizable {

	private static final String RESOURCE = "wt.eff.format.formatResource";
	private static final String CLASSNAME = UnitEffFormat.class.getName();
	static final long serialVersionUID=1;

	/***************************************************************
	 * Externalizable Version Number
	 ***************************************************************/
	public static final long EXTERNALIZATION_VERSION_UID = 8532058968030718358L;

	/***************************************************************
	 * Serialization Methods
	 ***************************************************************/
	public void writeExternal( ObjectOutput output ) throws IOException{
		// The version must stay the first item written, because readExternal reads it before
		// anything else.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		super.writeExternal( output );
	}

	public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException{
		long version = input.readLong();
		// Any other number raises InvalidClassException naming both values, and the superclass
		// data is left unread.
		if( version == EXTERNALIZATION_VERSION_UID ){
			super.readExternal( input );
		}
		else{
			throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
		}
	}
}
