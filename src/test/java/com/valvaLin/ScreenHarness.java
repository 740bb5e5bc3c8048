/*
 * Brings up one launcher screen under Robolectric for the screen tests. The constructor starts a
 * MediaServer on the /stub test resources and binds AudioService and AudioCacheService to
 * in-process instances. It then clears the current cache map and calls start, which builds the
 * activity from its manifest launcher entry. services drains the service starts the screen made:
 * it feeds those aimed at a class ending in _PlaylistManager to the given consumer and returns the
 * rest, which serveAudio passes on to AudioService. Call close once at the end to take down the
 * activity, the cache service and the server.
 */
package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valvaLin.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A screen as the launcher starts it, with the stub media server up, AudioService and
 * AudioCacheService bound and the screen's PlaylistManager answering what the screen asks of it.
 */
class ScreenHarness<A extends Activity> {
    /**
     * Prefix of the app's broadcast actions and extras, as broadcast builds them.
     */
    static final String V = "com.valvaLin.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The services are created once per harness and kept across calls to start, so a rebuilt
     * activity binds to the same instances.
     */
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService cache = cacheController.get();
    /** The actions the manager handled, e.g. "LOAD". */
    final List<String> handled = new ArrayList<>();
    final MediaServer server;
    private final Class<A> screen;
    /**
     * Receives each intent the screen sends to its playlist manager. Tests pass the manager's
     * onHandleIntent, or a no-op.
     */
    private final Consumer<Intent> manager;
    /**
     * Reassigned by start and by tests that recreate the activity, so the helpers read activity
     * afresh on each call.
     */
    ActivityController<A> controller;
    A activity;

    ScreenHarness(Class<A> screen, Consumer<Intent> manager) throws Exception {
        this.screen = screen;
        this.manager = manager;
        // Serves the files in the /stub test resource folder; its url method gives the addresses
        // the tests use.
        server = new MediaServer(new File(getClass().getResource("/stub").toURI())).start();
        // A bind to AudioService returns a LocalBinder around the instance above, so the screen
        // and the test share one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new LocalBinder<>(service));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new LocalBinder<>(cache));
        // The cache maps are static: each run starts with an empty current one.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Runs after the bindings are registered, so any bind the activity makes during setup
        // finds them.
        start();
    }

    void close() {
        // Pause and stop run before destroy so the activity's callbacks come in lifecycle order.
        controller.pause().stop().destroy();
        cacheController.destroy();
        server.stop();
    }

    void start() {
        // Cleared so handled only holds the actions of this activity instance.
        handled.clear();
        // setup takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(screen, launcherIntent()).setup();
        activity = controller.get();
        // Drains the starts made while the screen came up, so the manager has handled its first
        // requests before a test reads the rows.
        services();
    }

    /** The screen's entry in the launcher, as the manifest declares it. */
    private Intent launcherIntent() {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName()))
                return main.setClassName(app, entry.activityInfo.name);
        }
        // Fails the test when the manifest gives the screen no launcher entry.
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /** Lets the manager handle what the screen asked of it; returns the intents for other services. */
    List<Intent> services() {
        List<Intent> others = new ArrayList<>();
        // Idle first, so work posted to the main looper has run and made its service starts.
        shadowOf(getMainLooper()).idle();
        // getNextStartedService pops from the recorded queue, so each intent is seen once. The
        // loop also picks up starts made while the manager handles an earlier intent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().endsWith("_PlaylistManager")) {
                others.add(i);
                continue;
            }
            // Keeps only what follows the last dot; for example, an action ending in .LOAD is
            // recorded as LOAD.
            handled.add(i.getAction().replaceFirst(".*\\.", ""));
            manager.accept(i);
            // Idle again, so whatever the manager posted to the main thread runs before the next
            // intent.
            shadowOf(getMainLooper()).idle();
        }
        return others;
    }

    Intent onlyIntent(String action) {
        List<Intent> intents = services();
        // Fails unless exactly one start outside the manager is pending and it carries the given
        // action.
        assertEquals(1, intents.size());
        assertEquals(action, intents.get(0).getAction());
        return intents.get(0);
    }

    /** The titles of the rows of the list. */
    List<String> titles() {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    /** Hands what the screen started to AudioService, as the system would. */
    void serveAudio() {
        // Calls onStartCommand directly, because Robolectric only records service starts; the
        // start id is always 1.
        for (Intent intent : services())
            service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 480 by 2000 measure and layout make the RecyclerView bind its view holders.
        // Without them findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses the item of a group in the context menu of a row. */
    void contextItem(int position, int group) {
        // Builds the row's context menu as a long press would, then performs every item in the
        // group, so a group of one item chooses just that item.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                menu.performItemAction(menu.getItem(i), 0);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    Menu toolbarMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void broadcast(String name, String extra, Object value) {
        // For example, broadcast("x", "y", 3) sends action com.valvaLin.broadcast.x with the int
        // extra com.valvaLin.extra.y set to 3. Any value that is not an Integer is cast to String.
        Intent intent = new Intent(V + "broadcast." + name);
        if (value instanceof Integer)
            intent.putExtra(V + "extra." + extra, (int) (Integer) value);
        else
            intent.putExtra(V + "extra." + extra, (String) value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Idle, so LocalBroadcastManager delivers the broadcast to its receivers before returning.
        shadowOf(getMainLooper()).idle();
    }

    /** The text of the share the screen sent. */
    String shared() {
        // Pops the next started activity, so each share is read once; fails if that activity is
        // not ACTION_SEND.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
