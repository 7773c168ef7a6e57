/*
 * Reaches a currency plugin's API without compile-time types. It loads the first API class that
 * exists, gets its instance from the plugin's getAPI, and then probes lists of method names with
 * several argument shapes until one fits. deposit and getBalance first try methods on the API
 * itself that take a player, a currency id and, for deposits, an amount. If none fits, they fetch
 * a currency object and call methods on it with player-only arguments. Failures are logged and
 * turned into false, zero or an empty list rather than thrown.
 */
package me.brireza.ecotrophies.economy;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Reflective currency adapter that probes several API class and method names. */
abstract class ReflectiveCurrencyProvider implements EconomyProvider {
    /**
     * Each name array is tried in its listed order, so an earlier name wins when a class offers
     * several.
     */
    private static final String[] CURRENCY_GETTERS =
        {"getCurrency", "currency"};
    private static final String[] REGISTRY_GETTERS =
        {"getCurrencies", "getCurrencyManager"};
    private static final String[] DEPOSIT_METHODS =
        {"addBalance", "deposit", "give", "add"};
    private static final String[] BALANCE_METHODS =
        {"getBalance", "balance"};

    private final Class<?> apiClass;
    /**
     * Null when the plugin is absent, getAPI fails, or getAPI returns an object of another type.
     * In that case only static methods of apiClass are used.
     */
    private final Object apiInstance;
    private final Logger logger;
    private final String providerName;

    protected ReflectiveCurrencyProvider(String providerName, Logger logger, String... apiCandidates)
            throws ClassNotFoundException {
        this.providerName = providerName;
        this.logger = logger;
        Class<?> found = null;
        // Candidates are tried in order, and the first class that loads wins.
        for (String candidate : apiCandidates) {
            try {
                found = Class.forName(candidate);
                break;
            } catch (ClassNotFoundException ignored) {}
        }
        if (found == null) throw new ClassNotFoundException(providerName + " API was not found");
        this.apiClass = found;
        this.apiInstance = resolveApiInstance(providerName, found);
        // Calls getCurrencies during construction. An empty list only logs a warning and does not
        // stop construction.
        if (getCurrencies().isEmpty())
            logger.warning(providerName + " loaded, but its currency registry is currently empty.");
    }

    @Override public boolean deposit(UUID player, String currencyId, double amount) {
        // NaN, infinite, zero and negative amounts are refused before any reflection.
        if (!Double.isFinite(amount) || amount <= 0.0D) return false;
        try {
            // Any non-boolean result of the invoked method counts as success.
            Invocation direct = invokeApi(DEPOSIT_METHODS, directArguments(player, currencyId, amount));
            // A matching API-level method decides the result even when it returns false. The
            // currency-object route is tried only when no such method fits the arguments.
            if (direct.invoked()) return !(direct.value() instanceof Boolean success) || success;

            Object currency = currency(currencyId).orElse(null);
            if (currency == null) return false;
            Invocation result = invokeCompatible(currency, DEPOSIT_METHODS, playerArguments(player, amount));
            if (!result.invoked()) return false;
            return !(result.value() instanceof Boolean success) || success;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.warning(providerName + " deposit failed for currency '" + currencyId + "': " + rootMessage(exception));
            return false;
        }
    }

    @Override public double getBalance(UUID player, String currencyId) {
        try {
            Invocation direct = invokeApi(BALANCE_METHODS, directArguments(player, currencyId, null));
            // A fitting method whose result is not a Number, including a void method, yields 0.
            if (direct.invoked()) return direct.value() instanceof Number number ? number.doubleValue() : 0.0D;

            Object currency = currency(currencyId).orElse(null);
            if (currency == null) return 0.0D;
            Invocation result = invokeCompatible(currency, BALANCE_METHODS, playerArguments(player, null));
            return result.value() instanceof Number number ? number.doubleValue() : 0.0D;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.warning(providerName + " balance lookup failed: " + rootMessage(exception));
            return 0.0D;
        }
    }

    /**
     * Each registry getter's result is read as ids directly. If that gives none, a no-argument
     * getCurrencies, getValues or values on the registry is tried, and the first non-empty list
     * wins.
     */
    @Override public List<String> getCurrencies() {
        try {
            for (String getter : REGISTRY_GETTERS) {
                Optional<Method> method = findApi(getter, 0);
                if (method.isEmpty()) continue;
                Object registry = method.get().invoke(apiInstance);
                List<String> ids = currencyIds(registry);
                if (!ids.isEmpty()) return ids;

                Invocation nested = invokeCompatible(registry, new String[] {"getCurrencies", "getValues", "values"}, Collections.singletonList(new Object[0]));
                ids = currencyIds(nested.value());
                if (!ids.isEmpty()) return ids;
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.warning("Could not enumerate " + providerName + " currencies: " + rootMessage(exception));
        }
        return List.of();
    }

    /**
     * A one-argument currency getter on the API is used first, and its result is returned even if
     * null. Otherwise a registry is fetched and looked up by key if it is a Map, or through its
     * own currency getter.
     */
    private Optional<Object> currency(String id) throws ReflectiveOperationException {
        for (String getter : CURRENCY_GETTERS) {
            Optional<Method> direct = findApi(getter, 1);
            if (direct.isPresent()) return Optional.ofNullable(direct.get().invoke(apiInstance, id));
        }
        for (String getter : REGISTRY_GETTERS) {
            Optional<Method> registryGetter = findApi(getter, 0);
            if (registryGetter.isEmpty()) continue;
            Object registry = registryGetter.get().invoke(apiInstance);
            if (registry instanceof Map<?, ?> map) return Optional.ofNullable(map.get(id));
            Invocation result = invokeCompatible(registry, CURRENCY_GETTERS, Collections.singletonList(new Object[] {id}));
            if (result.invoked()) return Optional.ofNullable(result.value());
        }
        return Optional.empty();
    }

    /**
     * Variants are tried in order: UUID, then OfflinePlayer, then the player's name. A null amount
     * builds the balance shapes, which have no amount.
     */
    private List<Object[]> playerArguments(UUID player, Double amount) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(player);
        List<Object[]> arguments = new ArrayList<>();
        if (amount == null) {
            arguments.add(new Object[] {player});
            arguments.add(new Object[] {offline});
            arguments.add(new Object[] {offline.getName()});
        } else {
            arguments.add(new Object[] {player, amount});
            arguments.add(new Object[] {offline, amount});
            arguments.add(new Object[] {offline.getName(), amount});
        }
        return arguments;
    }

    private List<Object[]> directArguments(UUID player, String currency, Double amount) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(player);
        // The online Player is offered first, and only when Bukkit.getPlayer finds the player
        // online.
        Player online = Bukkit.getPlayer(player);
        List<Object[]> arguments = new ArrayList<>();
        if (amount == null) {
            if (online != null) arguments.add(new Object[] {online, currency});
            arguments.add(new Object[] {player, currency});
            arguments.add(new Object[] {offline, currency});
        } else {
            if (online != null) arguments.add(new Object[] {online, currency, amount});
            arguments.add(new Object[] {player, currency, amount});
            arguments.add(new Object[] {offline, currency, amount});
        }
        return arguments;
    }

    private Invocation invokeApi(String[] names, List<Object[]> argumentVariants) throws ReflectiveOperationException {
        // The loops run by name, then argument variant, then method. So for a deposit of 5.0,
        // every shape of addBalance is tried before deposit. The first compatible method is
        // invoked, and any exception from it propagates.
        for (String name : names) for (Object[] arguments : argumentVariants) for (Method method : apiClass.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            if (apiInstance == null && !Modifier.isStatic(method.getModifiers())) continue;
            if (compatible(method.getParameterTypes(), arguments)) return new Invocation(true, method.invoke(apiInstance, arguments));
        }
        return Invocation.NONE;
    }

    private Invocation invokeCompatible(Object target, String[] names, List<Object[]> argumentVariants)
            throws ReflectiveOperationException {
        if (target == null) return Invocation.NONE;
        for (String name : names) for (Object[] arguments : argumentVariants) for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            if (!compatible(method.getParameterTypes(), arguments)) continue;
            // An Exception thrown by the target becomes the cause of a new
            // ReflectiveOperationException. Any other cause leaves the InvocationTargetException
            // to be rethrown as is.
            try { return new Invocation(true, method.invoke(target, arguments)); }
            catch (InvocationTargetException exception) {
                Throwable cause = exception.getCause();
                if (cause instanceof Exception child) throw new ReflectiveOperationException(child);
                throw exception;
            }
        }
        return Invocation.NONE;
    }

    /**
     * A null argument fits any reference parameter but no primitive one. A non-null argument must
     * be an instance of the wrapped parameter type; for example, a Double 5.0 fits a double
     * parameter.
     */
    private boolean compatible(Class<?>[] parameters, Object[] arguments) {
        for (int index = 0; index < parameters.length; index++) {
            Object argument = arguments[index];
            if (argument == null) {
                if (parameters[index].isPrimitive()) return false;
                continue;
            }
            Class<?> expected = wrap(parameters[index]);
            if (!expected.isAssignableFrom(argument.getClass())) return false;
        }
        return true;
    }

    /**
     * Only these four primitives are mapped to wrapper classes; any other type is returned
     * unchanged.
     */
    private Class<?> wrap(Class<?> type) {
        if (type == double.class) return Double.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }

    /**
     * Returns the first public method with that name and parameter count, limited to static
     * methods when there is no API instance.
     */
    private Optional<Method> findApi(String name, int arguments) {
        for (Method method : apiClass.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments) continue;
            if (apiInstance != null || Modifier.isStatic(method.getModifiers())) return Optional.of(method);
        }
        return Optional.empty();
    }

    private Object resolveApiInstance(String pluginName, Class<?> expected) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null) return null;
        try {
            Object instance = plugin.getClass().getMethod("getAPI").invoke(plugin);
            return expected.isInstance(instance) ? instance : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * A Map yields its keys as strings. A Collection or array yields each non-null element's
     * getId, id or getName result, falling back to toString. Anything else yields no ids.
     */
    private List<String> currencyIds(Object registry) throws ReflectiveOperationException {
        if (registry == null) return List.of();
        if (registry instanceof Map<?, ?> map) return map.keySet().stream().map(String::valueOf).toList();
        Collection<?> values;
        if (registry instanceof Collection<?> collection) values = collection;
        else if (registry.getClass().isArray()) {
            List<Object> array = new ArrayList<>();
            for (int index = 0; index < Array.getLength(registry); index++) array.add(Array.get(registry, index));
            values = array;
        } else return List.of();
        List<String> ids = new ArrayList<>();
        for (Object value : values) {
            if (value == null) continue;
            Invocation id = invokeCompatible(value, new String[] {"getId", "id", "getName"}, Collections.singletonList(new Object[0]));
            ids.add(id.value() == null ? value.toString() : id.value().toString());
        }
        return List.copyOf(ids);
    }

    /**
     * Follows the cause chain to its end and uses that throwable's message, or its class name when
     * the message is null.
     */
    private String rootMessage(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor.getCause() != null) cursor = cursor.getCause();
        return cursor.getMessage() == null ? cursor.getClass().getSimpleName() : cursor.getMessage();
    }

    /**
     * NONE marks that no method matched, which is distinct from a match that returned null.
     */
    private record Invocation(boolean invoked, Object value) { private static final Invocation NONE = new Invocation(false, null); }
}
