/*
 * Implements DataSourceManager by forwarding each call, arguments and results unchanged, to a
 * delegate fixed at construction. A subclass can override single methods to add behaviour and
 * leave every other call passing straight through.
 */
package io.toro.martini.database;

import com.google.common.base.Preconditions;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.List;

class DelegatingDataSourceManager implements DataSourceManager {

    /**
     * Package-private, so subclasses in this package can call the wrapped manager directly.
     */
    final DataSourceManager delegate;

    DelegatingDataSourceManager(DataSourceManager delegate) {
        // A null delegate fails here with a NullPointerException, not on the first forwarded call.
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public DataSource getDataSource(String name) {
        return delegate.getDataSource(name);
    }

    @Override
    public <T extends DataSource> T getDataSource(String name, Class<T> clazz) {
        return delegate.getDataSource(name, clazz);
    }

    @Override
    public void saveConfig(Database config) {
        delegate.saveConfig(config);
    }

    @Override
    public boolean deleteConfig(String name) {
        return delegate.deleteConfig(name);
    }

    @Override
    public void testConfig(Database config) throws DatabaseException {
        delegate.testConfig(config);
    }

    @Override
    public boolean containsDataSource(String name) {
        return delegate.containsDataSource(name);
    }

    @Override
    public void startDataSource(String name) {
        delegate.startDataSource(name);
    }

    @Override
    public void stopDataSource(String name) {
        delegate.stopDataSource(name);
    }

    @Override
    public List<DataSource> getDataSources() {
        return delegate.getDataSources();
    }

    @Override
    public Page<DataSource> getDataSources(Pageable pageable) {
        return delegate.getDataSources(pageable);
    }

    @Override
    @Deprecated
    public void close() throws Exception {
        delegate.close();
    }

}
