// Stand-in for Bukkit's JavaPlugin, not Bukkit's code: the plug-in's server, logger and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server once it has made the plug-in: its data folder is plugins/<name>/. */
    public final void init(Server server, String name) {
        this.server = server;
        File dataFolder = new File(server.getWorldContainer(), "plugins/" + name);
        dataFolder.mkdirs();
        configFile = new File(dataFolder, "config.yml");
        logger = Logger.getLogger(name);
    }

    public abstract void onEnable();

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    /** Copies the config.yml inside the plug-in's jar to its data folder, unless one is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void reloadConfig() {
        try { config = FileConfiguration.load(configFile); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /**
     * Unlike Bukkit, no defaults from the jar's config.yml are attached, so a missing key gives
     * the caller's default.
     */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveConfig() {
        try { getConfig().save(configFile); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
