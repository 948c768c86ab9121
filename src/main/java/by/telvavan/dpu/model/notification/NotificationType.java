package by.telvavan.dpu.model.notification;

/**
 * Types of notifications messages.
 */
public enum NotificationType {
  /** Package was changed. */
  PACKAGE_CHANGE,
  /** User logged in. */
  LOGIN,
  /** User was removed. */
  USER_REMOVED
}
