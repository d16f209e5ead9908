package IxteNix;

import java.io.File;

/**
 * Finds a queued file: where it was queued, else the same name in the storage folder or the
 * company's move folders, each with its per-vehicle or per-driver subfolders.
 */
public class FindFile {

    private final File file;
    private final CompanySettings settings;

    public FindFile(File file) {
        this(file, null);
    }

    public FindFile(File file, CompanySettings settings) {
        this.file = file;
        this.settings = settings;
    }

    /** The file, or null when it is in none of the folders. */
    public File locatefile() {
        if (file.isFile()) return file;
        String[] dirs = settings == null ? new String[]{Settings.getStorageDirectory()}
                : new String[]{Settings.getStorageDirectory(), settings.getFTPMoveDirectory(), settings.getS3MoveFilesDirectory()};
        for (String dir : dirs) {
            File found = find(new File(dir), true);
            if (found != null) return found;
        }
        return null;
    }

    private File find(File dir, boolean subdirs) {
        File f = new File(dir, file.getName());
        if (f.isFile()) return f;
        File[] list = subdirs ? dir.listFiles(File::isDirectory) : null;
        if (list != null) {
            for (File sub : list) {
                f = find(sub, false);
                if (f != null) return f;
            }
        }
        return null;
    }
}
