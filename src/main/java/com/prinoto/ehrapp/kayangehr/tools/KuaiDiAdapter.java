/*
 * Feeds KuaiDi records to a ListView, one item_kuaidi view per row, with its five TextViews filled
 * from the record's fields.
 */
package com.prinoto.ehrapp.kayangehr.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinoto.ehrapp.kayangehr.R;

import java.util.List;

/**
 * 考勤时间表(timeline)的适配器
 */
public class KuaiDiAdapter extends BaseAdapter {

    private final Context context;
    private final List<KuaiDi> list;

    public KuaiDiAdapter(Context context, List<KuaiDi> list) {
        this.context = context;
        // The list is kept by reference, so rows added to it later show up once
        // notifyDataSetChanged is called.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no view to recycle; a recycled view has all five fields
            // overwritten below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_kuaidi, parent, false);
        }
        KuaiDi kuaiDi = list.get(position);
        ((TextView) convertView.findViewById(R.id.kuaidi_type)).setText(kuaiDi.type);
        ((TextView) convertView.findViewById(R.id.kuaidi_time)).setText(kuaiDi.time);
        ((TextView) convertView.findViewById(R.id.kuaidi_address)).setText(kuaiDi.address);
        ((TextView) convertView.findViewById(R.id.kuaidi_site)).setText(kuaiDi.site);
        ((TextView) convertView.findViewById(R.id.kuaidi_note)).setText(kuaiDi.note);
        return convertView;
    }
}
