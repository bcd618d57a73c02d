/*
 * Counts app launches in private preferences and, on every fifth launch from one day after the
 * first, asks the user to rate the app. The positive button opens the store page and turns the
 * prompt off for good.
 */
package by.mitavel.exmo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class RatePrompt {

    private static final String PREF_NAME = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";
    private static final String SHOW_AGAIN = "dontshowagain";

    private static final int LAUNCH_COUNT_MAX = 5;
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long MILISEC_DAY = 86400000;

    public static void appLaunched(Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Only the positive button sets this, so "not now" keeps the prompt coming.
        if (prefs.getBoolean(SHOW_AGAIN, false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);

        // 0 is the default for a missing key, so the first call stores its own time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(FIRST_LAUNCH, date_firstLaunch);
        }

        // Every fifth launch, at least a day after the first one
        if (launch_count % LAUNCH_COUNT_MAX == 0) {
            // For example, on launches 5, 10, 15: if launch 5 comes within a day of the first, the
            // prompt waits for launch 10.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (MILISEC_DAY)) {
                showRateDialog(context, editor);
            }
        }

        // Commits the counter and the first-launch time while the dialog is still unanswered. Its
        // positive button commits the flag later through the same editor.
        editor.commit();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Оцените приложение");
        builder.setMessage("Пожалуйста! Оставте свой отзыв о приложении, это поможет в его развитии!");
        builder.setPositiveButton("Оценить", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // With a null editor the store page still opens, but the prompt is not turned off.
                if (editor != null) {
                    editor.putBoolean(SHOW_AGAIN, true);
                    editor.commit();
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=by.mitavel.exmo")));
            }
        });
        builder.setNegativeButton("Не сейчас", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }
}
