/*
 * Variant of the utility that reads name and number through the type-instance layer for the
 * session locale, when translated values are enabled and the object qualifies. Only
 * populateNameNumber is overridden. The organization lookup, the EPM rules and the name-for-number
 * fallback of the base class still apply to whatever it returns. If any exception occurs, or if
 * neither field has a translated attribute, it falls back to the base reflective lookup.
 */
package wt.identity;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.type.TypedUtility;

/**
 * Extracts the number and name of an object, using the translated
 * values of these attributes where available.
 * 
 */
public final class StandardTranslatedNumberedNamedIdentifierUtility extends StandardNumberedNamedIdentifierUtility
{

//  attributes
	/**
	 * static final long serialVersionUID 
	 */
	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = StandardTranslatedNumberedNamedIdentifierUtility.class.getName();
	private static final Logger LOG = LogR.getLogger(CLASSNAME);

//  constructor
    /**
     * StandardTranslatedNumberedNamedIdentifierUtility Constructor
     * @param opObj
     */
    public StandardTranslatedNumberedNamedIdentifierUtility(Object opObj) 
	{
		// The base constructor calls the overriding populateNameNumber before this body runs. This
		// class has no instance fields, so nothing it needs is uninitialized at that point.
		super(opObj);
	}

	protected Object[] populateNameNumber(Object object)
	{
		Object _number = null;
		Object _name = null;
		try
		{
			if(IdentityFactory.getCalculateTranslatedValue() && IdentityFactory.isTranslatableObject2(object))
			{
				TypeIdentifier typeIdentifier = TypedUtility.getTypeIdentifier(object);
				AttributeTypeIdentifier tNameATI = IdentityFactory.getTranslatedTextAttrId(NAME_ATTR_STR, typeIdentifier);
				AttributeTypeIdentifier tNumberATI = IdentityFactory.getTranslatedTextAttrId(NUMBER_ATTR_STR, typeIdentifier);
				if (LOG.isDebugEnabled())
					LOG.debug("tNameATI " + tNameATI + "\ttNumberATI :: " + tNumberATI);
				
				// If neither field has a translated attribute, nothing is gained here, so the base
				// lookup is used instead.
				if(tNameATI == null && tNumberATI == null)
					return super.populateNameNumber(object);
				
				// A missing translated attribute is replaced by the plain attribute, so both
				// fields are fetched in the single prepare call.
				if(tNameATI == null)
					tNameATI = (AttributeTypeIdentifier)IdentityFactory.identifierFactory.get(NAME_ATTR_STR, typeIdentifier);
				if(tNumberATI == null)
					tNumberATI = (AttributeTypeIdentifier)IdentityFactory.identifierFactory.get(NUMBER_ATTR_STR, typeIdentifier);
				
				List attrList = new ArrayList();
				attrList.add(tNameATI);
				attrList.add(tNumberATI);
				if(LOG.isDebugEnabled())
					LOG.debug("AttributeTypeIdentifier list " + attrList);

				AttributeTypeIdentifier[] attrIdentifiers = (AttributeTypeIdentifier[]) attrList.toArray(new AttributeTypeIdentifier[attrList.size()]);

				TypeInstanceIdentifier typInstIdentifier = TypedUtility.getTypeInstanceIdentifier(object);
				
				Locale locale = SessionHelper.getLocale();
				DisplayOperationIdentifier opIdentifier = new DisplayOperationIdentifier();
				
				// Fetches both attributes for display in the session locale in one request.
				TypeInstance typeInst = TypedUtility.prepare(typInstIdentifier, attrIdentifiers, opIdentifier,
						locale, true, true);
				if(LOG.isDebugEnabled())
					LOG.debug("TypeInstance " + typeInst);

				// The identifier can still be null if the factory lookup returned null. In that
				// case the value is computed by reflection.
				if(tNumberATI != null)
					_number = typeInst.get(tNumberATI);
				else
					_number = calculateNumber(object);
				
				if(tNameATI != null)
					_name = typeInst.get(tNameATI);
				else
					_name = calculateName(object);

				if(LOG.isDebugEnabled())
					LOG.debug("Object " + object + "  _name :: " + _name + " _number :: " +_number);
				// The values are returned as {number, name}, the same order the base class uses.
				return new Object[]{_number, _name};
			}
		}
		catch(Exception e)
		{
			// The exception is only logged. Control then falls through to the base lookup below.
			LOG.error("Exception while populating translated identity ", e);
		}
		return super.populateNameNumber(object);
	}
}
