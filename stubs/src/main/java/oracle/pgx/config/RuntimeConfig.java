// Stand-in of the host's runtime: the graph server provides this type; this version does the same work for the
// example host and the tests.
package oracle.pgx.config;

/**
 * Settings of the runtime handed to loops and traversals. The algorithms read none of them.
 */
public class RuntimeConfig {
}
