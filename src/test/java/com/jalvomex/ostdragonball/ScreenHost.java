/*
 * Serves both the screen tests and Start. The constructor sets media durations, creates
 * AudioService and registers its binder before launching the screen, so the screen's bind finds
 * that instance. Every user action ends in settle, which alternates idling the main looper with
 * delivering the next started service intent. Calls share the current controller and activity,
 * which reopen and rotate replace, the running startId, and the delivering flag that keeps nested
 * settles from starting further services. Row lookups first lay the list out at 480 by 800 pixels
 * so that row views exist.
 */
package com.jalvomex.ostdragonball;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's part for a screen under Robolectric: launches it as the launcher would, creates the
 * AudioService it binds, delivers every service intent it starts (IntentServices run on their own
 * thread until they stop themselves), runs the main looper, and reads what the screen shows. The
 * MediaPlayer's decoder is played by a media info of four seconds for every track, and the media
 * store by MediaStoreProvider.
 */
final class ScreenHost<T extends Activity> {
    /** The device's media store as it takes files from apps that target SDK 28: rows with their path. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * Values are kept in insert order, and each id is the row's 1-based position, so the first
         * insert returns the URI with /1 appended.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries get no cursor; only inserts are recorded.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Resources whose string arrays a test replaces, as a screen's arrays edited to name playlist files. */
    @Implements(Resources.class)
    public static class ReplacedArrays extends ShadowResources {
        /**
         * Static and never cleared here, so an entry stays for every later lookup until a test
         * removes it. Keyed by array resource id.
         */
        static final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();
        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Ids without a replacement go to the real method through the @Direct reflector, which
            // bypasses this shadow instead of calling it again.
            return arrays.containsKey(id) ? arrays.get(id) : reflector(Stored.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Stored {
            @Direct
            String[] getStringArray(int id);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The authority "media" is the media store's, so inserts the app makes into media store URIs
     * reach this provider.
     */
    final MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    final ServiceController<AudioService> audio;
    ActivityController<T> controller;
    T activity;
    /**
     * Incremented before each delivery, so start ids run 1, 2, 3 and so on across all services.
     */
    private int startId;
    private boolean delivering;

    ScreenHost(Class<T> screen, Intent launch) {
        // Every data source reports a 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // Makes bindService return this instance's binder, so the screen talks to the same
        // AudioService that deliver later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        // Gives the intent the action and category a launcher sends.
        launch.setClass(app, screen).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
        // Launching may post work or start services, so they are run before the constructor
        // returns.
        settle();
    }

    /**
     * Delivers the started services and runs the main looper until nothing is left to do. As on a
     * device, an IntentService takes its next intent only when it has handled the one before.
     */
    void settle() {
        for (Intent started; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling first lets queued work start services before the next intent is taken. While
            // a delivery waits, this loop only idles, which keeps an IntentService to one intent
            // at a time. The loop ends once no started intent is left.
            if (delivering || (started = shadowOf(app).getNextStartedService()) == null) return;
            deliver(started);
        }
    }

    /** Lets time pass on the main looper. */
    void pass(int millis) {
        // idleFor advances the looper clock and runs what fell due; settle then delivers any
        // services that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Settles until the condition holds, for work done on other threads (at most ten seconds). */
    void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks, settles and sleeps 5 ms in turn against a wall-clock limit of 10000 ms, since
        // the work runs on another thread.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle();
        }
    }

    private void deliver(Intent intent) {
        // AudioService intents go to the instance already created and bound, never to a new one.
        if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
            audio.withIntent(intent).startCommand(0, ++startId);
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Any other service is built fresh for each intent and started with the next start id.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
            delivering = true;
            // The flag stays set through the wait so the settles inside until do not deliver
            // another intent.
            until(() -> shadowOf(service).isStoppedBySelf());
        }
        catch (ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
        finally {
            // Cleared even when the wait fails, or settle would never deliver again.
            delivering = false;
        }
    }

    /** Long-presses a row and chooses the context menu item with the given title. */
    void chooseFromRow(int position, int title) {
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by the displayed title against the string resource, so the first
            // item with that text is chosen.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                // Passes the choice as a context-menu selection, as the window does for a long
                // press.
                activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + activity.getString(title));
    }

    /** Taps a row, which plays its track. */
    void play(int position) {
        row(position).performClick();
        settle();
    }

    /** The text of a view of the latest dialog, or null when the view is hidden. */
    String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // isShown is false when the view or any ancestor is hidden, giving null.
        return view.isShown() ? view.getText().toString() : null;
    }

    /** The screen's options menu as it is prepared for showing. */
    Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as before showing, so changes made while preparing appear in
        // the result.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Presses the positive button of the dialog on top. */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Chooses an item of the options menu. */
    void chooseFromMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Ends the screen, so that nothing of it (animations) runs into the next test. */
    void close() {
        // Runs the lifecycle down in the order Android uses.
        controller.pause().stop().destroy();
    }

    /** Gives a bundled track a tag, as the retriever would find it in the file. */
    void tag(String asset, int key, String value) throws IOException {
        // Names each asset's descriptor by its start offset, so the key added below matches the
        // one the retriever sees when the app opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + app.getAssets().openFd(asset).getStartOffset(), key, value);
    }

    /** Opens the screen again after it was left, with the same service still bound. */
    void reopen() {
        // Reuses the launching intent. The binder registered in the constructor is still in place,
        // so the new activity binds the same AudioService.
        controller = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup();
        activity = controller.get();
        settle();
    }

    /** Recreates the screen as a rotation does. */
    void rotate() {
        // recreate yields a new activity, so the stored reference must be replaced or later calls
        // would reach the destroyed one.
        controller = controller.recreate();
        activity = controller.get();
        settle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        // A RecyclerView makes view holders only during layout. Only positions that fit in the
        // 800-pixel height get one, and findViewHolderForAdapterPosition returns null for the
        // others.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows' titles, with "*" for a playing and "=" for a paused marker. */
    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = row(i);
            String marker = "";
            View status = row.findViewById(R.id.status);
            if (status.getVisibility() == View.VISIBLE) {
                int res = shadowOf(((android.widget.ImageView) status).getDrawable()).getCreatedFromResId();
                // Only the play icon gives "*"; any other visible status icon gives "=". A playing
                // row titled Intro prints as "*Intro".
                marker = (res == R.drawable.ic_play_black_24dp) ? "*" : "=";
            }
            rows.add(marker + ((TextView) row.findViewById(R.id.title)).getText());
        }
        return rows;
    }
}
