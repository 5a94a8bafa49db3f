/*
 * Converts between a string and its gzip-compressed bytes, all in memory. zip encodes the string
 * with the platform default charset, while unzip always decodes as UTF-8. Both print any
 * IOException and return null.
 */
package com.caldato.baseapp.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {

	private GZipUtil() {
	}

	/**
	 * Gzip compress.
	 */
	public static byte[] zip(String content) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gos = new GZIPOutputStream(os);
			gos.write(content.getBytes());
			// Closing the gzip stream finishes the compressed data and writes the trailer, so
			// reading os before this would give incomplete output.
			gos.close();
			return os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Gzip decompress.
	 */
	public static String unzip(byte[] data) {
		GZIPInputStream gzipInputStream = null;
		try {
			gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(data));
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			Reader reader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
			int n;
			// Reads decompressed characters 1024 at a time until end of stream. Corrupt or
			// non-gzip input raises IOException, and the method then returns null.
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			return writer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
