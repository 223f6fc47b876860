package wt.filter;

import java.util.List;

import wt.util.WTException;

public interface NavigationFilterDelegate {

	FilterArguments filter(FilterArguments arguments, NavigationFilter filter) throws WTException;

	List<FilterArguments> filter(List<FilterArguments> arguments, NavigationFilter filter) throws WTException;
}
