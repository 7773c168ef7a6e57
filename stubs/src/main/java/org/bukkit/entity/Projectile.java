// Stand-in for Paper's org.bukkit.entity.Projectile: only there for the plug-in's instanceof check.
package org.bukkit.entity;

public interface Projectile {
    Object getShooter();
}
