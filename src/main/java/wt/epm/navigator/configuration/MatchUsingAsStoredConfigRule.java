package wt.epm.navigator.configuration;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

/**
 * Resolves the iterated class through the as-stored configurations that hold an iteration of
 * another class of the query (the query language's matchUsingAsStored).
 */
public class MatchUsingAsStoredConfigRule extends StandardConfigRule
{
   /** The latest iteration of the other class's version matches the latest iteration of the iterated class's version. */
   public static final int LATEST_MATCH_LATEST = 1;

   private static final String MATCH_USING_AS_STORED = "matchUsingAsStored";

   private final ClassAlias asStoredMember;
   private final int match;

   public MatchUsingAsStoredConfigRule(ClassAlias asStoredMember, int match, Filter... exclude)
   {
      super(exclude);
      this.asStoredMember = asStoredMember;
      this.match = match;
   }

   protected MatchUsingAsStoredConfigRule(MatchUsingAsStoredConfigRule rule)
   {
      super(rule);
      asStoredMember = rule.asStoredMember;
      match = rule.match;
   }

   @Override
   public MatchUsingAsStoredConfigRule duplicate()
   {
      return new MatchUsingAsStoredConfigRule(this);
   }

   protected String getFunction()
   {
      return MATCH_USING_AS_STORED;
   }

   @Override
   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      super.resolveAttributes(query);
      query.resolveAttribute(new AttributeAlias(asStoredMember));
   }

   @Override
   protected void build(BuildContext context) throws WTException
   {
      buildRule(context, getFunction(), context.getAlias(asStoredMember));
   }

   @Override
   public void buildRule(NavigatorQuery query) throws WTException
   {
      buildRule(query, getFunction(), query.getPOMAlias(asStoredMember));
   }

   @Override
   protected String optionsToString()
   {
      String value = super.optionsToString();
      return asStoredMember + ", match=" + match + (value.isEmpty() ? "" : ", " + value);
   }
}
