// Stand-in for xUtils3 (org.xutils.http.body.FileBody): a file sent as the whole request body.
package org.xutils.http.body;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

public class FileBody implements RequestBody {
    private final File file;

    public FileBody(File file) { this.file = file; }

    @Override
    public String getContentType() {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public void writeTo(OutputStream out) throws IOException { Files.copy(file.toPath(), out); }
}
