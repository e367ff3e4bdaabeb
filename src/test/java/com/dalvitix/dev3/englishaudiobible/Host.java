package com.dalvitix.dev3.englishaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's services in Robolectric as a device would: AudioService and AudioCacheService
 * are created once and bound by the screens; drain() runs the services the app started.
 */
final class Host {
    /**
     * Replaced by every start(); tests read them directly to check state.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    /**
     * Creates AudioService and AudioCacheService; bindService answers the cache service's START
     * intent with AudioCacheService's binder and any other intent with AudioService's.
     */
    static void start() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the cache maps that AudioCacheService keeps in a static field are gone.
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        // Sets the static field to null, since a static field takes null as its instance.
        cacheMaps.set(null, null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Runs the started services until none is left, idling the main looper between them: the two
     * long-lived services get onStartCommand, any other (an IntentService) runs onHandleIntent in
     * an instance of its own.
     */
    static void drain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first runs pending main-thread tasks, so any service they start is queued before
        // the loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while one is being handled join the queue, and the loop runs until the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Each IntentService intent gets a new instance that is created, handled and then
                // destroyed.
                handle(Robolectric.buildService(service.asSubclass(IntentService.class), intent), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void handle(ServiceController<? extends IntentService> controller, Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService, so it is looked up there and made
        // accessible; the call still reaches the subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            onHandleIntent.invoke(controller.create().get(), intent);
        } catch (InvocationTargetException e) {
            // Unwrapping makes assertion failures and exceptions from the service surface as
            // themselves instead of InvocationTargetException.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
        // Reached only when onHandleIntent returns normally.
        controller.destroy();
    }
}
