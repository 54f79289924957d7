/*
 * Renders a query condition as a single-line SQL string. The entity class and condition are first
 * built into a Calcite relational tree, which is then converted back to SQL in Calcite's default
 * dialect and flattened onto one line.
 */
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

    public String sql(IEntityClass entityClass, ExpRel cond) {
        try {
            RelNode relTree = ExpTreeToRel.toRelTree(entityClass, cond, config);
            // Converts the root of the tree and wraps the result as a complete statement.
            SqlNode sqlNode = new RelToSqlConverter(CalciteSqlDialect.DEFAULT).visitChild(0, relTree).asStatement();
            // Line endings are normalised first so that replacing newlines joins every line of the
            // SQL.
            return Util.toLinux(sqlNode.toSqlString(CalciteSqlDialect.DEFAULT).getSql()).replaceAll("\n", " ");
        }catch (Throwable throwable) {
            // Any Throwable raised while building or printing makes the method return an empty
            // string rather than throw.
            return "";
        }
    }

}
