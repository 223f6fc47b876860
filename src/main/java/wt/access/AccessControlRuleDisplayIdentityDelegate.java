/*
 * Supplies the display type, identifier and identity for an AccessControlRule. initialize stores
 * the rule, and the first call to getAttributes or getDisplayIdentifier turns its domain, type,
 * state, principal and all-except flag into display strings that are cached for later calls. A
 * failed domain, type or principal lookup is logged and replaced with an empty string. The
 * localized fixed labels and the locale used for type names are fetched once when the class loads.
 */
package wt.access;

import com.ptc.core.meta.common.TypeIdentifierHelper;

import java.util.Locale;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.adminResource;
import wt.identity.DisplayIdentificationDelegate;
import wt.identity.DisplayIdentity;
import wt.identity.StandardDisplayIdentity;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;

public class AccessControlRuleDisplayIdentityDelegate implements DisplayIdentificationDelegate {
    private static final String ACCESS_RESOURCE = accessResource.class.getName();
    private static final String ADMIN_RESOURCE = adminResource.class.getName();
    
	private AccessControlRule accessRule;
	private String domain;
	private String type;
	private String lifecycleState;
	private String principal;
	private String allExceptPrincipal;
	/**
	 * Set once the strings have been computed; later calls reuse them and do not look the rule up
	 * again.
	 */
	private boolean isInitialized = false;
	private static final String ALL_EXCEPT_PRINCIPAL = new WTMessage(ACCESS_RESOURCE, accessResource.ALL_EXCEPT_PRINCIPAL, null).getLocalizedMessage();
	private static final String PRINCIPAL = new WTMessage(ACCESS_RESOURCE, accessResource.PRINCIPAL, null).getLocalizedMessage();
	private static final String CLASSNAME = AccessControlRuleDisplayIdentityDelegate.class.getName();
	private static final String ALL_STATE = new WTMessage(ADMIN_RESOURCE, adminResource.ALL_STATES, null).getLocalizedMessage();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	/**
	 * Type names are localized in the server locale fetched when the class loads, not in a
	 * per-call locale; a failure there wraps the WTException in ExceptionInInitializerError, so
	 * the class cannot be loaded.
	 */
	private static final Locale LOCALE; 
		static {
			Locale loc = null;
			try {
				loc= SessionHelper.manager.getServerLocale();
			} catch (WTException e) {
				throw new ExceptionInInitializerError(e);
			}
			LOCALE=loc;
		}
		
	@Override
    public void initialize(Object object) {
		this.accessRule = (AccessControlRule) object;
	}

	@Override
    public String[] getAttributes() {
		if(!isInitialized)
			initializeDisplayIdentifier();
		
		// The order domain, type, state, principal, all-except matches the arguments passed to the
		// identifier message below.
		return new String[]{domain,type,lifecycleState,principal,allExceptPrincipal};
	}

	@Override
    public LocalizableMessage getDisplayType() {
		return new WTMessage(ACCESS_RESOURCE, accessResource.POLICY_ACCESS_CONTROL_RULE,null);
	}

	@Override
    public LocalizableMessage getDisplayIdentifier() {
		if(!isInitialized)
			initializeDisplayIdentifier();

		// The five values fill the message's placeholders by position, so their order must match
		// getAttributes.
		return new WTMessage(ACCESS_RESOURCE, accessResource.POLICY_ACCESS_CONTROL_RULE_IDENTIFIER,new Object[]{domain,type,lifecycleState,principal,allExceptPrincipal});
	}

	@Override
    public DisplayIdentity getDisplayIdentity() {
		return new StandardDisplayIdentity(ACCESS_RESOURCE, accessResource.POLICY_ACCESS_CONTROL_RULE_DISPLAY_IDENTITY, getDisplayType(), getDisplayIdentifier());
	}

	private void initializeDisplayIdentifier()
	{	    		
		try
		{
			AdminDomainRef domainRef = accessRule.getDomainRef();
			// A rule with no domain shows an empty domain path.
			domain = domainRef!=null?AdministrativeDomainHelper.manager.getDisplayDomainPath(domainRef):"";
	 
		}
		catch(WTException e)
		{
			domain = ""; 
			logger.error("AccessControlDipslayIdentityDelegate : initializeDisplayIdentifier() :  Exception in finding domain for AccessControlRule", e);
		}
		
		try
		{
			type = TypedUtility.getLocalizedTypeName(TypeIdentifierHelper.getTypeIdentifier(accessRule.getTypeId())).getLocalizedMessage(LOCALE);
		}
		catch(WTException e)
		{
			type = "";
			logger.error("AccessControlDipslayIdentityDelegate : initializeDisplayIdentifier() :  Exception in finding type for AccessControlRule", e);
		}
		
		State state = accessRule.getState();
		// A null state means the rule is not limited to one state, so the localized all-states
		// label is shown.
		lifecycleState = (state!=null)?state.getDisplay():ALL_STATE;
		
		try
		{
			WTPrincipalReference principalRef = accessRule.getPrincipalRef();
			principal = (principalRef != null)?principalRef.getUniqueDisplayIdentifier():"";
		}
		catch(WTException e)
		{
			principal = "";
			logger.error("AccessControlDisplayIdentityDelegate : initializeDisplayIdentifier() :  Exception in finding principal for AccessControlRule", e);
		}
		
		// Selects one of the two localized labels fetched when the class loaded.
		allExceptPrincipal = accessRule.isAllExceptPrincipal()?ALL_EXCEPT_PRINCIPAL:PRINCIPAL;
		
		// Set even when some lookups failed, so the failed parts stay empty strings and are not
		// retried.
		isInitialized=true;
		
		if(logger.isDebugEnabled())
		{
			logger.debug(CLASSNAME + " initialization completed ");
			logger.debug(" domain: " + domain + ", type : " + type + ", lifecyelceState : " + lifecycleState + ", principal : " + principal + ", allExceptPrincipal : " + allExceptPrincipal);
		}
	}
}
