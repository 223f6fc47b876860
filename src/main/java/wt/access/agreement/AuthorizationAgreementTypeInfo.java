/*
 * Holds type information for an authorization agreement and declares no properties of its own.
 * Instances are created through the factory, which runs an initialize hook that does nothing here.
 */
package wt.access.agreement;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = { })

public class AuthorizationAgreementTypeInfo extends _AuthorizationAgreementTypeInfo
{
	static final long serialVersionUID = 1;

	public static final int STRING_COLUMN_SIZE = 500;

	// New instances should come from this factory, so that initialize runs after the constructor.
	public static AuthorizationAgreementTypeInfo newAuthorizationAgreementTypeInfo()
		throws WTException
	{
		AuthorizationAgreementTypeInfo authorizationAgreementTypeInfo = new AuthorizationAgreementTypeInfo();
		authorizationAgreementTypeInfo.initialize();
		return authorizationAgreementTypeInfo;
	}

	protected void initialize()
		throws WTException
	{
	}
}
