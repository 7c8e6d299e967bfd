// Stand-in for Bukkit's ItemMeta, not Bukkit's code: an item's name, lore and flags.
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta {

    private String displayName = "";
    private List<String> lore = List.of();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public void setDisplayName(String name) { displayName = name; }

    /**
     * A null lore throws here; Bukkit clears the lore.
     */
    public void setLore(List<String> lore) { this.lore = List.copyOf(lore); }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    /** Name, then lore; attributes are not shown, so HIDE_ATTRIBUTES changes nothing here. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(ChatColor.stripColor(displayName));
        for (String line : lore) b.append(" | ").append(ChatColor.stripColor(line));
        return b.toString();
    }
}
