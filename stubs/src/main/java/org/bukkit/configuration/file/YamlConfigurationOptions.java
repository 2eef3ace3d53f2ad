/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

/** How a YAML settings file is written. */
public final class YamlConfigurationOptions {

    private List<String> header = new ArrayList<>();

    /** Comment lines written at the top of the file. */
    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = new ArrayList<>(lines);
        return this;
    }

    List<String> getHeader() {
        return header;
    }
}
