// Stand-in for Fabric's events files manager (a.a.a.a.a.d.b_2 under the first commit's names; not
// served by any registry): the base of the first commit's aa. It names the roll-over files
// (a()) and limits how many it keeps (b()) and how large each grows (c()).
package a.a.a.a.a.d;

import android.content.Context;

import java.io.IOException;

public abstract class b_2<T> {

    /** Default size limit of one events file, in bytes. */
    public static final int MAX_BYTE_SIZE_PER_FILE = 8000;

    protected final Context a;
    protected final a.a.a.a.a.b.k c;
    protected final c_2 d;
    private final int maxFilesToKeep;

    protected b_2(Context context, Object transform, a.a.a.a.a.b.k currentTimeProvider, c_2 eventStorage,
                  int maxFilesToKeep) throws IOException {
        this.a = context.getApplicationContext();
        this.c = currentTimeProvider;
        this.d = eventStorage;
        this.maxFilesToKeep = maxFilesToKeep;
    }

    /** A new, unique name for the next roll-over file. */
    protected abstract String a();

    /** How many roll-over files are kept. */
    protected int b() {
        return maxFilesToKeep;
    }

    /** The size limit of one file, in bytes. */
    protected int c() {
        return MAX_BYTE_SIZE_PER_FILE;
    }
}
