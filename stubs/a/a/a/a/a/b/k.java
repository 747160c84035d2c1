// Stand-in for Fabric's current-time provider (a.a.a.a.a.b.k under the first commit's names; not
// served by any registry).
package a.a.a.a.a.b;

public interface k {

    /** The current time in milliseconds. */
    long a();
}
