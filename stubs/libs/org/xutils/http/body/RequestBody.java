// Stand-in for xUtils3 (org.xutils.http.body.RequestBody): a raw request body.
package org.xutils.http.body;

import java.io.IOException;
import java.io.OutputStream;

public interface RequestBody {
    String getContentType();
    void writeTo(OutputStream out) throws IOException;
}
