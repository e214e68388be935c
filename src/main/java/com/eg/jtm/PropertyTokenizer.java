package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Splits "name=value" pairs separated by ';'. A name that repeats keeps its first place in the
 * list and its last value.
 */
public class PropertyTokenizer
{
	private String text;
	private ArrayList propertyNames = new ArrayList();
	private Hashtable propertyKeyValues = new Hashtable();

	public PropertyTokenizer(String text)
	{
		this.text = text == null ? "" : text;
	}

	@SuppressWarnings("unchecked")
	public void parse()
	{
		String[] pairs = text.split(";");
		for (int i = 0; i < pairs.length; i++)
		{
			int index = pairs[i].indexOf('=');
			String name = (index >= 0 ? pairs[i].substring(0, index) : pairs[i]).trim();
			if (name.length() == 0)
			{
				continue;
			}
			if (!propertyNames.contains(name))
			{
				propertyNames.add(name);
			}
			propertyKeyValues.put(name, index >= 0 ? pairs[i].substring(index + 1).trim() : "");
		}
	}

	public ArrayList getPropertyNames()
	{
		return propertyNames;
	}

	public Hashtable getAllPropertyKeyValues()
	{
		return propertyKeyValues;
	}
}
