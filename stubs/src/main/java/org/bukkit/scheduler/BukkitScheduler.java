// Stand-in for Bukkit's scheduler, not Bukkit's code: sync tasks on one main thread, async ones on
// others, 20 ticks a second; the system property bukkit.tickMillis sets the tick length.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    /** A task of the host's, allowed to throw. */
    public interface Task { void run() throws Exception; }

    private final long tickMillis = Long.getLong("bukkit.tickMillis", 50);
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("Async task"));
    private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();

    private static ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    private static Runnable logged(Task task) {
        return () -> { try { task.run(); } catch (Throwable t) { t.printStackTrace(); } };
    }

    private void track(Future<?> f) { tasks.removeIf(Future::isDone); tasks.add(f); }

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskLater(plugin, task, 0); }

    /**
     * Returns nothing, unlike Bukkit's BukkitTask, so one task cannot be cancelled alone.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        track(main.schedule(logged(task::run), delayTicks * tickMillis, TimeUnit.MILLISECONDS));
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        track(main.scheduleAtFixedRate(() -> runTaskAsynchronously(plugin, task), delayTicks * tickMillis, periodTicks * tickMillis, TimeUnit.MILLISECONDS));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { track(async.submit(logged(task::run))); }

    /** Runs a task of the host's on the main thread and waits for it; nothing once the server stopped. */
    public void call(Task task) {
        if (main.isShutdown()) return;
        try { main.submit(logged(task)).get(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Stops the plug-in's waiting and repeating tasks. */
    public void cancelTasks() { tasks.forEach(f -> f.cancel(false)); tasks.clear(); }

    public void shutdown() { main.shutdownNow(); async.shutdown(); }

    public void awaitShutdown() throws InterruptedException { main.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS); }
}
