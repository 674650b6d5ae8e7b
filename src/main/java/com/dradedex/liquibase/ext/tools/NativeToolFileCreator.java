package com.dradedex.liquibase.ext.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import liquibase.changelog.ChangeSet;

/**
 * Creates the script and spool files of a native tool run.
 */
public class NativeToolFileCreator {

    /** A file name that already has an extension. */
    public static final Pattern EXTENSION_PATTERN = Pattern.compile(".*\\.[A-Za-z0-9]+$");

    public enum FileTypeEnum {
        spool(".lst"),
        sql(".sql");

        private final String extension;

        FileTypeEnum(String extension) {
            this.extension = extension;
        }
    }

    private final ChangeSet changeSet;
    private final String name;
    private final String path;
    private final boolean overwrite;
    private final boolean keep;
    private final String integrationDisplayName;
    private final String overwriteKey;

    public NativeToolFileCreator(ChangeSet changeSet, String name, String path, Boolean overwrite, Boolean keep,
                                 String integrationDisplayName, String overwriteKey) {
        this.changeSet = changeSet;
        this.name = name;
        this.path = path;
        // An unset overwrite counts as true, and an unset keep as false.
        this.overwrite = !Boolean.FALSE.equals(overwrite);
        this.keep = Boolean.TRUE.equals(keep);
        this.integrationDisplayName = integrationDisplayName;
        this.overwriteKey = overwriteKey;
    }

    public File generateTemporaryFile(FileTypeEnum type) throws IOException {
        return generateTemporaryFile(type, true);
    }

    /**
     * A file named by the name given, or after the changeset when there is none, in the path given
     * or the system temp folder. A file that is not kept is deleted when the run is over.
     */
    public File generateTemporaryFile(FileTypeEnum type, boolean allowAppendExtension) throws IOException {
        // A relative path resolves against the working directory; missing folders are created.
        Path folder = Paths.get(path != null ? path : System.getProperty("java.io.tmpdir"));
        Files.createDirectories(folder);
        // With allowAppendExtension false, the name is used exactly as given, e.g. when it already
        // carries an extension.
        String extension = allowAppendExtension ? type.extension : "";
        File file;
        if (name == null) {
            // Anything but word characters, dot and hyphen becomes an underscore, so id "a b/1"
            // gives prefix "a_b_1-". createTempFile adds a unique part, so these names never
            // clash.
            String prefix = (changeSet == null ? "liquibase" : changeSet.getId()).replaceAll("[^\\w.-]", "_") + "-";
            file = Files.createTempFile(folder, prefix, extension).toFile();
        } else {
            file = folder.resolve(name + extension).toFile();
            // A fixed name can hit a file from an earlier run. With overwrite off the run stops;
            // otherwise the caller writes over that file.
            if (file.exists() && !overwrite) {
                throw new IOException("The " + integrationDisplayName + " file '" + file.getAbsolutePath()
                        + "' already exists. Set '" + overwriteKey + "' to true to overwrite it.");
            }
        }
        if (!keep) {
            // Deletion happens when the JVM exits, not when the changeset ends.
            file.deleteOnExit();
        }
        return file;
    }
}
