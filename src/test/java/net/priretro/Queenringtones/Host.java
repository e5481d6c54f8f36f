package net.priretro.Queenringtones;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the app under Robolectric, and no more: runs the services the app
 * starts or binds (one instance of each, an IntentService destroyed once it stopped itself after
 * its last intent), lets broadcasts arrive, and plays any clip.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() {
        // A new process: no local broadcast receivers, playlists, cache maps or player of an earlier run.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1592481874_d14fba35da_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1592481879_6cc846a2d6_PlaylistManager.setCurrentPlaylist(null);
        AudioService.player = null;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app binds AudioCacheService: it runs before the first bind.
        service(AudioCacheService.class);
    }

    /**
     * @return The running instance of the service, created if there is none.
     */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // Binding the service gives the binder of this instance.
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
        return type.cast(service);
    }

    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type);
        if (service != null)
            service.onDestroy();
    }

    /**
     * Starts the service with the intent, as startService does.
     */
    void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            lastStartIds.put(service, ++startId);
            ShadowService shadow = shadowOf(service);
            int stopSelfId = shadow.getStopSelfId();
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            service.onStartCommand(intent, 0, startId);
            // stopSelf() with no start id stops the service at once.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == stopSelfId))
                destroy(service.getClass());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs what is due: the main looper's messages, the started services, the IntentServices that
     * have stopped.
     */
    void pump() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : services.values().toArray(new Service[0])) {
                ShadowService shadow = shadowOf(service);
                if ((service instanceof IntentService) && shadow.isStoppedBySelf()
                        && (shadow.getStopSelfId() == lastStartIds.get(service)))
                    destroy(service.getClass());
            }
            intent = shadowOf(app).getNextStartedService();
            // Robolectric lists binds among the starts; the app binds AudioCacheService alone, and
            // starts it with an action only.
            boolean bind = (intent != null) && (intent.getAction() == null)
                    && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
            if ((intent != null) && !bind)
                start(intent);
        } while (intent != null);
    }

    /**
     * @return The local broadcasts with these actions, as they arrive.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Pumps until the condition holds, failing after ten seconds.
     */
    void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                pump();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    fail("Timed out waiting for " + what);
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
