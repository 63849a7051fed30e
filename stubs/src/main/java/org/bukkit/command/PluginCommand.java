package org.bukkit.command;

/** Stand-in of Bukkit's PluginCommand: a command that plugin.yml declares, with its executor and completer. */
public final class PluginCommand extends Command {
    private TabExecutor executor;
    private TabExecutor tabCompleter;

    public TabExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public TabExecutor getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabExecutor tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
