/*
 * Tallies for one topic group: how many topics it has and how many are finished.
 */
package com.teldaza.hellohsk.pojo;

public class TopicGroup {
	public int total, finished;
}
