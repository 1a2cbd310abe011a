/**
 * Builds the statistics text. The template is infoData (objA): %0 best score, %1 language name,
 * %2 minutes played (longA, ms), %3 intA, %4 intB.
 */
public class Strings
{
    static Object objA;
    static long longA;
    static int intA;
    static int intB;

    static String format(int best, String languageName)
    {
        String[] args = {
            String.valueOf(Math.max(0, best)), languageName, String.valueOf(longA / 60000),
            String.valueOf(intA), String.valueOf(intB)
        };
        String s = String.valueOf(objA);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '4')
            {
                out.append(args[s.charAt(++i) - '0']);
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }
}
