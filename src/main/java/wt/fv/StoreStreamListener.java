package wt.fv;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fv.uploadtocache.BackupedFile;
import wt.fv.uploadtocache.BackupedFileOutputStream;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;

/**
 * A transaction listener that deletes the upload lock file. On rollback it
 * also marks the folder and vault as read only when requested and deletes the
 * temporary content file once no retries are left.
 **/

public class StoreStreamListener implements TransactionListener {

    private FileFolder fileFolder;

    private Vault vault;

    private RootFolder rootFolder;

    private BackupedFile lockFile;

    private BackupedFile contentFile;

    private boolean makeFolderRoOnRollBack = false;

    private boolean makeVaultRoOnRollBack = false;

    private int numberOfRetries = 0;

    private static final String RESOURCE = "wt.fv.fvResource";

    private static final Logger logger = LogR.getLogger("wt.fv");

    /**
     * Specify that the folder should be marked as Read Only.
     **/
    public void informWriteFailed() {
        makeFolderRoOnRollBack = true;
    }

    public void prepareToGetFolder(Vault vault) {
        // Assume the folder lookup fails until informGotFolderOk clears the flag.
        makeVaultRoOnRollBack = true;
        this.vault = vault;
    }

    public void informGotFolderOk() {
        makeVaultRoOnRollBack = false;
    }

    public void setNumberOfRetries(int numberOfRetries) {
        this.numberOfRetries = numberOfRetries;
    }

    public void setContentFile(BackupedFile file) {
        this.contentFile = file;
    }

    /**
     * Create the lock file.
     * 
     * @throws WTException
     *             if there is problem creating the lock file.
     **/
    public void prepareToUpload(FileFolder fileFolder, BackupedFile file,
                                String lockPath, String lockName)
            throws WTException {

        // Zero retries means a rollback deletes the content file.
        prepareToUpload(fileFolder, file, lockPath, lockName, 0);
    }

    /**
     * Create the lock file.
     * 
     * @throws WTException
     *             if there is problem creating the lock file.
     **/
    public void prepareToUpload(FileFolder fileFolder, BackupedFile file,
                                String lockPath, String lockName,
                                int numberOfRetries)
            throws WTException {
        // I need to use a try catch block here to catch the IOException and
        // throw a wtexception.
        try {
            this.contentFile = file;
            // The lock file is the content name plus ".lock" in lockPath; for example "abc" gives
            // "abc.lock".
            lockFile = new BackupedFile(lockPath, lockName + ".lock");
            this.fileFolder = fileFolder;
            this.numberOfRetries = numberOfRetries;

            // A vault given by prepareToGetFolder is kept; otherwise it comes from the folder.
            if (vault == null) {
                vault = fileFolder.getVault();
            }

            // rootFolder is set only here and only under this condition, and FolderUpdater reads
            // it only under the same check.
            if (vault.isAutoFolderCreate()) {
                rootFolder = fileFolder.getRootFolder();
            }

            // Create the lock file.
            BackupedFileOutputStream bfos = new BackupedFileOutputStream(
                    lockFile);
            // Nothing is written; the lock is the file's existence.
            PrintWriter pw = new PrintWriter(bfos);
            // I doubt whether I will be able to discover whether the lock file
            // is successfully created.
            pw.close();
            logger.debug("lock file created");
        } catch (IOException ioe) {
            // If the service could not access the path, the vault and folder
            // will not be marked read only, since probably the service cannot
            // write to this path.
            if (!new File(lockPath).exists()) {
                logger.debug("The path: "
                        + lockPath
                        + " is not accessible. Folder and vault will not be marked read-only");
                this.fileFolder = null;
                this.vault = null;
            }

            throw new FvFileCanNotBeStored(ioe);
        }
    }

    /**
     * Create a thread to mark the folder and vault as read only.
     **/
    public void notifyRollback() {
        try {
            MethodContext context = MethodContext.getContext();
            // The work runs on its own thread with a fresh MethodContext, so its Transaction is
            // separate from the one being rolled back.
            WTThread thread = new WTThread(new FolderUpdater(context
                    .getEffectivePrincipal(), context.getSessionContext()));
            thread.start();
            logger.debug("started thread [" + thread + "]");
            // Waits so rollback handling ends only after the read-only flags are saved and the
            // lock and temp files are handled.
            thread.join();
            logger.debug("joined thread [" + thread + "]");
        } catch (InterruptedException ie) {
            // Interruption is only logged, and the FolderUpdater thread may still be running after
            // this returns.
            logger.error("error in notifyrollback", ie);
        }
    }

    /**
     * This is executed after the store stream tx is committed successfully and
     * will delete the lock file.
     **/
    public void notifyCommit() {
        // The content file is not deleted on commit; only the reference is dropped.
        if (lockFile != null) {
            lockFile.delete();
            lockFile = null;
        }

        contentFile = null;
    }

    private class FolderUpdater implements Runnable {

        private Object currentUser = null;

        private Object sessionContext = null;

        public FolderUpdater(Object currentUser, Object sessionContext) {
            this.currentUser = currentUser;
            this.sessionContext = sessionContext;
        }

        public void run() {
            logger.debug("FolderUpdater run()");
            // This context is bound to the new thread and unregistered in the finally block.
            MethodContext context = new MethodContext("", null);
            context.setSessionContext(sessionContext);
            context.setEffectivePrincipal(currentUser);
            ArrayList results = new ArrayList();
            // Access checks are turned off so the read-only flags save whatever the user's rights;
            // the old setting is restored in finally.
            boolean enforce = SessionServerHelper.manager
                    .setAccessEnforced(false);

            try {

                // With neither flag set nothing is persisted, but the lock and temp file cleanup
                // in finally still runs.
                if (makeFolderRoOnRollBack || makeVaultRoOnRollBack) {
                    Transaction tx = null;

                    try {
                        tx = new Transaction();
                        tx.start();

                        if (makeFolderRoOnRollBack && fileFolder != null) {

                            // The folder is re-read under a lock, and the read-only check uses
                            // that fresh copy, so a concurrent update is not saved twice.
                            fileFolder = (FileFolder) PersistenceHelper.manager
                                    .lockAndRefresh(fileFolder);

                            if (!fileFolder.isReadOnly()) {
                                fileFolder.setReadOnly(true);
                                PersistenceHelper.manager.save(fileFolder);
                                results.add(fileFolder);

                                // If this is the last failure for vault to be
                                // marked as Read Only, needs to update root
                                // folder now.
                                // Vault update will be done later.
                                if (vault.isAutoFolderCreate()
                                        && !(rootFolder = (RootFolder) PersistenceHelper.manager
                                                .lockAndRefresh(rootFolder)).isReadOnly()) {
                                    rootFolder.setReadOnly(true);
                                    PersistenceHelper.manager
                                            .save(rootFolder);
                                    results.add(rootFolder);

                                    // Raising the vault flag here lets the vault block below run
                                    // in this same transaction.
                                    if (!makeVaultRoOnRollBack && StandardFvService.shouldMarkVaultReadOnly(vault)) {
                                        makeVaultRoOnRollBack = true;
                                    }
                                } else if (!makeVaultRoOnRollBack
                                 && StandardFvService.shouldMarkVaultReadOnly(vault)) {
                                    makeVaultRoOnRollBack = true;
                                }

                                logger.debug("Folder [" + fileFolder
                                        + "] marked as Read Only");
                            } else {
                                // The folder was already read only, so only its cached entries are
                                // dropped.
                                StandardFvService.removeActiveFolderAndFileInfoFromCache(fileFolder);
                            }

                        }

                        // If the folder is marked RO and this is the last
                        // failure for vault, then mark vault as Read Only.
                        if (makeVaultRoOnRollBack && vault != null
                                && vault.isWriteEnabled()) {
                            vault = (Vault) PersistenceHelper.manager.lockAndRefresh(vault);

                            if (vault.isWriteEnabled()) {

                                vault.setReadOnly(true);
                                PersistenceHelper.manager.save(vault);
                                results.add(vault);
                                logger.debug("Vault [" + vault
                                        + "] marked as Read Only");
                            }

                        }

                        tx.commit();
                        // Clearing tx stops the finally block from rolling back a committed
                        // transaction.
                        tx = null;
                    } finally {

                        if (tx != null) {
                            tx.rollback();
                        }

                        // onSaveFailure gets the saved objects whether the transaction committed
                        // or rolled back.
                        Manager svc = ManagerServiceFactory
                                .getDefault()
                                .getManager(FvService.class);

                        if (svc == null) {
                            Object args[] = { "wt.fv.FvService" };
                            // This exception replaces any exception already leaving the try block;
                            // the outer catch only logs it.
                            throw new WTException(RESOURCE, fvResource.SERVICE_NOT_AVAILABLE, args);
                        }

                        ((StandardFvService) svc).onSaveFailure(results
                                .toArray());
                    }
                }
            } catch (Exception e) {
                // Errors stop here, so notifyRollback never sees them.
                logger.error(e.getLocalizedMessage(), e);
            } finally {
                // Reset the old permission for the current thread.
                SessionServerHelper.manager.setAccessEnforced(enforce);

                if (context != null) {
                    context.unregister();
                }

                // Delete the lock.
                if (lockFile != null) {
                    lockFile.delete();
                    lockFile = null;
                }

                // Delete the temp file.
                if (numberOfRetries <= 0 && contentFile != null) {
                    contentFile.delete();
                    contentFile = null;
                }

            }

        }

    }

    /**
     * Passes one object to onSaveFailure on both commit and rollback; any WTException or
     * WTPropertyVetoException is dropped.
     */
    public static class OverflowListener implements TransactionListener {

        private Object fvobject;

        OverflowListener(Object fvobject) {
            super();
            this.fvobject = fvobject;
        }

        public void notifyRollback() {
            OnOverflow();
        }

        public void notifyCommit() {
            OnOverflow();
        }

        private void OnOverflow() {
            try {

                Manager svc = ManagerServiceFactory.getDefault()
                        .getManager(FvService.class);

                if (svc == null) {
                    Object args[] = { "wt.fv.FvService" };
                    throw new WTException(RESOURCE, fvResource.SERVICE_NOT_AVAILABLE, args);
                }

                ((StandardFvService) svc).onSaveFailure(fvobject);
            } catch (WTException e) {
                // Nothing to do.
            } catch (WTPropertyVetoException we) {

            }
        }
    }

}
