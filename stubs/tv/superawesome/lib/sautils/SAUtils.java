// Stand-in for the SuperAwesome SDK's utilities (tv.superawesome.lib.sautils): only what the project calls.
package tv.superawesome.lib.sautils;

import java.util.Random;

public class SAUtils {
    private static final Random random = new Random();

    /** A random number from min to max, both included. */
    public static int randomNumberBetween(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
