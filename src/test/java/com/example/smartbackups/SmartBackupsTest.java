/*
 * Drives the SmartBackups plug-in end to end. Each test builds a small server folder in a
 * temporary directory, starts org.bukkit.Server on it, and types console lines and menu clicks
 * through server.run. Everything the server, plug-in and player print goes to System.out, which is
 * captured into one buffer per test. Assertions search that text and the files left under backups
 * and plugins/SmartBackups. Work finished on other threads is polled for with await rather than
 * joined, and a custom config.yml must be written with config before start.
 */
package com.example.smartbackups;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs SmartBackups in the stand-in server, as a player and the console type at it. */
class SmartBackupsTest {

    /**
     * Server root; each test method gets a fresh one, so backups, markers and config never carry
     * over between tests.
     */
    @TempDir Path dir;
    private Server server;
    /**
     * Collects every line printed once serverFolder redirects System.out; output, count and typed
     * all read from it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real standard output, kept so stopServer can put it back.
     */
    private final PrintStream stdout = System.out;

    @BeforeEach
    void serverFolder() throws IOException {
        // level.dat holds v1 so j7 can tell a restored file from the v2 it writes later, and
        // world/cache is the folder j3 excludes.
        Files.createDirectories(dir.resolve("world/cache"));
        Files.writeString(dir.resolve("world/level.dat"), "v1");
        Files.writeString(dir.resolve("world/cache/chunk.tmp"), "x");
        Files.writeString(dir.resolve("server.properties"), "motd=test");
        // Auto-flush is on so each println reaches the buffer at once and await's polling can see
        // it.
        System.setOut(new PrintStream(out, true, UTF_8));
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.shutdown();
        System.setOut(stdout);
        // BukkitScheduler reads this property once, when it is built, so clearing it keeps j4's 1
        // ms tick out of later tests.
        System.clearProperty("bukkit.tickMillis");
    }

    /**
     * The constructor also points Bukkit's static calls at this server; start returns only after
     * enable, and with it onEnable, has run on the main thread.
     */
    private void start() { server = new Server(dir.toFile()); server.start(); }

    /**
     * A new Server is needed because scheduler.call does nothing once the old main thread is shut
     * down; the new one also brings a fresh player and scheduler.
     */
    private void restart() { server.shutdown(); start(); }

    /** Writes the plug-in's config.yml before the start, with each pair of texts replaced. */
    private void config(String... pairs) throws IOException {
        String yml = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
        // A literal replace of every occurrence, pair by pair; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException. Example: ("keep_last: 10", "keep_last: 2") lowers
        // retention to 2.
        for (int i = 0; i < pairs.length; i += 2) yml = yml.replace(pairs[i], pairs[i + 1]);
        // Written before start, so saveDefaultConfig finds the file and does not copy the packaged
        // one over it.
        Path file = Files.createDirectories(dir.resolve("plugins/SmartBackups")).resolve("config.yml");
        Files.writeString(file, yml);
    }

    private String output() { return out.toString(UTF_8); }

    /**
     * The text is a regex; limit -1 keeps a trailing empty part, so parts minus one counts the
     * matches: "aXbX" split on X gives a, b and empty, so 2.
     */
    private int count(String text) { return output().split(text, -1).length - 1; }

    /** What the console lines bring back. */
    private String typed(String... lines) {
        // Only text printed after this point is returned; each run waits for the main thread, but
        // output from async tasks may arrive later.
        int from = output().length();
        for (String line : lines) server.run(line);
        return output().substring(from);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about ten seconds, then fails with the whole output
        // as the message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), output());
    }

    private List<String> backups() {
        // Sorted by name, so get(0) is the first name alphabetically rather than the oldest by
        // file time.
        String[] names = dir.resolve("backups").toFile().list((d, n) -> n.endsWith(".zip"));
        Arrays.sort(names);
        return List.of(names);
    }

    @Test
    void j1StartCopiesTheConfigAndMakesTheBackupFolder() {
        start();
        assertTrue(Files.isRegularFile(dir.resolve("plugins/SmartBackups/config.yml")));
        assertTrue(Files.isDirectory(dir.resolve("backups")));
    }

    @Test
    void j2MainMenuShowsItsButtonsAndKeepsThemOnClick() {
        start();
        String menu = typed("/backups");
        for (String slot : List.of(" 11 CHEST", " 13 PAPER", " 15 TNT_MINECART", " 22 WRITABLE_BOOK", " 26 REDSTONE")) {
            assertTrue(menu.contains(slot), menu);
        }
        String closed = typed("click 26");
        assertTrue(closed.contains("menu closed"), closed);
        // Server prints "Steve took" only for an uncancelled click, so its absence shows the
        // plug-in cancelled the click on the button.
        assertFalse(closed.contains("took"), closed);
    }

    @Test
    void j3ManualBackupZipsIncludeMinusExcludeAndKeepsTheNewest() throws Exception {
        // Retention drops to two, and the excluded entry cache becomes world/cache, so chunk.tmp
        // must be left out of the zip.
        config("keep_last: 10", "keep_last: 2", "- cache", "- world/cache");
        start();
        server.run("/backups create");
        await(() -> count("Sauvegarde créée : backup_") == 1);
        String first = backups().get(0);
        assertTrue(first.endsWith("_manual.zip"), first);
        try (ZipFile zip = new ZipFile(dir.resolve("backups").resolve(first).toFile())) {
            // chunk.tmp is absent because of the exclusion, while the plug-in's own config.yml is
            // included.
            assertEquals(Set.of("world/level.dat", "server.properties", "plugins/SmartBackups/config.yml"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
        }
        server.run("/backups");
        // Slot 11 is the CHEST button of the main menu; this click and the next command make the
        // second and third backups.
        server.run("click 11");
        server.run("/backups create");
        await(() -> count("Sauvegarde créée") == 3);
        // Three backups under keep_last 2 leave two, and the one removed is the first by name.
        assertEquals(2, backups().size());
        assertFalse(backups().contains(first));
    }

    @Test
    void j4AutoBackupComesEveryInterval() throws Exception {
        // Set before start, because the scheduler reads it when the Server builds it; each tick
        // then lasts 1 ms instead of 50.
        System.setProperty("bukkit.tickMillis", "1");
        config("interval_minutes: 30", "interval_minutes: 1");
        start();
        await(() -> output().contains("Saved world world"));
        assertTrue(backups().isEmpty());
        await(() -> backups().stream().anyMatch(n -> n.endsWith("_auto.zip")));
    }

    @Test
    void j5ListShowsNewestFirstAndSelectsOnClick() throws Exception {
        start();
        assertTrue(typed("/backups list").contains(" 22 BARRIER Aucune sauvegarde"));
        // old.zip is dated 10^12 ms, that is 10^9 s after the epoch, or 2001-09-09 01:46:40 UTC.
        // Only "2001-09-" is matched, so zones where it is still 8 September pass too.
        Path old = Files.write(dir.resolve("backups/old.zip"), new byte[10]);
        Files.write(dir.resolve("backups/new.zip"), new byte[2048]);
        Files.setLastModifiedTime(old, FileTime.fromMillis(1_000_000_000_000L));
        String list = typed("/backups list");
        // 2048 bytes shows as 2048 / 1024 = 2.00 KB, while 10 bytes stays in B; new.zip carries
        // the current time, so it is newest and takes slot 0.
        assertTrue(list.contains("  0 PAPER new.zip | Date : ") && list.contains("Taille : 2.00 KB"), list);
        assertTrue(list.contains("  1 PAPER old.zip | Date : 2001-09-") && list.contains("Taille : 10 B"), list);
        assertFalse(list.contains("BARRIER"), list);
        assertTrue(typed("click 1").contains("Sélectionnée : old.zip"));
    }

    @Test
    void j6RollbackConfirmWritesTheMarkerAndRestarts() throws Exception {
        start();
        Files.write(dir.resolve("backups/b.zip"), new byte[0]);
        String confirm = typed("/backups rollback", "click 0");
        assertTrue(confirm.contains(" 11 LIME_WOOL") && confirm.contains(" 13 PAPER") && confirm.contains(" 15 RED_WOOL"), confirm);
        // RED_WOOL in slot 15 goes back to the backup list instead of closing.
        assertTrue(typed("click 15").contains("Choisir une sauvegarde"));
        // Slot 0 picks b.zip again, and LIME_WOOL in slot 11 confirms it.
        String yes = typed("click 0", "click 11");
        assertEquals("b.zip", Files.readString(dir.resolve("backups/ROLLBACK_PENDING.txt")));
        assertTrue(yes.contains("Restauration préparée : b.zip") && yes.contains("Redémarrage du serveur"), yes);
        // The first join line comes from start, so a second one shows the server enabled again
        // after the confirm.
        await(() -> count("Steve joined the game") == 2);
    }

    @Test
    void j7RestoreOnStartPutsTheZipBackAndDropsTheMarker() throws Exception {
        start();
        server.run("/backups create");
        await(() -> output().contains("Sauvegarde créée"));
        Files.writeString(dir.resolve("world/level.dat"), "v2");
        Files.writeString(dir.resolve("world/new.dat"), "v2");
        Path marker = dir.resolve("backups/ROLLBACK_PENDING.txt");
        Files.writeString(marker, backups().get(0));
        restart();
        // Joins are counted over the whole test's output, the first start's included, so the files
        // are checked only after the third.
        await(() -> count("Steve joined the game") == 3);
        assertEquals("v1", Files.readString(dir.resolve("world/level.dat")));
        assertFalse(Files.exists(dir.resolve("world/new.dat")));
        assertFalse(Files.exists(marker));

        // A marker naming a zip that does not exist must still be removed and must not leave the
        // plug-in in restore mode.
        Files.writeString(marker, "gone.zip");
        restart();
        assertFalse(Files.exists(marker));
        assertFalse(typed("/backups").contains("restauration est en cours"));
    }

    @Test
    void j8LanguageIsSavedAndChangesTheMessages() throws Exception {
        start();
        Path config = dir.resolve("plugins/SmartBackups/config.yml");
        String en = typed("/backups lang en");
        assertTrue(en.contains("Language: en") && en.contains("== Backups (27 slots)"), en);
        assertTrue(Files.readString(config).contains("lang: en"));
        assertTrue(typed("/backups lang de").contains("Usage: /backups lang <fr|en>"));
        assertTrue(typed("click 22").contains("Langue : fr"));
        assertTrue(Files.readString(config).contains("lang: fr"));
    }

    @Test
    void guardsAnswerConsoleUnknownGoneNoPermAndRestore() throws Exception {
        start();
        // Without a leading slash the line is run by the console, which the plug-in turns away.
        assertTrue(typed("backups").contains("Player-only."));
        assertTrue(typed("/backups foo").contains("Usage : /backups [create"));
        Path zip = Files.write(dir.resolve("backups/b.zip"), new byte[0]);
        server.run("/backups rollback");
        server.run("click 0");
        // The zip disappears between choosing it and confirming, so the confirm must fail and
        // write no marker.
        Files.delete(zip);
        assertTrue(typed("click 11").contains("Sauvegarde introuvable : b.zip"));
        assertFalse(Files.exists(dir.resolve("backups/ROLLBACK_PENDING.txt")));
        // deop clears Steve's op flag, and his hasPermission answers only from that flag.
        assertTrue(typed("deop", "/backups").contains("Vous n'avez pas la permission."));

        Files.write(zip, new byte[0]);
        Files.writeString(dir.resolve("backups/ROLLBACK_PENDING.txt"), "b.zip");
        // The new Server brings a new player, who is op by default, so the message checked next
        // comes from the pending restore and not from the earlier deop.
        restart();
        assertTrue(typed("/backups").contains("Une restauration est en cours"));
    }
}
