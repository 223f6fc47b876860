package wt.iba.definition.litedefinition;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class IBAUtility {

    private static final Logger logger = LogR.getLogger(IBAUtility.class.getName());

    private IBAUtility() {
    }

    public static String numericID(String path) {
        if (path == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            String[] names = path.split("/", -1);
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                if (i > 0) {
                    id.append('/');
                }
                byte[] hash = digest.digest(names[i].getBytes(StandardCharsets.UTF_8));
                long number = 0;
                for (int b = 0; b < 8; b++) {
                    number = (number << 8) | (hash[b] & 0xff);
                }
                id.append(Long.toUnsignedString(number));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getLocalizedMessage(), e);
            return null;
        }
    }
}
