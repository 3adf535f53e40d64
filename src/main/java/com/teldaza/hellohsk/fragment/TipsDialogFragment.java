/*
 * newInstance puts the topic into the arguments, and onCreateDialog reads it back to show its
 * reference answer with a single OK button. When the dialog is dismissed, the host
 * LessonDetailActivity's isTipDialogShowedUp flag is set back to false, so the host can show a tip
 * again.
 */
package com.teldaza.hellohsk.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.activity.LessonDetailActivity;
import com.teldaza.hellohsk.pojo.Topic;

/** Shows a topic's correct answer. */
public class TipsDialogFragment extends DialogFragment {

	public static TipsDialogFragment newInstance(Topic topic) {
		TipsDialogFragment f = new TipsDialogFragment();
		Bundle args = new Bundle();
		// The topic goes into the arguments rather than a field because a re-created fragment gets
		// its arguments back.
		args.putSerializable("TOPIC", topic);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.correct_answer)
				.setMessage(((Topic) getArguments().getSerializable("TOPIC")).getReferAnswer())
				.setPositiveButton(android.R.string.ok, null).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Also false when the fragment is detached and getActivity is null, so no cast is tried
		// then.
		if (getActivity() instanceof LessonDetailActivity) {
			((LessonDetailActivity) getActivity()).isTipDialogShowedUp = false;
		}
	}
}
