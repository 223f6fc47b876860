/*
 * Runs a configuration rule through a ConfigSpec that each concrete subclass builds from the rule
 * parameters. process lets the spec add its search criteria to the caller's query, executes it,
 * and passes only the iterated objects to the spec's own filtering step. When rows carry several
 * columns, the original rows are remembered per object and rebuilt for each object the spec keeps.
 */
package wt.epm.query.pom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;
import wt.epm.query.pom.impl.POMProcessor;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public abstract class WTConfigSpecHandler implements WTConfigurationRuleHandler {

    public abstract ConfigSpec getConfigSpec(List params) throws QueryException;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends Object> process(RuleHandlerContext handlerContext) throws QueryException {
        try{
            POMProcessor processor = handlerContext.getProcessor();
            QueryProcessorContext context = processor.getContext();

            ConfigSpec configSpec = getConfigSpec(handlerContext.getParameters());

            // The spec-extended query is logged through the processor's context before it runs.
            QuerySpec qs = configSpec.appendSearchCriteria(handlerContext.getQuerySpec());
            context.logSql("processConfigSpecLine(appendSearchCriteria): " + POMProcessor.getSql(qs));
            List<? extends Object> qr = processor.execute(qs);

            if(0 == qr.size())
                return qr;

            Map<Object, List<Object[]>> ruleResultMap = null;

            // if rows are arrays, extract the iterated objects for the config spec
            if(qr.get(0).getClass().isArray()){
                // check to see if array is greater than one field
                if(((Object[])qr.get(0)).length > 1)
                    ruleResultMap = new HashMap<Object, List<Object[]>>();

                int configResultIndex = handlerContext.getIteratedSelectIndex();

                List<Object> baseRuleResults = new ArrayList<Object>(qr.size());
                for(Object queryResult : qr){
                    Object[] result = (Object[])queryResult;
                    Object ruleResult = result[configResultIndex];
                    baseRuleResults.add(ruleResult);

                    if(null != ruleResultMap){
                        // Rows are grouped under their extracted object in query order, since
                        // several rows may share one iterated object.
                        List<Object[]> origResultList = (List<Object[]>) ruleResultMap.get(ruleResult);
                        if(null == origResultList){
                            origResultList = new LinkedList<Object[]>();
                            ruleResultMap.put(ruleResult, origResultList);
                        }
                        origResultList.add(result);
                    }
                }

                qr = baseRuleResults;
            }

            // ConfigSpec.process works on a QueryResult, so the list is wrapped in an ObjectVector
            // and the filtered vector is read back out.
            qr = configSpec.process(new QueryResult(new ObjectVector(new Vector(qr)))).getObjectVectorIfc().getVector();

            if(null != ruleResultMap){
                List<Object[]> tResults = new ArrayList<Object[]>(qr.size());
                for(Object result: qr){
                    List<Object[]> origResultList = (List<Object[]>) ruleResultMap.get(result);

                    // Draining the list as rows are emitted means an object appearing twice in the
                    // spec's output contributes its rows only once.
                    while(null != origResultList && 0 < origResultList.size()){
                        Object[] origResult = origResultList.remove(0);

                        if(null != origResult)
                            tResults.add(origResult);
                    }
                }

                qr = tResults;
            }

            return qr;
        }catch(QueryException qe) {
            throw qe;
        }catch(WTException wtE) {
            throw new QueryException(wtE);
        }
    }

}
