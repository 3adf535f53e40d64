/*
 * Binds each course to a row, inflated from the given layout or recycled. The row is refilled with
 * one inflated item_lesson_cell per lesson, showing the name, a VIP badge, a download icon or a
 * percentage. Clicks and long clicks on a cell go to the listener as the row position and the
 * lesson index. setVip only stores the flag; rows already drawn keep their badges until they are
 * bound again.
 */
package com.teldaza.hellohsk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.pojo.Course;
import com.teldaza.hellohsk.pojo.Lesson;

import java.util.List;

/** One row per course, holding a cell per lesson. */
public class LessonsAdapter extends ArrayAdapter<Course> {
	private int resource;
	private boolean vip;
	private LessonsAdapterItem listener;

	public interface LessonsAdapterItem {
		void onItemClick(int courseIndex, int lessonIndex, View view);

		void onItemLongClick(int courseIndex, int lessonIndex, View view);
	}

	public LessonsAdapter(Context context, int resource, List<Course> courses) {
		super(context, resource, courses);
		this.resource = resource;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public void setOnLessonAdapterItemClick(LessonsAdapterItem listener) {
		this.listener = listener;
	}

	/**
	 * Rebuilds every lesson cell on each bind.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
		Course course = getItem(position);
		((TextView) row.findViewById(R.id.course_name)).setText(course.getName());
		LinearLayout container = (LinearLayout) row.findViewById(R.id.lesson_container);
		// A recycled row still holds the previous course's cells, so they are removed before the
		// new ones are added.
		container.removeAllViews();
		List<Lesson> lessons = course.getLessons();
		// A null lesson list gives a row with no cells.
		int size = lessons == null ? 0 : lessons.size();
		for (int i = 0; i < size; i++) {
			// A final copy of i so each cell's listeners report their own lesson index.
			final int lessonIndex = i;
			Lesson lesson = lessons.get(i);
			View cell = inflater.inflate(R.layout.item_lesson_cell, container, false);
			// A non-empty English name is appended after two spaces. A name "Greetings" with
			// English name "Hello" shows "Greetings  Hello".
			String en = lesson.getEnglishName();
			((TextView) cell.findViewById(R.id.lesson_name)).setText(TextUtils.isEmpty(en) ? lesson.getName()
					: lesson.getName() + "  " + en);
			// The badge shows only when free is 0 and the user is not vip.
			cell.findViewById(R.id.lesson_vip).setVisibility(lesson.getFree() == 0 && !vip ? View.VISIBLE : View.GONE);
			// Status 0 shows the download icon and status 1 shows the total as a percentage. Any
			// other status shows neither.
			cell.findViewById(R.id.lesson_progress_download).setVisibility(
					lesson.getStatus() == 0 ? View.VISIBLE : View.GONE);
			TextView prec = (TextView) cell.findViewById(R.id.lesson_progress_prec);
			prec.setText(lesson.getTotal() + "%");
			prec.setVisibility(lesson.getStatus() == 1 ? View.VISIBLE : View.GONE);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(position, lessonIndex, v);
					}
				}
			});
			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null) {
						listener.onItemLongClick(position, lessonIndex, v);
					}
					// Returns true even with no listener, so the long click is consumed and no
					// normal click follows it.
					return true;
				}
			});
			container.addView(cell);
		}
		return row;
	}
}
