/*
 * Unpacks configured stylesheet archives into repository/xslt/src, relative to the working
 * directory. Archives marked deploy come from repository/xslt/lib and are unpacked only on the run
 * that first creates that folder's marker file. All others come from xslt/lib under the instances
 * home and are unpacked only when newer than the time recorded for them in that folder's
 * .extracted properties, which are rewritten after each batch.
 */
package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.JavaVirtualMachine;
import ch.e2e.bridge.server.RequestElement;
import ch.e2e.io.ZipUtilities;
import ch.e2e.resource.Properties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class XSLTExtractUtilities {

	/* ************************************************************************* */
	/* static variables */
	/* ************************************************************************* */

	public static final String XSLT_GLOBAL_LIBRARY_PATH = "xslt/lib";

	public static final String XSLT_REPOSITORY_LIBRARY_PATH = "repository/xslt/lib";

	public static final String XSLT_SRC_PATH = "repository/xslt/src";

	/* ************************************************************************* */
	/* public methods */
	/* ************************************************************************* */

	public static void unpackXSLTArchives(ArrayList archives) {
		if (archives != null) {
			// The properties map each archive filename to the last-modified time seen at its last
			// extraction.
			Properties extractProperties = new Properties(new File(new File(JavaVirtualMachine.getInstancesHome(), XSLT_GLOBAL_LIBRARY_PATH), ".extracted"));
			// Called once per batch, before the loop, because it creates the marker file; called
			// per archive, only the first deploy archive would see true.
			boolean extractRepository = extractRepository();
			File xsltSrcDir = new File(XSLT_SRC_PATH);
			if (!xsltSrcDir.exists()) {
				xsltSrcDir.mkdirs();
			}
			int length = archives.size();
			for (int i = 0; i < length; i++) {
				try {
					RequestElement archiveElement = (RequestElement) archives.get(i);
					// Boolean.valueOf gives true only for "true" in any case, so a missing deploy
					// attribute counts as false.
					boolean deploy = Boolean.valueOf(archiveElement.getAttribute("deploy"));
					if (deploy && extractRepository) {
						extractXSLTArchive(archiveElement, xsltSrcDir); // don't use time-stamp
					} else {
						extractXSLTArchive(archiveElement, xsltSrcDir, extractProperties); // use global library and extract if
																							// changed
					}
				} catch (IOException e) {
					// A failure on one archive is logged and the remaining archives are still
					// processed.
					System.err.print("Caught a " + e.getClass().getName() + ": " + e.getMessage());
					e.printStackTrace();
				}
			}
			try {
				extractProperties.write(false);
			} catch (IOException e) {
				System.err.print("Caught a " + e.getClass().getName() + ": " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/* ************************************************************************* */
	/* private methods */
	/* ************************************************************************* */

	private static boolean extractRepository() {
		File repostoryFolder = new File(XSLT_REPOSITORY_LIBRARY_PATH);
		if (!repostoryFolder.exists()) {
			repostoryFolder.mkdirs();
		}
		File extractedFile = new File(repostoryFolder, ".extracted");
		// True only when the marker was absent; the FileWriter then creates it empty, so later
		// calls return false while the file exists.
		boolean result = !extractedFile.exists();
		FileWriter out = null;
		try {
			out = new FileWriter(extractedFile);
		} catch (IOException e) {
			System.err.print("Caught a " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	private static void extractXSLTArchive(RequestElement archiveElement, File xsltSrcDir) throws IOException {
		File xsltFolder = new File(XSLT_REPOSITORY_LIBRARY_PATH);
		File archive = new File(xsltFolder, archiveElement.getAttribute("filename"));
		ZipUtilities.extract(archive, xsltSrcDir);
	}

	private static void extractXSLTArchive(RequestElement archiveElement, File xsltSrcDir, Properties extractProperties) throws IOException {
		File xsltFolder = new File(JavaVirtualMachine.getInstancesHome(), XSLT_GLOBAL_LIBRARY_PATH);
		String filename = archiveElement.getAttribute("filename");
		// Unrecorded archives default to 0, and File.lastModified also gives 0 for a missing file,
		// so a missing archive is skipped. Example: recorded 1000, file now 1500, so it is
		// extracted and 1500 is stored.
		long lastModified = extractProperties.getInteger(filename, 0L);
		File archive = new File(xsltFolder, filename);
		if (archive.lastModified() > lastModified) {
			ZipUtilities.extract(archive, xsltSrcDir);
			extractProperties.setProperty(filename, archive.lastModified());
		}
	}

}
