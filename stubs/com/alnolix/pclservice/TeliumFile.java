/* Stand-in for the terminal maker's PCL service SDK (outside code): a file listed on the terminal. */
package com.alnolix.pclservice;

public class TeliumFile {
    private final String path;
    private final String name;
    private final Long size;
    private final boolean directory;

    public TeliumFile(String path, String name, Long size, boolean directory) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.directory = directory;
    }

    public String getPath() { return path; }
    public String getName() { return name; }
    public Long getSize() { return size; }
    public boolean isDirectory() { return directory; }
}
