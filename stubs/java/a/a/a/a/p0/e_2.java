package a.a.a.a.p0;

import android.net.Uri;

import a.a.a.a.s0.DataSource;

/** STAND-IN for the media player library's ExtractorMediaSource: a uri and how to read it. */
public final class e_2 {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    private e_2(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** The media source's factory. */
    public static final class b_2 {
        private final DataSource.Factory dataSourceFactory;

        public b_2(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** A media source for the uri. */
        public e_2 a(Uri uri) {
            return new e_2(uri, dataSourceFactory);
        }
    }
}
