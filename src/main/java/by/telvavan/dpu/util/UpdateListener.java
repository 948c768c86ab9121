package by.telvavan.dpu.util;

/**
 * Callback interface whose one method reports a package update with target, file and long-package
 * flag.
 */
public interface UpdateListener {
    void packageUpdated(int target, String file, boolean longPackage);
}
