/*
 * Shows a floating text label above each trophy's armor stand. It prefers the FancyHolograms
 * plugin, reached only through reflection, and falls back to the stand's own custom name. The
 * constructor resolves the plugin's hologram manager and its methods once. createOrUpdate then
 * either updates the hologram found under a per-trophy id or builds and registers a new one, and
 * remove deletes it by that same id. Any reflective failure clears fancyAvailable for the rest of
 * this object's life, so later calls go straight to the name fallback, and only the first such
 * failure is logged.
 */
package me.brireza.ecotrophies.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.model.Trophy;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.plugin.java.JavaPlugin;

public final class HologramService {

    private final JavaPlugin plugin;
    private final ConfigService config;
    /**
     * Set by hookFancy at construction and afterwards only ever cleared, by disableFancy; no path
     * turns it back on.
     */
    private boolean fancyAvailable;
    /**
     * Keeps repeated failures down to a single warning in the log.
     */
    private boolean fancyFailureLogged;
    /**
     * Reflective handles filled only when hookFancy succeeds and null otherwise, which is why
     * every use sits behind a fancyAvailable check.
     */
    private Object manager;
    private Constructor<?> textDataConstructor;
    private Method create;
    private Method add;
    private Method remove;
    private Method get;

    public HologramService(JavaPlugin plugin, ConfigService config) {
        this.plugin = plugin;
        this.config = config;
        // The hook is attempted only here, so the holograms setting and the plugin's presence at
        // construction decide whether FancyHolograms is ever used.
        this.fancyAvailable = hookFancy();
    }

    public void createOrUpdate(Trophy trophy, ArmorStand stand) {
        if (!config.settings().holograms()) {
            stand.customName(null);
            stand.setCustomNameVisible(false);
            return;
        }
        // updateFancy clears fancyAvailable when it fails, and the else-if then gives the stand
        // its fallback name in this same call; with fallbackName off, a failed update leaves the
        // stand's name unchanged.
        if (fancyAvailable && updateFancy(trophy, stand.getLocation())) {
            stand.customName(null);
            stand.setCustomNameVisible(false);
        } else if (config.settings().fallbackName()) {
            stand.customName(fallbackText(trophy));
            stand.setCustomNameVisible(true);
        }
    }

    public void remove(Trophy trophy) {
        // The armor stand's fallback name is not touched here, only the FancyHolograms entry.
        if (!fancyAvailable) {
            return;
        }
        try {
            // Uses hologramId, so the id matches the one updateFancy created.
            remove.invoke(manager, hologramId(trophy));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableFancy("FancyHolograms removal failed", exception);
        }
    }

    private boolean hookFancy() {
        if (!config.settings().holograms()
                || Bukkit.getPluginManager().getPlugin("FancyHolograms") == null) {
            return false;
        }
        try {
            // Classes are looked up by name, so there is no compile-time dependency on
            // FancyHolograms; a missing class or method surfaces as a
            // ReflectiveOperationException.
            Class<?> pluginApi = Class.forName("de.oliver.fancyholograms.api.FancyHologramsPlugin");
            Object api = pluginApi.getMethod("get").invoke(null);
            manager = pluginApi.getMethod("getHologramManager").invoke(api);
            Class<?> dataType = Class.forName("de.oliver.fancyholograms.api.data.TextHologramData");
            textDataConstructor = dataType.getConstructor(String.class, Location.class);
            // create and addHologram are matched by name and one-parameter count rather than exact
            // types, while removeHologram and getHologram must take exactly a String.
            create = find(manager.getClass(), "create", 1);
            add = find(manager.getClass(), "addHologram", 1);
            remove = manager.getClass().getMethod("removeHologram", String.class);
            get = manager.getClass().getMethod("getHologram", String.class);
            plugin.getLogger().info("FancyHolograms integration enabled.");
            return true;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("FancyHolograms was found but its API is incompatible; using entity names: "
                    + exception.getMessage());
            return false;
        }
    }

    private boolean updateFancy(Trophy trophy, Location armorStandLocation) {
        try {
            String id = hologramId(trophy);
            Object lookup = get.invoke(manager, id);
            // The lookup result is treated as an Optional; any other return, including null, falls
            // through to creating a new hologram.
            if (lookup instanceof Optional<?> optional && optional.isPresent()) {
                Object hologram = optional.get();
                Object data = hologram.getClass().getMethod("getData").invoke(hologram);
                setText(data, fancyText(trophy));
                invokeNoArgsIfPresent(hologram, "queueUpdate");
                return true;
            }

            // Placed 1.2 blocks above the stand; the location is cloned because Location.add
            // mutates the object it is called on.
            Object data = textDataConstructor.newInstance(id,
                    armorStandLocation.clone().add(0.0D, 1.2D, 0.0D));
            setText(data, fancyText(trophy));
            Object hologram = create.invoke(manager, data);
            // Called only if the hologram type has a one-argument setPersistent; otherwise skipped
            // without error.
            invokeIfPresent(hologram, "setPersistent", false);
            add.invoke(manager, hologram);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableFancy("FancyHolograms update failed; using fallback", exception);
            return false;
        }
    }

    private void disableFancy(String message, Exception exception) {
        fancyAvailable = false;
        if (!fancyFailureLogged) {
            fancyFailureLogged = true;
            plugin.getLogger().warning(message + ": " + exception.getMessage());
        }
    }

    /**
     * Uses the first public one-argument setText whose parameter takes a List (lines passed as-is)
     * or a String (lines joined, e.g. ["a","b"] becomes "a\nb"). If neither exists it throws, and
     * updateFancy's catch then disables the integration.
     */
    private void setText(Object data, List<String> lines) throws ReflectiveOperationException {
        for (Method method : data.getClass().getMethods()) {
            if (!method.getName().equals("setText") || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameter = method.getParameterTypes()[0];
            if (List.class.isAssignableFrom(parameter)) {
                method.invoke(data, lines);
                return;
            }
            if (parameter == String.class) {
                method.invoke(data, String.join("\n", lines));
                return;
            }
        }
        throw new NoSuchMethodException("TextHologramData#setText");
    }

    private void invokeIfPresent(Object target, String name, Object argument)
            throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                method.invoke(target, argument);
                return;
            }
        }
    }

    private void invokeNoArgsIfPresent(Object target, String name)
            throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                method.invoke(target);
                return;
            }
        }
    }

    /**
     * Returns the first name and arity match; if several overloads share that arity, which one
     * wins depends on getMethods order, which is unspecified.
     */
    private Method find(Class<?> type, String name, int argumentCount)
            throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    private List<String> fancyText(Trophy trophy) {
        // Always a single-element list holding the whole configured text.
        return List.of(hologramText(trophy));
    }

    private Component fallbackText(Trophy trophy) {
        return config.component(hologramText(trophy));
    }

    private String hologramText(Trophy trophy) {
        return config.settings().hologramText()
                .replace("{currency}", escape(currencyDisplay(trophy)));
    }

    private String hologramId(Trophy trophy) {
        // Strips the dashes from the trophy UUID, e.g. 123e4567-e89b-... becomes
        // ecotrophy_123e4567e89b..., giving one stable id per trophy.
        return "ecotrophy_" + trophy.id().toString().replace("-", "");
    }

    private String escape(String value) {
        // Prefixes each '<' with a backslash so the inserted value is read as literal text when
        // the result is later parsed into a component.
        return value.replace("<", "\\<");
    }

    private String currencyDisplay(Trophy trophy) {
        // Prefers the display name from the configured trophy type; if that type is no longer
        // configured, the trophy's raw currency string is used.
        return config.trophyType(trophy.type())
                .map(type -> type.currencyDisplay())
                .orElse(trophy.currency());
    }

}
