package com.calnelor.ultraman.oqsengine.sdk.vo;

import io.vavr.Tuple2;

import java.util.List;

/**
 * A page of rows with the row number that goes with it (the total matches of a query, or the
 * rows affected by a write).
 */
public class DataCollection<T> {

    private final int rowNum;

    private final List<T> rows;

    public DataCollection(int rowNum, List<T> rows) {
        this.rowNum = rowNum;
        this.rows = rows;
    }

    /**
     * From a (row number, rows) tuple.
     */
    public static <T> DataCollection<T> from(Tuple2<Integer, List<T>> tuple) {
        return new DataCollection<>(tuple._1, tuple._2);
    }

    public int getRowNum() {
        return rowNum;
    }

    public List<T> getRows() {
        return rows;
    }
}
