/*
 * Returns the topic page's audio file as whatever the inherited firstAudio gives.
 */
package com.teldaza.hellohsk.fragment;

public class TyxtTopicFragment extends TopicFragment {
	public String getAudioFile() {
		return firstAudio();
	}
}
