// Stand-in for Fabric's events storage (a.a.a.a.a.d.c_2 under the first commit's names; not served
// by any registry), which an events files manager is given.
package a.a.a.a.a.d;

public interface c_2 {
}
