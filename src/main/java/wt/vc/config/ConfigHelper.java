package wt.vc.config;

import java.util.Vector;

import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.services.ServiceFactory;

public class ConfigHelper {

    public static final ConfigService service = ServiceFactory.getService(ConfigService.class);

    public static QueryResult iterationsOf(QueryResult results, int position) {
        if (results == null || !(results.getObjectVectorIfc() instanceof ObjectSetVector)) {
            return results;
        }
        Vector iterations = new Vector(results.size());
        results.reset();
        while (results.hasMoreElements()) {
            Object element = results.nextElement();
            iterations.addElement(element instanceof Persistable[] ? ((Persistable[]) element)[position] : element);
        }
        results.reset();
        return new QueryResult(new ObjectVector(iterations));
    }
}
