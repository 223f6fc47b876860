/*
 * Adds six attribute definitions to the PTC_SYSTEM_ATTRIBUTES organizer: five go onto the default
 * type of EPMMemberLink and one onto the EPMDocument default type. main calls addIBAs, which runs
 * Server.createAttributes on the server by naming the method and class. It stores the Boolean
 * result in the static status field. main then prints one of two localized messages and exits.
 * createAttributes first checks whether any of the six names already exists on either default
 * type, and creates nothing if so. Otherwise every creation and type update runs in one
 * transaction that is rolled back unless the commit is reached.
 */
package wt.epm.util;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.type.admin.common.impl.TypeAdminHelper;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionNodeView;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import wt.epm.EPMDocument;
import wt.epm.EPMTypeDefinitionEventsHandler;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.log.EPMLogger;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.method.RemoteAccess;
import wt.pom.Transaction;
import wt.services.LightweightServiceHelper;
import wt.type.TypeDefinitionReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class AddAttributesForCoCreate {

	private static final String RESOURCE = "wt.epm.util.EPMResource";
	private static final EPMLogger logger = EPMLogger.getLogger(AddAttributesForCoCreate.class);

	// IBA Organizer
	private static final String ORGANIZER_NAME = "PTC_SYSTEM_ATTRIBUTES";
	private static final String COC_INSTANCE_PART_COLOR = "COC_INSTANCE_PART_COLOR";
	private static final String COC_INSTANCE_EDGE_COLOR = "COC_INSTANCE_EDGE_COLOR";
	private static final String COC_INSTANCE_REFLECT_COLOR = "COC_INSTANCE_REFLECT_COLOR";
	private static final String COC_INSTANCE_TRANSPARENCY = "COC_INSTANCE_TRANSPARENCY";
	private static final String COC_INSTANCE_REFLECT_POWER = "COC_INSTANCE_REFLECT_POWER";
	private static final String COC_SYMBOLIC_NAME = "COC_SYMBOLIC_NAME";

	/**
	 * Result of the last addIBAs call, read by main right after it; it stays null until addIBAs
	 * has run, and unboxing null in main would throw.
	 */
	private static Boolean status;

	public static void main(String[] args) throws WTException {
		addIBAs();
		if(status) {
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE, EPMResource.ATTRIBUTES_CREATED, null));
		}else {
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE, EPMResource.ATTRIBUTES_EXIST, null));
		}
		// Exits with status 0 whichever message was printed.
		System.exit(0);
	}

	public static void addIBAs() throws WTException {
		// The string "createAttributes" and the "$Server" suffix must match the nested class's
		// binary name and method name. The empty Class and Object arrays match its no-argument
		// signature, so renaming either member breaks this call at run time.
		status = (Boolean) LightweightServiceHelper.invoke("createAttributes",
				AddAttributesForCoCreate.class.getName() + "$Server", new Class[0], new Object[0]);

	}

	/**
	 * Its static methods are invoked through RemoteAccess by addIBAs; none of them keep state
	 * between calls.
	 */
	public static class Server implements RemoteAccess {
		/**
		 * Creates the required IBAs.
		 *
		 * @return true if the IBAs are created successfully, false otherwise.
		 * @throws WTException
		 */
		public static boolean createAttributes() throws WTException {
			// A single existing name is enough to skip everything, so the six attributes are
			// created all together or not at all.
			if (!checkIfIBAExists()) {
				Transaction tx = null;
				try {
					tx = new Transaction();
					tx.start();
					if (logger.isDebugEnabled()) {
						logger.debug("createAttributes::Create attribute definitions.");
					}
					// Each attribute passes its own name as the name and also as the last two
					// arguments. The casts show the expected kinds: integer for the three colours,
					// string for transparency and symbolic name, float for reflect power. A
					// different view type coming back would raise ClassCastException.
					AttributeDefDefaultView partColor = (IntegerDefView) EPMTypeDefinitionEventsHandler.createAttribute(
							ORGANIZER_NAME, COC_INSTANCE_PART_COLOR, IntegerDefView.class.getName(),
							COC_INSTANCE_PART_COLOR, COC_INSTANCE_PART_COLOR);
					AttributeDefDefaultView edgeColor = (IntegerDefView) EPMTypeDefinitionEventsHandler.createAttribute(
							ORGANIZER_NAME, COC_INSTANCE_EDGE_COLOR, IntegerDefView.class.getName(),
							COC_INSTANCE_EDGE_COLOR, COC_INSTANCE_EDGE_COLOR);
					AttributeDefDefaultView reflectColor = (IntegerDefView) EPMTypeDefinitionEventsHandler.createAttribute(
							ORGANIZER_NAME, COC_INSTANCE_REFLECT_COLOR, IntegerDefView.class.getName(),
							COC_INSTANCE_REFLECT_COLOR, COC_INSTANCE_REFLECT_COLOR);
					AttributeDefDefaultView transparency = (StringDefView) EPMTypeDefinitionEventsHandler.createAttribute(
							ORGANIZER_NAME, COC_INSTANCE_TRANSPARENCY, StringDefView.class.getName(),
							COC_INSTANCE_TRANSPARENCY, COC_INSTANCE_TRANSPARENCY);
					AttributeDefDefaultView reflectPower = (FloatDefView) EPMTypeDefinitionEventsHandler.createAttribute(
							ORGANIZER_NAME, COC_INSTANCE_REFLECT_POWER, FloatDefView.class.getName(),
							COC_INSTANCE_REFLECT_POWER, COC_INSTANCE_REFLECT_POWER);
					AttributeDefDefaultView symbolicName = (StringDefView) EPMTypeDefinitionEventsHandler.createAttribute(
							ORGANIZER_NAME, COC_SYMBOLIC_NAME, StringDefView.class.getName(), COC_SYMBOLIC_NAME,
							COC_SYMBOLIC_NAME);
					// symbolicName is left out of this array; it is added only to the EPMDocument
					// type on the next call but one.
					AttributeDefDefaultView[] ibasToAdd = { partColor, edgeColor, reflectColor, transparency,
							reflectPower };
					addIBAsToDefaultDefinition(EPMMemberLink.class, ibasToAdd);
					addIBAsToDefaultDefinition(EPMDocument.class, new AttributeDefDefaultView[] { symbolicName });
					tx.commit();
					// Clearing tx after a successful commit is what tells the finally block to
					// skip rollback. Any exception earlier leaves tx set and rolls everything
					// back.
					tx = null;
				} catch (RemoteException rex) {
					// WTException passes through unwrapped; in both cases the finally block still
					// rolls back.
					throw new WTException(rex);
				} finally {
					if (tx != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("createAttributes::Rollback transaction");
						}
						tx.rollback();
					}
				}
			} else {
				return false;
			}
			// Reached only after the commit succeeded.
			return true;
		}

		/**
		 * Adds the IBAs to default definition (soft type) for the specified object
		 * type.
		 *
		 * @param clazz
		 *            the object type
		 * @param iba
		 *            the IBAs to add
		 * @throws WTException
		 * @throws RemoteException
		 */
		private static void addIBAsToDefaultDefinition(Class clazz, AttributeDefDefaultView[] iba)
				throws WTException, RemoteException {
			// getDefaultDefinition already throws for a missing or checked-out definition, so the
			// else branch only covers a null result from the node-view conversion.
			TypeDefinitionNodeView defView = getDefaultDefinition(clazz);
			if (defView != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("addIBAsToDefaultDefinition::Checkout the type definition " + defView.getName());
				}
				// The same context locale is used for checkout and checkin.
				Locale locale = WTContext.getContext().getLocale();
				// The node returned by checkout, not defView, is the one modified and checked back
				// in. The order checkout, add, checkin is required for the change to be saved.
				TypeDefinitionNodeView defaultDefinition = TypeAdminHelper.service.checkoutTypeNode(defView, locale);
				if (logger.isDebugEnabled()) {
					logger.debug("addIBAsToDefaultDefinition::Add attributes to the type definition "
							+ defaultDefinition.getName());
				}
				EPMTypeDefinitionEventsHandler.addIBAsToDefinition(defaultDefinition, iba);
				if (logger.isDebugEnabled()) {
					logger.debug("addIBAsToDefaultDefinition::Checkin the type definition "
							+ defaultDefinition.getName());
				}
				TypeAdminHelper.service.checkinTypeNode(defaultDefinition, locale);
			} else {
				throw new WTException(RESOURCE, EPMResource.NO_TYPE_DEFINITION, new Object[] { clazz.getName() });
			}

		}

		/**
		 * Returns the default definition for the specified object type whose default
		 * definition (soft type) has to be retrieved.
		 *
		 * @param clazz
		 *            the object type
		 * @return the default definition for the specified object type
		 * @throws WTException
		 * @throws RemoteException
		 */
		@SuppressWarnings("deprecation")
		private static TypeDefinitionNodeView getDefaultDefinition(Class clazz) throws WTException, RemoteException {
			if (logger.isDebugEnabled()) {
				logger.debug("getDefaultDefinition::Get the default definition for class " + clazz.getName());
			}
			TypeDefinitionNodeView defNodeView = null;
			TypeDefinitionReference ref = null;
			// EPMDocument uses the pre-X20 default type reference, other classes the generic
			// lookup. checkIfIBAExists reads the same two references, so the check and the update
			// look at the same types.
			if (EPMDocument.class.equals(clazz)) {
				ref = EPMSoftTypeServerUtilities.getDefaultTypeDefRefForPreX20EPMDocs();
			} else {
				ref = EPMSoftTypeServerUtilities.getDefaultTypeDefinitionReference(clazz);
			}
			TypeDefinitionDefaultView view = EPMSoftTypeServerUtilities.getTypeDefinition(ref);
			if (view != null) {
				// A definition already checked out is refused here because
				// addIBAsToDefaultDefinition must check it out itself.
				if (view.isCheckedout()) {
					throw new WTException(RESOURCE, EPMResource.TYPE_DEFINITION_CHECKED_OUT, new Object[] { view.getName() });
				} else {
					defNodeView = view.toTypeDefinitionNodeView();
				}
			} else {
				throw new WTException(RESOURCE, EPMResource.NO_TYPE_DEFINITION, new Object[] { clazz.getName() });
			}
			return defNodeView;

		}

		/**
		 * Checks if the IBAs that will be created in PTC_SYSTEM_ATTRIBUTES Organizer
		 * already exists in default soft types for EPM Document and Member Link.
		 *
		 * @return true if the attributes already exist in default soft types; else
		 *         false
		 * @throws WTException
		 */
		@SuppressWarnings("deprecation")
		private static boolean checkIfIBAExists() throws WTException {
			ArrayList<String> ibaList = new ArrayList<String>();
			ibaList.add(COC_INSTANCE_PART_COLOR);// add IBA in the list which needs to be checked for. If the IBA
													// exist in default soft types, then IBAs creation is not done.
			ibaList.add(COC_INSTANCE_EDGE_COLOR);
			ibaList.add(COC_INSTANCE_TRANSPARENCY);
			ibaList.add(COC_INSTANCE_REFLECT_COLOR);
			ibaList.add(COC_INSTANCE_REFLECT_POWER);
			ibaList.add(COC_SYMBOLIC_NAME);

			if (logger.isDebugEnabled()) {
				logger.debug("checkIfIBAExists::Checking if any of the IBAs already exist");
			}

			List<AttributeTypeIdentifier> allIbas = new ArrayList<AttributeTypeIdentifier>();
			// Gathers the attribute identifiers of both default types into one list so a single
			// loop can test them.
			Collections.addAll(allIbas, EPMSoftTypeServerUtilities.getSoftSchemaAttributes(
					EPMSoftTypeServerUtilities.getDefaultTypeDefinitionReference(EPMMemberLink.class)));
			Collections.addAll(allIbas,
					EPMSoftTypeServerUtilities
							.getSoftSchemaAttributes(EPMSoftTypeServerUtilities.getDefaultTypeDefRefForPreX20EPMDocs()));

			for (AttributeTypeIdentifier currentAttributeType : allIbas) {
				// Matching is by attribute name only, and the first hit returns true. It is logged
				// at error level even though the result just skips creation.
				if (ibaList.contains(currentAttributeType.getAttributeName())) {
					if (logger.isErrorEnabled()) {
						logger.error("checkIfIBAExists::IBA " + currentAttributeType.getAttributeName()
								+ " already exist in soft types. Soft types will not be updated.");
					}
					return true;
				}
			}
			return false;
		}
	}
}
