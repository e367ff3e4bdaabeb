// Stand-in for the Support Library's LocalBroadcastManager: broadcasts stay in this process and
// reach the matching registered receivers on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // The library keeps its first instance for good, but this one makes a new instance, with
        // no receivers, whenever the application context differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        List<IntentFilter> filters = receivers.get(receiver);
        if (filters == null) {
            filters = new ArrayList<>();
            receivers.put(receiver, filters);
        }
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean sent = false;
        for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
            for (IntentFilter filter : entry.getValue()) {
                if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    final BroadcastReceiver receiver = entry.getKey();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (LocalBroadcastManager.this) {
                                if (!receivers.containsKey(receiver)) {
                                    return;
                                }
                            }
                            receiver.onReceive(context, intent);
                        }
                    });
                    sent = true;
                    break;
                }
            }
        }
        return sent;
    }
}
