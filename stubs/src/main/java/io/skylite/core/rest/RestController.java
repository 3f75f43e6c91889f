/* Stand-in for the host: where REST handlers are registered (the example host serves them itself). */
package io.skylite.core.rest;

public class RestController {
}
