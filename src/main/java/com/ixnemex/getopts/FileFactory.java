/*
 * Resolves a path string to a File. Absolute paths are kept as given. Relative paths are placed
 * under the absolute base directory, or under the working directory (user.dir) when no base was
 * given.
 */
package com.ixnemex.getopts;

import java.io.File;

public class FileFactory implements Factory {

	File baseDirectory;

	public FileFactory(File baseDirectory) {
		if (baseDirectory != null)
			this.baseDirectory = baseDirectory.getAbsoluteFile();
	}

	@Override
	public Object newInstance(String s) throws IllegalArgumentException {
		File f = new File(s);
		if (! f.isAbsolute()){
			if (baseDirectory != null)
				f = new File(baseDirectory, f.getPath());
			else
				f = new File(new File(System.getProperty("user.dir")), f.getPath());
		}
		return f;
	}

}
