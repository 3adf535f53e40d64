/*
 * Refreshes the help menu when the topic's help status is set, through the inherited
 * updateHelpMenu.
 */
package com.teldaza.hellohsk.fragment;

public class XdwTopicFragment extends TopicFragment {
	public void setTopicHelpStatus() {
		updateHelpMenu();
	}
}
