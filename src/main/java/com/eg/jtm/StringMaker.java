package com.eg.jtm;

/**
 * A cursor over URL text. after moves past a separator, before keeps the part in front of one
 * and remembers the rest, and next moves to that rest. The calls return the maker so they chain.
 */
public class StringMaker
{
	private String text;
	private String rest = "";

	public StringMaker(String text)
	{
		this.text = text == null ? "" : text;
	}

	/**
	 * Moves past the first occurrence of separator; with none the text stays as it is.
	 */
	public StringMaker after(String separator)
	{
		int index = text.indexOf(separator);
		if (index >= 0)
		{
			text = text.substring(index + separator.length());
		}
		return this;
	}

	/**
	 * Keeps the part before the first occurrence of separator and remembers the rest after it.
	 * With none the whole text stays and the rest is empty.
	 */
	public StringMaker before(String separator)
	{
		int index = text.indexOf(separator);
		if (index >= 0)
		{
			rest = text.substring(index + separator.length());
			text = text.substring(0, index);
		}
		else
		{
			rest = "";
		}
		return this;
	}

	public StringMaker before(char separator)
	{
		return before(String.valueOf(separator));
	}

	/**
	 * Moves to the rest that the last before remembered.
	 */
	public StringMaker next()
	{
		text = rest;
		rest = "";
		return this;
	}

	public String value()
	{
		return text;
	}

	public String toString()
	{
		return text;
	}
}
