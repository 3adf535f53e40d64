/*
 * Reads course and lesson lists from the catalog asset, and element lists from a lesson file, with
 * dom4j XPath. select parses the whole catalog again on every call. A catalog read error gives an
 * empty list, while getElements gives null, so callers handle the two shapes differently.
 */
package com.teldaza.hellohsk.utils;

import android.content.Context;

import com.teldaza.hellohsk.pojo.Course;
import com.teldaza.hellohsk.pojo.Lesson;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/** Reads the catalog that ships in assets and a lesson's practice.xml. */
public class XmlDataReader {
	private static final String CATALOG = "catalog.xml";

	private static List<Element> select(Context context, String xpath) {
		try {
			// The stream is closed in finally even when parsing throws.
			InputStream in = context.getAssets().open(CATALOG);
			try {
				return toElements(new SAXReader().read(in).selectNodes(xpath));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are printed and turned into an empty list, so an unreadable catalog looks
			// like an org with no courses.
			return new ArrayList<Element>();
		}
	}

	private static List<Element> toElements(List<Node> nodes) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node : nodes) {
			// The cast throws if an XPath selects attributes or text; each query here selects
			// elements.
			elements.add((Element) node);
		}
		return elements;
	}

	public static List<Course> getCourses(Context context, String orgId) {
		List<Course> courses = new ArrayList<Course>();
		// Returns the org's courses in document order, with an empty list for an unknown orgId.
		for (Element e : select(context, "/Catalog/Org[@Oid='" + orgId + "']/Course")) {
			courses.add(new Course(e.attributeValue("Oid"), e.attributeValue("Name")));
		}
		return courses;
	}

	/** The course's lessons; status 1 for a lesson whose folder under courseDir holds its data. */
	public static List<Lesson> getLessons(Context context, String courseId, StringBuffer courseDir) {
		List<Lesson> lessons = new ArrayList<Lesson>();
		// The course is matched under any org, not just one.
		for (Element e : select(context, "/Catalog/Org/Course[@Oid='" + courseId + "']/Lesson")) {
			Lesson lesson = new Lesson(e.attributeValue("Oid"), e.attributeValue("Name"),
					e.attributeValue("EnglishName"));
			// Each lesson's folder is courseDir/oid. A missing folder lists as null and leaves
			// status at 0.
			if (!Utils.needDownload(new File(courseDir.toString(), lesson.getOid()).list())) {
				lesson.setStatus(1);
			}
			lessons.add(lesson);
		}
		return lessons;
	}

	/** The elements that xpath selects in the file; null when it can't be read. */
	public static List<Element> getElements(String path, String xpath) {
		File file = new File(path);
		// A missing file gives null without parsing, and a parse error also gives null below.
		if (!file.exists()) {
			return null;
		}
		try {
			Document doc = new SAXReader().read(file);
			return toElements(doc.selectNodes(xpath));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
