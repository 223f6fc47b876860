/*
 * Serializes a float attribute definition view behind a version header and reads both that format
 * and older streams. writeExternal writes EXTERNALIZATION_VERSION_UID and then the superclass
 * data, and readExternal reads the header and calls readVersion. The current number reads the
 * superclass fields directly. Any other number goes to readOldVersion, which either accepts
 * OLD_FORMAT_VERSION_UID with nothing more read, or treats the number as the superclass's header
 * and then reads this class's own header after the superclass data. The constructors only forward
 * to the superclass.
 */
package wt.iba.definition.litedefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.iba.IBAException;
import wt.pds.PDSObjectInput;

public final class FloatDefView extends AttributeDefDefaultView
  implements Externalizable
{
  private static final String RESOURCE = "wt.iba.definition.litedefinition.litedefinitionResource";
  private static final String CLASSNAME = FloatDefView.class.getName();

  private static final String constraintClassname = "wt.iba.constraint.FloatContentConstraint";
  static final long serialVersionUID = 1L;
  /**
   * Same value as in StringDefView and TimestampDefView; only OLD_FORMAT_VERSION_UID differs
   * between them.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 8527946284162443681L;
  protected static final long OLD_FORMAT_VERSION_UID = 8309608926400443856L;

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // Reads the header inline and passes it on with nested and superRead both false.
    readVersion(this, input, input.readLong(), false, false);
  }

  protected boolean readVersion(FloatDefView view, ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException
  {
    int i = 1;

    if (versionUid == EXTERNALIZATION_VERSION_UID) {
      return readVersion8527946284162443681L(input, versionUid, superRead);
    }

    // Any other header falls back to readOldVersion. When that returns on a PDSObjectInput, a
    // rewrite of the stored blob in the current format is requested.
    boolean result = readOldVersion(input, versionUid, nested, superRead);
    if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }

  private boolean readOldVersion(ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException
  {
    boolean success = true;
    // This old number counts as a complete read, and nothing further is consumed.
    if (versionUid == OLD_FORMAT_VERSION_UID)
    {
      return success;
    }
    // superRead is true only on the second pass below, where the superclass data has already been
    // read. An unknown header at that point cannot be placed, so the stream is rejected.
    if (superRead) {
      throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUid).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }

    // Otherwise the header is taken to belong to the superclass, which reads its own fields using
    // it.
    success = super.readVersion(this, input, versionUid, false, false);
    // Stops after the superclass read if that failed, if the call is nested, or for that one
    // specific header value. Otherwise this class's header follows the superclass data.
    if ((!success) || (nested) || (versionUid == -3254320796109360153L)) return success;
    // Trace: header H is unknown here, the superclass reads its fields with H, and the next long
    // is 8527946284162443681. The second call, with superRead true, then accepts it without
    // rereading the superclass fields.
    readVersion(this, input, input.readLong(), false, true);
    return success;
  }

  public FloatDefView()
  {
  }

  public FloatDefView(String text1, String text2, AbstractAttributeDefinizerView definizerView)
    throws IBAException
  {
    // Fills the second string of the four-argument constructor with null.
    this(text1, null, text2, definizerView);
  }

  public FloatDefView(int number, String text1, ObjectIdentifier objectId1, ObjectIdentifier objectId2, String text2, String text3, String text4, String text5)
    throws IBAException
  {
    // Passes null as the third argument of the nine-argument constructor.
    this(number, text1, null, objectId1, objectId2, text2, text3, text4, text5);
  }

  public FloatDefView(String text1, String text2, String text3, AbstractAttributeDefinizerView definizerView)
    throws IBAException
  {
    super(text1, text2, text3, definizerView);
  }

  public FloatDefView(int number, String text1, String text2, ObjectIdentifier objectId1, ObjectIdentifier objectId2, String text3, String text4, String text5, String text6)
    throws IBAException
  {
    super(number, text1, text2, objectId1, objectId2, text3, text4, text5, text6);
  }

  public FloatDefView(int number, String text1, String text2, ObjectIdentifier objectId1, ObjectIdentifier objectId2, String text3, String text4, String text5, String text6, String text7)
    throws IBAException
  {
    super(number, text1, text2, objectId1, objectId2, text3, text4, text5, text6, text7);
  }

  /**
   * Returns the same literal that constraintClassname holds.
   */
  public String getConstraintClassname()
  {
    return "wt.iba.constraint.FloatContentConstraint";
  }

  /**
   * Current-format reader. Only superclass data is read, and not at all when superRead shows it
   * already was; the result is always true.
   */
  private boolean readVersion8527946284162443681L(ObjectInput input, long versionUid, boolean superRead)
    throws IOException, ClassNotFoundException
  {
    if (!superRead) super.readExternal(input);

    return true;
  }
}
