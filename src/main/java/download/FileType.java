/*
 * Pairs each file type with its extension; getTempName prefixes ".temp", so JSON gives
 * ".temp.json", and toString returns the extension.
 */
package download;

public enum FileType {
    JSON(".json"),
    ZIP(".zip");

    public final String extension;

    FileType(String extension) {
        this.extension = extension;
    }

    public String getTempName() {
        return ".temp" + extension;
    }

    @Override
    public String toString() {
        return extension;
    }
}
