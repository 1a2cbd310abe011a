/**
 * Builds the statistics text. The template is GameCanvasBase.statsTemplate: %0 best score, %1
 * language name, %2 minutes played (playTime, ms), %3 newRecords, %4 gamesStarted.
 */
public class Strings
{
    /**
     * Template object for format; String.valueOf turns it into the text that is scanned.
     */
    static Object template;
    static long playTime;
    static int newRecords;
    static int gamesStarted;

    /**
     * Each of %0 to %4 is filled from args: best (negative becomes 0), the language name, whole
     * minutes of playTime (150000 ms gives "2"), newRecords and gamesStarted.
     */
    static String format(int best, String languageName)
    {
        String[] args = {
            String.valueOf(Math.max(0, best)), languageName, String.valueOf(playTime / 60000),
            String.valueOf(newRecords), String.valueOf(gamesStarted)
        };
        String s = String.valueOf(template);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A '%' at the end or before any other character is copied as is; ++i skips the digit
            // after it is used.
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
