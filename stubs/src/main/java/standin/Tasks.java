/* Stand-in server (not a real Minecraft server): its task scheduler - one main thread, async threads beside it. */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The scheduler: sync tasks on the one main thread, async tasks on a pool. */
final class Tasks implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private final ThreadPoolExecutor main = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(), r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private static final BukkitTask TASK = new BukkitTask() { };
    private static final ScheduledTask SCHEDULED = new ScheduledTask() { };

    private static Runnable guarded(Plugin plugin, Runnable task) {
        // Bukkit throws IllegalPluginAccessException for a disabled plugin, not
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled");
        return () -> {
            try {
                task.run();
            } catch (Throwable failed) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + plugin.getName() + " threw", failed);
            }
        };
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        main.execute(guarded(plugin, task));
        // The same TASK object is returned for every call, whereas Bukkit hands out a separate
        // task with its own id.
        return TASK;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Runnable work = guarded(plugin, task);
        asyncRunning.incrementAndGet();
        async.execute(() -> {
            try {
                work.run();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return TASK;
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        runTask(plugin, run);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        runTaskAsynchronously(plugin, () -> task.accept(SCHEDULED));
        return SCHEDULED;
    }

    /** Runs work on the main thread and waits for its result. */
    <T> T onMain(Callable<T> work) throws Exception {
        try {
            return main.submit(work).get();
        } catch (ExecutionException failed) {
            throw failed.getCause() instanceof Exception e ? e : failed;
        }
    }

    /** Waits until no task is queued or running, so the output of a console line is complete. */
    void settle() throws Exception {
        do {
            onMain(() -> null);
            while (asyncRunning.get() > 0) Thread.sleep(5);
        } while (!main.getQueue().isEmpty() || main.getActiveCount() > 0 || asyncRunning.get() > 0);
    }

    void shutdown() {
        main.shutdown();
        async.shutdownNow();
    }
}
