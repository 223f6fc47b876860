package wt.epm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.inf.container.WTContainer;
import wt.org.WTOrganization;

public class StringQueryBuilder {

   private static final String PARAMETER_PREFIX = "qbParam";

   private final List<String> selects = new ArrayList<String>();
   private final List<String> fromClasses = new ArrayList<String>();
   private final List<String> conditions = new ArrayList<String>();
   private final List<String> configSpecRules = new ArrayList<String>();
   private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
   private String configSpecAlias;
   private int parameterCount;

   public static class EPMScope {
      private final WTContainer container;
      private final WTOrganization organization;

      EPMScope(WTContainer container, WTOrganization organization) {
         this.container = container;
         this.organization = organization;
      }
   }

   public void addSelect(String select) {
      selects.add(select);
   }

   public void addFromClass(Class fromClass, String alias) {
      fromClasses.add(fromClass.getName() + " " + alias);
   }

   public void addFromItem(String fromItem) {
      fromClasses.add(fromItem);
   }

   public void addCondition(String condition) {
      conditions.add(condition);
   }

   public void addInCondition(String expression, Collection values) {
      String param = generateParamaterName();
      addParameterValue(param, values);
      addCondition(expression + " IN (:" + param + ")");
   }

   public void addParameterValue(String name, Object value) {
      parameters.put(name, value);
   }

   public String generateParamaterName() {
      return PARAMETER_PREFIX + (++parameterCount);
   }

   public void setConfigSpecAlias(String alias) {
      configSpecAlias = alias;
   }

   public void addConfigSpecRule(String rule) {
      configSpecRules.add(rule);
   }

   public EPMScope newEPMScope(WTContainer container, WTOrganization organization) {
      return new EPMScope(container, organization);
   }

   public void addScope(EPMScope scope, String iterationAlias, String masterAlias) {
      String alias = (masterAlias != null) ? masterAlias : iterationAlias;
      if (scope.container != null) {
         String param = generateParamaterName();
         addParameterValue(param, scope.container);
         addCondition(alias + ".containerReference.key.id = :" + param);
      }
      if (scope.organization != null) {
         String param = generateParamaterName();
         addParameterValue(param, scope.organization);
         addCondition(alias + ".organization = :" + param);
      }
   }

   private String getQueryString() {
      StringBuilder text = new StringBuilder("SELECT ").append(String.join(", ", selects));
      text.append(" FROM ").append(String.join(", ", fromClasses));
      for (int i = 0; i < conditions.size(); i++) {
         text.append(i == 0 ? " WHERE (" : " AND (").append(conditions.get(i)).append(')');
      }
      if (configSpecAlias != null && !configSpecRules.isEmpty()) {
         text.append(" CONFIG SPEC ").append(configSpecAlias).append(' ').append(String.join(", ", configSpecRules));
      }
      return text.toString();
   }

   public Query getQuery() throws QueryException {
      Query query = new Query(getQueryString());
      for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
         query.setParam(parameter.getKey(), parameter.getValue());
      }
      return query;
   }
}
