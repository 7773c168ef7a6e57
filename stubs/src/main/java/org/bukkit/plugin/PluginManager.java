// Stand-in for Paper's org.bukkit.plugin.PluginManager: the one loaded plug-in, its listeners and permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    /** Installed as far as the plug-in can tell, without objects of their own. */
    private static final Set<String> PRETEND_ENABLED = Set.of("PlaceholderAPI", "Vault");

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here, whereas Bukkit also registers non-public handler
        // methods declared in the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(owner, listener, method, info));
            }
        }
    }

    /** Calls matching handlers from LOWEST to MONITOR; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        for (Handler handler : handlers.stream().filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.info.priority())).toList()) {
            if (handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getName(), exception.getCause() != null ? exception.getCause() : exception);
            }
        }
    }

    public boolean isPluginEnabled(String name) {
        return PRETEND_ENABLED.contains(name) || getPlugin(name) != null && plugin.isEnabled();
    }

    public Plugin getPlugin(String name) {
        return plugin != null && plugin.getName().equalsIgnoreCase(name) ? plugin : null;
    }

    public void enablePlugin(JavaPlugin loaded) {
        plugin = loaded;
        loaded.getLogger().info("Enabling " + loaded.getName() + " v" + loaded.getPluginMeta().getVersion());
        try {
            loaded.setEnabled(true);
        } catch (Throwable throwable) {
            loaded.getLogger().log(Level.SEVERE, "Error occurred while enabling " + loaded.getName(), throwable);
            disablePlugin(loaded);
        }
    }

    public void disablePlugin(Plugin target) {
        if (!(target instanceof JavaPlugin loaded) || !loaded.isEnabled()) return;
        loaded.getLogger().info("Disabling " + loaded.getName() + " v" + loaded.getPluginMeta().getVersion());
        try {
            loaded.setEnabled(false);
        } catch (Throwable throwable) {
            loaded.getLogger().log(Level.SEVERE, "Error occurred while disabling " + loaded.getName(), throwable);
        }
        Bukkit.getScheduler().cancelTasks(loaded);
        // Bukkit also fires PluginDisableEvent and unregisters the plug-in's services, which is
        // not done here.
        handlers.removeIf(handler -> handler.plugin == loaded);
    }

    /** plugin.yml's permission default (true, false, op, not op; op when not listed) for a player. */
    public boolean hasDefaultPermission(String permission, boolean op) {
        Object declared = plugin.getPluginMeta().getPermissions().get(permission);
        Object rule = declared instanceof Map<?, ?> map ? map.get("default") : null;
        return switch (String.valueOf(rule)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }
}
