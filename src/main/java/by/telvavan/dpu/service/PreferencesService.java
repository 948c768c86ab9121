/*
 * Keeps a single Configuration reference that any thread can read or replace through the one
 * shared instance.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.model.Configuration;

/**
 * Process-wide holder of the configuration that AppDpu loads and publishes.
 */
public class PreferencesService {

    private static final PreferencesService instance = new PreferencesService();

    /**
     * Volatile, so a configuration set on one thread is seen by readers on other threads. It is
     * null until setConfiguration is called.
     */
    private volatile Configuration configuration;

    private PreferencesService() {
    }

    public static PreferencesService getInstance() {
        return instance;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
