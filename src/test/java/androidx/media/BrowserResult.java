package androidx.media;

/** Test helper: a browser result that keeps what the service sends (Result's constructor is package-private). */
public class BrowserResult<T> extends MediaBrowserServiceCompat.Result<T> {

    public T sent;

    public BrowserResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
