/*
 * Holds the organization currently selected in the application as a lazily created, process-wide
 * singleton, and derives the relative export directory export/<getUnpFond()> from it.
 */
package by.telvavan.dpu.service;

import by.telvavan.ssf.flk.models.Organization;

import java.nio.file.Path;
import java.nio.file.Paths;

public class CurrentOrganizationService {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile CurrentOrganizationService instance;

    private Organization currentOrganization;

    private CurrentOrganizationService() {
    }

    public static CurrentOrganizationService getInstance() {
        CurrentOrganizationService localInstance = instance;

        if (localInstance == null) {
            synchronized (CurrentOrganizationService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CurrentOrganizationService();
                }
            }
        }
        return localInstance;
    }

    public Organization getCurrentOrganization() {
        return currentOrganization;
    }

    public void setCurrentOrganization(Organization currentOrganization) {
        this.currentOrganization = currentOrganization;
    }

    /**
     * Throws a NullPointerException if no organization has been set; e.g. a value "123" gives
     * "export/123" with the platform separator.
     */
    public String getPathToExportDirectory() {
        return Paths.get("export", currentOrganization.getUnpFond()).toString();
    }

    /**
     * Same path as getPathToExportDirectory, returned as a Path instead of a String.
     */
    public Path getExportDirectoryPath() {
        return Paths.get("export", currentOrganization.getUnpFond());
    }
}
