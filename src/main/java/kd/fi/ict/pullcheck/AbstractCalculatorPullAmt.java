/*
 * Rebuilds the pulled-amount summary of one org and book type from its current relation records:
 * one row per org, opposite org, period, scheme, currency (and the key columns a kind adds) with
 * the sums of the amount columns, each amount signed by the record's direction fdc (credit "-1"
 * and cash out "o" count negative). Then marks that org and book type's log rows calculated. All of
 * it runs in one transaction. The account and cash-flow calculators name the tables and columns.
 */
package kd.fi.ict.pullcheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public abstract class AbstractCalculatorPullAmt implements ICalculatorPuchAmt {
    private static final DBRoute ROUTE = DBRoute.of("fi");

    private final String recordTable;
    private final String amtTable;
    private final String logTable;
    private final String keys;
    private final String amts;

    protected AbstractCalculatorPullAmt(String recordTable, String amtTable, String logTable, String extraKeys, String amts) {
        this.recordTable = recordTable;
        this.amtTable = amtTable;
        this.logTable = logTable;
        this.keys = "forgid, foporgid, fperiodid, fschemeid, fcurrencyid" + extraKeys + ", fbooktypeid";
        this.amts = amts;
    }

    @Override
    public void calculate(Long orgId, Long bookTypeId) {
        Object[] orgAndBookType = {orgId, bookTypeId};
        SqlBuilder sums = new SqlBuilder().append("SELECT " + keys);
        for (String amt : amts.split(", ")) {
            sums.append(", SUM(CASE WHEN fdc IN (?, ?) THEN -" + amt + " ELSE " + amt + " END)", "-1", "o");
        }
        sums.append(" FROM " + recordTable + " WHERE forgid = ? AND fbooktypeid = ? GROUP BY " + keys, orgAndBookType);
        String insert = "INSERT INTO " + amtTable + " (fid, " + keys + ", " + amts + ") VALUES (?";
        try (TXHandle tx = TX.required(getClass().getName())) {
            try {
                List<Object[]> rows = DB.query(ROUTE, sums, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    int columns = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        Object[] row = new Object[columns + 1];
                        for (int i = 1; i <= columns; i++) {
                            row[i] = rs.getObject(i);
                        }
                        list.add(row);
                    }
                    return list;
                });
                DB.execute(ROUTE, "DELETE FROM " + amtTable + " WHERE forgid = ? AND fbooktypeid = ?", orgAndBookType);
                for (Object[] row : rows) {
                    row[0] = DB.genLongId(amtTable);
                    DB.execute(ROUTE, insert + ", ?".repeat(row.length - 1) + ")", row);
                }
                DB.execute(ROUTE, "UPDATE " + logTable + " SET fpullamtcaled = ? WHERE forgid = ? AND fbooktypeid = ? AND fpullamtcaled = ?",
                        new Object[]{true, orgId, bookTypeId, false});
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
