/*
 * Unlike Bukkit's BukkitTask, which is an interface, this class runs its own task when due and
 * sets its next run one period later.
 */
package org.bukkit.scheduler;

/** Stand-in of Bukkit's BukkitTask: a repeating task that can be cancelled. */
public final class BukkitTask {
    private final Runnable task;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable task, long firstTick, long period) {
        this.task = task;
        this.nextTick = firstTick;
        this.period = period;
    }

    void runIfDue(long tick) {
        if (cancelled || tick < nextTick) return;
        nextTick = tick + period;
        task.run();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
