package wt.facade.cli;

import com.ptc.core.command.common.CommandException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * This class provides login to windchill using the given user name via trusted authentication. Later it provides the
 * facility to invoke a method on the remote method server.
 */
@SuppressWarnings("rawtypes")
public class MethodServerAccess implements Serializable {

    // form the requestor and authentication on trust
    private static final String FORM_ENABLE_TRUSTED_AUTH_PROP = "wt.httpgw.HTTPLogin.enableAuthPrefix=true";
    /**
     * These properties, with the effective uid below, switch the login to trusted authentication
     * for the given user.
     */
    private static final String FORM_AUTH_PREFIX = "wt.httpgw.HTTPLogin.authPrefix=trustedAuth";
    private static final String FORM_ADD_TRUSTED_PARAM = "wt.httpgw.HTTPLogin.addTrustedAuthParam=true";
    private String formEffUidProp = "wt.effectiveUid=";

    // username to access the windchill
    private String userName = null;

    // resource bundle
    private static final String CMD_MESSAGE_RESOURCE = WncCMDRB.class.getName();

    // logger
    private static Logger logger = LogR.getLogger(MethodServerAccess.class.getName());

    /**
     * The no argument constructor is not meant for general use, so it is declared protected.
     */
    protected MethodServerAccess() {

    }

    /**
     * accept the username and login to windchill using this name and provide facility to execute method on remote
     * method server
     *
     * @param userName
     * @throws CommandException
     */
    public MethodServerAccess(String userName) throws CommandException {
        // A null name is reported as the server being unreachable, not as an invalid user.
        if (userName == null) {
            throw new CommandException(WTMessage.getLocalizedMessage(CMD_MESSAGE_RESOURCE, "SERVER_NOT_ACCESSIBLE"));
        }

        // Gives "wt.effectiveUid=" followed by the user name.
        this.formEffUidProp = this.formEffUidProp + userName;
        this.userName = userName;
        // Logging in from the constructor means a constructed instance has already passed the user
        // check. Otherwise construction throws a CommandException.
        login();
    }

    /**
     * this method invokes a method on the server; since the call goes over RMI, arguments and return values should be
     * serializable
     *
     * @param methodName
     * @param className
     * @param target
     * @param types
     * @param values
     * @return
     * @throws RemoteException
     * @throws InvocationTargetException
     */
    public Object invoke(String methodName, String className, Object target, Class[] types, Object[] values) throws RemoteException, InvocationTargetException {
        // Uses the default RemoteMethodServer, which login() has set to this user.
        return RemoteMethodServer.getDefault().invoke(methodName, className, target, types, values);
    }

    private void login() throws CommandException {
        // The context must be initialised before the user name is set and before any remote call.
        WTContext.init(new String[]{FORM_ENABLE_TRUSTED_AUTH_PROP, FORM_AUTH_PREFIX, FORM_ADD_TRUSTED_PARAM, this.formEffUidProp});

        RemoteMethodServer.getDefault().setUserName(this.userName);
        isValidUser();
    }

    /** checking user name is valid or not */
    private void isValidUser() throws CommandException {
        Boolean isValid = false;
        try {
            // The check runs on the method server, with the method looked up by name. Renaming
            // isValidWTUser breaks this call.
            isValid = (Boolean) RemoteMethodServer.getDefault().invoke("isValidWTUser", Server.class.getName(), null, new Class[]{String.class}, new Object[]{this.userName});
        } catch (RemoteException e) {
            throw new CommandException(WTMessage.getLocalizedMessage(CMD_MESSAGE_RESOURCE, "SERVER_NOT_ACCESSIBLE"));
        } catch (InvocationTargetException e) {
            // A failure inside the server method counts as an invalid user. Only RemoteException
            // counts as an unreachable server.
            throw new CommandException(WTMessage.getLocalizedMessage(CMD_MESSAGE_RESOURCE, "INVALID_USER_NAME"));
        }

        // Server.isValidWTUser always returns true or false, so this unboxing never meets null.
        if (!isValid) {
            throw new CommandException(WTMessage.getLocalizedMessage(CMD_MESSAGE_RESOURCE, "INVALID_USER_NAME"));
        }
    }

    /**
     * Implements RemoteAccess so the method server accepts remote calls to its public static
     * methods.
     */
    public static class Server implements RemoteAccess {

        /**
         * Returns false instead of throwing, both when the lookup fails and when no user is found.
         */
        public static Boolean isValidWTUser(String userName) {
            WTUser user = null;
            try {
                DirectoryContextProvider directoryContextProvider = WTContainerHelper.service.getExchangeContainer().getContextProvider();
                user = OrganizationServicesHelper.manager.getUser(userName, directoryContextProvider);
            } catch (WTException e) {
                MethodServerAccess.logger.error(WTMessage.getLocalizedMessage(CMD_MESSAGE_RESOURCE, "INVALID_USER_NAME"));
                return false;
            }
            if (user != null) {
                return true;
            } else {
                MethodServerAccess.logger.error(WTMessage.getLocalizedMessage(CMD_MESSAGE_RESOURCE, "INVALID_USER_NAME"));
                return false;
            }
        }
    }
}
