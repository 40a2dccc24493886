/*
 * Parses the building file into rooms and their entries, copying each field from an XML attribute.
 * It answers two lookups over all rooms: the distinct group names, and the entries of one group.
 */
package com.valnorix.wisehome.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 建筑：network.xml 中的房间及其设备、情景与安防条目
 */
public class Building {
	public List<Room> rooms = new ArrayList<Room>();

	public static class Room {
		public String name;
		public List<Entry> entries = new ArrayList<Entry>();
	}

	public static class Entry {
		/**
		 * Each field is null when its attribute is absent.
		 */
		public String name, group, type, address, command;

		@Override
		public String toString() {
			// The list adapters display this text.
			return name;
		}
	}

	/**
	 * Appends to rooms, so reading twice keeps both sets of rooms.
	 */
	public void read(File file) throws DocumentException {
		// Only room children of the root and entry children of each room are read; other elements
		// are skipped.
		for (Element r : new SAXReader().read(file).getRootElement().elements("room")) {
			Room room = new Room();
			room.name = r.attributeValue("name");
			for (Element e : r.elements("entry")) {
				Entry entry = new Entry();
				entry.name = e.attributeValue("name");
				entry.group = e.attributeValue("group");
				entry.type = e.attributeValue("type");
				entry.address = e.attributeValue("address");
				entry.command = e.attributeValue("command");
				room.entries.add(entry);
			}
			rooms.add(room);
		}
	}

	public List<String> groups() {
		// LinkedHashSet drops repeats but keeps first-seen order, so groups appear in file order.
		LinkedHashSet<String> groups = new LinkedHashSet<String>();
		for (Room room : rooms)
			for (Entry e : room.entries)
				groups.add(e.group);
		return new ArrayList<String>(groups);
	}

	/**
	 * Matches are exact and case-sensitive, and are returned in room order, then file order.
	 */
	public List<Entry> entries(String group) {
		List<Entry> list = new ArrayList<Entry>();
		for (Room room : rooms)
			for (Entry e : room.entries)
				if (e.group.equals(group))
					list.add(e);
		return list;
	}
}
