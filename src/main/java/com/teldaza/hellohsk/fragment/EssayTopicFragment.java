/*
 * A TopicFragment subtype that adds no behaviour of its own.
 */
package com.teldaza.hellohsk.fragment;

public class EssayTopicFragment extends TopicFragment {
}
