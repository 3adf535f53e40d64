/*
 * Picks a topic page class from the type of the Topic serialized under "TOPIC" in the bundle, then
 * attaches that same bundle as the page's arguments.
 */
package com.teldaza.hellohsk.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.teldaza.hellohsk.fragment.ChoiceTopicFragment;
import com.teldaza.hellohsk.fragment.EssayTopicFragment;
import com.teldaza.hellohsk.fragment.KtyczjTopicFragment;
import com.teldaza.hellohsk.fragment.SxtTopicFragment;
import com.teldaza.hellohsk.fragment.TyxtTopicFragment;
import com.teldaza.hellohsk.fragment.XdwTopicFragment;
import com.teldaza.hellohsk.pojo.Topic;

public class ContentFragmentFactory {
	/** The page for the TOPIC's type, with the bundle as its arguments; choice is the default. */
	public static Fragment generateContentFragment(Bundle args) {
		Fragment fragment;
		// Throws if the bundle has no "TOPIC" entry. A null type still reaches the choice page,
		// because equals is called on the literals.
		String type = ((Topic) args.getSerializable("TOPIC")).getType();
		// Matching is exact text, so "02" or " 2" would also fall through to the choice page.
		if ("2".equals(type)) {
			fragment = new EssayTopicFragment();
		} else if ("3".equals(type)) {
			fragment = new TyxtTopicFragment();
		} else if ("7".equals(type)) {
			fragment = new XdwTopicFragment();
		} else if ("9".equals(type)) {
			fragment = new SxtTopicFragment();
		} else if ("13".equals(type)) {
			fragment = new KtyczjTopicFragment();
		} else {
			fragment = new ChoiceTopicFragment();
		}
		// The page reads its Topic from these arguments, so the bundle must be set before the
		// fragment is shown.
		fragment.setArguments(args);
		return fragment;
	}
}
