package app.report.model;

import java.util.ArrayList;

/**
 * The member's own reports, filled by ReportListTask.
 */
public class ReportList extends ArrayList<ReportItem> {
}
