/*
 * Extends the runtime part path occurrence with a clone identifier string that is given at
 * construction, written and read after the parent's own serialized state, and prefixed to the
 * string form.
 */
package wt.navigation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.vecmath.Matrix4d;

import wt.fc.ObjectReference;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrenceReference;
import wt.part.RTPartPathOccurrence;

public class VirtualRTPartPathOccurrence extends RTPartPathOccurrence {
	  String cloneID;
	  public void writeExternal(ObjectOutput out) throws IOException {
	    super.writeExternal(out);
	    out.writeObject(this.cloneID);
	  }
	
	  /**
	   * Must read fields in the same order writeExternal writes them: the parent's state first,
	   * then the clone identifier.
	   */
	  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    super.readExternal(in);
	    this.cloneID = ((String)in.readObject());
	  }
	
	  public VirtualRTPartPathOccurrence(ObjectReference part, UsesOccurrenceReference uo, PathToOccurrence visitation, long Maxstepnumber, Matrix4d xmat, String cloneID) {
	    super(part, uo, visitation, Maxstepnumber, xmat);
	    this.cloneID = cloneID;
	  }
	
	  public String toString() {
	    return "cloneID=" + this.cloneID + " " + super.toString();
	  }
	
	  public String getCloneID() {
	    return this.cloneID;
	  }
	  /**
	   * No-argument constructor that leaves cloneID null until readExternal or a caller sets it.
	   */
	  public VirtualRTPartPathOccurrence()
	  {
	  }
	}
