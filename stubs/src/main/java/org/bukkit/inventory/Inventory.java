// Stand-in for Bukkit's Inventory, not Bukkit's code: a menu of slots, printed as the player sees it.
package org.bukkit.inventory;

import org.bukkit.ChatColor;

public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    /**
     * Accepts any size, unlike Bukkit.createInventory, which rejects sizes that are not multiples
     * of 9 up to 54.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder; this.title = title; items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }

    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : null; }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("== " + ChatColor.stripColor(title) + " (" + items.length + " slots) ==\n");
        for (int i = 0; i < items.length; i++) if (items[i] != null) b.append(String.format("%3d %s%n", i, items[i]));
        return b.toString();
    }
}
