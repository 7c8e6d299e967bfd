/*
 * Zips configured server paths into timestamped archives, on a repeating async timer or on demand,
 * and keeps only the newest few. Chest menus let players browse archives and pick one to roll back
 * to, and every menu click is routed by the MenuHolder type and page attached to the inventory. A
 * rollback takes two boots: confirming writes a marker file naming the archive and restarts the
 * server. On the next enable the marker is read, worlds are unloaded, the included paths are
 * deleted, the archive is extracted and the server restarts again. The restoreInProgress flag
 * blocks the timer, commands and menus during that restore.
 */
package com.example.smartbackups;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin and its own event listener, so onEnable registers this instance for the
 * inventory click handler.
 */
public final class SmartBackups extends JavaPlugin implements Listener {

    /**
     * Folder holding the backup zips and the ROLLBACK_PENDING.txt marker; it is set in onEnable
     * and every other method relies on it.
     */
    private Path backupsDir;
    /**
     * Absolute, normalized world container, used as the base for every include, exclude and zip
     * entry path.
     */
    private Path serverRoot;

    /**
     * Used in archive file names, so it uses dashes and underscores rather than colons; prettyFmt
     * is only for display in menu lore.
     */
    private final DateTimeFormatter nameFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private final DateTimeFormatter prettyFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Maps each player UUID to the archive picked in the rollback list, written by openConfirmMenu
     * and read when YES is clicked. It is concurrent because async and main-thread code share the
     * plugin.
     */
    private final Map<UUID, String> pendingConfirm = new ConcurrentHashMap<>();

    /**
     * Volatile because the async backup timer reads it while main-thread startup code sets and
     * clears it.
     */
    private volatile boolean restoreInProgress = false;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Reloads after saveDefaultConfig so getConfig reflects the file now on disk.
        reloadConfig();

        this.serverRoot = getServer().getWorldContainer().toPath().toAbsolutePath().normalize();
        // The configured folder is resolved against the server root, so a relative value such as
        // the default "backups" lands beside the world folders.
        this.backupsDir = serverRoot.resolve(getConfig().getString("backup_folder", "backups"));

        try { Files.createDirectories(backupsDir); } catch (IOException e) {
            getLogger().severe("Failed to create the backup folder: " + e.getMessage());
        }

        Bukkit.getPluginManager().registerEvents(this, this);

        // Apply a rollback that was scheduled before the last restart
        Path pending = backupsDir.resolve("ROLLBACK_PENDING.txt");
        // The marker holds only an archive file name; a blank file is ignored, and the file is
        // then left in place.
        if (Files.exists(pending)) {
            try {
                String backupName = Files.readString(pending).trim();
                if (!backupName.isEmpty()) {
                    getLogger().warning("Pending rollback found: " + backupName);
                    applyRollbackOnStartup(backupName);
                }
            } catch (IOException e) {
                getLogger().severe("Failed to read ROLLBACK_PENDING.txt: " + e.getMessage());
            }
        }

        // The value is clamped to at least one minute, then converted at 20 ticks per second, so
        // the default 30 gives 30 * 60 * 20 = 36000 ticks.
        int minutes = Math.max(1, getConfig().getInt("interval_minutes", 30));
        long ticks = minutes * 60L * 20L;

        // The first run comes one full interval after enable, not at once, and a run is skipped
        // while a restore is under way.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (restoreInProgress) return;

            try { runBackup("auto"); } catch (Exception ex) {
                getLogger().warning("Auto-backup failed: " + ex.getMessage());
            }
        }, ticks, ticks);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command lets Bukkit show that command's usage.
        if (!command.getName().equalsIgnoreCase("backups")) return false;

        if (!(sender instanceof Player p)) {
            sender.sendMessage("Player-only.");
            return true;
        }

        if (!p.hasPermission("smartbackups.use")) {
            p.sendMessage(c(msg("no_perm")));
            return true;
        }

        if (restoreInProgress) {
            p.sendMessage(c(msg("restore_running")));
            return true;
        }

        if (args.length == 0) {
            openMainMenu(p);
            return true;
        }

        // Subcommands match case-insensitively; each permission-gated branch checks its own node
        // on top of smartbackups.use.
        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (!p.hasPermission("smartbackups.create")) { p.sendMessage(c(msg("no_perm"))); return true; }
                p.sendMessage(c(msg("creating")));
                // Zipping runs off the main thread; only the sounds are sent back to the main
                // thread through runTask.
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    try {
                        Path zip = runBackup("manual");
                        p.sendMessage(c(msg("created").replace("%file%", zip.getFileName().toString())));
                        Bukkit.getScheduler().runTask(this, () -> p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f));
                    } catch (Exception ex) {
                        p.sendMessage(c(msg("backup_failed").replace("%err%", String.valueOf(ex.getMessage()))));
                        Bukkit.getScheduler().runTask(this, () -> p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f));
                    }
                });
                return true;
            }
            case "list" -> { openListMenu(p, 0); return true; }
            case "rollback" -> {
                if (!p.hasPermission("smartbackups.rollback")) { p.sendMessage(c(msg("no_perm"))); return true; }
                openRollbackMenu(p, 0);
                return true;
            }
            case "lang" -> {
                if (args.length != 2) { p.sendMessage(c(msg("lang_usage"))); return true; }
                String lang = args[1].toLowerCase();
                // Only fr and en are accepted. The value is saved and reloaded so that msg picks
                // it up at once, before the menu reopens.
                if (!lang.equals("fr") && !lang.equals("en")) { p.sendMessage(c(msg("lang_usage"))); return true; }
                getConfig().set("lang", lang);
                saveConfig();
                reloadConfig();
                p.sendMessage(c(msg("lang_set").replace("%lang%", lang)));
                openMainMenu(p);
                return true;
            }
            default -> { p.sendMessage(c(msg("usage"))); return true; }
        }
    }

    // ------------------- MENUS -------------------

    private void openMainMenu(Player p) {
        // Slot numbers here must match the MAIN branch of onInvClick, for example 11 for create
        // and 22 for the language toggle.
        Inventory inv = Bukkit.createInventory(new MenuHolder(MenuType.MAIN, 0), 27, c(msg("menu_title")));

        inv.setItem(11, button(Material.CHEST, msg("menu_create"), List.of(msg("menu_create_lore"))));
        inv.setItem(13, button(Material.PAPER, msg("menu_list"), List.of(msg("menu_list_lore"))));
        inv.setItem(15, button(Material.TNT_MINECART, msg("menu_rollback"), List.of(msg("menu_rollback_lore"))));
        inv.setItem(22, button(Material.WRITABLE_BOOK, msg("menu_lang"), List.of(msg("menu_lang_lore"))));
        inv.setItem(26, button(Material.REDSTONE, msg("menu_close"), List.of(msg("menu_close_lore"))));

        p.openInventory(inv);
    }

    private void openListMenu(Player p, int page) {
        List<Path> backups = listBackupsSorted();
        // The page is stored in the holder so the prev and next clicks know which page to move
        // from.
        Inventory inv = Bukkit.createInventory(new MenuHolder(MenuType.LIST, page), 54, c(msg("list_title")));
        fillBackupPage(inv, backups, page, false);
        p.openInventory(inv);
    }

    private void openRollbackMenu(Player p, int page) {
        List<Path> backups = listBackupsSorted();
        Inventory inv = Bukkit.createInventory(new MenuHolder(MenuType.ROLLBACK_PICK, page), 54, c(msg("rollback_pick_title")));
        fillBackupPage(inv, backups, page, true);
        p.openInventory(inv);
    }

    private void openConfirmMenu(Player p, String backupName) {
        // The choice is stored before the menu opens, because the confirm click only has the
        // holder, which carries no file name.
        pendingConfirm.put(p.getUniqueId(), backupName);

        Inventory inv = Bukkit.createInventory(new MenuHolder(MenuType.ROLLBACK_CONFIRM, 0), 27, c(msg("confirm_title")));
        inv.setItem(11, button(Material.LIME_WOOL, msg("confirm_yes"), List.of(msg("confirm_yes_lore").replace("%file%", backupName))));
        inv.setItem(13, button(Material.PAPER, msg("confirm_file"), List.of("&f" + backupName)));
        inv.setItem(15, button(Material.RED_WOOL, msg("confirm_no"), List.of(msg("confirm_no_lore"))));
        p.openInventory(inv);
    }

    /**
     * Layout: slots 0 to 44 show up to 45 archives, 45 is previous, 49 is home and 53 is next;
     * onInvClick assumes this same layout.
     */
    private void fillBackupPage(Inventory inv, List<Path> backups, int page, boolean clickableForRollback) {
        inv.setItem(45, button(Material.ARROW, msg("page_prev"), List.of()));
        inv.setItem(49, button(Material.NETHER_STAR, msg("page_home"), List.of()));
        inv.setItem(53, button(Material.ARROW, msg("page_next"), List.of()));

        int perPage = 45;
        int start = page * perPage;
        // A page past the end gives start >= end, so the loop adds nothing and the page shows only
        // navigation; for example, 10 archives on page 1 give start 45 and end 10.
        int end = Math.min(start + perPage, backups.size());

        // The barrier item appears only when there are no archives at all, not on an empty later
        // page.
        if (backups.isEmpty()) {
            inv.setItem(22, button(Material.BARRIER, msg("none_title"), List.of(msg("none_lore"))));
            return;
        }

        for (int i = start; i < end; i++) {
            Path p = backups.get(i);
            String fname = p.getFileName().toString();

            String timeStr = "?";
            String sizeStr = "?";
            // If reading the date or size fails, "?" is shown rather than the archive being
            // dropped from the page.
            try {
                Instant inst = Files.getLastModifiedTime(p).toInstant();
                timeStr = LocalDateTime.ofInstant(inst, ZoneId.systemDefault()).format(prettyFmt);
                sizeStr = humanSize(Files.size(p));
            } catch (Exception ignored) {}

            List<String> lore = new ArrayList<>();
            lore.add(msg("info_date").replace("%date%", timeStr));
            lore.add(msg("info_size").replace("%size%", sizeStr));
            lore.add("");
            lore.add(clickableForRollback ? msg("click_rollback") : msg("readonly"));

            Material icon = clickableForRollback ? Material.TNT_MINECART : Material.PAPER;
            // Item slot = list index - start, so on page 1 the archive at index 47 goes in slot 2.
            inv.setItem(i - start, button(icon, "&f" + fname, lore));
        }
    }

    @EventHandler
    public void onInvClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Only inventories created with a MenuHolder are handled; any other open inventory is left
        // alone.
        if (!(e.getInventory().getHolder() instanceof MenuHolder holder)) return;

        // Every click in these menus is cancelled, so their buttons can never be taken out.
        e.setCancelled(true);

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        MenuType type = holder.type;
        // The raw slot counts the top inventory first, so clicks in the player's own inventory
        // give numbers past the menu size and match no button.
        int slot = e.getRawSlot();

        if (restoreInProgress) {
            p.sendMessage(c(msg("restore_running")));
            p.closeInventory();
            return;
        }

        if (type == MenuType.MAIN) {
            // Going through dispatchCommand reuses the create branch of onCommand, with its
            // permission check and async backup.
            if (slot == 11) { p.closeInventory(); Bukkit.dispatchCommand(p, "backups create"); return; }
            if (slot == 13) { openListMenu(p, 0); return; }
            if (slot == 15) { openRollbackMenu(p, 0); return; }
            if (slot == 22) {
                String cur = getConfig().getString("lang", "fr").toLowerCase();
                // Any value other than fr toggles to fr, and fr toggles to en.
                String next = cur.equals("fr") ? "en" : "fr";
                Bukkit.dispatchCommand(p, "backups lang " + next);
                return;
            }
            if (slot == 26) { p.closeInventory(); return; }
        }

        if (type == MenuType.LIST || type == MenuType.ROLLBACK_PICK) {
            int page = holder.page;

            if (slot == 49) { openMainMenu(p); return; }
            // Previous does nothing on page 0; next has no upper bound and relies on
            // fillBackupPage to render pages past the end as empty.
            if (slot == 45) { if (page > 0) { if (type == MenuType.LIST) openListMenu(p, page-1); else openRollbackMenu(p, page-1); } return; }
            if (slot == 53) { if (type == MenuType.LIST) openListMenu(p, page+1); else openRollbackMenu(p, page+1); return; }

            if (slot < 0 || slot > 44) return;

            // The list is read again at click time, so the index maps onto the current order,
            // newest first.
            List<Path> backups = listBackupsSorted();
            // Page 1, slot 3 gives index 45 + 3 = 48.
            int index = page * 45 + slot;
            if (index < 0 || index >= backups.size()) return;

            String fname = backups.get(index).getFileName().toString();

            if (type == MenuType.LIST) {
                p.sendMessage(c(msg("selected").replace("%file%", fname)));
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.1f);
                return;
            }

            // The permission is checked again at click time, because the pick menu can be reached
            // from the main menu without the rollback command.
            if (!p.hasPermission("smartbackups.rollback")) { p.sendMessage(c(msg("no_perm"))); return; }
            openConfirmMenu(p, fname);
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.1f);
            return;
        }

        if (type == MenuType.ROLLBACK_CONFIRM) {
            if (slot == 15) { openRollbackMenu(p, 0); return; } // NO
            if (slot != 11) return; // YES

            // The name comes from pendingConfirm, not from the clicked item, which only shows the
            // name.
            String backupName = pendingConfirm.get(p.getUniqueId());
            if (backupName == null) { p.sendMessage(c(msg("none_selected"))); openMainMenu(p); return; }

            Path target = backupsDir.resolve(backupName);
            if (!Files.exists(target)) {
                p.sendMessage(c(msg("not_found").replace("%file%", backupName)));
                openRollbackMenu(p, 0);
                return;
            }

            // Mark the rollback, then restart; the restore runs on the next startup
            try {
                // The marker is created or overwritten, so only the latest confirmed choice
                // survives the restart.
                Files.writeString(
                        backupsDir.resolve("ROLLBACK_PENDING.txt"),
                        backupName,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING
                );
            } catch (IOException ex) {
                p.sendMessage(c(msg("rollback_failed").replace("%err%", ex.getMessage())));
                openRollbackMenu(p, 0);
                return;
            }

            p.sendMessage(c(msg("rollback_prepared").replace("%file%", backupName)));
            p.sendMessage(c(msg("restarting")));
            p.closeInventory();
            p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_USE, 0.9f, 0.8f);

            // The restart runs on a later main-thread tick, after the inventory has closed and the
            // messages have been sent.
            Bukkit.getScheduler().runTask(this, this::restartServerSafely);
        }
    }

    /**
     * Tries the Spigot restart first; any Throwable, for example on a server without that API,
     * falls back to a plain shutdown.
     */
    private void restartServerSafely() {
        // Fall back to a plain shutdown if restart is unavailable
        try {
            Bukkit.spigot().restart();
        } catch (Throwable t) {
            Bukkit.shutdown();
        }
    }

    // ------------------- STARTUP ROLLBACK -------------------

    private void applyRollbackOnStartup(String backupName) {
        // The same marker-file name chosen in the confirm menu is resolved back inside the backup
        // folder.
        Path zipPath = backupsDir.resolve(backupName);
        if (!Files.exists(zipPath)) {
            getLogger().severe("Rollback zip not found: " + backupName);
            // The marker is removed when the archive is gone, so later boots do not log the same
            // failure.
            try { Files.deleteIfExists(backupsDir.resolve("ROLLBACK_PENDING.txt")); } catch (IOException ignored) {}
            return;
        }

        // The flag is set before the delayed task runs, so commands and menu clicks are refused
        // from this point on.
        restoreInProgress = true;

        // Small delay: let Bukkit create worlds/plugins
        Bukkit.getScheduler().runTaskLater(this, () -> {

            // Kick players (should be empty on startup, but safe)
            for (Player pl : Bukkit.getOnlinePlayers()) {
                // Colour codes are stripped from the message before red is applied, so the kick
                // text is uniformly red.
                pl.kickPlayer(ChatColor.RED + strip(msg("restore_kick")));
            }

            // Save + disable autosave + unload worlds
            for (World w : Bukkit.getWorlds()) {
                // Each world gets its own try, so one failing world does not stop the rest from
                // being saved or having autosave turned off.
                try { w.save(); } catch (Throwable ignored) {}
                try { w.setAutoSave(false); } catch (Throwable ignored) {}
            }

            List<World> worlds = new ArrayList<>(Bukkit.getWorlds());
            Collections.reverse(worlds);
            for (World w : worlds) {
                // Unloading runs in reverse load order with save false, so the first-loaded world
                // is unloaded last and nothing is written over the files about to be restored.
                try { Bukkit.unloadWorld(w, false); } catch (Throwable ignored) {}
            }

            // Restore from zip (async)
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    // The marker is deleted only after extraction returns; either way, the finally
                    // block schedules the restart back on the main thread.
                    restoreFromZip(zipPath);
                    Files.deleteIfExists(backupsDir.resolve("ROLLBACK_PENDING.txt"));
                    getLogger().warning("Rollback restored from: " + backupName);
                } catch (Exception ex) {
                    getLogger().severe("Rollback restore failed: " + ex.getMessage());
                    // Drop the marker so the failed restore is not retried on every boot
                    try { Files.deleteIfExists(backupsDir.resolve("ROLLBACK_PENDING.txt")); } catch (IOException ignored) {}
                } finally {
                    // Restart once the restore attempt is over
                    Bukkit.getScheduler().runTask(this, () -> {
                        restoreInProgress = false;
                        restartServerSafely();
                    });
                }
            });

        }, 40L); // 2 seconds
    }

    /**
     * Deletes every included path under the server root, then writes each file entry of the zip
     * back under the root. Entries outside the include list are also extracted.
     */
    private void restoreFromZip(Path zipPath) throws IOException {
        List<String> include = getConfig().getStringList("include_paths");
        // This default list is the same one runBackup uses, so a restore removes exactly what a
        // default backup captured.
        if (include == null || include.isEmpty()) {
            include = List.of("world", "world_nether", "world_the_end", "plugins", "server.properties", "bukkit.yml", "spigot.yml", "paper.yml");
        }

        // Delete included paths
        for (String rel : include) {
            Path p = serverRoot.resolve(rel).normalize();
            // Paths that normalize outside the server root, for example "../x", are skipped rather
            // than deleted.
            if (!p.startsWith(serverRoot)) continue;
            deleteRecursive(p);
        }

        // Extract
        try (ZipFile zf = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory()) continue;

                // Backslashes are turned into slashes before resolving, so entries written on
                // Windows map to the same locations.
                String name = e.getName().replace("\\", "/");
                Path out = serverRoot.resolve(name).normalize();
                // Entries that would resolve outside the server root are skipped.
                if (!out.startsWith(serverRoot)) continue;

                // The parent is always at or under the server root here, and it is created because
                // extraction follows a full deletion.
                Files.createDirectories(out.getParent());
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void deleteRecursive(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // A symlink is removed itself and its target is never followed; Files.walk below also does
        // not follow links by default.
        if (Files.isRegularFile(p) || Files.isSymbolicLink(p)) {
            Files.deleteIfExists(p);
            return;
        }
        try (Stream<Path> walk = Files.walk(p)) {
            // Reverse path order puts children before their parents, so "a/b/c" is deleted before
            // "a/b" and each directory is empty when removed.
            for (Path x : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(x);
            }
        }
    }

    // ------------------- BACKUPS -------------------

    private synchronized Path runBackup(String reason) throws IOException {
        // The save is only queued for the main thread. The 1.5 second sleep that follows is the
        // only ordering between that save and the zipping.
        Bukkit.getScheduler().runTask(this, () -> {
            for (World w : Bukkit.getWorlds()) {
                try { w.save(); } catch (Throwable ignored) {}
            }
        });
        try { Thread.sleep(1500); } catch (InterruptedException ignored) {}

        String stamp = LocalDateTime.now().format(nameFmt);
        // Names follow backup_<time>_<reason>.zip, for example backup_..._manual.zip; the method
        // is synchronized, so auto and manual runs do not interleave.
        Path out = backupsDir.resolve("backup_" + stamp + "_" + reason + ".zip");

        List<String> include = getConfig().getStringList("include_paths");
        if (include == null || include.isEmpty()) {
            include = List.of("world", "world_nether", "world_the_end", "plugins", "server.properties", "bukkit.yml", "spigot.yml", "paper.yml");
        }

        List<String> exclude = getConfig().getStringList("exclude_paths");
        // Exclusions are prefixes of the path relative to the server root, so "logs" covers the
        // top-level logs folder but not plugins/X/logs.
        if (exclude == null || exclude.isEmpty()) exclude = List.of("logs", "cache");

        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
            for (String rel : include) {
                Path p = serverRoot.resolve(rel).normalize();
                if (!Files.exists(p)) continue;

                // A single file in the include list is zipped directly and still goes through the
                // exclude check.
                if (Files.isDirectory(p)) zipDirectory(zos, p, serverRoot, exclude);
                else zipFile(zos, p, serverRoot, exclude);
            }
        }

        // Rotation runs after the zip stream has closed, so the new archive counts toward
        // keep_last, which is clamped to at least 1.
        rotateBackups(Math.max(1, getConfig().getInt("keep_last", 10)));
        return out;
    }

    /**
     * Only regular files are added, so empty directories are not stored in the archive.
     */
    private void zipDirectory(ZipOutputStream zos, Path dir, Path base, List<String> exclude) throws IOException {
        try (Stream<Path> stream = Files.walk(dir)) {
            for (Path p : stream.filter(Files::isRegularFile).collect(Collectors.toList())) {
                zipFile(zos, p, base, exclude);
            }
        }
    }

    private void zipFile(ZipOutputStream zos, Path file, Path base, List<String> exclude) throws IOException {
        // The entry name is the path relative to base with forward slashes, for example
        // "world/level.dat", which restoreFromZip resolves back against the same root.
        String rel = base.relativize(file).toString().replace("\\", "/");
        if (isExcluded(rel, exclude)) return;

        zos.putNextEntry(new ZipEntry(rel));
        Files.copy(file, zos);
        zos.closeEntry();
    }

    private boolean isExcluded(String rel, List<String> exclude) {
        for (String ex : exclude) {
            String norm = ex.replace("\\", "/");
            // This is a plain string-prefix test, so "cache" matches both "cache/a" and
            // "cachefile".
            if (rel.startsWith(norm)) return true;
        }
        return false;
    }

    /**
     * Only .zip files count, sorted newest first by modified time. A time that can't be read
     * counts as 0 and sorts last, and a folder that can't be listed gives an empty list.
     */
    private List<Path> listBackupsSorted() {
        try (Stream<Path> s = Files.list(backupsDir)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .sorted(Comparator.comparingLong((Path p) -> {
                        try { return Files.getLastModifiedTime(p).toMillis(); }
                        catch (IOException e) { return 0L; }
                    }).reversed())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Because the list is newest first, everything from index keepLast on is removed; with 12
     * archives and keepLast 10, the two oldest are deleted.
     */
    private void rotateBackups(int keepLast) {
        List<Path> all = listBackupsSorted();
        if (all.size() <= keepLast) return;
        for (int i = keepLast; i < all.size(); i++) {
            try { Files.deleteIfExists(all.get(i)); } catch (IOException ignored) {}
        }
    }

    // ------------------- HELPERS -------------------

    private String msg(String key) {
        // Lookup order is the current lang, then the fr block, then the key itself, so a missing
        // text shows its key instead of null.
        String lang = getConfig().getString("lang", "fr").toLowerCase();
        String s = getConfig().getString("messages." + lang + "." + key);
        if (s == null) s = getConfig().getString("messages.fr." + key, key);
        return s;
    }

    /**
     * Turns '&' colour codes into section-sign codes; all menu names and lore pass through here.
     */
    private String c(String s) { return ChatColor.translateAlternateColorCodes('&', s); }
    private String strip(String s) { return ChatColor.stripColor(c(s)); }

    private ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        // Items with no meta, such as air, are returned without a name or lore.
        if (meta != null) {
            meta.setDisplayName(c(name));
            meta.setLore(lore.stream().map(this::c).collect(Collectors.toList()));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(meta);
        }
        return it;
    }

    private String humanSize(long bytes) {
        // Below 1024 the raw byte count is shown. Otherwise the value is divided until it is under
        // 1024, capped at TB: 1536 gives 1.50 KB and 5000000 gives 4.77 MB.
        if (bytes < 1024) return bytes + " B";
        double b = bytes;
        String[] units = {"KB","MB","GB","TB"};
        int u = -1;
        while (b >= 1024 && u < units.length - 1) { b /= 1024; u++; }
        return String.format(Locale.US, "%.2f %s", b, units[u]);
    }

    /**
     * Tells onInvClick which slot layout and actions apply to a clicked menu.
     */
    private enum MenuType { MAIN, LIST, ROLLBACK_PICK, ROLLBACK_CONFIRM }

    /**
     * Marks an inventory as one of this plugin's menus and carries its type and page number into
     * the click handler.
     */
    private static final class MenuHolder implements InventoryHolder {
        private final MenuType type;
        private final int page;
        private MenuHolder(MenuType type, int page) { this.type = type; this.page = page; }

        /**
         * Returns null, because menus are recognised only by the holder type, not by looking up an
         * inventory through it.
         */
        @Override
        public Inventory getInventory() { return null; }
    }

}
