package io.rong.common;

/** A local file as the SDK stores it. */
public class FileInfo {
    private final String name;

    public FileInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
