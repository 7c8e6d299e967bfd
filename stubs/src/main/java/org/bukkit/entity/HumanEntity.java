// Stand-in for Bukkit's HumanEntity, not Bukkit's code: who clicks in a menu.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity {

    void openInventory(Inventory inventory);

    void closeInventory();
}
