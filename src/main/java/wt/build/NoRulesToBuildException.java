package wt.build;

import java.io.Serializable;

import wt.util.WTException;

/**
 * An exception signalling that there are no rules to build.
 */

public class NoRulesToBuildException extends WTException implements Serializable {
    private static final String RESOURCE = "wt.build.buildResource";
    private static final String CLASSNAME = NoRulesToBuildException.class.getName();
    
/**
 * The standard constructor.
 */
    public NoRulesToBuildException() {
        super();
    }

/**
 * a constructor that lets you supply your own explanation
 * @param extraMsg a human readable explanation of what's going on
 */
    public NoRulesToBuildException(String extraMsg) {
        super(extraMsg);
    }

/**
 * @param messageListKey a key into a message properties file
 * @param messageListId a key into a message list (from the message properties file)
 * @param additionalItems items that fill in place holders in the message
 */
    public NoRulesToBuildException(java.lang.String messageListKey, java.lang.String messageListId, java.lang.Object[] additionalItems) {
        // The message is looked up in the resource bundle named by messageListKey, and
        // additionalItems fill its placeholders.
        super(messageListKey, messageListId, additionalItems);
    }

/**
 * create an exception based on another exception.
 * @param exception an exception
 */
    public NoRulesToBuildException(Exception exception) {
        super(exception);
    }

/**
 * create an exception based on another exception, and an additional explanation.
 * @param exception an exception (this gets translated to a human readable format)
 * @param origNoRootMapMsg a human readable explanation of the exception
 */
    public NoRulesToBuildException(Exception exception, String origNoRootMapMsg) {
        // Wraps exception and passes the extra explanation on to WTException together with it.
        super(exception, origNoRootMapMsg);
    }

/**
 * @param mesageListKey a key into a message properties file
 * @param messageListId a key into a message list (from the message properties file)
 * @param additionalItems items that fill in place holders in the message
 * @param exception the exception to be wrapped
 */
    public NoRulesToBuildException(java.lang.Exception exception, java.lang.String mesageListKey, java.lang.String messageListId, java.lang.Object[] additionalItems) {
        // The wrapped exception is kept as the cause, while the message comes from the resource
        // bundle key and list id.
        super(exception, mesageListKey, messageListId, additionalItems);
    }

/**
 * Construct an exception with a message list
 * @param messageList a messge list 
 */
    public NoRulesToBuildException(java.lang.Object[] messageList) {
        // The whole array is handed to WTException as the message list.
        super(messageList);
    }
}
