/*
 * Creates one ConfigurationPersisterService when the class loads; getInstance().get() returns the
 * same persister each time. The file name is a relative path, so it resolves against the working
 * directory.
 */
package by.telvavan.dpu.config;

import by.telvavan.dpu.Constants;

import java.nio.file.Paths;

/**
 * Gives the persister of the configuration file dpu.cfg in the working directory.
 */
public class ConfigurationPersisterService {

    private static final ConfigurationPersisterService instance = new ConfigurationPersisterService();

    private final ConfigurationPersister persister = new PropertiesConfigurationPersister(Paths.get(Constants.CONFIG_FILENAME));

    private ConfigurationPersisterService() {
    }

    public static ConfigurationPersisterService getInstance() {
        return instance;
    }

    public ConfigurationPersister get() {
        return persister;
    }
}
