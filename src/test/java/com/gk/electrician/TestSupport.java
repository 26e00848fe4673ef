/*
 * Shared steps for the tests. Sessions are written as JSON under the preference file and key that
 * Electrician reads, and read back through restoreGameSession. Taps are sent as raw touch events,
 * and dialogs are driven through their list rows and buttons. Each UI step idles the main looper,
 * so queued fragment transactions and dialog work run before a test asserts.
 */
package com.gk.electrician;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.gk.electrician.activities.ElectricianApplication;
import com.gk.electrician.model.Electrician;
import com.gk.electrician.model.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the tests: sessions stored the way Electrician stores them, taps on the field
 * and choices in the app's dialogs.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Stores a session as Electrician.saveGameSession would, with the given rows of element ids. */
    static void saveSession(int level, int clicks, long elapsedTime, int[]... rows) throws JSONException {
        // Cells are flattened row by row. The counts come from rows.length and rows[0].length, so
        // at least one row is needed and all rows must be equally long.
        JSONArray field = new JSONArray();
        for (int[] row : rows) {
            for (int element : row) {
                field.put(element);
            }
        }
        JSONObject data = new JSONObject()
                .put("rowCount", rows.length).put("colCount", rows[0].length)
                .put("difficultyLevel", level).put("clickCount", clicks)
                .put("elapsedTime", elapsedTime).put("solved", false).put("field", field);
        // The same preference file and key that RulesTest overwrites to make a stored session
        // unreadable.
        ElectricianApplication.getInstance().getSharedPreferences("electrician_settings", 0).edit()
                .putString("electrician_data", data.toString()).commit();
    }

    static Electrician savedSession() {
        // A fresh Electrician filled only from what is stored.
        Electrician electrician = new Electrician();
        electrician.restoreGameSession();
        return electrician;
    }

    static int[][] cells(Electrician electrician) {
        // Sized from the restored row and column counts, then filled cell by cell.
        int[][] cells = new int[electrician.getRowCount()][electrician.getColCount()];
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                cells[i][j] = electrician.getMatrixElement(i, j);
            }
        }
        return cells;
    }

    static void assertSizeOfLevel(int level, Electrician electrician) {
        int[] size = {electrician.getRowCount(), electrician.getColCount()};
        // Passes when the size equals any {rows, cols} pair of the level. Only levels 0 to 4 have
        // entries, so level 5 cannot be checked this way.
        assertTrue(Arrays.toString(size), Arrays.stream(Field.fieldSizes[level]).anyMatch(s -> Arrays.equals(s, size)));
    }

    /** Moves the rate prompt's last display back by whole days, as if they had passed. */
    static void backdateRatePrompt(Context context, int days) {
        SharedPreferences prefs = context.getSharedPreferences("RATE_APP_PREFERENCES_FILE", 0);
        // Reads 0 if the prompt was never shown.
        long lastDisplay = prefs.getLong("KEY_LAST_DISPLAY_DATE", 0);
        prefs.edit().putLong("KEY_LAST_DISPLAY_DATE", lastDisplay - TimeUnit.DAYS.toMillis(days)).commit();
    }

    static void idle() {
        // Runs what is queued on the main looper, such as committed fragment transactions and
        // dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** Robolectric lays views out but does not draw them: the first draw fits the field to the view. */
    static void draw(View view) {
        // The bitmap matches the view's size; Bitmap.createBitmap throws if the width or height is
        // 0, so the view must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.draw(canvas);
        idle();
    }

    /** Taps the middle of the view, where the centred field has its middle cell. */
    static void tapCenter(View view) {
        draw(view);
        // A down and an up at the same point 50 ms apart make a tap at the view's centre.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static AlertDialog latestDialog() {
        // The last alert dialog Robolectric saw created, which may already be dismissed, or null
        // if none was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // Clicks the row's own view with the position as both position and id, so the dialog's
        // item listener runs as it would for a touch.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void press(AlertDialog dialog, int button) {
        // Clicks the real button, so the dialog's own listener and dismissal run.
        dialog.getButton(button).performClick();
        idle();
    }
}
