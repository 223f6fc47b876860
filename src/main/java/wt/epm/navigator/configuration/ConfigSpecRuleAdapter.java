package wt.epm.navigator.configuration;

import wt.epm.navigator.BuildContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * A configuration rule that resolves the iterations through a config spec.
 */
public class ConfigSpecRuleAdapter extends StandardConfigRule
{
   private static final String CONFIG_SPEC = "configSpec";

   private final ConfigSpec configSpec;

   public ConfigSpecRuleAdapter(ConfigSpec configSpec, Filter... exclude)
   {
      super(exclude);
      this.configSpec = configSpec;
   }

   protected ConfigSpecRuleAdapter(ConfigSpecRuleAdapter rule)
   {
      super(rule);
      configSpec = rule.configSpec;
   }

   @Override
   public ConfigSpecRuleAdapter duplicate()
   {
      return new ConfigSpecRuleAdapter(this);
   }

   public ConfigSpec getConfigSpec()
   {
      return configSpec;
   }

   @Override
   protected void build(BuildContext context) throws WTException
   {
      buildRule(context, CONFIG_SPEC, configSpec);
   }

   @Override
   public void buildRule(NavigatorQuery query) throws WTException
   {
      buildRule(query, CONFIG_SPEC, configSpec);
   }

   @Override
   protected String optionsToString()
   {
      String value = super.optionsToString();
      return configSpec.getClass().getName() + (value.isEmpty() ? "" : ", " + value);
   }
}
