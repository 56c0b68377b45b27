package a.a.a.a.s0;

import android.content.Context;

/**
 * STAND-IN for the media player library's DefaultDataSourceFactory: streams are read through the
 * data sources of the factory it is given.
 */
public class m implements DataSource.Factory {
    private final DataSource.Factory baseFactory;

    public m(Context context, k bandwidthMeter, DataSource.Factory baseFactory) {
        this.baseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        return baseFactory.createDataSource();
    }
}
