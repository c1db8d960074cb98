package com.syvatec.lagusedihbanget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs a screen under Robolectric the way Android would: the host gives the shadow MediaPlayer the
 * media info of the playlist's sources, the app's services are real and single (binds get the
 * instance's binder, started intents reach its onStartCommand), and the screen is driven through
 * its rows, its context menu and its options menu.
 */
public final class ScreenDriver {
    /** What a device decodes from the placeholder tones (2 s); a live stream has no duration. */
    public static final int FILE_MS = 2000;
    /**
     * The services the screens bind and the intents they bind them with (class, action). Robolectric
     * binds none by itself: each of these intents gets the binder of the app's one instance.
     * Robolectric also records a bind as a start, so settle() hands the bind intent to
     * onStartCommand as well: the START actions the screens bind with ask for nothing more.
     */
    static final String[][] BINDS = {
            {"com.syvatec.lagusedihbanget.AudioService", null},
            {"com.syvatec.lagusedihbanget.AudioService", "com.syvatec.lagusedihbanget.audio.action.START"},
            {"com.syvatec.lagusedihbanget.AudioService", "com.syvatec.lagusedihbanget.audio.action.PLAY"},
            {"com.syvatec.lagusedihbanget.AudioCacheService", null},
            {"com.syvatec.lagusedihbanget.AudioCacheService", "com.syvatec.lagusedihbanget.AudioCache.action.START"}};

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    public ActivityController<? extends Activity> controller;

    public ScreenDriver() {
        ShadowApplication shadowApp = shadowOf(app);
        for (String[] bind : BINDS) {
            Service service = service(bind[0]);
            if (service != null) {
                Intent intent = new Intent(bind[1]).setClassName(app, bind[0]);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                        intent.getComponent(), service.onBind(intent));
            }
        }
    }

    /**
     * Gives the shadow MediaPlayer what a device would decode from the screen's sources: the
     * screen's live URLs are endless streams (duration -1), every other source a FILE_MS tone.
     */
    public static void giveMediaInfo(String screen) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", pkg));
        String[] types = res.getStringArray(res.getIdentifier(screen + "_track_types", "array", pkg));
        final List<DataSource> live = new ArrayList<>();
        for (int i = 0; i < files.length && i < types.length; i++) {
            if ("live".equals(types[i])) {
                live.add(DataSource.toDataSource(files[i]));
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (live.contains(source)) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
                info.duration = -1;
                return info;
            }
            return new ShadowMediaPlayer.MediaInfo(FILE_MS, 0);
        });
    }

    /** The app's one instance of a service, created on first use (null if the class is missing). */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) service(cls.getName());
    }

    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                service = Robolectric.buildService(cls).create().get();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(name, service);
        }
        return service;
    }

    /** TestServer.content(), waiting (at most 30 s) while another test run holds the port. */
    public static TestServer content() throws Exception {
        return onContentPort(TestServer::content);
    }

    /** Starts a server on the content port (8765), waiting (at most 30 s) while it is taken. */
    public static <T> T onContentPort(java.util.concurrent.Callable<T> server) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return server.call();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The launcher entry (MAIN/LAUNCHER) of the manifest whose class is the screen's. */
    public Intent launcherIntent(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                return new Intent(main).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /** Starts the screen from its launcher entry and lets it settle. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(String screen) {
        giveMediaInfo(screen);
        Intent intent = launcherIntent(screen);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return (T) controller.get();
    }

    /** Leaves and comes back the way a user does (stop, then restart). */
    public void restart() {
        controller.pause().stop();
        settle();
        controller.restart().resume();
        settle();
    }

    /** Runs what is due on the main thread and hands started intents to the services, until quiet. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                    return;
                }
                continue;
            }
            if (intent.getComponent() != null) {
                Service service = service(intent.getComponent().getClassName());
                if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
        }
    }

    /** Lets playback time pass on the main thread's clock. */
    public void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    /** Settles until the condition holds, for at most 10 s of work on background threads. */
    public boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The row view of a position in the screen's list (R.id.recycler), laid out. */
    public View row(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(
                activity.getResources().getIdentifier("recycler", "id", activity.getPackageName()));
        layout(activity);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            recycler.scrollToPosition(position);
            layout(activity);
            holder = recycler.findViewHolderForAdapterPosition(position);
        }
        return holder == null ? null : holder.itemView;
    }

    /** Taps a row. */
    public void tapRow(Activity activity, int position) {
        row(activity, position).performClick();
        settle();
    }

    /**
     * Long-presses a row: builds its context menu as the window does (the row's own listeners,
     * then its parents'), and returns it so a test can see what it offers.
     */
    public ContextMenuBuilder contextMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** Picks the context-menu entry of a group for a row (the screens' item id is the position). */
    public boolean contextItem(Activity activity, int position, int groupId) {
        ContextMenuBuilder menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == groupId) {
                boolean handled = activity.onContextItemSelected(item);
                settle();
                return handled;
            }
        }
        return false;
    }

    /** The screen's options menu as it is created and prepared. */
    public MenuBuilder optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks an options-menu item (submenu items too) by id. */
    public boolean menuItem(Activity activity, int id) {
        MenuItem item = optionsMenu(activity).findItem(id);
        if (item == null) {
            return false;
        }
        boolean handled = activity.onOptionsItemSelected(item);
        settle();
        return handled;
    }

    /** Clicks a view of the screen by id. */
    public void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The text a user sees, one line per shown TextView (toolbar title, rows, player strip). */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Lays the window out at a phone's size. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE) on the test). */
    public static File screenshot(Activity activity, File file) throws IOException {
        layout(activity);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Ends the app's services as Android does when the app goes, so their receivers (registered
     * with the process-wide LocalBroadcastManager) hear nothing of the next test.
     */
    /** Ends a test as Android ends the app: the screen goes first, then the services it bound. */
    public void finish() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        destroyServices();
    }

    public void destroyServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** A shown text view's text in a dialog; "" for a hidden one. */
    static String shownText(android.app.Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
