/*
 * Turns a parsed query (an ExpRel with filters, sorts, range and projected fields) into one of two
 * request messages, resolving every field name against the schema group held by the ExpContext.
 * relToCondition walks the filter tree with ConditionVisitor to get a flat list of AND-ed field
 * conditions, then adds sorts, paging and projected columns; it returns null when the visitor
 * finds that nothing can match. relToTree keeps the tree's shape instead: filters become nested
 * FilterNode messages, and projections and sorts refer to columns by id. In relToCondition the
 * CompatibilityLine flags decide how field codes are written and whether identifier marks are
 * stripped.
 */
package com.calnelor.ultraman.oqsengine.sdk.utils;

import com.calnelor.ultraman.oqsengine.pojo.compatible.Compatibility;
import com.calnelor.ultraman.oqsengine.pojo.converter.IEntityClassHelper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.ColumnField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.pojo.utils.PropertyHelper;
import com.calnelor.ultraman.oqsengine.sdk.ConditionsUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldConditionUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldSortUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldUp;
import com.calnelor.ultraman.oqsengine.sdk.FilterNode;
import com.calnelor.ultraman.oqsengine.sdk.Filters;
import com.calnelor.ultraman.oqsengine.sdk.Projects;
import com.calnelor.ultraman.oqsengine.sdk.QueryFieldsUp;
import com.calnelor.ultraman.oqsengine.sdk.Range;
import com.calnelor.ultraman.oqsengine.sdk.SelectByCondition;
import com.calnelor.ultraman.oqsengine.sdk.SelectByTree;
import com.calnelor.ultraman.oqsengine.sdk.SortNode;
import com.calnelor.ultraman.oqsengine.sdk.Sorts;
import com.calnelor.ultraman.oqsengine.sdk.compatibilty.CompatibilityLine;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpBi;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpVisitor;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassEngine;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;

import io.vavr.Tuple2;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelTreeHelper {

    /**
     * Used only to warn when a projected field of relToCondition is missing from the schema.
     */
    private static Logger logger = LoggerFactory.getLogger(RelTreeHelper.class);

    /**
     * Flattens a condition tree into FieldConditionUp entries. Only ExpCondition nodes do any
     * work, and every other visit returns null. Results pile up in instance state during accept,
     * so each tree needs a fresh visitor whose getters are read afterwards.
     */
    static class ConditionVisitor implements ExpVisitor<Void> {
        /**
         * Filled depth-first, in the order the leaf comparisons are visited.
         */
        List<FieldConditionUp> fieldConditions = new LinkedList<>();

        public List<FieldConditionUp> getFieldConditions() {
            return fieldConditions;
        }
        public Boolean getReturnEmpty() {
            return returnEmpty;
        }

        /**
         * Set by an always-false condition, or by an unknown field when skipNoneExists is FALSE.
         * It is never reset, so one such leaf empties the whole query.
         */
        private boolean returnEmpty = false;

        private IEntityClassGroup group;

        /**
         * relToCondition passes the negation of UNDERSCORE_JOIN_FIELD here and the NO_IDENTIFIER
         * flag as removeIdentifier.
         */
        private Boolean isOldJoinField;
        private Boolean removeIdentifier;
        private String profile;
        /**
         * Only Boolean.FALSE makes unknown fields empty the query; a null value acts like true,
         * because Boolean.FALSE.equals(null) is false.
         */
        private Boolean skipNoneExists;

        public ConditionVisitor(IEntityClassGroup group, Boolean isOldJoinField, Boolean removeIdentifier, String profile, Boolean skipNoneExists) {
            this.group = group;
            this.isOldJoinField = isOldJoinField;
            this.removeIdentifier = removeIdentifier;
            this.profile = profile;
            this.skipNoneExists = skipNoneExists;
        }

        @Override
        public Void visit(ExpField field) {
            return null;
        }

        @Override
        public Void visit(ExpCondition rel) {
            if (rel.isAlwaysTrue()) {
                return null;
            }
            if (rel.isAlwaysFalse()) {
                returnEmpty = true;
                return null;
            }
            if (rel.getOperator() == ExpOperator.AND) {
                rel.getExpNodes().forEach(x -> x.accept(this));
                return null;
            } else if (rel.getOperator() == ExpOperator.OR) {
                // The flat condition list can only express a conjunction, so this path rejects any
                // OR, including nested ones.
                throw new RuntimeException("Legacy mode not support OR in ConditionRequest");
            }
            List<ExpNode> expNodes = rel.getExpNodes();
            Optional<ExpNode> firstField = expNodes.stream().filter(x -> x instanceof ExpField).findFirst();
            if (firstField.isPresent()) {
                ExpField field = (ExpField) firstField.get();
                String name = field.getName();
                // For a related name this yields the relation code and field name, rebuilt into
                // the canonical code that group.column expects; plain names give null and are used
                // as they are.
                Tuple2<String, String> nameCode = PropertyHelper.extractRelated(name);
                String fieldCode;
                if (nameCode != null) {
                    fieldCode = PropertyHelper.generateRelatedFieldName(nameCode._1(), nameCode._2());
                } else {
                    fieldCode = name;
                }
                // A field that is not in the schema's columns is silently dropped, so the
                // condition list can be shorter than the input, unless skipNoneExists is false:
                // then the query cannot match anything and relToCondition returns null.
                Optional<ColumnField> column = group.column(fieldCode);
                if (column.isPresent()) {
                    FieldConditionUp.Builder fieldBuilder = FieldConditionUp.newBuilder();
                    // Values keep their child order and are passed as strings, whatever their
                    // type.
                    List<String> values = expNodes.stream().filter(x -> x instanceof ExpValue)
                            .map(x -> ((ExpValue) x).getStrValue()).collect(Collectors.toList());
                    String code;
                    // The underscore test is made on the canonical fieldCode, but the first
                    // character is cut from the raw name. For a plain name such as "_abc", which
                    // is its own fieldCode, the code becomes "abc".
                    if (isOldJoinField) {
                        if (fieldCode.startsWith("_")) {
                            code = name.substring(1);
                        } else {
                            code = name;
                        }
                    } else {
                        code = fieldCode;
                    }

                    ColumnField targetField = column.get();
                    // Applies only to columns whose origin class differs from the queried class.
                    // If such a column is marked identifie, the column named without its leading
                    // underscore is preferred when it exists. The flag is then cleared on a clone
                    // of the chosen column, and the clone is what the condition carries.
                    if (removeIdentifier && column.get().originEntityClass().id() != group.getEntityClass()
                        .id()) {
                        if (null != targetField.config() && targetField.config().isIdentifie()) {
                            // remove attr `identifie`
                            if (column.get().name().startsWith("_")) {
                                Optional<ColumnField> alternativeColumn =
                                    group.column(column.get().name().substring(1));
                                if (alternativeColumn.isPresent()) {
                                    targetField = alternativeColumn.get();
                                }
                            }
                            ColumnField cloneField = targetField.clone();
                            cloneField.config().identifie(false);

                            targetField = cloneField;
                        }
                    }

                    // The raw name is used because findRelationId needs its leading underscore and
                    // dot. A missing relation is sent as 0. Op.valueOf throws
                    // IllegalArgumentException for an operator short name with no matching Op
                    // constant.
                    Long relationId = findRelationId(name, column.get(), group);
                    FieldConditionUp fieldCondition = fieldBuilder
                            .setCode(code)
                            .setOperation(FieldConditionUp.Op.valueOf(rel.getOperator().getShortName()))
                            .addAllValues(values)
                            .setField(toFieldUp(targetField))
                            .setRelationId(null == relationId ? 0 : relationId)
                            .build();
                    fieldConditions.add(fieldCondition);
                } else if (Boolean.FALSE.equals(skipNoneExists)) {
                    returnEmpty = true;
                }
            }
            return null;
        }

        /**
         * Converts the column's origin field, owned by the column's origin entity class.
         */
        FieldUp toFieldUp(ColumnField columnField) {
            IEntityField originField = columnField.getOriginObject();
            FieldUp fieldUp = IEntityClassHelper.toFieldUp(originField);
            long originClassId = columnField.originEntityClass().id();

            // The owner is overridden with the class the column came from, not the queried class.
            return fieldUp.toBuilder().setOwnerClassId(originClassId).build();
        }

        /**
         * Only raw names that start with an underscore and contain a dot are looked up. The
         * relation name is the text between the underscore and the first dot, so "_order.amount"
         * gives "order". A relation matches when it is owned by the queried class or one of its
         * father classes and its name is equal ignoring case; if several match, findAny guarantees
         * no particular one. Returns null otherwise.
         */
        static Long findRelationId(String rawName, ColumnField columnField, IEntityClassGroup group) {
            if (rawName.contains(".") && rawName.startsWith("_")) {
                String relName = rawName.split("\\.")[0].substring(1);

                final Stream<Long> id = Stream.of(group.getEntityClass().id());
                final Stream<Long> idStream = group.getFatherEntityClass().stream().map(f -> f.id());
                final Set<Long> idsSet = Stream.concat(id, idStream).collect(Collectors.toSet());

                Optional<Relation> relOp = group.getAllRelations().stream().filter(x -> {
                    final long relOwnerClassId = x.getRelOwnerClassId();
                    return idsSet.contains(relOwnerClassId)
                            && x.getName().equalsIgnoreCase(relName);
                }).findAny();
                return relOp.map(x -> x.getId()).orElse(null);
            }
            return null;
        }

        @Override
        public Void visit(ExpValue value) {
            return null;
        }

        @Override
        public Void visit(ExpBi bi) {
            return null;
        }

        @Override
        public Void visit(ExpSort expSort) {
            return null;
        }

        @Override
        public Void visit(ExpRange range) {
            return null;
        }

    }

    /**
     * Joins the two parts with a dot, so ("order", "amount") gives "order.amount".
     */
    public static String generateOldRelatedFieldName(String code, String fieldName) {
        StringBuffer sb = new StringBuffer();
        sb.append(code);
        sb.append(".");
        sb.append(fieldName);
        return sb.toString();
    }


    /**
     * Builds the flat legacy request. It returns null instead of a request when the visitor set
     * returnEmpty, so conditions gathered before that point are discarded. Sorts and projected
     * fields whose codes are not in the schema are skipped, not rejected.
     */
    public static SelectByCondition relToCondition(
            ExpRel tree,
            ExpContext expContext,
            CompatibilityLine compatibility,
            Boolean skipNoneExists,
            IEntityClassEngine engine,
            String profile) {
        SelectByCondition.Builder builder = SelectByCondition.newBuilder();
        IEntityClassGroup group = expContext.getSchema();

        builder.setEntity(IEntityClassHelper.toEntityUp(group.getEntityClass()));

        // An old join field is used when UNDERSCORE_JOIN_FIELD is off, and identifier marks are
        // removed when NO_IDENTIFIER is on.
        ConditionVisitor visitor = new ConditionVisitor(
            group,
            !compatibility.is(Compatibility.UNDERSCORE_JOIN_FIELD),
            compatibility.is(Compatibility.NO_IDENTIFIER), profile, skipNoneExists);
        tree.accept(visitor);
        List<FieldConditionUp> fieldConditions = visitor.getFieldConditions();
        final Boolean isEmpty = visitor.getReturnEmpty();
        // Checked only after the whole tree is walked, so one unmatched leaf overrides every
        // condition collected.
        if (isEmpty) {
            return null;
        }
        builder.setConditions(
                ConditionsUp.newBuilder()
                        .addAllFields(fieldConditions)
                        .build());

        // A sort code that is not found maps to null and is filtered out. The order comes from the
        // sort's short name through valueOf, which throws on an unknown name.
        if (tree.getSorts() != null) {
            ExpSort sorts = tree.getSorts();
            List<FieldSortUp> fieldSorts = sorts.getSorts().stream().map(x -> {
                Optional<ColumnField> sortField = group.column(x.getCode());
                if (sortField.isPresent()) {
                    return
                            FieldSortUp.newBuilder()
                                    .setCode(x.getCode())
                                    .setField(IEntityClassHelper.toFieldUp(sortField.get()))
                                    .setOrder(FieldSortUp.Order.valueOf(x.getSort().getShort()))
                                    .build();
                } else {
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());
            builder.addAllSort(fieldSorts);
        }
        // Paging is sent only for a range that is not "all", and the range index is used as the
        // page number directly.
        if (tree.getRange() != null && !tree.getRange().isAll()) {
            builder.setPageNo(tree.getRange().getIndex());
            builder.setPageSize(tree.getRange().getSize());
        }
        if (tree.getProjects() != null) {
            // map each projected field (plain, related or ".*") to the matching schema columns
            List<QueryFieldsUp> queryFields = new LinkedList<QueryFieldsUp>();
            for (ExpNode project : tree.getProjects()) {
                // Every projection node must be an ExpField; any other node type fails here with
                // ClassCastException.
                ExpField projectField = (ExpField) project;
                Tuple2<String, String> relatedFieldNameTuple = PropertyHelper.extractRelated(projectField.getName());

                String fieldCode;
                if (relatedFieldNameTuple != null) {
                    String code = relatedFieldNameTuple._1();
                    fieldCode = PropertyHelper.generateRelatedFieldName(code, relatedFieldNameTuple._2());
                } else {
                    fieldCode = projectField.getName();
                }
                List<ColumnField> columns = new LinkedList<>();
                // A wildcard passes the relation code to group.columns, or null when the name is
                // not a related one, and adds all columns that come back.
                if (fieldCode.endsWith(".*")) {
                    String code = null;
                    if (relatedFieldNameTuple != null) {
                        code = relatedFieldNameTuple._1();
                    }
                    columns.addAll(group.columns(code));
                } else {
                    // One name can resolve to several columns. An empty result only logs a
                    // warning, so the projection silently loses that field.
                    List<ColumnField> columnList = group.columns(fieldCode);
                    if (columnList.isEmpty()) {
                        logger.warn("Query Field {} is not in current schema {}", fieldCode, group.getEntityClass().code());
                    } else {
                        columns.addAll(columnList);
                    }
                }
                columns.forEach(columnField -> {
                    String code;
                    // Without UNDERSCORE_JOIN_FIELD the code comes from each column's name with
                    // any leading underscore removed. With it, the code is the column's name.
                    if (!compatibility.is(Compatibility.UNDERSCORE_JOIN_FIELD)) {
                        String name = columnField.name();
                        if (name.startsWith("_")) {
                            code = name.substring(1);
                        } else {
                            code = name;
                        }
                    } else {
                        code = columnField.name();
                    }
                    // One entry per resolved column; a field projected twice or covered by a
                    // wildcard too is not de-duplicated.
                    queryFields.add(QueryFieldsUp.newBuilder().setCode(code).setId(columnField.id()).build());
                });

            }
            builder.addAllQueryFields(queryFields);
        }
        return builder.build();
    }

    /**
     * Each section is converted on its own. projects and filters are streamed directly, so both
     * must be non-null, while a null sort or range gives an empty Sorts or Range message.
     */
    public static SelectByTree relToTree(
            ExpRel tree,
            ExpContext context,
            IEntityClassEngine engine,
            String profile
    ) {
        List<ExpNode> projects = tree.getProjects();
        List<ExpNode> filters = tree.getFilters();
        ExpSort sorts = tree.getSorts();
        ExpRange range = tree.getRange();

        IEntityClass schema = context.getSchema().getEntityClass();

        return SelectByTree.newBuilder()
                .setProjects(toProjects(projects, context, profile))
                .setFilters(toFilters(filters, context, engine, profile))
                .setSorts(toSorts(sorts, context, profile))
                .setRange(toRange(range))
                .setEntity(IEntityClassHelper.toEntityUp(schema))
                .build();
    }

    /**
     * The context is attached to each top-level node before conversion; their children are not
     * given it here. Nodes that convert to null, such as always-true conditions, are dropped.
     */
    private static Filters toFilters(List<ExpNode> nodes, ExpContext context, IEntityClassEngine engine, String profile) {
        IEntityClassGroup group = context.getSchema();
        List<FilterNode> filterNode = nodes.stream().peek(x -> x.setExpContext(context)).map(x -> toFilterNode(x, group, engine)).filter(Objects::nonNull).collect(Collectors.toList());
        return Filters.newBuilder().addAllNodes(filterNode).build();
    }

    @SuppressWarnings("all")
    private static FilterNode toFilterNode(ExpNode node, IEntityClassGroup group, IEntityClassEngine engine) {
        if (node instanceof ExpCondition) {
            if (((ExpCondition) node).isAlwaysTrue()) {
                return null;
            }
            return FilterNode.newBuilder()
                    .setNodeType(0)
                    .setOperator(FilterNode.Operator.valueOf(((ExpCondition) node).getOperator().getShortName()))
                    .addAllNodes(
                            ((ExpCondition) node).getExpNodes().stream()
                                    .map(x -> toFilterNode(x, group, engine)).filter(Objects::nonNull).collect(Collectors.toList())
                    )
                    .build();
        } else if (node instanceof ExpValue) {
            return FilterNode.newBuilder()
                    .setNodeType(2)
                    .setPayload(((ExpValue) node).getStrValue())
                    .build();
        } else if (node instanceof ExpField) {
            ExpField expField = (ExpField) node;
            // use id()
            if (StringUtils.isEmpty(expField.getName()) && expField.getId() != null) {
                return FilterNode.newBuilder()
                        .setNodeType(1)
                        .setPayload(expField.getId().toString())
                        .build();

            }
            // By this point the name must resolve in the schema, or the whole conversion fails
            // with a RuntimeException. The relation id is found the same way as in the legacy
            // path, with 0 meaning none.
            Optional<ColumnField> column = group.column(expField.getName());
            if (column.isPresent()) {

                Long relationId = ConditionVisitor.findRelationId(expField.getName(), column.get(), group);
                return FilterNode.newBuilder()
                        .setNodeType(1)
                        .setFieldUp(IEntityClassHelper.toFieldUp(column.get()))
                        .setRelationId(null == relationId ? 0 : relationId)
                        .build();
            } else {
                throw new RuntimeException("Error fieldName " + expField.getName());
            }
        } else {
            return null;
        }
    }

    /**
     * Nodes are given the context first because toQueryFieldUp reads the schema from the node
     * itself. Non-field nodes and unknown names are dropped.
     */
    private static Projects toProjects(List<ExpNode> projects, ExpContext context, String profile) {
        return Projects.newBuilder()
                .addAllQueryFields(projects.stream().peek(x -> x.setExpContext(context)).map(x -> toQueryFieldUp(x, profile)).filter(Objects::nonNull).collect(Collectors.toList())).build();
    }

    /**
     * Returns empty instead of failing when the context or its schema is missing, which makes the
     * caller drop the item.
     */
    private static Optional<ColumnField> getColumnField(ExpContext context, String code) {
        if (context == null || context.getSchema() == null) {
            return Optional.empty();
        }
        return context.getSchema().column(code);
    }


    private static QueryFieldsUp toQueryFieldUp(ExpNode expNode, String profile) {
        if (expNode instanceof ExpField) {
            ExpContext context = expNode.getExpContext();
            Optional<ColumnField> column = getColumnField(context, ((ExpField) expNode).getName());
            if (column.isPresent()) {
                // The code is the raw projected name, and the entity id is the column's origin
                // class, not the queried class.
                return QueryFieldsUp.newBuilder()
                        .setId(column.get().id())
                        .setEntityId(column.get().originEntityClass().id())
                        .setCode(((ExpField) expNode).getName())
                        .build();
            }
        }
        return null;
    }

    /**
     * A null sort section gives an empty Sorts message rather than null.
     */
    private static Sorts toSorts(ExpSort sorts, ExpContext context, String profile) {
        if (sorts == null) {
            return Sorts.newBuilder().build();
        }
        return Sorts.newBuilder().addAllSort(
                sorts.getSorts().stream().map(x -> toSortNode(x, context, profile))
                        .filter(Objects::nonNull).collect(Collectors.toList())).build();
    }

    /**
     * Any order other than ASCEND becomes desc. An unknown code gives null, which toSorts filters
     * out.
     */
    private static SortNode toSortNode(ExpSort.FieldSort sort, ExpContext context, String profile) {
        Optional<ColumnField> column = getColumnField(context, sort.getCode());
        return column.map(columnField -> SortNode.newBuilder()
                .setCode(sort.getCode())
                .setFieldId(columnField.id())
                .setOrder(sort.getSort() == ExpSort.Sort.ASCEND ? SortNode.Order.asc : SortNode.Order.desc)
                .build()).orElse(null);
    }

    /**
     * Index and size are copied only when present; unlike relToCondition, the isAll flag is not
     * consulted here. buildPartial returns the message without protobuf's check for unset required
     * fields.
     */
    private static Range toRange(ExpRange range) {
        Range.Builder builder = Range.newBuilder();
        if (range != null && range.getIndex() != null) {
            builder.setPageIndex(range.getIndex());
        }
        if (range != null && range.getSize() != null) {
            builder.setPageSize(range.getSize());
        }
        return builder.buildPartial();
    }
}
