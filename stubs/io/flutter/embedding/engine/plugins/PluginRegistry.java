// Stand-in for the Flutter embedding (the host, not served): the engine's plugins, and the activity
// they are attached to.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityBinding activityBinding;

    public PluginRegistry(FlutterEngine engine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                engine.getApplicationContext(), engine, engine.getDartExecutor());
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    public void remove(Class<? extends FlutterPlugin> pluginClass) {
        FlutterPlugin plugin = plugins.remove(pluginClass);
        if (plugin == null) {
            return;
        }
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(pluginBinding);
    }

    public void removeAll() {
        for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())
                .toArray(new Class[0])) {
            remove(pluginClass);
        }
    }

    /**
     * This registry has no configuration-change path, so onDetachedFromActivityForConfigChanges
     * and onReattachedToActivityForConfigChanges are never called, unlike Flutter, which uses them
     * when an activity is recreated.
     */
    public void attachToActivity(Activity activity) {
        detachFromActivity();
        activityBinding = new ActivityBinding(activity);
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    /** Hands an activity's permission result to the listeners; true when one took it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityBinding == null) {
            return false;
        }
        boolean handled = false;
        for (RequestPermissionsResultListener listener : new ArrayList<>(activityBinding.listeners)) {
            handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }

    /**
     * Only the activity and the permission-result listeners are kept here; Flutter's activity
     * binding also takes activity-result, new-intent and user-leave-hint listeners and exposes a
     * lifecycle.
     */
    private static final class ActivityBinding implements ActivityPluginBinding {
        private final Activity activity;
        private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

        ActivityBinding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            listeners.remove(listener);
        }
    }
}
