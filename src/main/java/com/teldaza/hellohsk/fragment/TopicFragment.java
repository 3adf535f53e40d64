package com.teldaza.hellohsk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.pojo.Topic;
import com.teldaza.hellohsk.service.ReplyService;

/** A practice page: shows the topic from the arguments TOPIC, TOPIC_TOTAL_NUM and TOPIC_CURRENT_POSITION. */
public class TopicFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle a = getArguments();
		View v = inflater.inflate(R.layout.topic_page, container, false);
		((TextView) v.findViewById(R.id.topic_number)).setText((a.getInt("TOPIC_CURRENT_POSITION") + 1) + " / "
				+ a.getInt("TOPIC_TOTAL_NUM"));
		((TextView) v.findViewById(R.id.topic_question)).setText(topic().getQuestion());
		v.findViewById(R.id.practice_audio_icon).setTag(firstAudio());
		v.findViewById(R.id.container_layout).setTag(topic().getAudio());
		return v;
	}

	Topic topic() {
		return (Topic) getArguments().getSerializable("TOPIC");
	}

	/** The first of the topic's colon-separated audio files, or "". */
	String firstAudio() {
		String audio = topic().getAudio();
		return audio == null ? "" : audio.split(":")[0];
	}

	/** Help is offered for every type but 9. */
	void updateHelpMenu() {
		if (getParentFragment() instanceof ReplyService) {
			((ReplyService) getParentFragment()).alterMenuVisibility(R.id.action_help, !"9".equals(topic().getType()));
		}
	}
}
