/* Stand-in for the host: watches files for changes (the stand-in node watches none). */
package io.skylite.core.watcher;

public class ResourceWatcherService {
}
