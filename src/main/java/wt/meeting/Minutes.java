/*
 * Abstract persistable minutes type that can read its own older serialized forms. readOldVersion
 * accepts the R60 version without reading anything. For other versions it rejects the stream when
 * called through delegation; otherwise it hands the stream to the superclass reader and may then
 * read a second version long for this class. readVersion_4372343107136638770L restores the
 * container reference, domain reference, indexer set and inherited-domain flag in a fixed order,
 * and that order must match how they were written.
 */
package wt.meeting;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;

@GenAsPersistable(
    superClass=WTObject.class,
    interfaces={DomainAdministered.class,Indexable.class,WTContained.class},
    versions={-4372343107136638770L}

)

public abstract class Minutes extends _Minutes {
  static final long serialVersionUID = 1;
  public static final long R60_EXTERNALIZATION_VERSION_UID = -8339894258264628013L;


  boolean readOldVersion(ObjectInput input, long version,
                         boolean superHasRead, boolean superDelegated)
      throws IOException, ClassNotFoundException {
    boolean okToReadFields = true;
    // When the version is R60, okToReadFields stays true and the stream is left untouched.
    if (version != R60_EXTERNALIZATION_VERSION_UID) {
      if (superDelegated) {
        throw new InvalidClassException(CLASSNAME,
           "Local class not compatible: stream classdesc externalizationVersionUID="
          	      +version+" local class externalizationVersionUID="+(-4372343107136638770L));
      } else {
        okToReadFields = super_readVersion_Minutes(this, input, version, false, false);
        // A second version long is read only if the superclass reader succeeded, had not already
        // consumed this class's data, and the first version was not the current one. The follow-up
        // readVersion passes superDelegated as true, so any unmatched version in this method
        // throws instead of delegating again.
        if (okToReadFields && !superHasRead && version != -4372343107136638770L) {
          version = input.readLong();
          readVersion(this, input, version, false, true);
        } // end if okToReadFields 
      }
    }
    return okToReadFields;
  }

  boolean  readVersion_4372343107136638770L(ObjectInput input, long version,
                                         boolean superHasRead)
    throws IOException, ClassNotFoundException {
    // The superclass fields are skipped when an earlier step has already read them, because
    // reading them twice would misalign the stream.
    if (!superHasRead)
      super_readExternal_Minutes(input);
    containerReference = (WTContainerRef)input.readObject();
    domainRef = (AdminDomainRef)input.readObject();
    indexerSet = (IndexerSet)input.readObject();
    inheritedDomain = input.readBoolean();
    return true;
  }
  

}
