/*
 * Persistent record linked by two required foreign keys to a parent WTPart and a child
 * WTPartMaster. It holds a build source identification, a CAD-synchronized status and an indexed
 * occurrence identifier, which records the occurrence the record is for. Callers obtain instances
 * through newDeletedBuildReference, which constructs the object and then runs initialize.
 * getIdentity and getType return null, and checkAttributes accepts any state.
 */
package wt.part.build;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.build.BuildReference;
import wt.fc.InvalidAttributeException;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;

/**
 * cadSynchronized is required, capped at 30 characters and starts from
 * DBRCADSynchronized.getDBRCADSynchronizedDefault(), and its setter declares no exceptions. Only
 * the childPartMaster key sets cascade on this object's role. sourceIdentification is stored in
 * column C.
 */
@GenAsPersistable(
    serializable = Serialization.EXTERNALIZABLE_BASIC,
    properties={
        @GeneratedProperty(name = "sourceIdentification", type = BuildReference.class,
        columnProperties = @ColumnProperties(columnName="C")
        ),
        @GeneratedProperty(name = "cadSynchronized", type = DBRCADSynchronized.class, initialValue = "DBRCADSynchronized.getDBRCADSynchronizedDefault()",
        supportedAPI = SupportedAPI.PUBLIC,
        accessors = @PropertyAccessors(setExceptions = {}),
        constraints = @PropertyConstraints(upperLimit = 30, required = true)
        ),
        @GeneratedProperty(name = "usesOccurrenceIdentifier", type = long.class,
        supportedAPI = SupportedAPI.PUBLIC,
        javaDoc = "This identifier is used to record what occurrence this DeletedBuildReference is for.",
        columnProperties = @ColumnProperties(index = true)
        )
    },
    foreignKeys = {
        @GeneratedForeignKey(myRoleIsRoleA = false, myRole = @MyRole(name = "deletedBuildReference"),
            foreignKeyRole = @ForeignKeyRole(name = "parentAssembly", type = WTPart.class,
            constraints = @PropertyConstraints(required = true)
            )
        ),
        @GeneratedForeignKey(myRoleIsRoleA = false, myRole = @MyRole(name = "deletedBuildReference", cascade = true),
            foreignKeyRole = @ForeignKeyRole(name = "childPartMaster", type = WTPartMaster.class,
            constraints = @PropertyConstraints(required = true)
            )
        )
    }
)
public class DeletedBuildReference extends _DeletedBuildReference {

  static final long serialVersionUID = 1;

  // Use this rather than the constructor so initialize runs before the instance is returned; a
  // WTException from initialize propagates and no instance is handed back.
  public static DeletedBuildReference newDeletedBuildReference() throws WTException {
    DeletedBuildReference instance = new DeletedBuildReference();
    instance.initialize();
    return instance;
  }

  // Does nothing at this level; an override runs inside newDeletedBuildReference before the
  // instance reaches the caller.
  protected void initialize() throws WTException {

  }

  public String getIdentity() {
      return null;
  }

  public String getType() {
      return null;
  }

    // Declares InvalidAttributeException but performs no checks, so it never throws.
    public void checkAttributes() throws InvalidAttributeException {
    }
}
