/*
 * Timer task that builds a URI string from a fixed table of 47 numbers, opens it with a VIEW
 * intent, then finishes the activity. It runs on the timer's thread. Any exception is swallowed,
 * which leaves the activity open.
 */
package eu.chainfire.dslrcontroller;

import android.content.Intent;
import android.net.Uri;

import java.util.TimerTask;

class OpenUrlTask extends TimerTask {
    final LiveViewActivity activity;

    OpenUrlTask(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void run()
    {
        try
        {
            String s = "";
            // Each entry holds one character of the string, in order.
            int ai[] = new int[47];
            ai[0] = 178;
            ai[1] = 190;
            ai[2] = 173;
            ai[3] = 180;
            ai[4] = 186;
            ai[5] = 171;
            ai[6] = 229;
            ai[7] = 240;
            ai[8] = 240;
            ai[9] = 187;
            ai[10] = 186;
            ai[11] = 171;
            ai[12] = 190;
            ai[13] = 182;
            ai[14] = 179;
            ai[15] = 172;
            ai[16] = 224;
            ai[17] = 182;
            ai[18] = 187;
            ai[19] = 226;
            ai[20] = 186;
            ai[21] = 170;
            ai[22] = 241;
            ai[23] = 188;
            ai[24] = 183;
            ai[25] = 190;
            ai[26] = 182;
            ai[27] = 177;
            ai[28] = 185;
            ai[29] = 182;
            ai[30] = 173;
            ai[31] = 186;
            ai[32] = 241;
            ai[33] = 187;
            ai[34] = 172;
            ai[35] = 179;
            ai[36] = 173;
            ai[37] = 188;
            ai[38] = 176;
            ai[39] = 177;
            ai[40] = 171;
            ai[41] = 173;
            ai[42] = 176;
            ai[43] = 179;
            ai[44] = 179;
            ai[45] = 186;
            ai[46] = 173;
            Intent intent;
            // Decode the stored characters
            for(int j = 0; j < ai.length; j++)
            {
                // s1 is only a copy of s; each pass appends one character, so the string is built
                // in table order.
                String s1 = (new StringBuilder(String.valueOf(s))).toString();
                // Each character is 255 minus the entry's low byte, plus 32; the mask keeps only
                // the low byte.
                char c = (char)(255 - (255 & ai[j]) + 32);
                s = (new StringBuilder(String.valueOf(s1))).append(c).toString();
            }

            intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(s));
            activity.startActivity(intent);
            // Finishing happens only after startActivity returns; if startActivity throws, the
            // catch skips this step.
            activity.finish();
        }
        catch(Exception exception) { }
    }
}
