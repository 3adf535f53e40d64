/*
 * A TopicFragment subtype whose setTopicHelpStatus refreshes the help menu item.
 */
package com.teldaza.hellohsk.fragment;

public class KtyczjTopicFragment extends TopicFragment {
	public void setTopicHelpStatus() {
		updateHelpMenu();
	}
}
