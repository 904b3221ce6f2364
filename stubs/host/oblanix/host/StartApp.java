/*
 * The README's start command: launches the app's launcher activity in Robolectric, the stand-in
 * for the device, with the stand-in server running, then carries out the steps given as
 * arguments as a user would, printing what the screen shows and writing screenshots.
 */
package oblanix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

import oblanix.app.AudioCacheService;
import oblanix.app.AudioService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    private static ActivityController<? extends Activity> controller;

    /**
     * Steps, in the system property oblanix.steps, separated by commas: tap:ROW,
     * press:play|pause|prev|next|indicator_shuffle|indicator_repeat, menu:ITEM_ID,
     * context:ROW:ITEM TITLE, seek:MILLIS, wait:MILLIS, dialog:ok, back (cancels the dialog),
     * permit (allows the permissions last asked for), restart, shot:NAME.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Request.method(StartApp.class, "run"));

        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }

        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(StubServer.PORT);
        server.start();

        try {
            Application app = RuntimeEnvironment.getApplication();
            Host.setUp(new Intent("oblanix.app.audio.action.START", null, app, AudioService.class),
                    new Intent("oblanix.app.AudioCache.action.START", null, app, AudioCacheService.class));
            launch();
            String steps = System.getProperty("oblanix.steps", "").trim();

            for (String step : steps.split(",")) {
                if (step.isEmpty()) continue;
                System.out.println("== " + step);
                perform(step);
                Host.run(300);
                printScreen(false);
            }

            printScreen(true);
            screenshot("screen");
        } finally {
            server.stop();
        }
    }

    private static Activity activity() {
        return controller.get();
    }

    /**
     * Starts the activity that the manifest's launcher intent names, and waits for its list.
     */
    private static void launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String className = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(app, className);
        controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), launch).setup();
        Host.runUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0, 10000);
        Host.run(500);
    }

    private static RecyclerView recycler() {
        return (RecyclerView) activity().findViewById(id("recycler"));
    }

    private static int id(String name) {
        return activity().getResources().getIdentifier(name, "id", activity().getPackageName());
    }

    private static void perform(String step) throws Exception {
        String[] parts = step.split(":", 3);

        switch (parts[0]) {
            case "tap":
                row(Integer.parseInt(parts[1])).performClick();
                break;
            case "press":
                activity().findViewById(id(parts[1])).performClick();
                break;
            case "menu":
                shadowOf(activity()).clickMenuItem(id(parts[1]));
                break;
            case "context": {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity());
                row(Integer.parseInt(parts[1])).createContextMenu(menu);
                MenuItem chosen = null;

                for (int index = 0; index < menu.size(); index++) {
                    if (menu.getItem(index).getTitle().toString().equals(parts[2])) chosen = menu.getItem(index);
                }

                if (chosen == null) throw new IllegalArgumentException("No context menu item " + parts[2] + " in " + titles(menu));
                activity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, chosen);
                break;
            }
            case "seek": {
                SeekBar seekBar = (SeekBar) activity().findViewById(id("seekbar"));
                // Only the bar's listener is called, with fromUser true. On Android a user's drag
                // moves the SeekBar's own progress before the listener hears of it; here the
                // progress stays unchanged, so the printed seek value comes only from what the app
                // sets.
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(parts[1]), true);
                break;
            }
            case "wait":
                Host.run(Long.parseLong(parts[1]));
                break;
            case "dialog":
                ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
                break;
            case "back":
                ShadowDialog.getLatestDialog().cancel();
                break;
            case "restart":
                controller.pause().stop().destroy();
                Host.run(500);
                launch();
                break;
            case "permit": {
                // the system's permission dialog, answered "allow"
                ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                // The new int array is all PackageManager.PERMISSION_GRANTED, which is 0, so every
                // requested permission comes back granted at once. The system dialog on a device
                // lets the user deny some of them.
                activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                break;
            }
            case "shot":
                screenshot(parts[1]);
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private static View row(int position) {
        RecyclerView recycler = recycler();
        recycler.scrollToPosition(position);
        Host.run(50);
        View row = recycler.getLayoutManager().findViewByPosition(position);
        if (row == null) throw new IllegalArgumentException("No row " + position);
        return row;
    }

    private static String titles(Menu menu) {
        StringBuilder text = new StringBuilder();

        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);

            if (item.isVisible()) {
                text.append(index > 0 ? " | " : "").append(item.getTitle());
                if (item.hasSubMenu()) text.append(" [").append(titles(item.getSubMenu())).append("]");
                if (item.isChecked()) text.append(" (checked)");
            }
        }

        return text.toString();
    }

    private static String text(String viewId) {
        View view = activity().findViewById(id(viewId));
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Prints the controls, toasts, dialogs and started activities; in full, the title, menu and
     * rows too.
     */
    private static void printScreen(boolean full) {
        Activity activity = activity();
        if (full) System.out.println("Title:    " + activity.getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (full && menu != null) System.out.println("Menu:     " + titles(menu));
        RecyclerView recycler = recycler();

        for (int position = 0; full && recycler.getAdapter() != null && position < recycler.getAdapter().getItemCount(); position++) {
            View row = recycler.getLayoutManager().findViewByPosition(position);
            System.out.println("Row " + position + ":    " + (row != null ? allText(row) : "(off screen)"));
        }

        View play = activity.findViewById(id("play"));
        System.out.println("Controls: [" + text("track_title") + "] " + text("time_current") + " / " + text("time_total")
                + (play.getVisibility() == View.VISIBLE ? "  play button" : "  pause button")
                + "  seek " + ((SeekBar) activity.findViewById(id("seekbar"))).getProgress());
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast:    " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("Dialog:   " + allText(dialog.getWindow().getDecorView()));
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // the system's sound settings, where the app's choices end up
            android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (sound != null) System.out.println("Sound " + type + ":  " + Host.mediaStore.rows.get((int) android.content.ContentUris.parseId(sound) - 1).getAsString("_data"));
        }

        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("Started:  " + next.getAction() + (next.hasExtra(Intent.EXTRA_TEXT) ? " " + next.getStringExtra(Intent.EXTRA_TEXT) : ""));
        }
    }

    private static String allText(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder text = new StringBuilder();

        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            String child = allText(((ViewGroup) view).getChildAt(index));
            if (!child.isEmpty()) text.append(text.length() > 0 ? " / " : "").append(child);
        }

        return text.toString();
    }

    private static void screenshot(String name) throws IOException {
        draw(activity().getWindow().getDecorView(), name + ".png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) draw(dialog.getWindow().getDecorView(), name + "-dialog.png");
    }

    private static void draw(View view, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + file);
    }
}
