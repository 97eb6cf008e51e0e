/*
 * One row of the footprint list: a date label paired with a local check-in record.
 */
package com.zenleno.study.ui.footprint.model;

import com.zenleno.study.data.local.CheckInRecordEntity;

/**
 * 足迹列表展示项。
 */
public class FootprintDisplayItem {

    public String dateLabel;
    public CheckInRecordEntity record;

    public FootprintDisplayItem() {
    }

    /**
     * The label is shown as the row's date and also feeds the row id when the record id is 0.
     */
    public static FootprintDisplayItem record(String dateLabel, CheckInRecordEntity record) {
        FootprintDisplayItem item = new FootprintDisplayItem();
        item.dateLabel = dateLabel;
        item.record = record;
        return item;
    }
}
