/*
 * Checks the SDK's validation three ways: end to end through the entity facade, rule by rule on
 * single field validators built by hand, and on the query expression validator as it walks a
 * nested filter tree. The first test writes and queries rows under a tag, so it needs the engine
 * reached through SdkTestSupport's beans. The other two only call validators, except that the tree
 * test loads the ORDER schema through the facade's reader.
 */
package com.calnelor.ultraman.oqsengine.sdk.validation;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.ORDER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldConfig;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.validate.ExpTreeValidatorImpl;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.EditableValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.EnumValueValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.FieldValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.MaxLengthValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.RequiredValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.TypeCheckValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.ValidatorConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValidationTest {

    /** Breaks when an invalid write or query value reaches the engine, or a valid update is refused. */
    @Test
    void invalidWritesAndQueryValuesAreRefused() {
        EntityFacade facade = bean(EntityFacade.class);
        Map<String, Object> ctx = new HashMap<>();
        String tag = tag();
        // The name is 21 characters long. The test expects one exception whose message names both
        // [name] and [level], so validation must collect every failing field before it throws
        // instead of stopping at the first.
        String message = assertThrows(RuntimeException.class, () -> facade.create(CUSTOMER,
            body("name", "123456789012345678901", "level", "bronze", "tag", tag), ctx)).getMessage();
        assertTrue(message.contains("[name]") && message.contains("[level]"), message);
        // The public validate method on the implementation must refuse a CUSTOMER body that holds
        // only the tag.
        assertThrows(RuntimeException.class, () -> bean(EntityFacadeImpl.class).validate(CUSTOMER, body("tag", tag)));

        // ORDER's code is refused here on create and further down on replace, yet accepted by
        // updateById, so the check depends on the operation type and not only on the value.
        assertThrows(RuntimeException.class, () -> facade.create(ORDER, body("code", "c", "tag", tag), ctx));
        // This create has no code, so it passes and supplies the id that the update and replace
        // below work on.
        Long order = join(facade.create(ORDER, body("tag", tag), ctx)).get();
        assertTrue(join(facade.updateById(ORDER, order, body("code", "c"), ctx)).isRight());
        assertThrows(RuntimeException.class, () -> facade.replaceById(ORDER, order, body("code", "d", "tag", tag), ctx));

        // A non-numeric value for customer.id in a query must fail before any rows come back.
        assertThrows(RuntimeException.class, () -> facade.query(ORDER, query("customer.id", "abc"), ctx));
        // Exactly one ORDER carries this tag: the refused create stored nothing, and the refused
        // replace changed nothing.
        assertEquals(1, join(facade.query(ORDER, query("tag", tag), ctx)).get().getRows().size());
    }

    /** Breaks when a validator checks the wrong phase, value form or config switch. */
    @Test
    void validatorRules() {
        // Field r is required and has a max length of 3. It serves both the required checks and
        // the max-length checks below.
        IEntityField required = new EntityField(1, "r", FieldType.STRING, new FieldConfig().required(true).max(3), null);
        RequiredValidator requiredValidator = bean(RequiredValidator.class);
        // An empty string counts as present. EmptyValue on REPLACE counts as missing. null on
        // UPDATE passes, so required is not enforced on partial updates.
        assertTrue(requiredValidator.validate(required, "", OperationType.CREATE).isValid());
        assertTrue(requiredValidator.validate(required, EmptyValue.emptyValue, OperationType.REPLACE).isInvalid());
        assertTrue(requiredValidator.validate(required, null, OperationType.UPDATE).isValid());
        // A system field is exempt from required, even when it is null on CREATE.
        IEntityField system = new EntityField(2, "s", FieldType.STRING, new FieldConfig().required(true).system(true), null);
        assertTrue(requiredValidator.validate(system, null, OperationType.CREATE).isValid());

        MaxLengthValidator maxLength = bean(MaxLengthValidator.class);
        // The Long 1234 fails on CREATE, so non-string values are length-checked too: four digits
        // exceed max 3. The same length passes on UPDATE.
        assertTrue(maxLength.validate(required, 1234L, OperationType.CREATE).isInvalid());
        assertTrue(maxLength.validate(required, "1234", OperationType.UPDATE).isValid());
        // With failOnInvalid switched off, the same over-long value on CREATE is reported valid.
        ValidatorConfig lenient = new ValidatorConfig();
        lenient.setFailOnInvalid(false);
        assertTrue(new MaxLengthValidator(lenient).validate(required, "1234", OperationType.CREATE).isValid());

        // Splittable LONG field with a comma delimiter: each part must parse as a long.
        IEntityField longs = new EntityField(3, "l", FieldType.LONG, new FieldConfig().splittable(true).delimiter(","), null);
        TypeCheckValidator typed = bean(TypeCheckValidator.class);
        // QUERY checks every part, so 1 and 2 pass. UPDATE fails on the x in 1,x. RESULT skips the
        // type check, so even a lone x passes.
        assertTrue(typed.validate(longs, "1,2", OperationType.QUERY).isValid());
        assertTrue(typed.validate(longs, "1,x", OperationType.UPDATE).isInvalid());
        assertTrue(typed.validate(longs, "x", OperationType.RESULT).isValid());

        IEntityField levels = new EntityField(4, "e", FieldType.ENUM, new FieldConfig().splittable(true).delimiter(","), "level");
        EnumValueValidator enums = bean(EnumValueValidator.class);
        // Both 1 and silver are accepted as level values. 1,3 fails because of its second part.
        // The literal NULL passes.
        assertTrue(enums.validate(levels, "1,silver", OperationType.CREATE).isValid());
        assertTrue(enums.validate(levels, "1,3", OperationType.CREATE).isInvalid());
        assertTrue(enums.validate(levels, "NULL", OperationType.CREATE).isValid());
        // A non-splittable enum field accepts a Long value directly.
        assertTrue(enums.validate(new EntityField(6, "n", FieldType.ENUM, new FieldConfig(), "level"), 1L, OperationType.CREATE).isValid());
        // The pipe must act as a literal delimiter: read as a regex by String.split, it would
        // break 1|silver apart between every character.
        FieldConfig piped = new FieldConfig().splittable(true).delimiter("|");
        assertTrue(enums.validate(new EntityField(7, "p", FieldType.ENUM, piped, "level"), "1|silver", OperationType.CREATE).isValid());
        assertTrue(typed.validate(new EntityField(8, "q", FieldType.LONG, piped, null), "1|2", OperationType.CREATE).isValid());

        // Anonymous field whose config() returns null. Each listed validator must treat the
        // missing config as nothing to check and pass rather than throw.
        IEntityField bare = new EntityField(5, "b", FieldType.ENUM, null, "level") {
            @Override
            public FieldConfig config() {
                return null;
            }
        };
        for (FieldValidator<Object> validator : Arrays.asList(typed, enums, bean(EditableValidator.class))) {
            assertTrue(validator.validate(bare, "1", OperationType.CREATE).isValid());
        }
    }

    /** Breaks when the query validator skips values nested in AND/OR or stops ignoring unknown fields. */
    @Test
    void queryValidatorWalksTheTree() {
        // The schema is the ORDER reader, so field names in the conditions resolve against ORDER.
        ExpContext context = new ExpContext().withContext(new HashMap<>())
            .setSchema(bean(EntityFacade.class).getReader(ORDER, new HashMap<>()));
        ExpTreeValidatorImpl validator = bean(ExpTreeValidatorImpl.class);
        // IN on customer.id with values 1 and x: x is not a number, so this condition is the one
        // that must fail.
        ExpCondition known = ExpCondition.call(ExpOperator.IN, ExpField.field("customer.id"), ExpValue.from(Arrays.asList(1, "x")));
        ExpCondition unknown = ExpCondition.call(ExpOperator.EQUALS, ExpField.field("nosuch"), ExpValue.from("x"));
        // A filter on an unknown field on its own passes: unknown fields are ignored, not
        // reported.
        assertTrue(validator.validate(context, new ExpQuery().filters(unknown)).isRight());
        // The bad value sits under AND inside OR, next to the ignored unknown field. A Left
        // message naming [x] therefore shows that the validator descends through both levels.
        assertTrue(validator.validate(context, new ExpQuery().filters(ExpCondition.call(ExpOperator.OR,
            Arrays.asList(unknown, ExpCondition.call(ExpOperator.AND, Arrays.asList(known)))))).getLeft().contains("[x]"));
    }

    /**
     * Builds a query with one EQUALS filter on the given field and value.
     */
    private static ExpQuery query(String field, Object value) {
        return new ExpQuery().filters(ExpCondition.call(ExpOperator.EQUALS, ExpField.field(field), ExpValue.from(value)));
    }
}
