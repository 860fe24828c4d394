package androidx.media;

import java.util.List;

/** A browser-service result that keeps what the service sends (Result can only be made in this package). */
public class Results<T> extends MediaBrowserServiceCompat.Result<T> {

    public T sent;

    public Results() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
