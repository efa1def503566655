// Stand-in for the outside INI file class com.freeware.common.JIniFile: a small working
// replacement with the members that this app calls. Sections and keys keep the order of the file.
package com.freeware.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class JIniFile
{
	private String m_strFile;
	private Map<String, Map<String, String>> m_Sections = new LinkedHashMap<String, Map<String, String>>();

	public JIniFile(String strFile)
	{
		m_strFile = strFile;
		if (!new File(strFile).exists())
			return;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(strFile));
			Map<String, String> section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = GetSection(line.substring(1, line.length() - 1));
				} else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";")) {
					int pos = line.indexOf('=');
					section.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Map<String, String> GetSection(String strSection)
	{
		Map<String, String> section = m_Sections.get(strSection);
		if (section == null) {
			section = new LinkedHashMap<String, String>();
			m_Sections.put(strSection, section);
		}
		return section;
	}

	public String ReadString(String strSection, String strKey, String strDefault)
	{
		Map<String, String> section = m_Sections.get(strSection);
		String value = section == null ? null : section.get(strKey);
		return value == null ? strDefault : value;
	}

	public int ReadInteger(String strSection, String strKey, int iDefault)
	{
		try {
			return Integer.parseInt(ReadString(strSection, strKey, String.valueOf(iDefault)));
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}

	public boolean ReadBool(String strSection, String strKey, boolean bDefault)
	{
		String value = ReadString(strSection, strKey, null);
		if (value == null)
			return bDefault;
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public void WriteString(String strSection, String strKey, String strValue)
	{
		GetSection(strSection).put(strKey, strValue);
	}

	public void WriteInteger(String strSection, String strKey, int iValue)
	{
		WriteString(strSection, strKey, String.valueOf(iValue));
	}

	public void WriteBool(String strSection, String strKey, boolean bValue)
	{
		WriteString(strSection, strKey, bValue ? "1" : "0");
	}

	public void UpdateFile()
	{
		try {
			FileWriter writer = new FileWriter(m_strFile);
			for (Map.Entry<String, Map<String, String>> section : m_Sections.entrySet()) {
				writer.write("[" + section.getKey() + "]\n");
				for (Map.Entry<String, String> entry : section.getValue().entrySet())
					writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
				writer.write("\n");
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
