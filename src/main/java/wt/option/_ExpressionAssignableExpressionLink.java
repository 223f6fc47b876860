/*
 * Holds the memberId field and typed role accessors for ExpressionAssignableExpressionLink, checks
 * memberId on every set, and serializes the link in two ways. Object streams carry a version
 * number, then the parent's state, then memberId. On read, the number comes first and readVersion
 * dispatches on it: it accepts only the current number and otherwise throws. Datastore rows store
 * memberId as a named string column after the parent's columns. The role getters cast the parent's
 * role A and B objects to the expression and member types.
 */
package wt.option;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ExpressionAssignableExpressionLink extends ObjectToObjectLink implements Externalizable { 

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.option.optionResource";

	static final String CLASSNAME = ExpressionAssignableExpressionLink.class.getName();

	public static final String MEMBER_ID = "memberId";
	/**
	 * Cached length limit for memberId. The starting value, -1, means it has not been looked up
	 * yet. The first validation fills it from the introspected UpperLimit, or with 200 if that
	 * lookup fails.
	 */
	static int MEMBER_ID_UPPER_LIMIT = -1;

	String memberId;

	public static final String EXPRESSION_ROLE = "expression";

	public static final String MEMBER_ROLE = "member";

	public String getMemberId()  {
		return memberId;
	}

	public void setMemberId(String s) throws WTPropertyVetoException {
		memberIdValidate(s);
		memberId = s;
	}

	void memberIdValidate(String s) throws WTPropertyVetoException {
		// Rejects null, empty and whitespace-only ids before any length check; for example, "  "
		// trims to length 0.
		if (s == null || s.trim().length() == 0) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(CLASSNAME, "memberId") }, new PropertyChangeEvent(this, "memberId", memberId, s));
		}
		// Any value below 1, including the starting -1, causes the lookup, so a successful lookup
		// runs only once per class load.
		if (MEMBER_ID_UPPER_LIMIT < 1) {
			try {
				MEMBER_ID_UPPER_LIMIT = (Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("memberId").getValue("UpperLimit");
			}
			catch (WTIntrospectionException e) {
				MEMBER_ID_UPPER_LIMIT = 200;
			}
		}
		// If the stored length exceeds the limit, the veto message reports the smaller of the
		// limit and the largest SQL string size divided by bytes per character.
		if (s != null && !PersistenceHelper.checkStoredLength(s.toString(), MEMBER_ID_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new PropertyDisplayName(CLASSNAME, "memberId"), String.valueOf(Math.min(MEMBER_ID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "memberId", memberId, s));
		}
	}

	public ExpressionAssignable getExpression()  {
		// Role A is the expression side; the cast throws ClassCastException if role A holds some
		// other type.
		return (ExpressionAssignable)getRoleAObject();
	}

	public void setExpression(ExpressionAssignable expression)  throws WTPropertyVetoException {
		setRoleAObject(expression);
	}

	public AssignedExpression getMember()  {
		// Role B is the member side, cast the same way.
		return (AssignedExpression)getRoleBObject();
	}

	public void setMember(AssignedExpression member)  throws WTPropertyVetoException {
		setRoleBObject(member);
	}

	@Override
	public String getConceptualClassname() { return CLASSNAME; }
	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException  {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	@Override
	public String getType() { 
		// If introspection fails, falls back to the part of the class name after the last '.'.
		try { return getClassInfo().getDisplayName(); }	
		catch( WTIntrospectionException e ) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version number must be written first because readExternal reads it before anything
		// else; the order version, parent state, memberId must match the current-version reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(memberId);
	}

	/**
	 * Lets subclasses reach the parent's writeExternal without this class's version header and
	 * memberId.
	 */
	protected void super_writeExternal_ExpressionAssignableExpressionLink(ObjectOutput output) throws IOException  {
		super.writeExternal(output);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// Passes useSuper false through persistenceSystemCaller, so the parent's state is read
		// before memberId.
		readVersion((ExpressionAssignableExpressionLink)this, input, version, false, false);
	}

	protected void super_readExternal_ExpressionAssignableExpressionLink(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		// The column name must match the one that readExternal(PersistentRetrieveIfc) reads back.
		output.setString("memberId", memberId);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		memberId = input.getString("memberId");
	}

	boolean readVersion3979612939891789151L(ObjectInput input, long origVersion, boolean useSuper)
	throws IOException, ClassNotFoundException {
		// When useSuper is true, the parent's state is assumed to be already read and only
		// memberId is taken from the stream.
		if (!useSuper) {
			super.readExternal(input);
		}
		memberId = (String)input.readObject();
		return true;
	}

	protected boolean readVersion(ExpressionAssignableExpressionLink _Localobj, ObjectInput input, long origVersion, boolean readBase, boolean persistenceSystemCaller) throws IOException , ClassNotFoundException {
		boolean _localremotelymodified = false;
		// Only the current version number is read directly. Any other number goes to
		// readOldVersion, and a stream from the datastore then requests a rewrite of the stored
		// object.
		if (origVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion3979612939891789151L(input, origVersion, persistenceSystemCaller);
		}
		boolean state = readOldVersion(input, origVersion, readBase, persistenceSystemCaller);
		if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); 
		return state;
	}

	protected boolean super_readVersion_ExpressionAssignableExpressionLink(_ExpressionAssignableExpressionLink _Localobj, ObjectInput input, long origVersion, boolean readBase, boolean persistenceSystemCaller) throws IOException, ClassNotFoundException {
		// Lets subclasses reach the parent's readVersion with the same arguments.
		return super.readVersion(_Localobj, input, origVersion, readBase, persistenceSystemCaller);
	}

	boolean readOldVersion(ObjectInput input, long origVersion, boolean readBase, boolean persistenceSystemCaller) throws IOException, ClassNotFoundException {
		// Rejects every non-current stream, naming both the stream's version number and the local
		// one.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + origVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	/**
	 * Version stamp written at the start of each object-stream form; on read, a stream with any
	 * other stamp is rejected.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 3979612939891789151L;
}
