/*
 * Exercises the report and dashboard managers against the test cluster, and the report manager's
 * search against a stub MQL server. The first test runs one lifecycle whose steps depend on each
 * other in order: it clears leftovers, creates a report, reads and modifies it, builds a dashboard
 * that names that report, modifies and lists it, checks two refused calls, then deletes both and
 * confirms they are gone. The second test sends a query template with placeholders and filters,
 * and checks the user and query text the stub hands back.
 */
package com.galrotix.aus.meta.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.meta.analysis.model.ChartType;
import com.galrotix.aus.meta.analysis.model.DashboardBean;
import com.galrotix.aus.meta.analysis.model.ReportBean;
import com.galrotix.aus.meta.analysis.model.SearchBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import stubs.MqlServer;

public class AnalysisManagerTest extends EsTestBase {

    @Test
    public void dashboardsAndReports() throws Exception {
        ReportManagerI reports = ReportManager.getInstance();
        DashboardManagerI dashboards = DashboardManager.getInstance();
        // Leftovers of an earlier run are deleted first so the creates below do not meet an
        // existing name; these results are not checked, since on a clean cluster there is nothing
        // to delete.
        reports.delete("admin", "i5_report");
        dashboards.delete("admin", "i5_board");

        reports.create("admin", new ReportBean("i5_report", "sales", null, null, "SEARCH i5_sales | cnt(1)", ChartType.bar, "{}", null));
        ReportBean report = reports.get("admin", "i5_report");
        assertEquals("admin", report.getOwner());
        assertEquals(MetaBean.Visable.PRIVATE, report.getVisable());
        assertNotNull(report.getCreateTime());
        // The modify bean sets only the description; the next two asserts show that null fields
        // leave stored values alone, so the bar chart type given at create survives.
        reports.modify("admin", new ReportBean("i5_report", "sales by city", null, null, null, null, null, null));
        assertEquals("sales by city", reports.get("admin", "i5_report").getDesc());
        assertEquals(ChartType.bar, reports.get("admin", "i5_report").getChartType());
        assertTrue(reports.list("admin").stream().map(ReportBean::getReportName).collect(Collectors.toList()).contains("i5_report"));

        // The dashboard refers to its report by name only, and the name is what the read-back
        // below compares.
        ArrayList<DashboardBean.DashboardReportBean> list = new ArrayList<>(Arrays.asList(new DashboardBean.DashboardReportBean("i5_report")));
        dashboards.create("admin", new DashboardBean("i5_board", "board", null, null, list, "{}", null));
        DashboardBean board = dashboards.get("admin", "i5_board");
        assertEquals("admin", board.getOwner());
        assertEquals("i5_report", board.getReportList().get(0).getReportName());
        // Only the layout and visibility are set here; the layout read back proves the other null
        // fields did not wipe the record.
        dashboards.modify("admin", new DashboardBean("i5_board", null, null, null, null, "{\"cols\":2}", MetaBean.Visable.PUBLIC));
        assertEquals("{\"cols\":2}", dashboards.get("admin", "i5_board").getLayoutInfo());
        assertTrue(dashboards.list("admin").stream().map(DashboardBean::getDashboardName).collect(Collectors.toList()).contains("i5_board"));

        // an existing name, and a modify that sends the owner, are refused
        refused(ErrorCode.EXIST_EXCEPTION, () -> dashboards.create("admin", new DashboardBean("i5_board", null, null, null, null, null, null)));
        refused(ErrorCode.APPLICATION_ASSERT_EXCEPTION, () -> reports.modify("admin", new ReportBean("i5_report", null, "u", null, null, null, null, null)));

        // Each delete returns code 0; the dashboard goes before the report it lists.
        assertEquals(0, dashboards.delete("admin", "i5_board").getCode());
        assertEquals(0, reports.delete("admin", "i5_report").getCode());
        // getWithoutPrivilegeValidate reads by name without checking the user, so null here shows
        // the records are gone rather than hidden from admin.
        assertNull(dashboards.getWithoutPrivilegeValidate("i5_board"));
        assertNull(reports.getWithoutPrivilegeValidate("i5_report"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchSendsTheEnrichedMqlToTheServer() throws Exception {
        // The stub has to be listening before search, which sends the built query to it.
        MqlServer.start();
        // LinkedHashMap keeps insertion order, which is why the city clause comes before the shop
        // clause in the expected text.
        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put("city", "gz");
        // A list value becomes one equality per element joined by OR, and the expected text shows
        // each group also ends with an OR on null.
        filters.put("shop", Arrays.asList("a", "b"));
        SearchBean search = new SearchBean(null,
                "SEARCH i5_sales WHERE ts>='%START_TIME%' AND ts<'%END_TIME%' AND day>=%START_DAY% AND day<%END_DAY% %WHERE% | cnt(1)",
                filters, "2026-01-01 00:00:00", "2026-02-01 00:00:00");
        AusResultBean rs = ReportManager.getInstance().search("admin", search);
        assertEquals(0, rs.getCode());
        Map<String, Object> result = (Map<String, Object>) rs.getResult();
        assertEquals("admin", result.get("user"));
        // Traced from the expected text: the start and end times replace the time placeholders
        // whole and quoted, the day placeholders get only the date part unquoted, and %WHERE%
        // becomes one AND group per filter, each padded with spaces.
        assertEquals("SEARCH i5_sales WHERE ts>='2026-01-01 00:00:00' AND ts<'2026-02-01 00:00:00' AND day>=2026-01-01 AND day<2026-02-01 "
                + " AND (city='gz' OR city=null)  AND (shop='a' OR shop='b' OR shop=null)  | cnt(1)", result.get("query"));

        // filters of no known form cannot be filled in
        refused(ErrorCode.MQL_SERVICE_EXCEPTION, () -> ReportManager.getInstance().search("admin",
                new SearchBean(null, "SEARCH i5_sales %WHERE%", 42, "2026-01-01", "2026-02-01")));
    }
}
