/*
 * Exposes a DataStax Cassandra Cluster as a running data source. It lists keyspaces, tables,
 * columns, functions and aggregates from the driver's cluster metadata, and it runs CQL statements
 * with offset-based paging. It also keeps a prepared-statement cache per configuration as a Map
 * bound in JNDI, which the get and set cache methods share under the key the factory derives from
 * the config. Only the constructors set state, so every other method reads the same Cluster and
 * JndiTemplate.
 */
package io.toro.martini.database;

import com.datastax.driver.core.AggregateMetadata;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.FunctionMetadata;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.TableMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;

import io.toro.common.data.Pageable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jndi.JndiTemplate;

@Slf4j
final class DatastaxCassandraRunningDataSource extends RunningDataSource
		implements DatastaxCassandraDataSource {

	/**
	 * Keyspaces that getSchemas leaves out unless showAll is true; getTables and getFunctions do
	 * not consult this set when they walk every keyspace.
	 */
	private static final Set<String> SYSTEM_KEYSPACES = ImmutableSet.of("system", "system_auth", "system_distributed", "system_schema", "system_traces");

	private final Cluster cluster;

	@VisibleForTesting
	final JndiTemplate jndi;

	DatastaxCassandraRunningDataSource(CassandraDatabase config, Cluster cluster) {
		// Passes an empty Properties, so the JndiTemplate is created with an empty environment.
		this(config, cluster, new Properties());
	}

	DatastaxCassandraRunningDataSource(Database config, Cluster cluster, Properties jndiEnv) {
		super(config);
		this.cluster = cluster;
		this.jndi = new JndiTemplate(jndiEnv);
	}

	@Override
	public DatastaxCassandraConnection getDatabaseConnection() {
		// Calls cluster.connect() without a keyspace, so each call opens a new Session for the
		// returned connection.
		return DatastaxCassandraConnection.of(cluster.connect());
	}

	@Override
	public CassandraDatabase getConfig() {
		return (CassandraDatabase) super.getConfig();
	}

	@Override
	public Cluster getClient() {
		return cluster;
	}

	public Object getJNDIObject() {
		return getClient();
	}

	public Set<SchemaTableDatabase.Schema> getSchemas(boolean showAll) {
		// The TreeSet orders and de-duplicates schemas by the Schema type's natural ordering.
		Set<SchemaTableDatabase.Schema> schemas = new TreeSet<>();
		getClient().getMetadata().getKeyspaces().stream().filter(keyspaceMetadata -> {
			return showAll || !SYSTEM_KEYSPACES.contains(keyspaceMetadata.getName());
		}).forEach(keyspaceMetadata -> {
			// The catalog name duplicates the keyspace name
			schemas.add(SchemaTableDatabase.Schema.builder().name(keyspaceMetadata.getName()).catalogName(keyspaceMetadata.getName()).build());
		});
		return schemas;
	}

	public Set<SchemaTableDatabase.Table> getTables(SchemaTableDatabase.Table.Filter filter) {
		Set<SchemaTableDatabase.Table> tables = new TreeSet<>();
		// A non-blank schemaPattern is passed straight to getKeyspace as an exact keyspace name,
		// so wildcards are not expanded here.
		if (filter != null && !StringUtils.isBlank(filter.schemaPattern())) {
			KeyspaceMetadata keyspaceMetadata = getClient().getMetadata().getKeyspace(filter.schemaPattern());
			if (keyspaceMetadata == null) {
				throw new RuntimeException("Keyspace with name " + filter.schemaPattern() + " not found");
			}
			if (keyspaceMetadata.getTables() == null) {
				// Returns the immutable empty set rather than the TreeSet built above.
				return Collections.emptySet();
			}
			keyspaceMetadata.getTables().forEach(table -> {
				tables.add(SchemaTableDatabase.Table.builder().name(table.getName())
						.catalogName(filter.catalogName()).schemaName(keyspaceMetadata.getName()).build());
			});
			return tables;
		} else {
			Set<SchemaTableDatabase.Table> allTables = new TreeSet<>();
			// With no schema, recurses once per keyspace, including system keyspaces, with
			// catalogName "%". Every table in the combined result therefore carries "%" as its
			// catalog.
			getClient().getMetadata().getKeyspaces().forEach(keyspaceMetadata -> {
				if (!StringUtils.isBlank(keyspaceMetadata.getName())) {
					allTables.addAll(getTables(SchemaTableDatabase.Table.Filter.builder()
							.schemaPattern(keyspaceMetadata.getName()).catalogName("%").build()));
				}
			});
			return allTables;
		}
	}

	public Set<SchemaTableDatabase.Table.Column> getTableColumns(String tableName, SchemaTableDatabase.Table.Column.Filter filter) {
		// The LinkedHashSet keeps columns in the order getColumns returns them, unlike the sorted
		// sets used elsewhere.
		Set<SchemaTableDatabase.Table.Column> columns = new LinkedHashSet<>();
		if (filter != null && !StringUtils.isBlank(filter.schemaPattern())) {
			KeyspaceMetadata keyspaceMetadata = getClient().getMetadata().getKeyspace(filter.schemaPattern());
			if (keyspaceMetadata == null) {
				throw new RuntimeException("Keyspace with name " + filter.schemaPattern() + " not found");
			}
			TableMetadata tableMetadata = keyspaceMetadata.getTable(tableName);
			if (tableMetadata == null) {
				throw new RuntimeException("Table with name " + tableName + " not found");
			}
			tableMetadata.getColumns().forEach(column -> {
				// Example remarks after trim: a clustering column gives "clustering primary_key",
				// a partition key column gives "partition_key primary_key", and a column in no key
				// gives "regular". "regular" gets no leading space because it is only appended
				// when the primary-key check fails.
				String remarks = "";
				if (tableMetadata.getClusteringColumns().contains(column)) {
					remarks = "clustering";
				}
				if (tableMetadata.getPartitionKey().contains(column)) {
					remarks += " partition_key";
				}
				if (tableMetadata.getPrimaryKey().contains(column)) {
					remarks += " primary_key";
				} else {
					remarks += "regular";
				}
				columns.add(SchemaTableDatabase.Table.Column
						.builder().catalogName(filter.schemaPattern()).tableName(tableName)
						.name(column.getName()).dataTypeName(column.getType().toString()).remarks(remarks.trim()).build());
			});
			return columns;
		} else {
			throw new IllegalArgumentException("Please specify a schema in the schemaPattern field");
		}
	}

	public Set<SchemaTableDatabase.Function> getFunctions(SchemaTableDatabase.Function.Filter filter) {
		Set<SchemaTableDatabase.Function> functions = new TreeSet<>();
		// A null filter, a blank pattern or the literal "%" lists functions across all keyspaces,
		// and each keyspace is handled by a recursive call with only schemaPattern set.
		if (filter == null || StringUtils.isBlank(filter.schemaPattern())
			|| "%".equals(filter.schemaPattern())) {
			// fetch all functions from all schemas
			Set<SchemaTableDatabase.Function> tempFunctions = new TreeSet<>();
			getClient().getMetadata().getKeyspaces().forEach(keyspaceMetadata -> {
				tempFunctions.addAll(getFunctions(SchemaTableDatabase.Function.Filter.builder()
						.schemaPattern(keyspaceMetadata.getName()).build()));
			});
			return tempFunctions;
		}

		KeyspaceMetadata keyspaceMetadata = getClient().getMetadata().getKeyspace(filter.schemaPattern());
		if (keyspaceMetadata == null) {
			throw new RuntimeException("Keyspace with name " + filter.schemaPattern() + " not found");
		}
		if (keyspaceMetadata.getFunctions() != null) {
			keyspaceMetadata.getFunctions().forEach(function -> {
				// Functions and aggregates both become Function entries keyed by simple name, so
				// argument signatures are not kept.
				functions.add(SchemaTableDatabase.Function.builder().schemaName(filter.schemaPattern())
						.catalogName(filter.catalogName()).name(function.getSimpleName()).build());
			});
		}
		if (keyspaceMetadata.getAggregates() == null) {
			return functions;
		}
		keyspaceMetadata.getAggregates().forEach(aggregateMetadata -> {
			functions.add(SchemaTableDatabase.Function.builder().schemaName(filter.schemaPattern())
					.catalogName(filter.catalogName()).name(aggregateMetadata.getSimpleName()).build());
		});
		return functions;
	}

	public Set<SchemaTableDatabase.Function.Column> getFunctionColumns(String functionName, SchemaTableDatabase.Function.Column.Filter filter) {
		Set<SchemaTableDatabase.Function.Column> columns = new LinkedHashSet<>();
		if (filter != null && !StringUtils.isBlank(filter.schemaPattern())) {
			KeyspaceMetadata keyspaceMetadata = getClient().getMetadata().getKeyspace(filter.schemaPattern());
			if (keyspaceMetadata == null) {
				throw new RuntimeException("Keyspace with name " + filter.schemaPattern() + " not found");
			}
			FunctionMetadata function = keyspaceMetadata.getFunction(functionName);
			// A function found under this name wins, and its named arguments become columns in map
			// order. Aggregates are only checked when no function is found.
			if (function != null) {
				function.getArguments().forEach((k, v) -> {
					columns.add(SchemaTableDatabase.Function.Column.builder().catalogName(filter.catalogName())
							.schemaName(filter.schemaPattern()).columnName(k).typeName(v.getName().toString()).build());
				});
				return columns;
			}
			AggregateMetadata aggregate = keyspaceMetadata.getAggregate(functionName);
			// Example: an aggregate taking (int, text) yields columns "arg1" of type int and
			// "arg2" of type text, since counter is read before it is incremented.
			int counter = 1;
			if (aggregate != null) {
				// aggregate arguments have only types, so they get positional names
				for (DataType dataType : aggregate.getArgumentTypes()) {
					columns.add(SchemaTableDatabase.Function.Column.builder().catalogName(filter.catalogName())
							.schemaName(filter.schemaPattern()).columnName("arg" + counter++).typeName(dataType.getName().toString()).build());
				}
				return columns;
			}
			// When neither a function nor an aggregate matches, the result is the immutable empty
			// set, not an exception.
			return Collections.emptySet();
		} else {
			throw new IllegalArgumentException("Please specify a schema in the schemaPattern field");
		}
	}

	@Override
	public ColumnBasedQueryResults query(final String keyspace, final String statement, Pageable pageable) {
		Objects.requireNonNull(keyspace, "null keyspace");
		Objects.requireNonNull(statement, "null statement");
		// Without a pageable, every row comes back as one page
		if (pageable == null) {
			pageable = Pageable.create(0, Integer.MAX_VALUE);
		}
		// try-with-resources closes the keyspace-bound session before the method returns, so all
		// rows for the page must be read inside this block.
		try (Session session = getClient().connect(keyspace)) {
			SimpleStatement simpleStatement = new SimpleStatement(statement);
			// The fetch size matches the page size, so the driver pulls rows from the server in
			// pages of that size as the iterator advances.
			simpleStatement.setFetchSize(pageable.getPageSize());
			Stopwatch execWatch = Stopwatch.createStarted();
			ResultSet resultSet = session.execute(simpleStatement);
			execWatch.stop();

			ColumnBasedQueryResults.Builder builder = ColumnBasedQueryResults.builder();
			List<ColumnDefinition> columnDefinitions = new ArrayList<>();
			resultSet.getColumnDefinitions().forEach(def -> {
				columnDefinitions.add(ColumnDefinition.builder().name(def.getName()).dataType(def.getType().toString()).build());
			});
			List<List<String>> data = new ArrayList<>();
			int offset = pageable.getOffset();
			int rowCount = 0;
			// Example: offset 20 and page size 10 give max 30. Rows 0 to 19 are skipped, rows 20
			// to 29 are converted, and reaching row 30 sets hasNext.
			int max = offset + pageable.getPageSize();
			boolean hasNext = false;
			Stopwatch parseWatch = Stopwatch.createUnstarted();
			// skipWatch runs from the start of iteration until the first row of the page is
			// reached, so if the offset is never reached it covers the whole loop.
			Stopwatch skipWatch = Stopwatch.createStarted();
			final Iterator<Row> iterator = resultSet.iterator();
			while (iterator.hasNext()) {
				final Row row = iterator.next();
				if (rowCount >= max) {
					// this row lies past the page, so there is a next page
					hasNext = true;
					break;
				}
				if (rowCount >= offset) {
					if (skipWatch.isRunning()) {
						skipWatch.stop();
					}
					// Guava's Stopwatch adds up elapsed time across repeated start and stop calls,
					// so parseTime is the total conversion time over all rows on the page.
					parseWatch.start();
					final List<String> values = new ArrayList<>();
					for (ColumnDefinitions.Definition col : resultSet.getColumnDefinitions()) {
						Object value = null;
						// Blob columns are replaced by a placeholder text, and other values go
						// through String.valueOf, so a null cell becomes "null".
						if (col.getType().getName() == DataType.Name.BLOB) {
							value = "<binary>";
						} else {
							value = row.getObject(col.getName());
						}
						values.add(String.valueOf(value));
					}
					parseWatch.stop();
					data.add(values);
				}
				rowCount++;
			}
			// A result set that is not fully fetched still has rows on the server, which also
			// counts as a next page even if the loop ended without reaching max.
			hasNext = hasNext || !resultSet.isFullyFetched();
			// totalPages is pageNumber + 2 when more rows exist and pageNumber otherwise, while
			// totalResults counts only the rows on this page.
			return builder
					.totalPages(hasNext ? pageable.getPageNumber() + 2 : pageable.getPageNumber())
					.totalResults(data.size())
					.limit(pageable.getPageSize())
					.page(pageable.getPageNumber())
					.columnDefinitions(columnDefinitions)
					.items(data)
					.responseTime(execWatch.elapsed(TimeUnit.MILLISECONDS))
					.skipTime(skipWatch.elapsed(TimeUnit.MILLISECONDS))
					.parseTime(parseWatch.elapsed(TimeUnit.MILLISECONDS))
					.build();
		}
	}

	@Override
	public PreparedStatement getCachedPreparedStatement(String cql) {
		try {
			String key = DatastaxCassandraDataSourceFactory.getStatementCacheJndiKey(getConfig());
			// The map is bound under a key derived from this data source's config, so data sources
			// with different configs use separate caches.
			@SuppressWarnings("unchecked") Map<String, PreparedStatement> statementCache = jndi.lookup(key, Map.class);
			// Returns null both when the cql has no cached statement and, through the catch, when
			// no cache is bound.
			return statementCache.get(cql);
		} catch (NamingException e) {
			log.warn("Error getting StatementCache. This may result in warnings being logged. Enable debug logging to see the full stacktrace. Reason: " + e.getMessage());
			// The full stack trace is logged, at error level, only when debug logging is enabled.
			// Otherwise only the message appears in the warning.
			if (log.isDebugEnabled()) {
				log.error("Error getting StatementCache.", e);
			}
			return null;
		}
	}

	@Override
	public void setCachedPreparedStatement(String cql, PreparedStatement statement) {
		final String key = DatastaxCassandraDataSourceFactory.getStatementCacheJndiKey(getConfig());
		Map<String, PreparedStatement> cache;
		try {
			//noinspection unchecked
			cache = jndi.lookup(key, Map.class);
		} catch (NamingException e) {
			// When the lookup fails, a new ConcurrentHashMap is created and rebound under the key,
			// so later lookups for the same config find it.
			cache = new ConcurrentHashMap<>();
			try {
				jndi.rebind(key, cache);
			} catch (NamingException ne) {
				log.warn("Error binding StatementCache. This may result in warnings being logged. Enable debug logging to see the full stacktrace. Reason: " + ne.getMessage());
				if (log.isDebugEnabled()) {
					log.error("Error binding StatementCache.", ne);
				}
			}
		}
		// The put happens whether the map was found, newly bound, or failed to bind, and it
		// replaces any statement already cached for the same cql.
		cache.put(cql, statement);
	}
}
