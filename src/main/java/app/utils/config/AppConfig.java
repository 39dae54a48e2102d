/*
 * Keeps one process-wide configuration in static state, built from config files, system properties
 * and context parameters. Callers register file locations and context parameters, then reload()
 * builds a new Properties: each file is loaded in registration order, so a later file overrides an
 * earlier one, then system properties and then context parameters are laid over them.
 * getNonEmptyString reads only the set built by the last reload(), so registrations made
 * afterwards take effect only at the next reload().
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of the program: the additional config files in the order given, the system
 * properties over them, and the context parameters over all, layered by reload().
 */
public class AppConfig {
    private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);

    /**
     * Locations only accumulate here and are never removed, so a location registered twice is
     * loaded twice by each reload().
     */
    private static final List<String> additionalConfigFileLocations = new ArrayList<>();
    private static final Properties contextParams = new Properties();
    private static Properties config = new Properties();

    public static void addAdditinalConfigFileLocation(String[] locations) {
        additionalConfigFileLocations.addAll(Arrays.asList(locations));
    }

    public static void addContextParamProperty(String key, String value) {
        contextParams.setProperty(key, value);
    }

    public static void reload() {
        Properties newConfig = new Properties();
        for (String location : additionalConfigFileLocations) {
            // A location that is neither a file nor a classpath resource yields null and is only
            // logged; an IOException is logged and the loop moves on to the next location.
            try (InputStream in = getFileInputStream(location)) {
                if (in != null) {
                    newConfig.load(in);
                } else {
                    LOG.error("Failed to load config file " + location);
                }
            } catch (IOException e) {
                LOG.error("Error while reading config file {}", e.getMessage());
            }
        }
        newConfig.putAll(System.getProperties());
        newConfig.putAll(contextParams);
        // Built in a local and assigned once, so the previous set stays in use until the new one
        // is complete.
        config = newConfig;
    }

    public static String getNonEmptyString(String key, String defaultValue) {
        String value = config.getProperty(key);
        // An empty value counts as absent: "key=" returns defaultValue.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Opens the file at that path, else the classpath resource of that name; null when neither
     * exists.
     */
    public static InputStream getFileInputStream(String location) throws IOException {
        Path path = Path.of(location);
        if (Files.isRegularFile(path)) {
            return Files.newInputStream(path);
        }
        return AppConfig.class.getClassLoader().getResourceAsStream(location);
    }
}
