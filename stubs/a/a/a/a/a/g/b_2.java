// Stand-in for Fabric's analytics settings (a.a.a.a.a.g.b_2 under the first commit's names; not
// served by any registry): c is the size limit of one events file in bytes, e the number of files
// to keep.
package a.a.a.a.a.g;

public class b_2 {

    public final int c;
    public final int e;

    public b_2(int maxByteSizePerFile, int maxPendingSendFileCount) {
        this.c = maxByteSizePerFile;
        this.e = maxPendingSendFileCount;
    }
}
