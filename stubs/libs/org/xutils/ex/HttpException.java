// Stand-in for xUtils3 (org.xutils.ex.HttpException): a non-2xx HTTP response.
package org.xutils.ex;

import java.io.IOException;

public class HttpException extends IOException {
    private final int code;
    private final String result;

    public HttpException(int code, String detailMessage, String result) {
        super(detailMessage);
        this.code = code;
        this.result = result;
    }

    public int getCode() { return code; }
    public String getResult() { return result; }

    @Override
    public String toString() { return "errorCode: " + code + ", msg: " + getMessage() + ", result: " + result; }
}
