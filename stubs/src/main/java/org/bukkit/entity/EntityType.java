// Stand-in for Paper's org.bukkit.entity.EntityType: the kinds of entity the stand-in has, with their box sizes.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND(0.5, 1.975), ITEM(0.25, 0.25), PLAYER(0.6, 1.8);

    private final double width;
    private final double height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
}
