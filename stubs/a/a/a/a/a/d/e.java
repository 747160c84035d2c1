// Stand-in for Fabric's file roll-over manager (a.a.a.a.a.d.e under the first commit's names; not
// served by any registry), which the first commit's ad extends.
package a.a.a.a.a.d;

public interface e {
}
