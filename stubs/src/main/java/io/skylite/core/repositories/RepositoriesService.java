/* Stand-in for the host: snapshot repositories (the stand-in node has none). */
package io.skylite.core.repositories;

public class RepositoriesService {
}
