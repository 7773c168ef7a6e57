// Stand-in for Paper's org.bukkit.Sound: only the sounds EcoTrophies uses.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_PLACE, ENTITY_ITEM_PICKUP, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO
}
