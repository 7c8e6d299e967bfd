// Stand-in for Bukkit's Sound, not Bukkit's code: the sounds SmartBackups plays.
package org.bukkit;

public enum Sound { BLOCK_ANVIL_USE, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_NO, UI_BUTTON_CLICK }
