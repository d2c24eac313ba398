package mdd.irbis.libs.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagUtils
{
	/**
	 * A list of tag ids for TagStore.getTagList, in the order given: createObjectList("9F35", "9F33").
	 */
	public static List<Object> createObjectList(Object... tags)
	{
		// Copied into an ArrayList so the caller can add to it, which the fixed-size Arrays.asList
		// view does not allow.
		return new ArrayList<Object>(Arrays.asList(tags));
	}
}
