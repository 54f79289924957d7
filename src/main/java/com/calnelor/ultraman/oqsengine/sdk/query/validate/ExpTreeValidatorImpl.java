/*
 * Checks a query expression tree's literal values against field validators before a query runs,
 * and reports every failure as one comma-joined message. validate resolves a profile through the
 * fetcher, walks the tree with a fresh ValidationVisitor, then reads back the failures the visitor
 * gathered. The visitor descends through AND and OR nodes. At each other condition it runs the
 * package-private validate helper on every value node, checked against the schema column named by
 * the condition's first field node. Each call builds its own visitor, so calls share no failure
 * list.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.validate;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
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
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.FieldValidator;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;

import io.vavr.control.Either;
import io.vavr.control.Validation;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExpTreeValidatorImpl implements ExpTreeValidator {

    /**
     * Every validator is applied to each checked value; an empty list lets every tree pass.
     */
    private final List<FieldValidator<Object>> fieldValidators;
    private final ProfileFetcher fetcher;

    public ExpTreeValidatorImpl(List<FieldValidator<Object>> fieldValidators, ProfileFetcher fetcher) {
        this.fieldValidators = fieldValidators;
        this.fetcher = fetcher;
    }

    @Override
    public String name() {
        return "default";
    }

    @Override
    public Either<String, Boolean> validate(ExpContext expContext, ExpRel exp) {
        String profile = fetcher.getProfile(expContext.getContext());
        ValidationVisitor visitor = new ValidationVisitor(expContext, profile);
        exp.accept(visitor);
        List<Validation<String, Object>> validationList = visitor.getValidationList();
        String errorMessage =
            validationList.stream().map(Validation::getError).collect(Collectors.joining(","));
        // An empty joined string, which comes from having no failures, leads to the success
        // branch.
        if (!StringUtils.isEmpty(errorMessage)) {
            return Either.left(errorMessage);
        }
        return Either.right(true);
    }

    /**
     * Runs every field validator on one value under the given phase and keeps only the invalid
     * results. The returned list is empty when all pass or when no validators are configured.
     */
    List<Validation<String, Object>> validate(IEntityField field, Object obj,
        OperationType phase) {
        return fieldValidators.stream().map(x -> x.validate(field, obj, phase))
            .filter(Validation::isInvalid).collect(Collectors.toList());

    }

    /**
     * Only condition nodes do work here. Every other visit returns null without action, so
     * reaching a field, value, bi, range or sort node directly checks nothing.
     */
    class ValidationVisitor implements ExpVisitor<Void> {

        private ExpContext context;
        private String profile;
        /**
         * Failures accumulate here across the whole walk, in visit order.
         */
        private List<Validation<String, Object>> validationList = new LinkedList<>();

        public ValidationVisitor(ExpContext context, String profile) {
            this.context = context;
            this.profile = profile;
        }

        public List<Validation<String, Object>> getValidationList() {
            return validationList;
        }

        @Override
        public Void visit(ExpField field) {
            return null;
        }

        @Override
        public Void visit(ExpCondition rel) {
            IEntityClassGroup schema = context.getSchema();
            // AND and OR only combine child conditions, so their children are visited recursively
            // and the combining node itself is not checked.
            if (rel.getOperator() == ExpOperator.AND || rel.getOperator() == ExpOperator.OR) {
                rel.getExpNodes().forEach(x -> x.accept(this));
                return null;
            }
            // Only the first field node names the column, and a second field node is ignored. A
            // condition with no field node, or whose name has no schema column, adds no failures.
            Optional<ExpNode> firstField =
                rel.getExpNodes().stream().filter(x -> x instanceof ExpField).findFirst();
            if (firstField.isPresent()) {
                ExpField field = (ExpField) firstField.get();
                Optional<? extends IEntityField> schemaField =
                    schema.column(field.getName());
                schemaField.ifPresent(entityField -> {
                    // Values are validated in their string form under the QUERY phase; for a
                    // condition age = 5, each validator sees the age column and "5".
                    rel.getExpNodes().stream().filter(x -> x instanceof ExpValue).forEach(x -> validationList.addAll(validate(
                        entityField,
                        ((ExpValue) x).getStrValue(),
                        OperationType.QUERY)));
                });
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
}
