package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A settings file of "[SUBJECT]" headers, each followed by its "key=value" lines. A line is a
 * header only when it is "[...]" with no '=', so keys may hold ':' and brackets, as in
 * "[jvm1:8080]=g1"; a key ends at the first '='. Lines before the first header are dropped.
 */
public class IniFile
{
	private final String path;
	private final Map<String, List<String>> subjects = new LinkedHashMap<String, List<String>>();

	/**
	 * Loads the file at path if it exists; else starts empty.
	 */
	public IniFile(String path)
	{
		this.path = path;
		File file = new File(path);
		if (!file.isFile())
		{
			return;
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			List<String> lines = null;
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]") && line.indexOf('=') < 0)
				{
					lines = linesOf(line.substring(1, line.length() - 1));
				}
				else if (lines != null && line.length() > 0)
				{
					lines.add(line);
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("Unable to read " + path + ": " + e.getMessage());
		}
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * The key=value lines of the subject, or null when the subject is missing.
	 */
	public String[] getLinesUnderSubject(String subject)
	{
		List<String> lines = subjects.get(subject);
		if (lines == null)
		{
			return null;
		}
		List<String> keyLines = new ArrayList<String>();
		for (String line : lines)
		{
			if (line.indexOf('=') > 0)
			{
				keyLines.add(line);
			}
		}
		return keyLines.toArray(new String[keyLines.size()]);
	}

	/**
	 * The value of key under subject, or null when either is missing.
	 */
	public String getValue(String subject, String key)
	{
		List<String> lines = subjects.get(subject);
		int index = indexOf(lines, key);
		if (index < 0)
		{
			return null;
		}
		String line = lines.get(index);
		return line.substring(line.indexOf('=') + 1).trim();
	}

	/**
	 * Replaces the key's line under subject, adding the subject and the line when missing.
	 */
	public void setValue(String subject, String key, String value)
	{
		List<String> lines = linesOf(subject);
		int index = indexOf(lines, key);
		if (index < 0)
		{
			lines.add(key + "=" + value);
		}
		else
		{
			lines.set(index, key + "=" + value);
		}
	}

	public void deleteSubject(String subject)
	{
		subjects.remove(subject);
	}

	/**
	 * Writes the subjects back to the file, making its folders.
	 */
	public void saveFile()
	{
		File file = new File(path);
		if (file.getParentFile() != null)
		{
			file.getParentFile().mkdirs();
		}
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
		{
			for (Map.Entry<String, List<String>> subject : subjects.entrySet())
			{
				out.println("[" + subject.getKey() + "]");
				for (String line : subject.getValue())
				{
					out.println(line);
				}
				out.println();
			}
		}
		catch (IOException e)
		{
			System.err.println("Unable to write " + path + ": " + e.getMessage());
		}
	}

	/**
	 * The lines of the subject, adding it empty when missing.
	 */
	private List<String> linesOf(String subject)
	{
		List<String> lines = subjects.get(subject);
		if (lines == null)
		{
			lines = new ArrayList<String>();
			subjects.put(subject, lines);
		}
		return lines;
	}

	private static int indexOf(List<String> lines, String key)
	{
		for (int i = 0; lines != null && i < lines.size(); i++)
		{
			String line = lines.get(i);
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equals(key))
			{
				return i;
			}
		}
		return -1;
	}
}
