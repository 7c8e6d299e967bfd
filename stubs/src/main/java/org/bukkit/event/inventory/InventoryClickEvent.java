// Stand-in for Bukkit's InventoryClickEvent, not Bukkit's code: a click on a slot of an open menu.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {

    private final HumanEntity who;
    private final Inventory inventory;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot) {
        this.who = who; this.inventory = inventory; this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return who; }

    public Inventory getInventory() { return inventory; }

    /**
     * Slots here belong to the menu alone, whereas Bukkit's raw slots past the menu reach the
     * player's own inventory.
     */
    public int getRawSlot() { return rawSlot; }

    public ItemStack getCurrentItem() { return inventory.getItem(rawSlot); }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
