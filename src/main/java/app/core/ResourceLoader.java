package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources stored as plain files in the jar under dir + "/" + name.
 */
public class ResourceLoader {

    private String dir;

    /**
     * @param dir    folder such as "/r0"
     * @param packed unused: resources are always plain files
     */
    public ResourceLoader(String dir, boolean packed) {
        this.dir = dir;
    }

    /**
     * Unused: resources are always plain files.
     */
    public static void configure(boolean packed) {
    }

    /**
     * Reads one file; a missing or unreadable file gives empty bytes.
     */
    public DataSource load(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A path that starts with "/" is resolved from the jar root; any other path is resolved
        // against this class's package.
        InputStream in = getClass().getResourceAsStream(dir + "/" + name);
        if (in != null) {
            try {
                byte[] buf = new byte[1024];
                // Stops at the first read that returns 0 or -1.
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
                // close is skipped when read throws; the bytes read up to that point are still
                // returned.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing file gives an empty array, never null.
        return new DataSource(out.toByteArray());
    }

    public DataSource open(String name) {
        return load(name);
    }

    /**
     * One DataSource per name, in order.
     */
    public DataSource[] loadAll(String[] names) {
        DataSource[] all = new DataSource[names.length];
        for (int i = 0; i < names.length; i++) {
            all[i] = load(names[i]);
        }
        return all;
    }

    public DataSource[] openAll(String[] names) {
        return loadAll(names);
    }
}
