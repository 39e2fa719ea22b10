/*
 * Reads text assets. Subclasses locate and load files by a partial name, while static helpers read
 * a UTF-8 file whole or line by line, or decode and then gunzip a stream. readText and readLines
 * connect the two sides, and readText tells the loader whether the name lacks an extension. On an
 * I/O error the file helpers print the stack trace and return whatever they read so far, and the
 * gzip helper returns null.
 */
package app.settings2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import util.StringUtils;

public abstract class AssetReader
{
	/**
	 * A name such as about counts as having no extension, while about.txt does not; null gives
	 * false.
	 */
	public static boolean hasNoExtension(String partialName)
	{
		return partialName != null && !partialName.contains(".");
	}

	public abstract StringBuilder loadFileContent(String partialName, boolean hasNoExtension);
	public abstract List loadFileLines(String partialName, boolean hasNoExtension);
	public abstract String locateFile(String partialName);
	/**
	 * A newline follows every line, so a file that ends without one still gains one, and an empty
	 * file gives an empty builder.
	 */
	public static StringBuilder readFileText(String fileName)
	{
		StringBuilder result = new StringBuilder();
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(fileName);
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
			{
				result.append(inputStr);
				result.append("\n");
			}
			inputStream.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	public static List readFileLines(String fileName)
	{
		List result = new ArrayList();
		InputStream fileStream = null;
		try
		{
			fileStream = new FileInputStream(fileName);
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(fileStream, "UTF8"));
			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				result.add(inputStr);
			fileStream.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the whole stream in 1024-byte blocks before any decompression starts, then gunzips the
	 * collected bytes and builds a UTF-8 string from the result.
	 */
	public static String readGzipText(InputStream inputStream)
	{
		String result = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = inputStream.read(buffer)) != -1)
			{
				// Decode the block in place before it is decompressed
				org.sil.app.lib.common.codec.BufferCodec.decode(buffer, n);
				baos.write(buffer, 0, n);
			}
			inputStream.close();
			byte[] compressed = baos.toByteArray();
						
			ByteArrayInputStream bia = new ByteArrayInputStream(compressed);
			GZIPInputStream gunzip = new GZIPInputStream(bia);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			while ((n = gunzip.read(buffer)) != -1)
				bao.write(buffer, 0, n);
			byte[] uncompressed = bao.toByteArray();
			result = new String(uncompressed, "UTF-8");
			gunzip.close();
			baos.close();
			bao.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Returns null for an empty name, or when the loader finds nothing.
	 */
	protected String readText(String partialName)
	{
		if (StringUtils.isNotEmpty(partialName))
		{
			StringBuilder value = loadFileContent(partialName, hasNoExtension(partialName));
			if (value != null)
				return value.toString();
		}
		return null;
	}
	
	/**
	 * Splits the string that locateFile returns into lines; when locateFile returns null, the
	 * result is null rather than an empty list.
	 */
	public List readLines(String partialName)
	{
		List result = null;
		
		String text = locateFile(partialName);
		if (text != null)
			result = StringUtils.splitLines(text);
			
		return result;
	}
}
