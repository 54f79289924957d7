/*
 * Simplifies filter trees that contain an OR by running them through an Apache Calcite heuristic
 * planner. transform first asks OrCheckVisitor whether any OR is present and returns the query
 * unchanged if none is. Otherwise ExpTreeToRel turns the filters into a relational tree against
 * the context's entity class. The planner applies a filter-pruning rule and then the configured
 * rules, and the optimized tree is turned back into a single filter node. That node goes into a
 * fresh ExpQuery that copies projects, grouping, sorts and range from the input.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.utils.ExpTreeToRel;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.rules.PruneEmptyRules;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalciteConditionOptimizer implements ExpConditionOptimizer {

    private Logger logger = LoggerFactory.getLogger(CalciteConditionOptimizer.class);

    /**
     * Extra planner rules, added after PruneEmptyRules.FILTER_INSTANCE in list order.
     */
    private List<RelOptRule> rules;
    /**
     * Calcite configuration passed to every ExpTreeToRel conversion.
     */
    private FrameworkConfig config;

    public CalciteConditionOptimizer(List<RelOptRule> rules, FrameworkConfig config) {
        this.rules = rules;
        this.config = config;
    }

    public ExpRel transform(ExpContext expContext, ExpRel expRel) {
        //只有包含or时才进行优化
        OrCheckVisitor orCheckVisitor = new OrCheckVisitor();
        // A fresh visitor is used on each call because it keeps the OR flag as state.
        expRel.accept(orCheckVisitor);
        if (!orCheckVisitor.isHasOr()) {
            return expRel;
        }

        //这里会走一次SQL的输出子树来提取目前的SQL是什么样的
        RelNode opTreeS = ExpTreeToRel.toRelTree(
            expContext.getSchema().getEntityClass(),
            expRel,
            config);

        SqlNode sqlNodeOriginS = new RelToSqlConverter(CalciteSqlDialect.DEFAULT)
            .visitChild(0, opTreeS)
            .asStatement();

        String sql = Util.toLinux(sqlNodeOriginS.toSqlString(CalciteSqlDialect.DEFAULT).getSql())
            .replaceAll("\n", " ");
        logger.info("SQL is {}", sql);

        if (orCheckVisitor.isHasOr()) {
            long optimizeStart = System.currentTimeMillis();

            RelNode opTree = ExpTreeToRel.toRelTree(
                expContext.getSchema().getEntityClass(),
                expRel,
                config);

            long transToTree = System.currentTimeMillis();
            logger.info("Trans consume {}ms", transToTree - optimizeStart);

            // The pruning rule is registered ahead of the injected rules, so the program runs it
            // first.
            HepProgramBuilder hepProgramBuilder = HepProgram.builder()
                .addRuleInstance(PruneEmptyRules.FILTER_INSTANCE);

            rules.forEach(hepProgramBuilder::addRuleInstance);

            HepProgram program = hepProgramBuilder.build();

            HepPlanner hepPlanner = new HepPlanner(program);
            hepPlanner.setRoot(opTree);

            //计划已经落下，这里对oqsengine的数据进行优化
            RelNode optimized = hepPlanner.findBestExp();
            logger.info("Real Optimizer consume {}ms", System.currentTimeMillis() - transToTree);

            ///////////////////////////////////////////////
            //为了打印结果，需要进行终态输出
            SqlNode sqlNodeOrigin = new RelToSqlConverter(CalciteSqlDialect.DEFAULT)
                .visitChild(0, opTree)
                .asStatement();

            SqlNode sqlNode = new RelToSqlConverter(CalciteSqlDialect.DEFAULT)
                .visitChild(0, optimized)
                .asStatement();

            logger.debug("Origin is:" + Util.toLinux(sqlNodeOrigin.toSqlString(CalciteSqlDialect.DEFAULT).getSql()).replaceAll("\n", " "));
            logger.debug("Current is:" + Util.toLinux(sqlNode.toSqlString(CalciteSqlDialect.DEFAULT).getSql()).replaceAll("\n", " "));
            ///////////////////////////////////////////////

            List<RelDataTypeField> fieldList = optimized.getRowType().getFieldList();

            ExpNode filter = ExpTreeToRel.toExpTree(optimized, fieldList);

            ExpQuery newQuery = new ExpQuery();
            newQuery.project(expRel.getProjects())
                .filters(filter)
                .groupBy(expRel.getGroupBy())
                .sort(expRel.getSorts());

            // Range is copied only when set; a null range leaves the new query without one.
            if (expRel.getRange() != null) {
                newQuery.range(expRel.getRange().getIndex(), expRel.getRange().getSize());
            }

            logger.info("Optimizer consume {}ms", System.currentTimeMillis() - optimizeStart);
            // The result is a new object, and the input ExpRel itself is not modified.
            return newQuery;
        }

        return expRel;
    }

    public int getOrder() {
        return 0;
    }

    public String name() {
        return "calcite";
    }

}
