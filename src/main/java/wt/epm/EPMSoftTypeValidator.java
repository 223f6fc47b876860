/*
 * Guards creation of subtypes in the EPM type hierarchy by rejecting new type definitions placed
 * under the wrong parent. It is registered as an external type validator and acts only in the
 * pre-create hook; the other four hooks do nothing. validatePreCreate fetches the parent, picks a
 * type domain and stores it in the domain field. checkParentHierarchy then compares the new type
 * and its parent against domain-qualified names of the predefined default types. Any other type
 * goes through isChildAllowed, which walks to the root with getRootTypeDefinition and consults
 * isEPMRootType.
 */
package wt.epm;

import com.ptc.core.lwc.common.TypeDefinitionService;
import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;
import com.ptc.core.lwc.server.cache.AbstractExternalTypeValidator;
import com.ptc.core.lwc.server.cache.ExternalTypeValidatorHelper;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;

import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.util.log.EPMLogger;
import wt.util.WTException;
import wt.util.WTProperties;

public class EPMSoftTypeValidator extends AbstractExternalTypeValidator {

	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	/**
	 * Single shared instance returned by getInstance; because domain is an instance field, every
	 * caller of this instance shares that field.
	 */
	private static EPMSoftTypeValidator instance = new EPMSoftTypeValidator();
	/**
	 * Read once at class load from the local property wt.inf.container.onDemand, defaulting to
	 * false; it selects how validatePreCreate resolves domain.
	 */
	private static final boolean ON_DEMAND;
	private static final String DEFAULTDOCUMENTTYPE = "DefaultEPMDocument";
	private static final String DEFAULTDOCUMENTMASTERTYPE = "DefaultEPMDocumentMaster";
	private static final String DEFAULTMEMBERLINKTYPE = "DefaultEPMMemberLink";
	private static final String DEFAULTREFERENCELINKTYPE = "DefaultEPMReferenceLink";
	private static final String DEFAULTMODELITEMLINKTYPE = "DefaultModelItemLink";
	private static final String DYNAMICDOCUMENTTYPE = "DynamicDocument";

	private static final EPMLogger logger = EPMLogger.getLogger(EPMSoftTypeValidator.class);

	private static final TypeDefinitionService TYPE_DEF_SERVICE = TypeDefinitionServiceHelper.service;

	/**
	 * Prefix for every qualified type name built in this class, e.g. domain d gives d.Note.
	 * validatePreCreate sets it before checkParentHierarchy reads it, so the helper methods depend
	 * on that call order.
	 */
	private String domain = null;

	static {
		try {
			ON_DEMAND = WTProperties.getLocalProperties().getProperty("wt.inf.container.onDemand", false);
			logger.debug("-- ON_DEMAND is: " + ON_DEMAND);
		} catch (Exception e) {
			// Any failure reading properties stops the class from initializing, since the final
			// ON_DEMAND must be assigned here.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public void registerValidator() throws WTException {
		ExternalTypeValidatorHelper.register(this);
		logger.info("EPMSoftTypeValidator Registered !");
	}

	public static EPMSoftTypeValidator getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ptc.core.lwc.server.cache.TypeCrudValidator#validatePreCreate(com.ptc
	 * .core.lwc.common.view.TypeDefinitionWriteView)
	 */
	@Override
	public synchronized void validatePreCreate(TypeDefinitionWriteView type) throws WTException {

		if (logger.isTraceEnabled()) {
			String typeName = type == null ? null : type.getName();
			logger.trace("-- validatePreCreate:: for type= " + typeName);
		}

		TypeDefinitionReadView parent = null;
		try {
			// Root types have no parent, and null is returned here; a lookup error is rethrown
			// wrapped in a new WTException.
			parent = TYPE_DEF_SERVICE.getParentTypeDefView(type);
		} catch (WTException ex) {
			throw new WTException(ex);
		}

		if (parent == null) {
			logger.trace("-- validatePreCreate::Exiting as type is root");
			return;
		}

		// Without on-demand containers every type is qualified with the exchange domain; otherwise
		// the domain comes from the container reference resolved from the new type's name.
		if (!ON_DEMAND) {
			domain = TypeDomainHelper.getExchangeDomain();
		} else {
			domain = TypeDomainHelper.getDomain(TypeDomainHelper.getContainerRefFromTypeName(type.getName()));
		}

		// Runs only after domain is set; the method is synchronized so a concurrent call on the
		// shared instance cannot replace domain between these two steps.
		checkParentHierarchy(type, parent);

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ptc.core.lwc.server.cache.TypeCrudValidator#validatePostCreate(com.ptc
	 * .core.lwc.common.view.TypeDefinitionReadView)
	 */
	@Override
	public void validatePostCreate(TypeDefinitionReadView type) throws WTException {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ptc.core.lwc.server.cache.TypeCrudValidator#validatePreUpdate(com.ptc
	 * .core.lwc.common.view.TypeDefinitionWriteView)
	 */
	@Override
	public void validatePreUpdate(TypeDefinitionWriteView type) throws WTException {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ptc.core.lwc.server.cache.TypeCrudValidator#validatePostUpdate(com.ptc
	 * .core.lwc.common.view.TypeDefinitionReadView)
	 */
	@Override
	public void validatePostUpdate(TypeDefinitionReadView type) throws WTException {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ptc.core.lwc.server.cache.TypeCrudValidator#validatePreDelete(com.ptc
	 * .core.lwc.common.view.TypeDefinitionReadView)
	 */
	@Override
	public void validatePreDelete(TypeDefinitionReadView type) throws WTException {
		// do nothing
	}

	private boolean isBurstConfType(TypeDefinitionReadView type) throws WTException {
		// Qualified name for the burst configuration type, e.g. domain d gives
		// d.BurstConfiguration; the test is an exact string match, so subtypes of it do not count.
		String typeName = new StringBuilder().append(domain).append(".").append("BurstConfiguration").toString();
		if (logger.isTraceEnabled()) {
			logger.trace(" NoteTypeName =" + typeName);
			logger.trace(" type.getName() =" + type.getName());
		}
		if (typeName.equals(type.getName())) {
			return true;
		}
		return false;
	}

	private boolean isNoteType(TypeDefinitionReadView type) throws WTException {
		// Same exact-name test as isBurstConfType, for d.Note.
		String typeName = new StringBuilder().append(domain).append(".").append("Note").toString();
		if (logger.isTraceEnabled()) {
			logger.trace(" NoteTypeName =" + typeName);
			logger.trace(" type.getName() =" + type.getName());
		}
		if (typeName.equals(type.getName())) {
			return true;
		}
		return false;
	}

	private void checkParentHierarchy(TypeDefinitionReadView type, TypeDefinitionReadView parent) throws WTException {

		// Qualified names of the predefined types, each built as domain + '.' + short name; with
		// domain d the document default becomes d.DefaultEPMDocument.
		String dynamicDocumentTypeName = new StringBuilder().append(domain).append(".").append(DYNAMICDOCUMENTTYPE).toString();
		String defaultEPMDocumentTypeName = new StringBuilder().append(domain).append(".").append(DEFAULTDOCUMENTTYPE).toString();
		String defaultEPMDocumentMasterTypeName = new StringBuilder().append(domain).append(".").append(DEFAULTDOCUMENTMASTERTYPE).toString();
		String defaultEPMMemberLinkTypeName = new StringBuilder().append(domain).append(".").append(DEFAULTMEMBERLINKTYPE).toString();
		String defaultEPMReferenceLinkTypeName = new StringBuilder().append(domain).append(".").append(DEFAULTREFERENCELINKTYPE).toString();
		String defaultModelItemLinkTypeName = new StringBuilder().append(domain).append(".").append(DEFAULTMODELITEMLINKTYPE).toString();

		if (logger.isTraceEnabled()) {
			logger.trace(" currentType.getName() =" + type.getName());
			logger.trace(" parent.getName() =" + parent.getName());
		}
		// Branches are tried in order, and only the first match is checked. Each branch pins a
		// predefined type to one exact parent and otherwise throws resource key 305 with the type
		// and parent names. Burst configuration and note types must sit directly under the dynamic
		// document type, while the dynamic document and default document types must sit directly
		// under EPMDocument.
		if (isBurstConfType(type) || isNoteType(type)) {

			if (!dynamicDocumentTypeName.equals(parent.getName())) {
				Object[] args = { type.getName(), parent.getName() };
				throw new WTException(EPMRESOURCE, "305", args);
			}

		} else if (defaultEPMDocumentTypeName.equals(type.getName())) {
			if (!EPMDocument.class.getName().equals(parent.getName())) {
				Object[] args = { type.getName(), parent.getName() };
				throw new WTException(EPMRESOURCE, "305", args);
			}

		} else if (dynamicDocumentTypeName.equals(type.getName())) {

			// dynamic document may only be parented directly under EPMDocument
			if (!EPMDocument.class.getName().equals(parent.getName())) {
				Object[] args = { type.getName(), parent.getName() };
				throw new WTException(EPMRESOURCE, "305", args);
			}
		}
		else if (defaultEPMDocumentMasterTypeName.equals(type.getName())) {

			if (!EPMDocumentMaster.class.getName().equals(parent.getName())) {
				Object[] args = { type.getName(), parent.getName() };
				throw new WTException(EPMRESOURCE, "305", args);
			}
		} else if (defaultEPMMemberLinkTypeName.equals(type.getName())) {

			if (!EPMMemberLink.class.getName().equals(parent.getName())) {
				Object[] args = { type.getName(), parent.getName() };
				throw new WTException(EPMRESOURCE, "305", args);
			}
		} else if (defaultEPMReferenceLinkTypeName.equals(type.getName())) {

			if (!EPMReferenceLink.class.getName().equals(parent.getName())) {
				Object[] args = { type.getName(), parent.getName() };
				throw new WTException(EPMRESOURCE, "305", args);
			}
		} else if (defaultModelItemLinkTypeName.equals(type.getName())) {

			if (!ModelItemLink.class.getName().equals(parent.getName())) {
				Object[] args = { type.getName(), parent.getName() };
				throw new WTException(EPMRESOURCE, "305", args);
			}
		} else if (!isChildAllowed(parent)) {
			// check if parent's root is in EPM hierarchy
			Object[] args = { getRootTypeDefinition(parent).getName() };
			// Any other new type ends here only when isChildAllowed refuses its parent, and the
			// error is reported with key 132 and the name of the parent's root. For example, a
			// custom type directly under EPMDocument is refused, while one under d.DynamicDocument
			// passes because its root is EPMDocument.
			throw new WTException(EPMRESOURCE, "132", args);
		}
	}

	/**
	 * Checks whether the parent type is allowed.
	 * 
	 * @param parent
	 *            - parent type View
	 * @return true if allowed.
	 * @throws WTException
	 */
	private boolean isChildAllowed(TypeDefinitionReadView parent) throws WTException {

		if (logger.isTraceEnabled() && parent != null) {
			logger.trace("-- isChildAllowed:: For parent " + parent.getName());
		}

		// A missing parent is accepted.
		if (parent == null) {
			logger.trace("-- isChildAllowed:: TRUE as parent is null");
			return true;
		}

		// Direct children of EPMDocument are refused here, whereas direct children of ModelItem
		// are accepted by the next check.
		if (parent.getName().equals(EPMDocument.class.getName())) {
			logger.trace("-- isChildAllowed:: TRUE as parent is wt.epm.EPMDocument");
			return false;
		}

		if (parent.getName().equals(ModelItem.class.getName())) {
			logger.trace("-- isChildAllowed:: TRUE as parent is wt.epm.modelItems.ModelItem");
			return true;
		}

		// Otherwise the answer depends on the root reached by walking all ancestors.
		TypeDefinitionReadView rootType = getRootTypeDefinition(parent);

		// Refused when the root is one of the other four EPM roots, e.g. a parent whose root is
		// EPMDocumentMaster or EPMMemberLink. Roots EPMDocument and ModelItem, or roots outside
		// the six EPM roots, are accepted.
		if (!(rootType.getName().equals(EPMDocument.class.getName()) || rootType.getName().equals(ModelItem.class.getName())) && isEPMRootType(rootType)) {
			if (logger.isTraceEnabled()) {
				logger.trace("currentType " + parent.getName());
				logger.trace("rootType " + rootType.getName());
			}
			// The parent type's root is an EPM Root type , hence
			// not allowed
			return false;
		}
		logger.trace("-- isChildAllowed:: TRUE");
		return true;
	}

	/**
	 * Get the root of the input type.
	 * 
	 * @param type
	 *            - input type
	 * @return - root
	 * @throws WTException
	 */
	private TypeDefinitionReadView getRootTypeDefinition(TypeDefinitionReadView type) throws WTException {

		if (logger.isTraceEnabled()) {
			String typeView = type == null ? null : type.getName();
			logger.trace("-- getRootTypeDefinition:: TypeDefinitionReadView = " + typeView);
		}

		TypeDefinitionReadView parent = null;
		try {
			// One service lookup per level. Recursion stops at the first type with no parent and
			// returns it, so a type that is already a root comes back unchanged.
			parent = TYPE_DEF_SERVICE.getParentTypeDefView(type);
		} catch (WTException ex) {
			throw new WTException(ex);
		}

		if (parent != null) {
			return getRootTypeDefinition(parent);
		}

		return type;

	}

	/**
	 * Checks whether the input type is an EPM root type.
	 * 
	 * @param type
	 *            - input type
	 * @return - true if the type is an EPM root type
	 * @throws WTException
	 */
	private boolean isEPMRootType(TypeDefinitionReadView type) throws WTException {

		String typeName = type.getName();
		// Exactly these six EPM classes count as roots, compared by fully qualified class name.
		if (typeName.equals(EPMDocument.class.getName()) ||

				typeName.equals(EPMDocumentMaster.class.getName()) ||

				typeName.equals(EPMMemberLink.class.getName()) ||

				typeName.equals(EPMReferenceLink.class.getName()) ||

				typeName.equals(ModelItem.class.getName()) ||

				typeName.equals(ModelItemLink.class.getName())

		) {
			return true;
		} else {
			return false;
		}

	}
}
