/*
 * Extracts every entry of a .zip file into an output folder. Entries whose canonical path would
 * land outside that folder are rejected. Missing directories are created as needed, and each file
 * is copied through buffered streams in 8 KB chunks. Read and write errors propagate to the
 * caller, and failures to close streams are only logged. The ZipFile is closed in the outer
 * finally block even when an entry fails.
 */
package com.rallalin.customorder.ane.common.util;

import com.rallalin.customorder.ane.common.SDKLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipCompress {
	private static final String EX_ZIP = ".zip";

	private ZipCompress() {
	}

	/**
	 * zip解凍
	 *
	 * @param inputFile zipファイル
	 * @param outputRootFolder 出力フォルダ
	 *
	 * @throws IOException ファイルアクセス系例外
	 */
	public static void uncompress(File inputFile, File outputRootFolder)
			throws IOException {

		// The suffix check looks only at the name and is case-sensitive, so "DATA.ZIP" is
		// rejected.
		if (inputFile == null || outputRootFolder == null
				|| !inputFile.exists() || !inputFile.getName().endsWith(EX_ZIP)) {
			throw new IOException("zipファイルが存在しません");
		}

		// A failed mkdirs is only logged. Extraction goes on, and any later write into the missing
		// folder then fails with an IOException.
		if (!outputRootFolder.exists()) {
			if (!outputRootFolder.mkdirs()) {
				SDKLogger.error("Can't create outputRootFolder " + outputRootFolder);
			}
		}

		ZipFile zf = new ZipFile(inputFile);

		try {
			String rootPath = outputRootFolder.getCanonicalPath();
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File child = new File(outputRootFolder, entry.getName());
				// 出力フォルダ外への展開を防ぐ
				String childPath = child.getCanonicalPath();
				// With root "/out", the entry "../x" resolves to "/x" and is rejected. The
				// separator check also rejects the sibling "/outside/y", which starts with "/out"
				// but is not inside it.
				if (!childPath.equals(rootPath) && !childPath.startsWith(rootPath + File.separator)) {
					throw new IOException("Invalid zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!child.mkdirs()) {
						SDKLogger.error("Can't create ZipEntry directory " + child.getAbsolutePath());
					}
					continue;
				}

				InputStream is = null;
				OutputStream os = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;

				try {
					is = zf.getInputStream(entry);
					bis = new BufferedInputStream(is);

					// The parent directory is created here because an archive may list a file
					// without a preceding entry for its directory.
					if (!child.getParentFile().exists()) {
						if (!child.getParentFile().mkdirs()) {
							SDKLogger.error("Can't create ZipEntry directory " + child.getParentFile().getAbsolutePath());
						}
					}

					os = new FileOutputStream(child);
					bos = new BufferedOutputStream(os);
					byte[] buff = new byte[8192];

					// read() returns -1 only at the end of the stream, so the loop copies
					// everything, including zero-length reads.
					for (int nRead = 0; (nRead = bis.read(buff)) >= 0;) {
						bos.write(buff, 0, nRead);
					}

				} catch (FileNotFoundException e) {
					// Rethrowing ends the whole extraction after the finally block closes the
					// streams. Files already written stay on disk.
					throw e;
				} catch (IOException e) {
					throw e;
				} finally {

					// Closing the buffered wrappers also closes the streams they wrap. Closing bos
					// flushes its last buffered bytes; without that the end of the file would be
					// lost.
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException e) {
							SDKLogger.error(e.getMessage(), e);
						}
					}
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							SDKLogger.error(e.getMessage(), e);
						}
					}
				}
			}

		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					SDKLogger.error(e.getMessage(), e);
				}
			}
		}
	}

}
