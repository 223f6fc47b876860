package wt.epm.filter;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.filter.NavigationFilter2;
import wt.util.WTException;

public interface EPMFilterConversionDelegate {

	NavigationFilter2 getFilterFromRule(AlternateRepDefinitionRule rule) throws WTException;

	AlternateRepDefinitionRule getRuleFromFilter(NavigationFilter2 filter) throws WTException;
}
