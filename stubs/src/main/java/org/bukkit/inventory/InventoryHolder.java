// Stand-in for Bukkit's InventoryHolder, not Bukkit's code: what a menu belongs to.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
