/*
 * Enumerates the three states a local server entry can take.
 */
package mobi.evvanix.plugins.debugger.model;

public enum LocalServerState {
	AVAILABLE,
	PAIRED,
	LOCAL_PROJECT,
}
