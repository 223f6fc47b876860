/*
 * Declares access to a POMIfc and to WTConnection objects that can be obtained, freed and counted.
 */
package wt.method;

import wt.pom.POMIfc;
import wt.pom.WTConnection;

/**
 * POM handler
 */
public interface POMHandlerIfc
{
    POMIfc getPom() throws Exception;
    WTConnection getConnection() throws Exception;
    void freeConnection(WTConnection wtconnection);
    int getTotalConnections();
}
