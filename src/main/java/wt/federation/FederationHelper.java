package wt.federation;

import com.infoengine.object.factory.Group;

import java.util.Enumeration;
import java.util.Hashtable;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class FederationHelper {

   public static final FederationService service = ServiceFactory.getService(FederationService.class);

   public static Group doAction(String action, Object[][] argv) throws WTException {
      return service.doAction(action, argv, null);
   }

   public static String getActionURL(FederatedService service, String action, Hashtable queryParams) {
      String template = service.getActionURLTemplate(action);
      if (template == null) {
         return null;
      }
      StringBuilder url = new StringBuilder();
      if (template.indexOf("://") < 0 && service.getServiceURL() != null) {
         url.append(service.getServiceURL());
         if (!template.startsWith("/") && !service.getServiceURL().endsWith("/")) {
            url.append('/');
         }
      }
      int start = 0;
      int open;
      while ((open = template.indexOf('{', start)) >= 0) {
         int close = template.indexOf('}', open);
         if (close < 0) {
            break;
         }
         String name = template.substring(open + 1, close);
         Object value = queryParams == null ? null : queryParams.get(name);
         url.append(template, start, open);
         url.append(value == null ? "" : value.toString());
         start = close + 1;
      }
      url.append(template.substring(start));
      return url.toString();
   }

   public static String encodeBase64(byte[] values) {
      return java.util.Base64.getEncoder().encodeToString(values);
   }

   public static boolean haveSameSource(Object obj1, Object obj2) throws FederationServicesException {
      if (!(obj1 instanceof Federated) || !(obj2 instanceof Federated)) {
         return false;
      }
      Federated f1 = (Federated) obj1;
      Federated f2 = (Federated) obj2;
      return f1.getSourceObjectId() != null && f1.getSourceObjectId().equals(f2.getSourceObjectId())
            && f1.getServiceId() != null && f1.getServiceId().equals(f2.getServiceId());
   }

   public static void appendNewElements(QueryResult targetResult, QueryResult sourceResult) throws FederationServicesException {
      ObjectVector additions = new ObjectVector();
      Enumeration sources = sourceResult.getEnumeration();
      while (sources.hasMoreElements()) {
         Object source = sources.nextElement();
         boolean found = false;
         Enumeration targets = targetResult.getEnumeration();
         while (!found && targets.hasMoreElements()) {
            Object target = targets.nextElement();
            found = target.equals(source) || haveSameSource(target, source);
         }
         if (!found) {
            additions.addElement(source);
         }
      }
      targetResult.append(additions);
   }
}
