package wt.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class SiteUtil {

    private SiteUtil() {
    }

    public static boolean confirm() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            while (true) {
                System.out.print("Continue? [y/n] ");
                String answer = in.readLine();
                if (answer == null)
                    return false;
                answer = answer.trim();
                if (answer.equalsIgnoreCase("y"))
                    return true;
                if (answer.equalsIgnoreCase("n"))
                    return false;
            }
        }
        catch (IOException e) {
            throw new WTRuntimeException(e);
        }
    }
}
