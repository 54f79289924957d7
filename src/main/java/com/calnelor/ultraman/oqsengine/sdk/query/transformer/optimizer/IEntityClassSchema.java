/*
 * Exposes entity classes to Apache Calcite as tables so relational planning can resolve them by
 * name. The table map treats a table name as an entity-class code and loads it through the
 * metadata repository, scoped by the tenant and app id from AuthConfig and by the profile from
 * ProfileFetcher. Each resolved class becomes an IEntityClassTable. Its row type lists the class's
 * own columns followed by the columns reported by IEntityClassEngine.describe, each typed by its
 * Java type.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.IEntityClassReader;
import com.calnelor.ultraman.oqsengine.sdk.config.AuthConfig;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassEngine;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.adapter.java.AbstractQueryableTable;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.linq4j.Queryable;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Statistics;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IEntityClassSchema extends AbstractSchema {


    private Logger logger = LoggerFactory.getLogger(IEntityClassSchema.class);

    private MetadataRepository repository;
    private AuthConfig authConfig;
    private ProfileFetcher fetcher;
    private IEntityClassEngine engine;

    public IEntityClassSchema(
        MetadataRepository repository,
        AuthConfig authConfig,
        ProfileFetcher fetcher,
        IEntityClassEngine engine) {
        this.repository = repository;
        this.authConfig = authConfig;
        this.fetcher = fetcher;
        this.engine = engine;
    }

    @Override
    protected Map<String, Table> getTableMap() {
        // The lookup function turns a code into a table; a code with no matching entity class
        // throws a RuntimeException naming the code rather than returning null.
        return new LazySchemaMap<>(code -> repository
            .loadByCode(
                authConfig.getTenant(),
                authConfig.getAppId(),
                code,
                fetcher.getProfile(Collections.emptyMap()))
            .map(IEntityClassTable::new)
            .orElseThrow(() -> new RuntimeException("No Related EntityClass Name " + code)));
    }

    private class IEntityClassTable extends AbstractQueryableTable implements Table {

        private Logger logger = LoggerFactory.getLogger(IEntityClassTable.class);

        IEntityClass iEntityClass;

        IEntityClassTable(IEntityClass entityClass) {
            // Rows are declared with Object[] as their element type.
            super(Object[].class);
            this.iEntityClass = entityClass;
        }

        /**
         * One column per entity field, in the order columns() returns, then the related columns
         * ("_rel.field") of the class's group, each named by the field and typed by its Java
         * type. The type is rebuilt on every call and both steps are timed in the log.
         */
        @Override
        public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
            IEntityClass entity = iEntityClass;

            long createStart = System.currentTimeMillis();
            // Names are de-duplicated with the first occurrence winning, so a column from
            // IEntityClassReader hides a same-named column from describe, and its type is the one
            // used. Example: if both report id, only the reader's id appears, at the reader's
            // position.
            Set<String> seen = new HashSet<>();
            // describe gets a profile fetched from an empty map, the same way the table map loads
            // the class.
            List<Map.Entry<String, RelDataType>> names = Stream.concat(new IEntityClassReader(entity).columns()
                .stream(), engine.describe(entity, fetcher.getProfile(Collections.emptyMap())).columns().stream())
                .filter(x -> seen.add(x.name()))
                .map(x -> Pair.of(x.name(), fieldTypeToRelDataType(relDataTypeFactory, x.type())))
                .collect(Collectors.toList());

            long createEnd = System.currentTimeMillis();
            logger.info("Type Create Time {}", createEnd - createStart);
            RelDataType structType = relDataTypeFactory.createStructType(names);
            logger.info("Real Type Create Time {}", System.currentTimeMillis() - createEnd);
            return structType;
        }

        private RelDataType fieldTypeToRelDataType(RelDataTypeFactory relDataTypeFactory, FieldType fieldType) {
            // The column type is derived only from the field type's Java class via createJavaType.
            return relDataTypeFactory.createJavaType(fieldType.getJavaType());
        }

        @Override
        public Statistic getStatistic() {
            // No row counts or keys are reported, so the planner has no statistics for these
            // tables.
            return Statistics.UNKNOWN;
        }

        @Override
        public <T> Queryable<T> asQueryable(QueryProvider queryProvider, SchemaPlus schema, String tableName) {
            return null;
        }
    }
}
