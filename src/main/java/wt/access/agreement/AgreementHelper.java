package wt.access.agreement;

import com.ptc.core.meta.common.IdentifierFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.ServiceFactory;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTProperties;

/**
 * Holds the change types that may be related to agreements, filtered once at class load, plus the
 * service handle. The Externalizable form carries only a version number, so instances have no
 * state of their own.
 */
public class AgreementHelper implements Externalizable {
	static final long serialVersionUID=1;

	private static final IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory) DefaultServiceProvider
	.getService(IdentifierFactory.class,
			"logical");

	private static final String CLASSNAME = AgreementHelper.class.getName();

	private static final Logger log;

	protected static String supportedRelatedChangeTypes = null;

	protected static String invalidRelatedChangeTypes = null;

	public static final AgreementService service;

	static {
		// Looked up before the try block, so a failure here is not caught by the handler below.
		service = (AgreementService) ServiceFactory
		.getService(AgreementService.class);

		// Any failure while reading or checking the types ends up as ExceptionInInitializerError
		// after a stderr trace, which leaves the class unusable in this JVM.
		try {
			log = LogR.getLogger(AgreementHelper.class.getName());

			// retrieve the 'supported' list of related change types
			String defaultTypes = "wt.change2.WTChangeOrder2,wt.change2.WTChangeRequest2,wt.change2.WTChangeIssue,wt.change2.WTVariance";
			WTProperties properties = WTProperties.getLocalProperties();
			// A comma-separated list of class names. If the property is absent, the four default
			// change classes are used.
			supportedRelatedChangeTypes = properties.getProperty(
					"wt.access.agreements.supportedRelatedChangeTypes",
					defaultTypes);

			// This rewrites supportedRelatedChangeTypes in place, so it must run after the
			// property is read and before the value is logged or handed out.
			validateTypes();

			log.debug("Reading the supportedRelatedChangeProperties()..."
					+ "supported = " + supportedRelatedChangeTypes + " failed = "
					+ invalidRelatedChangeTypes);
		} catch (Throwable e) {
			System.err.println("Error initializing " + CLASSNAME);
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Return list of valid supported change types
	 * 
	 * @return String
	 */
	public static String getSupportedRelatedChangeTypes() {
		// Bad entries were already logged once during validation. Every later call logs them
		// again, so misconfiguration shows up each time the list is read.
		if (invalidRelatedChangeTypes != null) {
			logTypeError(invalidRelatedChangeTypes);
			}
		// May be an empty string when no entry validated or when validation threw. Callers should
		// handle "" as well as a list.
		return supportedRelatedChangeTypes;
	}

	/**
	 * Validate each of the types for the supportedRelatedChangeTypes by using
	 * the "logical" Identifier factory.
	 */
	protected static void validateTypes() {
		// Collects the rejected tokens in the order they were read, for the error message.
		List v = new ArrayList();

		String token = null;

		// A HashSet drops duplicate entries. It also means the rebuilt list does not keep the
		// configured order.
		HashSet valid = new HashSet();
		try {

			// Splits on commas only. Spaces are not trimmed, so "a, b" gives the token " b", which
			// is then checked as written.
			StringTokenizer st = new StringTokenizer(
					supportedRelatedChangeTypes, ",");

			while (st.hasMoreTokens()) {
				token = (String) st.nextElement();
				if (validateSingleType(token)) {
					valid.add(token);
				} else {
					logTypeError(token);
					v.add(token);
				}
			}
			// Left null when every token passes, and that null is what
			// getSupportedRelatedChangeTypes tests.
			if (v.size() > 0) {
				// Uses List.toString formatting, e.g. tokens x and y give "[x, y]".
				invalidRelatedChangeTypes = v.toString();
			}
			// Rebuild supported types
			StringBuilder types = new StringBuilder();
			Iterator it = valid.iterator();
			int i = 0;
			while (it.hasNext()) {
				// Puts a comma before every element except the first, e.g. {A, B} becomes "A,B".
				if (i++ > 0)
					types.append(",");
				types.append((String) it.next());
			}
			supportedRelatedChangeTypes = types.toString();
		} catch (Exception wte) {
			// treat the whole list as invalid
			invalidRelatedChangeTypes = supportedRelatedChangeTypes;
			// On an unexpected failure nothing counts as supported, not even the entries that
			// passed.
			supportedRelatedChangeTypes = "";
			logTypeError(invalidRelatedChangeTypes);
		}
	}

	/**
	 * use the logical IdentifierFactory to get an identifier of the given
	 * type.
	 * 
	 * @param type
	 *            - a valid change type to validate
	 * @return boolean
	 */
	protected static boolean validateSingleType(String type) {
		try {
			// A type counts as valid only if the "logical" factory returns a non-null identifier
			// for it.
			Object ic = IDENTIFIER_FACTORY.get(type);
			if (ic == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			// Failures are logged and treated as invalid, so one bad name does not stop validation
			// of the rest.
			log.error("Unable to validate type:" + type, e);
		}
		return false;
	}

	protected static void logTypeError(String token) {
		// error couldn't load properly
		log.error("Invalid supportedRelatedChangeTypes read from wt.properties: '"
				+ token + "'");
	}

	/**
	 * Save data to an ObjectOutput stream (serialize).
	 * 
	 * @param output
	 *            The ObjectOutput stream.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		// Only the version number is written, because there are no instance fields to save.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	/**
	 * Read data from an ObjectInput stream (de-serialize).
	 * 
	 * @param input
	 *            The ObjectInput stream.
	 */
	public void readExternal(ObjectInput input) throws IOException,
	ClassNotFoundException {
		long version = input.readLong();

		// The stream must carry exactly this version. Any other value is rejected, never
		// converted.
		if (version == EXTERNALIZATION_VERSION_UID)
			return;

		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc "
				+ "externalizationVersionUID="
				+ version
				+ " local class externalizationVersionUID="
				+ EXTERNALIZATION_VERSION_UID);
	}

	/**
	 * This must match the value written by the peer. Changing it breaks reading of streams written
	 * with the old value.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
}
