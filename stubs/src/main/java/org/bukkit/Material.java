// Stand-in for Bukkit's Material, not Bukkit's code: the item types SmartBackups shows.
package org.bukkit;

/**
 * Only these types; Bukkit's enum lists every item and block.
 */
public enum Material {
    AIR, ARROW, BARRIER, CHEST, LIME_WOOL, NETHER_STAR, PAPER, RED_WOOL, REDSTONE, TNT_MINECART, WRITABLE_BOOK;

    public boolean isAir() { return this == AIR; }
}
