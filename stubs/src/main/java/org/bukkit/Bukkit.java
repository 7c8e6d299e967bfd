// Stand-in for Bukkit's static entry point, not Bukkit's code: hands each call to the running Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {}

    public static PluginManager getPluginManager() { return server.pluginManager; }

    public static BukkitScheduler getScheduler() { return server.scheduler; }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatch(sender, commandLine); }

    public static Server.Spigot spigot() { return server.spigot; }

    public static void shutdown() { server.shutdown(); }

    /**
     * Returns the server's own mutable list, unlike Bukkit, whose online-player collection cannot
     * be modified; kickPlayer relies on removing from it.
     */
    public static Collection<? extends Player> getOnlinePlayers() { return server.online; }

    public static List<World> getWorlds() { return server.worlds; }

    public static boolean unloadWorld(World world, boolean save) {
        if (save) world.save();
        return server.worlds.remove(world);
    }
}
