package com.calnelor.ultraman.oqsengine.sdk.util;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.utils.ExpTreeToRel;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.util.Util;

public class ConditionPrinter {

    private FrameworkConfig config;

    public ConditionPrinter(FrameworkConfig config) {
        this.config = config;
    }

    /**
     * Renders the condition as one-line SQL through Calcite. Any Throwable, errors included,
     * yields an empty string instead of propagating.
     */
    public String sql(IEntityClass entityClass, ExpRel cond) {
        try {
            RelNode opTreeS = ExpTreeToRel.toRelTree(entityClass, cond, config);
            SqlNode sqlNodeOriginS = new RelToSqlConverter(CalciteSqlDialect.DEFAULT).visitChild(0, opTreeS).asStatement();
            // Line endings are normalized to \n first, so joining on \n with spaces leaves no
            // stray \r.
            String s = Util.toLinux(sqlNodeOriginS.toSqlString(CalciteSqlDialect.DEFAULT).getSql()).replaceAll("\n", " ");
            return s;
        }catch (Throwable throwable) {
            return "";
        }
    }

}
