// Stand-in for Paper's org.bukkit.event.Event: the base of all events.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
}
