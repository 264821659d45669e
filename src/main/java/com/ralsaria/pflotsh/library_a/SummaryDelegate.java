package com.ralsaria.pflotsh.library_a;

import com.ralsaria.pflotsh.library_a.summary.SummaryTableItem;

import java.util.ArrayList;

/**
 * Receives the rows of a forecast summary table once SummaryUtils has built them.
 */
public interface SummaryDelegate {

    void notifyDataSetChanged(ArrayList<SummaryTableItem> tableItems, int appWidgetId);
}
