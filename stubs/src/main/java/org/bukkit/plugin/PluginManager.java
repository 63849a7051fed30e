package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of Bukkit's PluginManager: listeners, permission defaults and disabling. */
public final class PluginManager {
    private final List<Listener> listeners = new ArrayList<>();
    private Map<?, ?> permissions = Map.of();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Hands the event to every registered @EventHandler method that takes its type. */
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /** Runs onDisable and drops the listeners, as the server does for the one plug-in it holds. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        listeners.clear();
    }

    /** Takes plugin.yml's permissions section. */
    public void addPermissions(Map<?, ?> permissions) {
        this.permissions = permissions;
    }

    /** True for `default: true`; an undeclared permission is for ops only. */
    public boolean isGrantedByDefault(String permission) {
        return permissions.get(permission) instanceof Map<?, ?> declared && "true".equals(String.valueOf(declared.get("default")));
    }
}
