/*
 * Converts a ClientEffGroup to and from a compact JSON text whose two-letter keys are the
 * constants declared here. toJSON writes each field with putOpt, so a field whose value comes out
 * null is left out of the object, while the three booleans are always written; toExternalString
 * just renders that object. fromExternalString parses the text and fills a fresh group, reading
 * each key through getJsonStringValue or getJsonBooleanValue, so an absent key yields null or
 * false. References pass through one shared ReferenceFactory, the form class through its class
 * name, the type modifier through its enumerated string value, and error messages through one
 * comma-joined string.
 */
package wt.eff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionReference;

public class ClientEffGroupExternalFormHelper {

	// JSON Key
	public static final String KEY_LINK_TARGET = "LT"; // (String) Reference of the linked object
	public static final String KEY_CHANGEABLE_TARGET = "CT"; // (String) Version reference of the changeable
	public static final String KEY_EFF_CONTEXT = "EC"; // (String) Reference of an EffContext
	public static final String KEY_EFF_FORM = "EF"; // (String) Eff form class name
	public static final String KEY_EFF_TYPE_MODIFIER = "EQ"; // (String) EffTypeModifier value
	public static final String KEY_PROPAGATE_DOWN = "PD"; // (Boolean) 
	public static final String KEY_STOP_AT_TRACEABLE = "ST"; // (Boolean) 
	public static final String KEY_IS_NEW = "NW"; // (Boolean) 
	public static final String KEY_RANGE = "RG"; // (String) 
	public static final String KEY_ROWOID = "RO"; // (String) 
	/**
	 * Holds the group's error messages joined with commas; getErrorText builds it and calculate
	 * splits it back into a list.
	 */
	public static final String KEY_ERROR_TEXT = "ET"; // (String) 
	public static final String KEY_LINKTARGET_IFRAMEID = "IF";
	public static final String KEY_STATUS = "RT";
	/**
	 * Stands for an absent value on both paths: it is written for a null range or form class, and
	 * it is treated like a missing key when references, type modifiers and error text are read
	 * back.
	 */
	public static final String NO_VALUE_STRING = "";
	public static final String KEY_ADMIN_LOCK_TYPE = "LK";
	/**
	 * Shared by every conversion in both directions to turn references into strings and strings
	 * back into references.
	 */
	private static final ReferenceFactory referenceFactory = new ReferenceFactory();
	
	private static final Logger logger = LogR.getLogger(PropagationHandler.class.getName());
	
	
	public static String toExternalString( final ClientEffGroup group ) {

		if (group == null) throw new NullPointerException();

		return toJSON(group).toString();
	}
	
	public static JSONObject toJSON(final ClientEffGroup group) {
		if (group == null) throw new NullPointerException();

		JSONObject json = new JSONObject();
		// putOpt skips a key whose value is null, so an unset reference, type modifier, iframe id,
		// oid, status, lock type or error list simply leaves that key out; a JSONException is
		// rethrown unchecked.
		try {
			json.putOpt(KEY_LINK_TARGET, getReferenceAsString(group.getLinkReference()));
			json.putOpt(KEY_CHANGEABLE_TARGET, getReferenceAsString(group.getChangeableReference()));
			json.putOpt(KEY_EFF_CONTEXT, getReferenceAsString(group.getEffContextReference()));
			// Never null, so EF is always written; a missing form class becomes the empty string.
			json.putOpt(KEY_EFF_FORM, getFormClassAsString(group.getEffFormClass()));
			json.putOpt(KEY_EFF_TYPE_MODIFIER, getEffTypeModifier(group.getEffTypeModifier()));
			json.putOpt(KEY_PROPAGATE_DOWN, group.isPropagateDown());
			json.putOpt(KEY_STOP_AT_TRACEABLE, group.isStopAtTraceable());
			json.putOpt(KEY_IS_NEW, group.isNew());
			// A null range is written as the empty string, so RG is always present and reads back
			// as "" rather than null.
			json.putOpt(KEY_RANGE, formatStringForNull(group.getRange()));
			json.putOpt(KEY_LINKTARGET_IFRAMEID, group.getLinkTargetIframeId());
			json.putOpt(KEY_ROWOID, group.getEffGroupOid());
			json.putOpt(KEY_STATUS, group.getEffGroupStatus());
			json.putOpt(KEY_ADMIN_LOCK_TYPE, group.getAdministrativeLockType());
			json.putOpt(KEY_ERROR_TEXT, getErrorText(group));
		} catch (JSONException e) {
			throw new WTRuntimeException(e);
		}

		return json;
	}
	
	public static String getErrorText(ClientEffGroup group) {
		

		// A null or empty message list gives null, which makes toJSON omit ET; otherwise the
		// messages are joined in list order with commas, e.g. ["bad range", "locked"] becomes "bad
		// range,locked".
		if (group.getErrorMessages() != null && group.getErrorMessages().size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String errorMessage : group.getErrorMessages()) {
				if (sb.length() > 0) sb.append(",");
				sb.append( errorMessage ) ;
			}
			return sb.toString();
		}
		return null;

	}
	
	
	static String getReferenceAsString( final WTReference ref ) {

		// A null reference, or one with no referenced class, gives null so the key is omitted;
		// otherwise the factory's string form is returned, with a null result mapped to the empty
		// string.
		if (ref == null || ref.getReferencedClass() == null) return null;

		try {
			assert referenceFactory != null;
			return formatStringForNull(referenceFactory.getReferenceString(ref));
		} catch ( WTException wte ) {
			// The checked WTException is wrapped so that callers such as toJSON need not declare
			// it.
			throw new WTRuntimeException(wte);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static String getFormClassAsString( final Class formClass ) {

		if (formClass != null) {
			return formClass.getName();
		} else {
			return NO_VALUE_STRING;
		}
	}

	private static String getEffTypeModifier( final EffTypeModifier modifier ) {
		// Returns null when there is no modifier, so toJSON omits EQ; the string value is what
		// makeEffTypeModifierFromString converts back.
		return (modifier != null) ? modifier.getStringValue() : null ;
	}
	
	public static ClientEffGroup fromExternalString( final String str ) {
		if (str == null) throw new NullPointerException();
		// Stays null if the text is not valid JSON, because the catch blocks below log the error
		// and fall through to return it.
		ClientEffGroup clientEffGroup = null ;
		
		try {
			JSONObject json = new JSONObject(str);
			clientEffGroup = new ClientEffGroup() ;			
			
			// The row oid is set even when the key is absent, in which case it becomes null.
			String value = getJsonStringValue( json, KEY_ROWOID);
			clientEffGroup.setEffGroupOid(value);
			
			WTReference ref = makeLinkTargetReferenceFromString(json);
			if (ref != null) {
				// Any reference type other than ObjectReference is rejected with an unchecked
				// exception, which the catch blocks below do not intercept.
				if ( ! (ref instanceof ObjectReference) ) throw new WTRuntimeException("Value of " + KEY_LINK_TARGET + " should be a string representing an object reference; actual type is " + ref.getClass().getName());
				clientEffGroup.setLinkReference( ref ) ;
			}
			
			// Like the other keys, CT is optional; a missing CT gives no changeable reference.
			WTReference ref1 = makeReferenceFromString(getJsonStringValue(json, KEY_CHANGEABLE_TARGET));
			if (ref1 != null) {
				if ( ! (ref1 instanceof VersionReference) ) throw new WTRuntimeException("Value of " + KEY_CHANGEABLE_TARGET + " should be a string representing a version reference; actual type is " + ref1.getClass().getName());
				clientEffGroup.setChangeableReference( (VersionReference) ref1 ) ;
			}

			WTReference ref2 =  makeReferenceFromString(getJsonStringValue(json, KEY_EFF_CONTEXT)) ;
			if (ref2 != null) {
				clientEffGroup.setEffContextReference( (ObjectReference) ref2 ) ;
			}
			
			value = getJsonStringValue( json, KEY_EFF_FORM);
			// The name is loaded with Class.forName; a class that cannot be found ends the call
			// with a WTRuntimeException.
			if (value != null) {				
				clientEffGroup.setEffFormClass(makeEffFormClassFromString(value));
			}

			String effTypeModifier = getJsonStringValue(json, KEY_EFF_TYPE_MODIFIER) ;
			// Called even when EQ is absent, so a missing or empty value sets the modifier to
			// null.
			clientEffGroup.setEffTypeModifier(makeEffTypeModifierFromString(effTypeModifier));	
			
			// Each of the three flags defaults to false when its key is absent.
			clientEffGroup.setPropagateDown( getJsonBooleanValue(json, KEY_PROPAGATE_DOWN) );

			clientEffGroup.setStopAtTraceable( getJsonBooleanValue(json, KEY_STOP_AT_TRACEABLE) );
			
			clientEffGroup.setNew( getJsonBooleanValue(json, KEY_IS_NEW));
			
			clientEffGroup.setRange(getJsonStringValue(json, KEY_RANGE));
			
			// An absent or empty ET gives an empty list, never null.
			clientEffGroup.setErrorMessages(calculate(getJsonStringValue(json, KEY_ERROR_TEXT)));
			
			clientEffGroup.setLinkTargetIframeId(getJsonStringValue(json, KEY_LINKTARGET_IFRAMEID));
			
			clientEffGroup.setEffGroupStatus(getJsonStringValue(json, KEY_STATUS));
			
			clientEffGroup.setAdministrativeLockType(getJsonStringValue(json, KEY_ADMIN_LOCK_TYPE));
		} catch (WTPropertyVetoException pve) {
			logger.error("Could not parse Cleint Eff group : >>>>>>"+str+"<<<<<",pve);
		} catch (JSONException pve) {
			logger.error("Could not parse Cleint Eff group : >>>>>>"+str+"<<<<<",pve);
		}
		return clientEffGroup;
	}

	private static List<String> calculate(String error) {
		List<String> list = new ArrayList<String>();
		// Splits on every comma, so a single message that itself contains a comma comes back as
		// several entries; the list from Arrays.asList is fixed-size.
		if (error != null && !NO_VALUE_STRING.equals(error)) {
			String[] arrayString = error.split(",");
			list = Arrays.asList(arrayString);
		}
		return list;
	}

	public static boolean getJsonBooleanValue(JSONObject json, String key) throws JSONException {
		boolean result = false;
		// A missing key gives false; a present value that org.json cannot read as a boolean raises
		// JSONException.
		if ( json.has(key)) {
			result = json.getBoolean(key);
		}
		return result;
	}

	public static String getJsonStringValue(JSONObject json, String key)
			throws JSONException {
		String result = null;
		// A missing key gives null, which every caller here treats as "not set".
		if ( json.has(key)) {			
			result = json.getString(key) ;
		}
		return result;
	}

	static WTReference makeReferenceFromString( final String str ) {

		// Null and the empty string both mean no reference; any other text must be a valid
		// reference string, or the factory error is rethrown unchecked with the text in its
		// message.
		if (str == null || NO_VALUE_STRING.equals(str)) return null;

		try {
			return referenceFactory.getReference(str);
		} catch ( WTException wte ) {
		throw new WTRuntimeException(wte, "Error converting the string reference to reference: " + str );
		}

	}

	@SuppressWarnings("unchecked")
	private static Class makeEffFormClassFromString( final String str ) {
		assert str != null;
		try {
			return Class.forName(str);
		} catch ( ClassNotFoundException cnfe ) {
			throw new WTRuntimeException(cnfe, "Unable to load eff form class: " + str);
		}
	}


	/**
	 * Modify the string if necessary in order to deal with the possibility that it has the value null.
	 * If the string is actually null, then it is changed to the empty string.  Otherwise, the value is
	 * returned unmodified.
	 *
	 * @param str The string in question.
	 *
	 * @return <code>str</code> if it isn't <code>null</code>; otherwise, the empty string.
	 */
	private static String formatStringForNull( final String str ) {
		return (str != null) ? str : NO_VALUE_STRING;
	}
	
	
	private static EffTypeModifier makeEffTypeModifierFromString( String value) {
		EffTypeModifier result = null;
		// Null or empty means no modifier; otherwise the enumerated-type string is resolved and
		// cast, and an unknown value becomes a WTRuntimeException that names it.
		if (value != null && !value.equals(NO_VALUE_STRING)) {
			try {
				result = (EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType(value);
			} catch ( WTInvalidParameterException wtipe ) {
				throw new WTRuntimeException(wtipe, "Cannot convert '" + value + "' to a valid EffTypeModifier instance.");
			}
		}
		return result;
	}
	
	// Link targets starting with "pop" are not resolved to a reference
	private static WTReference makeLinkTargetReferenceFromString( final JSONObject json) throws JSONException {
		String linkTarget = getJsonStringValue(json, KEY_LINK_TARGET);
		WTReference result = null;
		// A missing LT gives null just as a "pop" target does, and empty text also yields null
		// through makeReferenceFromString.
		if (linkTarget != null && !linkTarget.startsWith("pop"))
			result = makeReferenceFromString( linkTarget) ;
		return result;
	}
}
