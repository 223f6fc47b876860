/*
 * Command-line program that finds every stored WTChangeRequest2 and makes two passes over them.
 * The first pass prints each request and the ChangeProposalIfc objects from getChangeProposals.
 * The second pass uses the false overload, whose results are handled as ResearchedByIfc links.
 * Exceptions are printed, and System.exit(0) ends the program either way.
 */
package wt.change2.changeTest;

import wt.change2.ChangeHelper2;
import wt.change2.ChangeProposalIfc;
import wt.change2.ResearchedByIfc;
import wt.change2.WTChangeRequest2;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;

class GetChangeProposals {

  public static void main(String[] args) {
    try {
      Class partCls = Class.forName("wt.change2.WTChangeRequest2");
      QuerySpec qs = new QuerySpec(partCls);
      QueryResult qr = PersistenceHelper.manager.find(qs);

      ChangeProposalIfc newCoi = null;
      WTChangeRequest2 wtcr;
      while (qr.hasMoreElements()) {

        wtcr = (WTChangeRequest2)qr.nextElement();
        System.out.println(wtcr);

        QueryResult qr5 = ChangeHelper2.service.getChangeProposals(wtcr);
        while (qr5.hasMoreElements()) {
          ChangeProposalIfc coi = (ChangeProposalIfc) qr5.nextElement();
          System.out.println(coi);
        }
      }

      // Rewinds the query result; without it the second loop finds no elements left and prints
      // nothing.
      qr.reset();

      while (qr.hasMoreElements()) {

        wtcr = (WTChangeRequest2)qr.nextElement();
        System.out.println(wtcr);

        // The false argument switches the result to ResearchedByIfc link objects, as the cast
        // below requires.
        QueryResult qr5 = ChangeHelper2.service.getChangeProposals(wtcr, false);
        while (qr5.hasMoreElements()) {
          ResearchedByIfc abi = (ResearchedByIfc) qr5.nextElement();
          System.out.println(abi);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    System.exit(0);
  }
}
