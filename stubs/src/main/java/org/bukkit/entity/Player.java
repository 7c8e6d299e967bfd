// Stand-in for Bukkit's Player, not Bukkit's code: prints what the player sees and hears.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements HumanEntity, CommandSender {

    private final String name;
    private final UUID id;
    /**
     * Steve starts as an op here, whereas a Bukkit player is op only when the server's op list
     * names them.
     */
    private volatile boolean op = true;
    private volatile Inventory open;

    public Player(String name) { this.name = name; id = UUID.nameUUIDFromBytes(name.getBytes()); }

    @Override
    public void sendMessage(String message) { System.out.println("[" + name + "] " + ChatColor.stripColor(message)); }

    /** Permissions the plug-in checks are undeclared, so only an op has them, as in Bukkit. */
    public boolean hasPermission(String permission) { return op; }

    public void setOp(boolean value) { op = value; }

    public UUID getUniqueId() { return id; }

    public Location getLocation() { return new Location(Bukkit.getWorlds().stream().findFirst().orElse(null)); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[" + name + "] (sound " + sound + ")");
    }

    /**
     * Replaces any open menu without closing it, unlike Bukkit, which closes the old view first.
     */
    @Override
    public void openInventory(Inventory inventory) { open = inventory; System.out.print(inventory); }

    @Override
    public void closeInventory() {
        if (open == null) return;
        open = null;
        System.out.println("[" + name + "] menu closed");
    }

    public Inventory getOpenInventory() { return open; }

    public void kickPlayer(String reason) {
        closeInventory();
        Bukkit.getOnlinePlayers().remove(this);
        System.out.println(name + " was kicked: " + ChatColor.stripColor(reason));
    }
}
