package com.Solleren.NehaKakkarJukebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.Map;

/**
 * Plays the host's part for the tests: starts the screen as the launcher does, hands each
 * started intent to a real instance of its service, connects bindService to the services'
 * binders, and delivers the broadcasts that follow. It does nothing else.
 */
final class Host {
    static final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * The binds are recorded among the started intents too; they reach the service by its binder.
     */
    private static final List<Intent> bindIntents = new ArrayList<>();

    static ActivityController<Audio476908> controller;

    private static int startId;

    private static Application broadcastsApp;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the screen through create, start and resume, online or offline, and runs the
     * services it starts until all is quiet.
     */
    static Audio476908 start(boolean online) {
        if (!online) {
            ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(manager).setActiveNetworkInfo(null);
        }
        broadcasts();
        services.clear();
        Audio476908_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio476908_cache.dat", null);
        bindable(AudioService.class, new Intent("com.Solleren.NehaKakkarJukebox.audio.action.START", null, app(), AudioService.class));
        bindable(AudioCacheService.class, new Intent(app(), AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio476908.class).setup();
        run();
        return controller.get();
    }

    /**
     * Leaves the screen as the user would (pause, stop, destroy) and runs what that starts.
     */
    static void stop() {
        controller.pause().stop().destroy();
        run();
    }

    /**
     * The app's LocalBroadcastManager. The singleton outlives a test, so each test gets a fresh
     * one on first use; a test registers its own receivers here.
     */
    static LocalBroadcastManager broadcasts() {
        if (app() != broadcastsApp) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            broadcastsApp = app();
        }
        return LocalBroadcastManager.getInstance(app());
    }

    /**
     * Adds to list what reads from each local broadcast of the actions (category DEFAULT).
     */
    static void record(final List<String> list, final Function<Intent, String> what, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                list.add(what.apply(intent));
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, key -> Robolectric.buildService(serviceClass).create().get());
    }

    private static void bindable(Class<? extends Service> serviceClass, Intent intent) {
        Service service = service(serviceClass);
        bindIntents.add(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), service.onBind(intent));
    }

    /**
     * Hands every started intent to its service (an IntentService handles it on its own worker
     * looper, which is run to the end) and delivers what follows on the main looper.
     */
    @SuppressWarnings("unchecked")
    static void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = service(serviceClass);
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The options menu as the screen creates and prepares it.
     */
    static Menu optionsMenu(Audio476908 activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static boolean selectOption(Audio476908 activity, int id) {
        boolean handled = activity.onOptionsItemSelected(optionsMenu(activity).findItem(id));
        run();
        return handled;
    }

    /**
     * The track menu that a long press on the row at position opens.
     */
    static ContextMenu trackMenu(Audio476908 activity, int position) {
        View row = activity.recyclerView.getLayoutManager().findViewByPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        return menu;
    }

    /**
     * Picks the entry of group from the row's track menu; false when the menu has none.
     */
    static boolean selectTrackMenu(Audio476908 activity, int position, int group) {
        ContextMenu menu = trackMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                run();
                return true;
            }
        }
        return false;
    }

    /**
     * Hands onContextItemSelected an item of group for the track at position, for a group that
     * the track menu does not list: it never lists groups 11-19, nor the ringtone without a phone.
     */
    static void selectGroup(Audio476908 activity, int position, int group) {
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, ""));
        run();
    }
}
