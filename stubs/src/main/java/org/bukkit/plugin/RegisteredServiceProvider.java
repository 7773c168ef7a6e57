// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    /**
     * The service class is ignored in this stub, while Paper keeps it.
     */
    public RegisteredServiceProvider(Class<T> service, T provider) {
        this.provider = provider;
    }

    public T getProvider() { return provider; }
}
