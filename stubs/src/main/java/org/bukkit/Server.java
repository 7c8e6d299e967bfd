// Stand-in for the Bukkit/Spigot server, not Bukkit's code: runs the plug-in of plugins/ in the
// server folder, with one player (Steve) and the console typing on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File root;
    final List<World> worlds = new CopyOnWriteArrayList<>();
    final List<Player> online = new CopyOnWriteArrayList<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final Spigot spigot = new Spigot();
    final Map<String, Command> commands = new TreeMap<>();
    private final Player player = new Player("Steve");
    private final CommandSender console = m -> System.out.println(ChatColor.stripColor(m));
    PluginManager pluginManager;
    private JavaPlugin plugin;

    public Server(File root) { this.root = root; Bukkit.server = this; }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server s = new Server(new File("").getAbsoluteFile());
        s.start();
        Thread in = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = r.readLine()) != null; ) s.run(line);
            } catch (Exception e) { e.printStackTrace(); }
            s.run("stop");
        });
        in.setDaemon(true);
        in.start();
        s.scheduler.awaitShutdown();
    }

    public File getWorldContainer() { return root; }

    public void start() { scheduler.call(this::enable); }

    /** A console line, run on the main thread. */
    public void run(String line) { scheduler.call(() -> console(line.trim())); }

    @SuppressWarnings("unchecked")
    private void enable() throws Exception {
        worlds.clear();
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.add(new World(new File(root, name)));
        // All jars in plugins share one class loader, and the first plugin.yml found defines the
        // only plug-in, unlike Bukkit, which loads each jar as its own plug-in.
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        ClassLoader loader = jars == null || jars.length == 0 ? Server.class.getClassLoader()
                : new URLClassLoader(Arrays.stream(jars).map(this::url).toArray(URL[]::new), Server.class.getClassLoader());
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { desc = new Yaml().load(in); }
        commands.clear();
        ((Map<String, Object>) desc.get("commands")).keySet().forEach(n -> commands.put(n, new Command(n)));
        pluginManager = new PluginManager();
        plugin = (JavaPlugin) loader.loadClass((String) desc.get("main")).getConstructor().newInstance();
        plugin.init(this, (String) desc.get("name"));
        System.out.println("Enabling " + desc.get("name") + " v" + desc.get("version"));
        plugin.onEnable();
        online.add(player);
        System.out.println("Steve joined the game");
    }

    private URL url(File f) {
        try { return f.toURI().toURL(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void console(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "" -> {}
            case "stop" -> shutdown();
            case "op", "deop" -> { player.setOp(w[0].equals("op")); System.out.println("Steve: " + w[0]); }
            case "click" -> click(Integer.parseInt(w[1]));
            default -> {
                if (!line.startsWith("/")) dispatch(console, line);
                else if (online.contains(player)) dispatch(player, line.substring(1));
                else System.out.println("Steve is not online.");
            }
        }
    }

    private void click(int slot) throws Exception {
        Inventory inv = player.getOpenInventory();
        if (inv == null) { System.out.println("Steve has no menu open."); return; }
        ItemStack item = inv.getItem(slot);
        InventoryClickEvent e = new InventoryClickEvent(player, inv, slot);
        pluginManager.callEvent(e);
        if (e.isCancelled() || item == null) return;
        // An uncancelled click simply removes the item from the slot, whereas Bukkit moves it to
        // the player's cursor.
        inv.setItem(slot, null);
        System.out.println("Steve took " + item);
    }

    boolean dispatch(CommandSender sender, String line) {
        String[] w = line.trim().split("\\s+");
        Command c = commands.get(w[0].toLowerCase());
        // Unknown commands get this text instead of Bukkit's message, and a false result from
        // onCommand prints no usage line here, unlike Bukkit.
        if (c == null) { sender.sendMessage("Unknown command. Known: " + commands.keySet()); return false; }
        return plugin.onCommand(sender, c, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /**
     * Stops the threads without any plug-in disable call, unlike Bukkit, which disables each
     * plug-in on shutdown.
     */
    public void shutdown() {
        System.out.println("Stopping the server");
        scheduler.cancelTasks();
        scheduler.shutdown();
    }

    public class Spigot {
        /** Stops the plug-in's tasks and starts the server again in this process. */
        public void restart() {
            System.out.println("Restarting the server");
            player.closeInventory();
            online.clear();
            scheduler.cancelTasks();
            try { enable(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
