// Stand-in for xUtils3 (org.xutils.common.Callback): request callback interfaces.
package org.xutils.common;

public interface Callback {
    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);
        /** isOnCallback is true when the error was thrown by onSuccess itself. */
        void onError(Throwable ex, boolean isOnCallback);
        void onCancelled(CancelledException cex);
        void onFinished();
    }

    interface ProgressCallback<ResultType> extends CommonCallback<ResultType> {
        void onWaiting();
        void onStarted();
        void onLoading(long total, long current, boolean isDownloading);
    }

    interface Cancelable {
        void cancel();
        boolean isCancelled();
    }

    class CancelledException extends RuntimeException {
        public CancelledException(String detailMessage) { super(detailMessage); }
    }
}
