/*
 * One row of the attendance timeline as five strings, which KuaiDiAdapter reads directly through
 * package access.
 */
package com.prinoto.ehrapp.kayangehr.tools;

/**
 * 考勤时间表的一条记录
 */
public class KuaiDi {

    final String type;
    final String time;
    final String address;
    final String site;
    final String note;

    public KuaiDi(String type, String time, String address, String site, String note) {
        this.type = type;
        this.time = time;
        this.address = address;
        this.site = site;
        this.note = note;
    }
}
