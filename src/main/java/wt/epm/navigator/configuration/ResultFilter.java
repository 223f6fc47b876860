/*
 * Post-query row filter given the iteration column index; duplicate gives an independent copy.
 */
package wt.epm.navigator.configuration;

import java.util.List;

import wt.util.WTException;

public interface ResultFilter
{
   public List<Object[]> filterResults(List<Object[]> result, int iterationIdx)
      throws WTException;

   public ResultFilter duplicate();
}
