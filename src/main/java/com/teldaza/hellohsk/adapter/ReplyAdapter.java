/*
 * Binds ReplyContent items to item_reply rows. A message counts as the user's own when its uid
 * equals the uid given to the adapter. Own messages align to the end with the reply_mine
 * background; all others align to the start with reply_other. Count and items read the list
 * directly, so changes to it show on the next refresh.
 */
package com.teldaza.hellohsk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.pojo.ReplyContent;

import java.util.List;

/** A topic's question thread; the user's own messages sit at the end in green. */
public class ReplyAdapter extends BaseAdapter {
	private Context context;
	private List<ReplyContent> list;
	private String uid;

	public ReplyAdapter(Context context, List<ReplyContent> list, String uid) {
		this.context = context;
		this.list = list;
		this.uid = uid;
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
		// The id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_reply, parent, false);
		ReplyContent item = list.get(position);
		// With a null uid, no message counts as the user's own.
		boolean mine = uid != null && uid.equals(item.getUid());
		((LinearLayout) row).setGravity(mine ? Gravity.END : Gravity.START);
		TextView content = (TextView) row.findViewById(R.id.reply_content);
		content.setText(item.getContent());
		content.setBackgroundColor(ContextCompat.getColor(context, mine ? R.color.reply_mine : R.color.reply_other));
		((TextView) row.findViewById(R.id.reply_time)).setText(item.getTime());
		return row;
	}
}
