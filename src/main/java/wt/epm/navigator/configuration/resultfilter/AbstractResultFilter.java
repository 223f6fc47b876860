package wt.epm.navigator.configuration.resultfilter;

import java.util.List;

import wt.epm.navigator.configuration.ResultFilter;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * Base for result filters that gives each one a toString of the form "SimpleName( options )", or
 * "SimpleName()" when it has no options.
 */
public abstract class AbstractResultFilter implements ResultFilter {

	public AbstractResultFilter() {
		super();
	}
	
	/**
	 * Must be overridden by non-abstract subclasses.
	 * 
	 * @see wt.epm.navigator.configuration.ResultFilter#filterResults(java.util.List, int)
	 */
	@Override
	public abstract List<Object[]> filterResults(List<Object[]> results, int index) throws WTException;

	/**
	 * Must be overridden by non-abstract subclasses.
	 * 
	 * @see wt.epm.navigator.configuration.ResultFilter#duplicate()
	 */
	@Override
	public abstract ResultFilter duplicate();
	
	/**
	 * Should be overridden by non-abstract subclasses with appropriate signature visibility.
	 * 
	 * @param copyFrom The AbstractResultFilter to duplicate.
	 */
	protected AbstractResultFilter(AbstractResultFilter copyFrom) {
		// No state is copied here; each subclass copies its own fields.
		super();
	}

	/**
	 * Creates a short String representation of the options. This String
	 * will be enclosed by parentheses and used as
	 * ResultFilter description in toString().
	 * 
	 * @return An empty string.
	 */
	protected String optionsToString() {
		return "";
	}

	/**
	 * Tries to create a human readable description of the filter.
	 * <br />
	 * Calls the protected method optionsToString() to extract the
	 * options of the filter, thus that method should be overridden
	 * by the non-abstract extending class.
	 * 
	 * @see wt.epm.navigator.configuration.ResultFilter#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		
		// Only the text after the last '.' of the class name is kept, so the package prefix never
		// shows in the description.
		buffer.append(WTStringUtilities.tail(getClass().getName(), '.'));
			
		String options = optionsToString();
		// A null or empty options string gives bare "()", so subclasses may return either one when
		// they have nothing to show.
		if (options != null && !options.isEmpty())
			buffer.append("( ").append(options).append(" )");
		else
			buffer.append("()");
		
		return buffer.toString();
	}

}
