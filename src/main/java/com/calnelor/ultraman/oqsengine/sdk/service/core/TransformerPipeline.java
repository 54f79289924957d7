package com.calnelor.ultraman.oqsengine.sdk.service.core;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.ExpTreeTransformer;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.ExpConditionOptimizer;
import com.calnelor.ultraman.oqsengine.sdk.query.validate.ExpTreeValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.FieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.TriFunction;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.FieldValidator;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;
import io.vavr.control.Validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs values and query trees through the configured stages.
 *
 * <p>Value side: the field handlers, chained in ascending order, then every field validator.
 * Query side: the transformers, then the optimizers (each ascending by order, skippable by name),
 * then the tree validators.
 */
public class TransformerPipeline {

    private final FieldOperationHandler valueHandler;

    private final List<FieldValidator<Object>> validators;

    private final List<ExpTreeTransformer> transformers;

    private final List<ExpConditionOptimizer> optimizers;

    private final List<ExpTreeValidator> treeValidators;

    /**
     * An optimizer also listed among the transformers runs only in the optimizer stage.
     */
    public TransformerPipeline(List<FieldOperationHandler> handlers,
                               List<FieldValidator<Object>> validators,
                               List<ExpTreeTransformer> transformers,
                               List<ExpConditionOptimizer> optimizers,
                               List<ExpTreeValidator> treeValidators) {
        // Handlers are sorted by getOrder and folded into one chain. For example, orders 1, 0, 2
        // run in the order 0, 1, 2, and equal orders keep their list order. With no handlers the
        // chain is null and values pass unchanged.
        this.valueHandler = handlers.stream().sorted().reduce(TriFunction::andThen).orElse(null);
        this.validators = validators;
        // The sort is stable, so transformers with the same order run in list order.
        this.transformers = transformers.stream()
            .filter(x -> !(x instanceof ExpConditionOptimizer))
            .sorted(Comparator.comparingInt(ExpTreeTransformer::getOrder))
            .collect(Collectors.toList());
        this.optimizers = optimizers.stream()
            .sorted(Comparator.comparingInt(ExpConditionOptimizer::getOrder))
            .collect(Collectors.toList());
        this.treeValidators = treeValidators;
    }

    /**
     * Handles the body values of one phase. Every field of the class and its parents is
     * validated, those missing from the body with null (so a required field that is absent
     * fails); the body keys that name no field are dropped.
     *
     * @return (field, handled value) for each body key that is a field
     * @throws RuntimeException with the failure messages joined by "," when a value is invalid
     */
    public List<Tuple2<IEntityField, Object>> valueSideHandleValue(IEntityClassGroup group, Map<String, Object> body, OperationType phase) {
        List<Tuple2<IEntityField, Object>> result = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (IEntityField field : group.getAllFields()) {
            boolean present = body.containsKey(field.name());
            // Handlers never see a field that is absent from the body, so they cannot add a value
            // for it.
            Object value = present ? handle(field, body.get(field.name()), phase) : null;
            // Errors are gathered across all fields, so a single exception reports every failure
            // rather than only the first one.
            errors.addAll(check(field, value, phase));
            if (present) {
                // An explicit null in the body is kept and returned, unlike an absent key.
                result.add(Tuple.of(field, value));
            }
        }
        // Nothing is returned unless every field passed every validator.
        throwIfAny(errors);
        return result;
    }

    public ExpRel querySideHandleValue(ExpRel rel, ExpContext expContext) {
        // Runs every transformer and optimizer; nothing is skipped.
        return querySideHandleValue(rel, expContext, Collections.emptySet(), Collections.emptySet());
    }

    /**
     * Runs the query stages, leaving out the optimizers and transformers with the given names.
     *
     * @throws RuntimeException with the message of the first tree validator that fails
     */
    public ExpRel querySideHandleValue(ExpRel rel, ExpContext expContext, Set<String> skippedOptimizers, Set<String> skippedTransformers) {
        ExpRel current = rel;
        // Each stage receives the output of the one before it. For example, the range added by
        // DefaultRangeTransformer is already present when the optimizers run.
        for (ExpTreeTransformer transformer : transformers) {
            if (!skippedTransformers.contains(transformer.name())) {
                current = transformer.transform(expContext, current);
            }
        }
        for (ExpConditionOptimizer optimizer : optimizers) {
            if (!skippedOptimizers.contains(optimizer.name())) {
                current = optimizer.transform(expContext, current);
            }
        }
        for (ExpTreeValidator treeValidator : treeValidators) {
            Either<String, Boolean> validation = treeValidator.validate(expContext, current);
            // The right value is ignored; only a left result stops the query.
            if (validation.isLeft()) {
                throw new RuntimeException(validation.getLeft());
            }
        }
        return current;
    }

    /**
     * Validates the body as a create of the given fields, without handling the values.
     *
     * @throws RuntimeException with the failure messages joined by "," when a value is invalid
     */
    public void validate(Collection<? extends IEntityField> fields, Map<String, Object> body) {
        List<String> errors = new ArrayList<>();
        for (IEntityField field : fields) {
            // Values are checked as written, so a "#{key}" expression is validated before it would
            // be resolved. Absent fields are checked as null.
            errors.addAll(check(field, body.get(field.name()), OperationType.CREATE));
        }
        throwIfAny(errors);
    }

    private Object handle(IEntityField field, Object value, OperationType phase) {
        return valueHandler == null ? value : valueHandler.apply(field, value, phase);
    }

    private List<String> check(IEntityField field, Object value, OperationType phase) {
        // Every validator runs even after an earlier one fails, so all messages for a field are
        // collected.
        return validators.stream()
            .map(x -> x.validate(field, value, phase))
            .filter(Validation::isInvalid)
            .map(Validation::getError)
            .collect(Collectors.toList());
    }

    private void throwIfAny(List<String> errors) {
        if (!errors.isEmpty()) {
            throw new RuntimeException(String.join(",", errors));
        }
    }
}
