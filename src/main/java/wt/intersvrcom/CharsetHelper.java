package wt.intersvrcom;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * This class determines the value of the character set that should be used for signing.
 */
public class CharsetHelper {

    private static final String CHARSET_FOR_SIGNING;
    private static final String CLASSNAME = CharsetHelper.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
        // Any failure while resolving the charset makes the class unusable, since the error is
        // rethrown as ExceptionInInitializerError.
        try {
            CHARSET_FOR_SIGNING = getCharsetFromProperties();
            logger.info("Character set used for signing = " + CHARSET_FOR_SIGNING);
        } catch (Throwable th) {
            th.printStackTrace(System.err);
            throw new ExceptionInInitializerError(th);
        }
    }

    public static String getCharSetNameForSigning() {
        return CHARSET_FOR_SIGNING;
    }

    /**
     * Reads the signing charset from the server properties, falling back to the platform default if it is invalid.
     */
    public static final String getCharsetFromProperties() throws Exception {

        WTProperties props = WTProperties.getServerProperties();

        /*
         * Property is set to the default charset for the JVM, if property does not exist.
         */
        String charSet = props.getProperty("wt.intersvrcom.charsetForSigning", Charset.defaultCharset().name());

        logger.info("Checking if charset " + charSet + " is supported on current platform");

        boolean charSetNotValid = false;
        try {
            // Wrapping this in a try/catch block as illegal charset might throw exception for
            // invalid input as Character set.
            if (!Charset.isSupported(charSet)) {
                charSetNotValid = true;
            }
        } catch (IllegalCharsetNameException iae) {
            charSetNotValid = true;
            logger.error("Invalid charset ", iae);
        }

        if (charSetNotValid) {
            logger.error("The charset " + charSet
                    + " is invalid,please use a valid charset in wt.intersvrcom.charsetForSigning ");
            logger.error("Some functionality like downloads might be affected");
            logger.error("Using platform's default charset");
            // An invalid setting never fails startup; it is logged and replaced by the platform
            // default, which may differ between servers.
            charSet = Charset.defaultCharset().name();
        }
        return charSet;
    }
}
