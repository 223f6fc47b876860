package wt.epm.navigator.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import wt.epm.navigator.Configuration;
import wt.epm.navigator.Filter;
import wt.util.WTStringUtilities;

/**
 * A configuration rule with the filters that exclude objects from what it resolves.
 */
public abstract class AbstractConfigRule implements Configuration.Rule
{
   private final List<Filter> filters;

   protected AbstractConfigRule(Filter... filters)
   {
      this.filters = new ArrayList<Filter>(Arrays.asList(filters));
   }

   protected AbstractConfigRule(AbstractConfigRule rule)
   {
      this.filters = new ArrayList<Filter>(rule.filters);
   }

   @Override
   public void filterBy(Filter... filters)
   {
      this.filters.addAll(Arrays.asList(filters));
   }

   @Override
   public List<Filter> getFilters()
   {
      return Collections.unmodifiableList(filters);
   }

   /**
    * @return the rule's own options, e.g. "excludes=[...]"; empty when it has none.
    */
   protected String optionsToString()
   {
      return filters.isEmpty() ? "" : "excludes=" + filters;
   }

   @Override
   public String toString()
   {
      StringBuilder text = new StringBuilder(WTStringUtilities.tail(getClass().getName(), '.')).append('(');
      String options = optionsToString();
      if (options != null && !options.isEmpty()) {
         text.append(' ').append(options).append(' ');
      }
      return text.append(')').toString();
   }
}
