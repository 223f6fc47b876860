/*
 * Builds and holds the rules a navigation applies: each ConfigSpec becomes a
 * ConfigSpecRuleAdapter, and Rule objects are taken as they are. Rules can be appended or
 * prepended. It also keeps NavigationFilter2 objects and the ClassAlias the configuration is
 * applied to, which defaults to OTHERSIDE. The NavigationCriteria constructor adds one rule per
 * spec in order and an optional DefaultConfigRule last, then copies the criteria's filters.
 * Callers get the rules through the final configureRulesForHandler, which passes them to the
 * overridable configureRules hook. duplicate copies the lists, but the Rule and filter objects in
 * them are shared.
 */
package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import wt.doc.WTDocumentConfigSpec;
import wt.epm.EPMDocConfigSpec;
import wt.epm.navigator.configuration.ConfigSpecRuleAdapter;
import wt.epm.navigator.configuration.DefaultConfigRule;
import wt.epm.navigator.filter.Expressions;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMAsStoredConfigSpec;
import wt.epm.workspaces.WorkspaceConfigSpec;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationFilter2;
import wt.inf.container.WTContainerRef;
import wt.part.WTPartConfigSpec;
import wt.util.WTException;
import wt.util.WTStringUtilities;
import wt.vc.config.ConfigSpec;

/**
 * Holds an ordered list of configuration rules and navigation filters.
 * Rule order is significant.
 **/

public class Configuration
    implements Modifier
{
    /**
     * A unit of configuration: extra Filters can be attached, it can be copied, and process
     * evaluates it against a context, feeding the collector and returning a WTSet.
     */
    public interface Rule
    {
        void filterBy(Filter... filters);
        List<Filter> getFilters();
        Rule duplicate();

        WTSet process(ConfigurationHandler.ConfigurationContext pathwayContext, ResultCollector collector)
                throws WTException;
    }
    
    /**
     * A LinkedList, so prependRules can insert at the head with addFirst.
     */
    private LinkedList<Rule> rules = new LinkedList<Rule>();
    /**
     * OTHERSIDE is the default alias, and optionsToString omits it from descriptions.
     */
    private ClassAlias iteratedClass = ClassAlias.OTHERSIDE;
    private List<NavigationFilter2> navigationFilters = new ArrayList<NavigationFilter2>();
    
    public Configuration()
    {}
    
    public Configuration(Rule... rules)
    {
        addRules(rules);
    }
    
    public Configuration(ConfigSpec... configSpecs)
    {
        addRules(configSpecs);
    }

    /**
     * Constructs a configuration from the config specs and filters of the NavigationCriteria.
     * @param navigationCriteria
     * @throws WTException
     */
    public Configuration(NavigationCriteria navigationCriteria) throws WTException
    {
        this(navigationCriteria, null);
    }

    /**
     * Constructs a configuration from the config specs and filters of the NavigationCriteria.
     * When the context is a project, as-stored config specs are restricted to objects in that project.
     * @param navigationCriteria
     * @param context
     * @throws WTException
     */
    public Configuration(NavigationCriteria navigationCriteria, WTContainerRef context) throws WTException
    {
        List<ConfigSpec> criteriaConfigs = navigationCriteria.getConfigSpecs();
        if (criteriaConfigs != null)
        {
            for (ConfigSpec configSpec : criteriaConfigs)
            {
                // One rule per spec, in list order. A null spec list adds no rules.
                rules.add(constructRule(configSpec, context));
            }
        }
        // Added after every spec rule, so the default rule always comes last in a configuration
        // built this way.
        if (navigationCriteria.isUseDefaultForUnresolved())
        {
            rules.add(new DefaultConfigRule(context));
        }

        Collection<NavigationFilter2> filters = navigationCriteria.getFilters();
        if (filters != null)
        {
            navigationFilters.addAll(filters);
        }
    }

    private Rule constructRule(ConfigSpec configSpec, WTContainerRef context) throws WTException
    {
        Rule rule = new ConfigSpecRuleAdapter(configSpec);

        // All three must hold: a non-null context, a context that is a project, and an as-stored
        // spec after unwrapping. Only then is the rule limited to objects in that project.
        if ((context != null) && EPMContainerHelper.isProject(context) &&
            (unwrapConfigSpec(configSpec) instanceof EPMAsStoredConfigSpec))
        {
            // The filter is bound to OTHERSIDE, whatever alias applyTo later sets.
            rule.filterBy(new Filter(Expressions.inProject(context, ClassAlias.OTHERSIDE)));
        }

        return rule;
    }

    /**
     * A workspace wrapper is stripped first, so a workspace spec that wraps an EPMDoc, WTPart or
     * WTDocument spec is reduced to that spec's active spec. Any other spec is returned unchanged.
     */
    private ConfigSpec unwrapConfigSpec(ConfigSpec configSpec)
    {
        if (configSpec instanceof WorkspaceConfigSpec)
        {
            configSpec = ((WorkspaceConfigSpec) configSpec).getConfigSpec();
        }

        if (configSpec instanceof EPMDocConfigSpec)
        {
            return ((EPMDocConfigSpec) configSpec).getActive();
        }
        else if (configSpec instanceof WTPartConfigSpec)
        {
            return ((WTPartConfigSpec) configSpec).getActive();
        }
        else if (configSpec instanceof WTDocumentConfigSpec)
        {
            return ((WTDocumentConfigSpec) configSpec).getActive();
        }
        else
        {
            return configSpec;
        }
    }

    /**
     * Copies the list contents, not the elements: both configurations hold the same Rule and
     * filter objects, and Rule.duplicate is not called.
     */
    protected Configuration(Configuration modifier)
    {
        rules.addAll(modifier.rules);
        navigationFilters.addAll(modifier.navigationFilters);
        iteratedClass = modifier.iteratedClass;
    }
    
    public Configuration duplicate()
    {
        return new Configuration(this);
    }
    
    public List<Rule> getRules()
    {
        // A read-only view over the live list, so later add or prepend calls show through it.
        return Collections.unmodifiableList(rules);
    } 
    
    public Configuration addRules(Rule... rules)
    {
        this.rules.addAll(Arrays.asList(rules));
        return this;
    }
    
    public Configuration addRules(ConfigSpec... configSpecs)
    {
        for (ConfigSpec configSpec : configSpecs)
        {
            rules.add(new ConfigSpecRuleAdapter(configSpec));
        }
        return this;
    }

    public Configuration prependRules(Rule... rules)
    {
        // Walks the array backwards with addFirst so the prepended rules keep their argument
        // order. For example, prepending (a, b) to [x] adds b to give [b, x], then a to give [a,
        // b, x].
        for (int i = rules.length - 1; i >= 0; --i)
        {
            this.rules.addFirst(rules[i]);
        }
        return this;
    }

    public Configuration prependRules(ConfigSpec... configSpecs)
    {
        for (int i = configSpecs.length - 1; i >= 0; --i)
        {
            rules.addFirst(new ConfigSpecRuleAdapter(configSpecs[i]));
        }
        return this;
    }

    public void applyTo(ClassAlias classAlias)
    {
        this.iteratedClass = classAlias;
    }
    
    public ClassAlias getIteratedClass()
    {
        return iteratedClass;
    }
           
    public List<NavigationFilter2> getNavigationFilters()
    {
        return Collections.unmodifiableList(navigationFilters);
    }
    
    public Configuration addNavigationFilters(NavigationFilter2... filters)
    {
        this.navigationFilters.addAll(Arrays.asList(filters));
        return this;
    }
        
    /**
     * Final, so subclasses change rule selection only through configureRules.
     */
    final public List<Rule> configureRulesForHandler(NavigatorQuery navigatorQuery) throws WTException
    {
        return configureRules(rules, navigatorQuery);
    }
    
    /**
     * Default hook: returns the internal list itself, not a copy or a read-only view.
     */
    protected List<Rule> configureRules(List<Rule> pathwayRules, NavigatorQuery handler) throws WTException
    {
        return pathwayRules;
    }
    
    /**
     * Gives the simple class name followed by parentheses, with any options padded by a space on
     * each side, e.g. "Configuration()" by default.
     */
    protected String getDescription()
    {
        StringBuilder result = new StringBuilder();
        result.append(WTStringUtilities.tail(getClass().getName(), '.'));
        result.append('(');
        String options = optionsToString();
        if (null != options && !options.isEmpty())
        {
            result.append(' ');
            result.append(options);
            result.append(' ');
        }
        result.append(')');
        return result.toString();
    }
    
    /**
     * Empty unless the alias differs from OTHERSIDE, in which case it gives "appliedTo=" followed
     * by the alias.
     */
    protected String optionsToString()
    {
        StringBuilder result = new StringBuilder();
        if (!ClassAlias.OTHERSIDE.equals(iteratedClass))
        {
            result.append("appliedTo=");
            result.append(iteratedClass);
        }
        return result.toString();
    }
    
    /**
     * One description line, then each rule on its own line indented by three spaces, then, only
     * when filters exist, a header and each filter's simple class name.
     */
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(getDescription());
        result.append('\n');
        for (Rule rule : rules)
        {
            result.append("   ");
            result.append(rule.toString());
            result.append('\n');
        }
        if (!navigationFilters.isEmpty())
        {
            result.append("Navigation Filters:\n");
            for (NavigationFilter2 filter : navigationFilters)
            {
                result.append("   ");
                result.append(WTStringUtilities.tail(filter.getClass().getName(), '.'));
                result.append('\n');
            }
        }
        return result.toString();
    }
    
    /**
     * Logs the same content as toString, one entry per line. The filter header is logged without
     * the caller's prefix.
     */
    public void debug(EPMLogger logger, String prefix)
    {
        logger.debug(prefix + getDescription());
        String descriptionPrefix = prefix + "   ";
        for (Rule rule : rules)
        {
            logger.debug(descriptionPrefix + rule.toString());
        }
        if (!navigationFilters.isEmpty())
        {
            logger.debug("Navigation Filters:");            
            for (NavigationFilter2 filter : navigationFilters)
            {
                logger.debug(descriptionPrefix + WTStringUtilities.tail(filter.getClass().getName(), '.'));
            }
        }
    }
}
