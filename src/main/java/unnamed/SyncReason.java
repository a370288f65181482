/*
 * Enumerates three reason values: startup, location prompt and sync service.
 */
package unnamed;

public enum SyncReason {
  STARTUP,
  PROMPT_LOCATION,
  SYNC_SERVICE
}
