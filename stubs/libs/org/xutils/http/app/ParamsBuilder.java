// Stand-in for xUtils3 (org.xutils.http.app.ParamsBuilder): type only (the app passes it through).
package org.xutils.http.app;

public interface ParamsBuilder {}
