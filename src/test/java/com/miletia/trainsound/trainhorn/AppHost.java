/*
 * A test fixture whose constructor builds a fake device state: it clears static singletons, mounts
 * external storage, pre-binds AudioService and AudioCacheService, and installs the WAV duration
 * decoder. After acting, tests call settle(). It alternates idling the main looper with delivering
 * started-service intents until none remain. deliver routes each intent to the shared running
 * instance from service() or to a fresh IntentService. Create one AppHost per test, since the
 * constructor resets state shared across the process.
 */
package com.miletia.trainsound.trainhorn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in, under Robolectric, for what the device does around the app: the service manager
 * (each bound service is created once and its binder handed to bindService; intents given to
 * startService are delivered to the running service, and a new IntentService handles each one on
 * the calling thread) and the audio decoder (MediaPlayer learns a WAV track's duration from its
 * header).
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by bind and deliver, so the bound service and the one
     * receiving started intents are the same object.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Robolectric lists each bindService intent among the started ones; the app starts none of
     * these, so they are not delivered.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Increased for every delivered command, so each onStartCommand call gets a new start id.
     */
    private int startId;

    AppHost() {
        // A device starts with a new process: no static state from an earlier test stays.
        reset(LocalBroadcastManager.class, "mInstance");
        reset(AudioCacheService.class, "caches");
        Audio443124_PlaylistManager.setCurrentPlaylist(null);
        // Robolectric starts with external storage removed; a device has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The action must match what the app passes to bindService, since the shadow pairs intents
        // by filter equality. AudioCacheService is bound with no action.
        bindIntents.add(bind(AudioService.class, "com.miletia.trainsound.trainhorn.audio.action.START"));
        bindIntents.add(bind(AudioCacheService.class, null));
        DataSource.setFileDescriptorTransform(AppHost::decodeWav);
    }

    private static void reset(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            // The target is null because the field is static; setAccessible lets a private field
            // be written.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of a (non-intent) service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            // Only create() is called, so onCreate runs once and the instance lives for the rest
            // of the test without being destroyed.
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Keeps each local broadcast that matches the filter, in the order sent.
     */
    void record(IntentFilter filter, final List<Intent> into) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

        private Intent.FilterComparison bind(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action).setClass(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        return new Intent.FilterComparison(intent);
    }

    /**
     * Runs the main looper and delivers every started service's intent until nothing is left.
     */
    void settle() {
        // The round cap turns services that keep restarting each other into a failure instead of a
        // hang: 1000 deliveries without running dry throws.
        for (int round = 0; round < 1000; round++) {
            // Idling first lets posted main-thread work run, and that work may start more
            // services, before the next started intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // FilterComparison compares action, data, type, component and categories but not
            // extras, so any started intent equal to a bind intent is skipped.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
        throw new IllegalStateException("Services keep starting each other");
    }

    void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            // Needs an explicit component; an implicit intent has a null component and fails here
            // with an exception.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // Each IntentService intent gets a new instance that is created, run synchronously and
            // destroyed, so no state survives between intents.
            Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        } else {
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Reads the canonical 44-byte WAV header at the offset and tells MediaPlayer the duration of
     * what follows; the returned name is the data source's key.
     */
    private static String decodeWav(FileDescriptor fd, long offset) {
        // The key differs per descriptor and offset, so the same file read at another offset gets
        // its own media info.
        String key = fd + "@" + offset;
        try {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            new FileInputStream(fd).getChannel().read(header, offset);
            // Only a header whose two magic numbers match registers media info; any other file
            // just gets its key back.
            if (header.getInt(0) == 0x46464952 /* RIFF */ && header.getInt(8) == 0x45564157 /* WAVE */) {
                // Byte rate and data size come from the canonical header offsets. For example,
                // 88200 data bytes at 44100 bytes per second gives 88200 * 1000 / 44100 = 2000 ms.
                // The long multiply keeps sizes above about 2.1 million bytes from overflowing
                // int.
                int byteRate = header.getInt(28);
                int dataSize = header.getInt(40);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                        new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000L / byteRate), 0));
            }
        } catch (IOException e) {
            // Not readable: the player then has no media info for it, as for an unknown format.
        }
        return key;
    }
}
