/*
 * Enumerated resolution type with two constants, SKIP and RETRY, each looked up by its key through
 * toResolutionType. The constructor is protected.
 */
package wt.conflict;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

@SuppressWarnings("serial")
@GenAsEnumeratedType(supportedAPI = SupportedAPI.PUBLIC)
public class ResolutionType extends _ResolutionType {

	protected ResolutionType() {}

	public static final ResolutionType SKIP = toResolutionType("Skip");
	public static final ResolutionType RETRY = toResolutionType("Retry");
}
