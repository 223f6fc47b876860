package wt.epm.navigator.configuration;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Filter;

/**
 * Resolves the iterated class to what {@link MatchUsingAsStoredConfigRule} does not resolve it to
 * but could: the latest iterations of both classes, not joined by an as-stored configuration (the
 * query language's notButCouldBeCompatible).
 */
public class NotButCouldBeCompatibleConfigRule extends MatchUsingAsStoredConfigRule
{
   private static final String NOT_BUT_COULD_BE_COMPATIBLE = "notButCouldBeCompatible";

   public NotButCouldBeCompatibleConfigRule(ClassAlias asStoredMember, int match, Filter... exclude)
   {
      super(asStoredMember, match, exclude);
   }

   protected NotButCouldBeCompatibleConfigRule(NotButCouldBeCompatibleConfigRule rule)
   {
      super(rule);
   }

   @Override
   public NotButCouldBeCompatibleConfigRule duplicate()
   {
      return new NotButCouldBeCompatibleConfigRule(this);
   }

   @Override
   protected String getFunction()
   {
      return NOT_BUT_COULD_BE_COMPATIBLE;
   }
}
