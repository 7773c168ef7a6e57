// Stand-in for Paper's org.bukkit.event.HandlerList: events return one; the stand-in's PluginManager does the dispatch.
package org.bukkit.event;

public final class HandlerList {
    public HandlerList() {
    }
}
