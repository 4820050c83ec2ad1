/*
 * Callback interface that is handed a File when it changes or is deleted.
 */
package org.obsara.cache;

import java.io.File;

public interface FileChangeNotification {
	public void doChange(File f);
	public void doDelete(File f);
}
