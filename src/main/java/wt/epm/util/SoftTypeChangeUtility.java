/*
 * Reassigns the soft type of EPM documents, either for every document matching rows of a CSV file
 * or for the documents that share one CAD name, optionally limited to one named container. The
 * client side checks administrative access, parses the arguments and passes lists or strings to
 * the nested Server class through LightweightServiceHelper, naming the static method to run. Each
 * server method checks access again and opens one transaction. It then validates that the target
 * type descends from the default EPM document type, queries latest iterations that are not working
 * copies, and batch-updates the type reference columns of every iteration of the matched masters.
 * Any exception rolls the whole transaction back, so a CSV run is all-or-nothing.
 */
package wt.epm.util;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.util.log.EPMLogger;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteAccess;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SoftTypeChangeUtility {
    private static final EPMLogger logger = EPMLogger.getLogger(SoftTypeChangeUtility.class);
    /**
     * Binary name with '$' because the nested class is looked up by name; it must be changed if
     * Server is renamed or moved.
     */
    private static final String SERVER_CLASS = "wt.epm.util.SoftTypeChangeUtility$Server";
    /**
     * Each CSV row must split into exactly four comma-separated fields: authoring application, doc
     * type, doc subtype, soft type.
     */
    private static final int NO_OF_FIELDS = 4;
    /**
     * In the doc type or doc subtype column this value removes the filter on that column instead
     * of matching it literally.
     */
    private static final String ASTERISK = "*";

    public static void main(String[] args) throws WTException, IOException {
        // Runs before any argument checks, so even a wrong argument count needs administrative
        // access and ends in a WTException for other users.
        checkAdminAccess();

        boolean success = false;
        // The argument count alone picks the mode: one argument is a CSV path, two or three mean
        // CAD name, soft type and an optional container name.
        if (args.length == 1) {
            // CSV file input.
            success = invokeChangeSoftType(args);
        } else if (args.length == 2 || args.length == 3) {
            // Single document input
            success = invokeChangeDocSoftType(args);
        } else {
            System.out.println("Usage: java " + SoftTypeChangeUtility.class.getName() + " [CSV file] | ([CADName] [New SoftType] [Container Name])");
        	// Exits before the result messages below, so a usage error prints neither message.
        	System.exit(1);
        }
        // In single-document mode, false also means no document matched; other failures leave main
        // as exceptions before reaching here.
        if (success) {
            System.out.println("Successfully updated the documents to use the specified new softtype");
        } else {
            System.out.println("Change of softtype failed. Please check the MethodServer logs for details.");
        }
    }

    /**
     * Reads the whole file into four parallel lists that stay aligned by index, then makes one
     * remote call for all rows. There is no quoting, so a field that contains a comma changes the
     * field count and is rejected.
     */
    public static boolean invokeChangeSoftType(String[] args) throws IOException, FileNotFoundException, WTException {
        boolean success = false;
        File inputFile = new File(args[0]);
        if (!inputFile.exists()) {
            throw new IOException("CSV file '" + args[0] + "' does not exist");
        }
        System.out.println("CSV file found. Reading the entries...");
        BufferedReader inFileReader = new BufferedReader(new FileReader(inputFile));
        ArrayList<String> appNameList = new ArrayList<String>();
        ArrayList<String> docTypeList = new ArrayList<String>();
        ArrayList<String> docSubTypeList = new ArrayList<String>();
        ArrayList<String> softTypeList = new ArrayList<String>();
        try {
            String readLine = null;
            // A blank line is not skipped: "".split(",") gives one empty token, so it fails the
            // field count check and throws.
            while ((readLine = inFileReader.readLine()) != null) {
                if (readLine.startsWith("#")) {
                    continue;
                }
                String[] tokens = readLine.split(",");
                // String.split drops trailing empty strings, so "A,B,,S" yields four tokens with
                // an empty subtype, while "A,B,C," yields only three and is rejected.
                if (tokens.length == NO_OF_FIELDS) {
                            appNameList.add(tokens[0]);
                            docTypeList.add(tokens[1]);
                            docSubTypeList.add(tokens[2]);
                            softTypeList.add(tokens[3]);
                } else {
                    System.out.println("No. of fields = " + tokens.length);
                    throw new IOException("Invalid line encountered in csv file.\n\t" + readLine);
                }
            }
        } finally {
            if (inFileReader != null) {
                inFileReader.close();
            }
        }
        // The server returns true or throws, so the unboxed result is true whenever no exception
        // comes back.
        success = (Boolean) LightweightServiceHelper.invoke("changeSoftType", SERVER_CLASS,
                new Class[]{ArrayList.class, ArrayList.class, ArrayList.class, ArrayList.class}, new Object[]{appNameList, docTypeList, docSubTypeList, softTypeList});
        return success;
    }

    /**
     * With two arguments the container name stays null, which the server treats as no
     * container-name filter.
     */
    public static boolean invokeChangeDocSoftType(String[] args) throws WTException {
        boolean success = false;
        String cadName = args[0];
        String softType = args[1];
        String containerName = null;
        if (args.length == 3) {
            containerName = args[2];
        }
        success = (Boolean) LightweightServiceHelper.invoke("changeDocSoftType", SERVER_CLASS,
                new Class[]{String.class, String.class, String.class}, new Object[]{cadName, softType, containerName});
        return success;
    }

    /*
     * Check if the user has admin privileges.
     */
    private static void checkAdminAccess() throws WTException {
        // Permission is checked against the exchange container for the session principal; the same
        // check runs in main and again in each Server entry point.
        WTPrincipalReference prRef = (WTPrincipalReference) SessionHelper.manager.getPrincipalReference();
        WTContainerRef exchangeRef = WTContainerHelper.getExchangeRef();
        if (!AccessControlHelper.manager.hasAccess(prRef.getPrincipal(), exchangeRef, AccessPermission.ADMINISTRATIVE)) {
            throw new WTException("Current user does not have permissions to change the softtypes. Please contact site administrator.");
        }
    }

    /**
     * RemoteAccess lets LightweightServiceHelper invoke these static methods by name; because they
     * can be reached that way without main, each one repeats the admin check.
     */
    public static class Server implements RemoteAccess {
        /**
         * Rows are processed in list order inside one transaction; the first invalid soft type,
         * missing field or failed validation throws, and the finally block rolls back updates
         * already made for earlier rows.
         */
        public static boolean changeSoftType(ArrayList<String> appNameList, ArrayList<String> docTypeList, ArrayList<String> docSubTypeList,
                ArrayList<String> softTypeList) throws WTException {
            checkAdminAccess();
            Transaction trx = null;
            boolean success = false;
            try {
                trx = new Transaction();
                trx.start();

                if (logger.isDebugEnabled()) {
                    logger.debug("changeSoftType::BEGIN\n\n");
                    logger.debug("Processing entries in CSV file to assign new softtypes");
                }
                // Looked up once per call and used as the required ancestor when checking each
                // row's soft type.
                TypeIdentifier defaultEPMDocTypeId = getDefaultTypeIdentifier();

                TypeDefinitionReference newTypeDefnRef = null;
                for (int i = 0; i < softTypeList.size(); i++) {
                    String softType = softTypeList.get(i).trim();
                    if (logger.isDebugEnabled()) {
                        logger.debug("\nIteration " + (i + 1) + ": \n");
                        logger.debug("Validate new softtype: " + softType);
                    }
                    newTypeDefnRef = validateAndGetTypeDefRef(softType, defaultEPMDocTypeId);
                    if (logger.isDebugEnabled()) {
                        logger.debug("SoftType is valid.");
                    }
                    // Matching fields are trimmed and upper-cased before comparison; the soft type
                    // name is only trimmed.
                    String authoringApp = appNameList.get(i).trim().toUpperCase();
                    String docType = docTypeList.get(i).trim().toUpperCase();
                    String docSubType = docSubTypeList.get(i).trim().toUpperCase();
                    if (logger.isDebugEnabled()) {
                        logger.debug("\nAuthoring Application: " + authoringApp + "\nDocType: " + docType + "\nDocSubType: " + docSubType);
                    }

                    // Only an asterisk removes a filter; an empty application or doc type is an
                    // error rather than a wildcard, and an asterisk in the application column is
                    // matched literally.
                    if (authoringApp.equals("") || docType.equals("")) {
                        throw new WTException("AuthoringApplication or DocType is missing.");
                    }

                    // Limits matches to latest iterations and excludes checked-out working copies;
                    // every user value is quote-escaped before it is spliced into the OQL text.
                    String oqlStr = "SELECT doc FROM wt.epm.EPMDocument doc, wt.epm.EPMDocumentMaster master WHERE doc.iterationInfo.latest = 1 AND doc.checkoutInfo.state <> 'wrk'"
                            + " AND master.id = doc.mid AND master.authoringApplication = '" + escapeLiteral(authoringApp) + "'";
                    if (!ASTERISK.equals(docType)) {
                        oqlStr += " AND master.docType = '" + escapeLiteral(docType) + "'";
                    }
                    // For the subtype, an asterisk skips the filter and an empty value matches
                    // masters with no subtype: the row "PROE,PART,,SOFT" adds "master.docSubType
                    // is null".
                    if (!ASTERISK.equals(docSubType)) {
                        oqlStr += " AND master.docSubType";
                        if (docSubType.equals("")) {
                            oqlStr += " is null";
                        } else {
                            oqlStr += " = '" + escapeLiteral(docSubType) + "'";
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Executing query: \n" + oqlStr);
                    }
                    Query query = new Query(oqlStr);
                    WTCollection validDocs = new WTArrayList();
                    validDocs.addAll(query.executeList("doc"));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Number of documents to validate: " + validDocs.size());
                    }
                    // A row matching no documents is logged and skipped, not treated as a failure.
                    if (validDocs.size() > 0) {
                        validateAndUpdateDocsWithNewTypeDef(validDocs, newTypeDefnRef);
                    } else if (logger.isDebugEnabled()) {
                        logger.debug("No document updated");
                    }
                }
                // Commit happens only after every row succeeds; clearing trx stops the finally
                // block from rolling back the committed work.
                trx.commit();
                trx = null;
                success = true;
                if (logger.isDebugEnabled()) {
                    logger.debug("\n\nchangeSoftType::END");
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            } finally {
                if (trx != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("changeSoftType::Rollback transaction");
                    }
                    trx.rollback();
                }
            }
            // success is set only after commit, so any failure leaves this method as an exception.
            return success;
        }

        /**
         * Matches on CAD name alone, across all authoring applications, in one transaction with
         * the same validation and update path as the CSV mode.
         */
        public static boolean changeDocSoftType(String cadName, String newSoftType, String containerName) throws WTException, WTPropertyVetoException {
            checkAdminAccess();
            Transaction trx = null;
            boolean success = false;
            try {
                trx = new Transaction();
                trx.start();

                if (logger.isDebugEnabled()) {
                    logger.debug("changeDocSoftType::BEGIN\n\n");
                    logger.debug("New SoftType: " + newSoftType + " Document CADName: " + cadName + " ContainerName: " + containerName);
                }
                TypeIdentifier defaultEPMDocTypeId = getDefaultTypeIdentifier();
                if (logger.isDebugEnabled()) {
                    logger.debug("Validate new softtype: " + newSoftType);
                }
                TypeDefinitionReference newTypeDefnRef = validateAndGetTypeDefRef(newSoftType, defaultEPMDocTypeId);

                if (logger.isDebugEnabled()) {
                    logger.debug("SoftType is valid");
                }

                String oqlStr = "SELECT doc FROM wt.epm.EPMDocument doc, wt.epm.EPMDocumentMaster master WHERE doc.iterationInfo.latest = 1 AND doc.checkoutInfo.state <> 'wrk'"
                        + " AND master.id = doc.mid AND master.CADName = '" + escapeLiteral(cadName) + "'";
                // Containers are checked through correlated exists subqueries. Without a container
                // name a document matches if it lives in any product or library, and project
                // containers are never included. With a name, products, libraries and projects
                // with that exact name all qualify.
                String subQ1 = "SELECT 'a' FROM wt.pdmlink.PDMLinkProduct prod WHERE prod.id = doc.containerReference.key.id";
                String subQ2 = "SELECT 'b' FROM wt.inf.library.WTLibrary lib WHERE lib.id = doc.containerReference.key.id";
                String subQ3 = "";
                if (containerName != null && !containerName.equals("")) {
                    String containerLiteral = escapeLiteral(containerName);
                    subQ1 += " AND prod.containerInfo.name = '" + containerLiteral + "'";
                    subQ2 += " AND lib.containerInfo.name = '" + containerLiteral + "'";
                    subQ3 = "SELECT 'c' FROM wt.projmgmt.admin.Project2 proj " + " WHERE proj.id = doc.containerReference.key.id"
                            + " AND proj.containerInfo.name = '" + containerLiteral + "'";
                }
                oqlStr += " AND (exists (" + subQ1 + ") OR exists (" + subQ2 + ")";
                if (subQ3.length() > 0) {
                    oqlStr += " OR exists (" + subQ3 + ")";
                }
                oqlStr += ")";

                if (logger.isDebugEnabled()) {
                    logger.debug("Executing query: \n" + oqlStr);
                }
                Query query = new Query(oqlStr);
                WTCollection validDocs = new WTArrayList();
                validDocs.addAll(query.executeList("doc"));

                // Zero matches is not an exception here: the error is logged, the empty
                // transaction still commits and false is returned, which main reports as failure.
                if (validDocs.size() >= 1) {
                    validateAndUpdateDocsWithNewTypeDef(validDocs, newTypeDefnRef);
                    success = true;
                } else {
                    // When no container was given, the message shows the container as null.
                    logger.error("Document with CADName '" + cadName + "' does not exist in a given container '" + containerName + "'. No document updated.");
                }
                trx.commit();
                trx = null;
                if (logger.isDebugEnabled()) {
                    logger.debug("\n\nchangeDocSoftType::END");
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            } finally {
                if (trx != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("changeSoftType::Rollback transaction");
                    }
                    trx.rollback();
                }
            }
            return success;
        }

        /**
         * Validation runs on the selected latest iterations only, but the update then covers every
         * iteration of their masters, so older iterations get the new type without being validated
         * themselves.
         */
        private static void validateAndUpdateDocsWithNewTypeDef(WTCollection validDocs, TypeDefinitionReference newTypeDefnRef) throws WTException,
                WTPropertyVetoException {
            if (logger.isDebugEnabled()) {
                logger.debug("Validate all the selected latest iterations");
            }
            EPMSoftTypeServerUtilities.validateOnTypeChange(validDocs, newTypeDefnRef);

            if (logger.isDebugEnabled()) {
                logger.debug("Update all the iterations of selected documents");
            }
            // Ids of every iteration that shares a master with the selected documents
            QuerySpec verIdSpec = new QuerySpec();
            // The class is added with the selectable flag set to false, so the subselect returns
            // only the id column appended below.
            int clIdx = verIdSpec.appendClassList(EPMDocument.class, false);
            int[] classIndOnly = new int[]{clIdx, -1};
            verIdSpec.appendSelect(new ClassAttribute(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id"), false);
            // The IN list holds the master ids of the validated documents, so every iteration
            // sharing one of those masters is selected.
            verIdSpec.appendWhere(new SearchCondition(new ClassAttribute(EPMDocument.class, "masterReference.key.id"), "IN", new ArrayExpression(EPMQueryHelper
                    .extractMasterIds(validDocs))), classIndOnly);

            // Both the key id and the branch id of the new type definition are written, so the
            // stored type reference points at the new definition.
            long newSoftTypeId = newTypeDefnRef.getKey().getId();
            long branchId = newTypeDefnRef.getKey().getBranchId();
            ClassTableExpression classTable = new ClassTableExpression(EPMDocument.class);
            CompositeWhereExpression where = new CompositeWhereExpression();
            ClassAttribute tgtClass = new ClassAttribute(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id");
            where.append(new SearchCondition(tgtClass, "IN", new SubSelectExpression(verIdSpec)));
            UpdateColumnExpression typeDefIdCol = new UpdateColumnExpression(new ClassAttribute(EPMDocument.class, "typeDefinitionReference.key.id"),
                    ConstantExpression.newExpression((Object) new Long(newSoftTypeId)));
            UpdateColumnExpression branchIdCol = new UpdateColumnExpression(new ClassAttribute(EPMDocument.class, "typeDefinitionReference.key.branchId"),
                    ConstantExpression.newExpression((Object) new Long(branchId)));
            UpdateColumnExpression[] updateCol = new UpdateColumnExpression[]{typeDefIdCol, branchIdCol};
            UpdateBatchSpec ubSpec = new UpdateBatchSpec(classTable, where, updateCol);
            // The row count is printed to the standard output of the process running this method
            // and is not returned to the caller.
            int updateCount = PersistenceServerHelper.manager.execute(ubSpec);
            System.out.println(updateCount + " documents updated to use the new soft type ");
        }

        private static String escapeLiteral(String value) {
            // Doubles each single quote so a value stays inside its OQL string literal: O'Neil
            // becomes O''Neil; null passes through unchanged.
            return value == null ? null : value.replace("'", "''");
        }

        private static TypeIdentifier getDefaultTypeIdentifier() throws WTException {
            if (logger.isDebugEnabled()) {
                logger.debug("getDefaultTypeIdentifier::Get the TypeDefinitionReference for DefaultEPMDocument");
            }
            // Without this default definition no soft type can be validated, so its absence stops
            // the whole operation.
            TypeDefinitionReference defaultEPMDocTypeDefRef = EPMSoftTypeServerUtilities.getDefaultTypeDefRefForPreX20EPMDocs();
            if (defaultEPMDocTypeDefRef == null) {
                throw new WTException("Default type definition for " + EPMDocument.class.getName() + " not found.");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getDefaultTypeIdentifier::TypeDefinitionReference for DefaultEPMDocument found.");
            }
            return TypeIdentifierUtility.getTypeIdentifier(defaultEPMDocTypeDefRef);
        }

        /**
         * The type is looked up by name and rejected unless it exists and descends from the
         * default EPM document type; the returned reference supplies the ids written by the batch
         * update.
         */
        private static TypeDefinitionReference validateAndGetTypeDefRef(String softType, TypeIdentifier defaultEPMDocTypeId) throws WTException {
            if (logger.isDebugEnabled()) {
                logger.debug("validateSoftType::Get the TypeDefinition for " + softType);
            }
            TypeDefinitionReference softTypeDefRef = EPMSoftTypeServerUtilities.getTypeDefinitionReference(softType);
            if (softTypeDefRef == null) {
                throw new WTException("TypeDefinition not found for " + softType);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("validateSoftType::TypeDefinitionReference found for " + softType);
            }

            TypeIdentifier newTypeId = TypeIdentifierUtility.getTypeIdentifier(softTypeDefRef);
            if (newTypeId == null || !newTypeId.isDescendedFrom(defaultEPMDocTypeId)) {
                throw new WTException("Invalid softType - " + softType + ". New softType should be a descendent of DefaultEPMDocument.");
            }
            return softTypeDefRef;
        }
    }
}
