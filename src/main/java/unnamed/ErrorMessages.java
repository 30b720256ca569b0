/*
 * Builds labelled error strings from a numeric code for two error kinds, printing each to standard
 * error before returning it.
 */
package unnamed;

public final class ErrorMessages
{

    public static String milError(int errorType)
    {
        String toReturn = "MIL ERROR " + errorType;
        System.err.println(toReturn);
        return toReturn;
    }

    public static String mreError(int errorType)
    {
        String toReturn = "MRE ERROR " + errorType;
        System.err.println(toReturn);
        return toReturn;
    }
}
