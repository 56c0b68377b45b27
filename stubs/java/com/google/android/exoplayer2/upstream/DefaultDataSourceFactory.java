package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * STAND-IN for the media player library's DefaultDataSourceFactory: streams are read through the
 * data sources of the factory it is given.
 */
public class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, DataSource.Factory baseFactory) {
        this.baseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        return baseFactory.createDataSource();
    }
}
