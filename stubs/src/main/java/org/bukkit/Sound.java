// Stand-in for the Bukkit server API: the sounds the shipped config and menu files name.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO
}
