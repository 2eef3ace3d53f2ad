package net.beltaza.mod;

import java.util.Map;

import net.beltaza.mod.lib.SKModule;
import net.beltaza.mod.lib.config.ConfigFile;
import net.beltaza.mod.lib.platform.Startup;
import net.beltaza.mod.lib.text.Text;

import org.bukkit.command.CommandSender;

/** Shared base for the moderation plugins: settings file, startup and messages. */
public abstract class ModBase extends SKModule {

    /**
     * This is replaced as a whole on reload. Volatile lets other threads see the new settings
     * object.
     */
    private volatile ConfigFile config;

    /** Starts the plugin after the settings are loaded. */
    protected abstract void start() throws Exception;

    /** Stops the plugin. */
    protected void stop() {}

    /** Settings sections handed to the settings loader. */
    private static final String[] EIGENE = {"offenses.reasons"};

    @Override
    public final void onEnable() {
        // Settings load before start() so start() can read them. This is outside the try, so only
        // start() and the call after it lead to disableSelf().
        config = new ConfigFile(this, "settings.yml").load(true, EIGENE);
        try {
            start();
            Startup.melde(this);
        } catch (Exception error) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            error.printStackTrace();
            // A failed start() leaves the plugin disabled rather than half-running.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true, EIGENE);
    }

    /** The prefix every message is sent with. */
    protected String prefix() {
        return config.yaml().getString("prefix", "");
    }

    /** Sends a configured message with placeholders substituted. */
    public void message(CommandSender to, String key, Map<String, String> vars) {
        String text = config.yaml().getString("messages." + key, "");
        // A missing or empty message sends nothing, so setting a message to empty silences it.
        if (text == null || text.isEmpty()) return;
        to.sendMessage(Text.chat(Text.apply(prefix() + text, vars)));
    }

    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }
}
