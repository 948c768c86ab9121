package by.telvavan.dpu.config;

import by.telvavan.dpu.model.Configuration;

/**
 * Contract for object capable of saving and loading {@link Configuration}.
 */
public interface ConfigurationPersister {
  /**
   * Loads {@link Configuration}.
   *
   * @return the configuration loaded
   */
  Configuration load();

  /**
   * Saves {@link Configuration}.
   *
   * @param configuration the configuration to be saved
   */
  void save(Configuration configuration);
}
