/*
 * Provides file-system helpers: prefix search and filtered listing of directory trees, word
 * extraction, file comparison, rename, recursive delete and copy, zipping and unzipping, attribute
 * lookup by code, and whole-file read and write, plus a licence check used by the process classes.
 * Only search, listPath and collectPaths use instance state: the results list and the depth
 * counter, which one call tree shares across its recursive calls. The other methods keep no state.
 * copy checks for a recursive target before handing off to copyDirectory and copyFile, zipFile
 * walks subdirectories through zipDirectory on one shared stream, and unzipFile resolves every
 * entry path through resolveEntryFile before writing.
 */
package com.dalneto.mmcomp.filer;

import com.dalneto.mmas.LicenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemContext;
import org.obsara.util.XString;

/**
*   This class implements some simple file based operations.
*/
public class Filer {
    /**
     * Shared by search and the listing methods: search creates it only in its outermost call and
     * nested calls add to it, while listPath replaces it on every call and collectPaths fills it.
     * Overlapping calls on one instance therefore share one list.
     */
    private ArrayList results;
    /**
     * Recursion depth of search, -1 when no search is running; the outermost call raises it to 0,
     * which is the signal to start a fresh result list.
     */
    private int depth = -1;
    
    /**
     * Passes when the licence manager accepts the key for the request, or when the servlet context
     * holds a Long under mmas.last.touch.time that is less than 100000 ms (100 seconds) before
     * now. A missing attribute falls through to false.
     */
    protected static boolean checkLicence(ObsaRaRequest request){
        if (LicenceManager.getInstance().isLicenceValid("mor.Filer.Extra", request))
            return true;
        Long lastTouch = (Long)SystemContext.servletContext().getAttribute("mmas.last.touch.time");
        if (lastTouch != null && (new Date().getTime() - lastTouch < 100000))
            return true;
        return false;
    }
    /**
     * Every new instance starts with its own recursion counter reset.
     */
    public Filer(){
        depth = -1;
    }
	/**
	*   Search for a file pattern through a path.
	*   @param path the path to search to
	*   @param pattern pattern to look for
	*   @return list of results found.
	*/
	public ArrayList search(File path, String pattern) {
        // depth is raised on entry and lowered on each return, so after a completed top-level call
        // it is back to -1 and the next call starts a new list.
        depth ++;
        if (depth == 0) {
            results = new ArrayList();;
        }
        // On a missing path this restores depth and returns null.
        if (!path.exists()) {
			depth --;
			SystemContext.logger().print(path.getName() + " cannot be found.");
			return null;
		}
		// path.list() returns null for a plain file or an unreadable directory, so such a path
		// adds nothing.
		String[] list = path.list();
		if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File f = new File(path + File.separator + list[i]);
                // A match means the name starts with pattern: with pattern "log", "log.txt" and
                // "logs" match but "catalog" does not. Matching directories are added and are
                // still searched below.
                if (list[i].indexOf(pattern) == 0)
                    results.add(f);
                if (f.isDirectory()) {
                    search(f, pattern);
                }
            }
        }
        depth --;
        // Nested calls return the same shared list; only the outermost caller needs the value.
        return results;	}

    /**
     * Collects the entries of path that pass filter (all entries when filter is null) into a fresh
     * list, then with recurse descends into every subdirectory. Subdirectories are found through
     * an unfiltered listing, so a directory the filter rejects is still searched. The order is the
     * top-level entries first, then each subdirectory's contents depth first.
     */
    public ArrayList listPath (File path, ResultFilter filter, boolean recurse){
        results = new ArrayList();
        File list[]; 
        if (filter == null)
            list= path.listFiles();
        else
            list= path.listFiles(filter);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                results.add(list[i]);
            }
        }
        if (recurse){
            File dirList[] = path.listFiles();
            if (dirList != null) {
                for (int i = 0; i < dirList.length; i++) {
                   if (dirList[i].isDirectory())
                       collectPaths(results, dirList[i], filter);
                }
            }
        }
        return results;
    }

    /**
     * Adds the filtered entries of currFile to results, then recurses into each subdirectory found
     * by an unfiltered listing, as listPath does at the top level.
     */
    private void collectPaths (ArrayList currResults, File currFile, ResultFilter filter){
        File list[]; 
        if (filter == null)
            list= currFile.listFiles();
        else
            list= currFile.listFiles(filter);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                results.add(list[i]);
            }
        }
        File dirList[] = currFile.listFiles();
        if (dirList != null) {
            for (int i = 0; i < dirList.length; i++) {
               if (dirList[i].isDirectory())
                   collectPaths(results, dirList[i], filter);
            }
        }
    }

    /**
     * Unfiltered form of listPath.
     */
    public ArrayList listPath (File path, boolean recurse){
        return listPath (path, null, recurse);
    }
    
    /**
     * A read error is printed and the words gathered so far are returned; the reader is closed in
     * every case.
     */
    public ArrayList getWords(File txtFile) throws IOException {
       // The reader is opened before the try, so a missing file throws FileNotFoundException to
       // the caller instead of being printed.
       FileReader reader = new FileReader(txtFile);
       StringTokenizer tokens;
       String line;
       ArrayList words = new ArrayList();
       BufferedReader bReader = new BufferedReader(reader);
       try {
           while ((line = bReader.readLine()) != null) {
               // StringTokenizer without delimiters splits on whitespace (space, tab, newline,
               // carriage return, form feed), so a line holding a, two spaces, b, a tab and c
               // gives three words; blank lines add none.
               tokens = new StringTokenizer(line);
               while (tokens.hasMoreTokens()) {
                 words.add(tokens.nextToken());
               }
           }
       } catch (IOException e) {
           System.err.println("An error has occured while parsing the file");
           System.err.println(e.toString());
       } finally {
           bReader.close();
       }

       return words;
   }

    
    /**
     * Returns -1, 0 or 1 for modes 0 (modification time) and 1 (length); mode 2 returns
     * String.compareTo on the names, which can be any negative or positive number. Any other mode
     * leaves both values 0 and returns 0. Example: mode 1 with lengths 10 and 4 gives 1.
     */
    public int compareFiles(File f1, File f2, int mode){
        long tm1 = 0, tm2 = 0;
        if (mode == 0) {
            tm1 = f1.lastModified();
            tm2  = f2.lastModified();
        } else if (mode == 1) {
            tm1 = f1.length();
            tm2  = f2.length();
        } else if (mode == 2) {
            return f1.getName().compareTo(f2.getName());
        }
            
        if (tm1 == tm2)
            return 0;
        else if (tm1 < tm2)
            return -1;
        else
            return 1;
    }
    
    /**
    *   Renames (moves) a file, creating the parent directories of the target first.
    */
    public static boolean rename(File from, File to){
        to.getParentFile().mkdirs();
        // Failure is reported only through the false return of renameTo, not by an exception; the
        // directories made above stay in place.
        return from.renameTo(to);
    }

    /**
     * Deletes depth first: children go before their directory, because File.delete fails on a
     * non-empty directory. The first child that cannot be deleted stops the walk and returns
     * false, and any children already removed stay deleted.
     */
    public static boolean delete(File fOrDir) {
        if(!fOrDir.isDirectory())
            return fOrDir.delete();
        else {
            File  list[] = fOrDir.listFiles();
            for(int i=0;i < list.length; i++) {
                if (!delete(list[i]))
                    return false;
            }
            return fOrDir.delete();
        }
    }


    /** Copy this file OR DIRECTORY to destFileOrDir. If copying a directory to a new
	*   directory, the child files and subdirectories are copied as well.
	*   @param destFileOrDir the File to copy to.
	*   @exception IOException is thrown if the copying process fails.
	*/
    public static void copy(File srcFileOrDir, File destFileOrDir) throws IOException {
        if (srcFileOrDir.isDirectory()) {
            // The check runs before the target is created. The source prefix ends with a
            // separator, so siblings such as "/a/b" to "/a/bc" are allowed.
            String srcPath = srcFileOrDir.getAbsolutePath();
            String destPath = destFileOrDir.getAbsolutePath();
            String srcPrefix = srcPath.endsWith(File.separator) ? srcPath : srcPath + File.separator;
            if(destPath.equals(srcPath) || destPath.startsWith(srcPrefix))
                throw new IOException("Invalid (recursive) copy operation.");
            // mkdirs also creates missing parents of the target, so copyDirectory can rely on
            // toDir existing.
            destFileOrDir.mkdirs();
            
            copyDirectory(srcFileOrDir, destFileOrDir);
        } else {
            // A plain file goes straight to copyFile once its target directory exists.
            destFileOrDir.getParentFile().mkdirs();
            copyFile(srcFileOrDir, destFileOrDir);
        }
    }
    
    /**
     * Copies the children of fromDir into toDir, which must already exist; each subdirectory is
     * made with mkdir before its own contents are copied, since its parent was made one level up.
     * It does no recursion check itself; copy does that before calling it.
     */
    public static void copyDirectory (File fromDir, File toDir) throws IOException{
        File subFiles[] = fromDir.listFiles();
        for (int i=0; i<subFiles.length; i++){
            File destChild = new File(toDir, subFiles[i].getName());
            if (subFiles[i].isDirectory()) {
                destChild.mkdir();
                 copyDirectory(subFiles[i], destChild);
            } else {
                copyFile(subFiles[i], destChild);
            }
        }
    }

    public static void copyFile(File srcFile, File destFile)
        throws IOException
    {
        // FileOutputStream truncates an existing destFile, so the copy replaces it rather than
        // appending.
        InputStream in =new FileInputStream (srcFile);
        OutputStream out = new FileOutputStream(destFile);

        byte[] buf = new byte[1024];
        int len;

        // read returns -1 at end of file, which ends the loop; with a non-empty buffer it does not
        // return 0.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Writes fileOrDir into a new zip at targetZip, replacing any existing file. A single file
     * gives one entry; a directory gives one entry for each file found at any depth, with
     * subdirectories handled by zipDirectory on the same stream. Only files get entries, so an
     * empty directory leaves nothing in the archive.
     */
    public static void zipFile (File fileOrDir, File targetZip, boolean withinParent) throws IOException{
        String fileList[] = fileOrDir.list();
        byte buffer[] = new byte[4096]; 
        int bytes_read; 
        FileInputStream  in;
        String fileName;
        // With withinParent the entry names keep the top folder name (for example "dir/x.txt");
        // otherwise they are relative to fileOrDir itself. The base ends with a separator, so the
        // names do not start with one.
        String baseFolder= (withinParent ? fileOrDir.getParentFile().getAbsolutePath() : fileOrDir.getAbsolutePath()) + File.separator;
        
        // Closing the stream at the end finishes the archive; zipDirectory writes into it but
        // never closes it.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetZip)); 
        if (fileOrDir.isFile()){
            in = new FileInputStream(fileOrDir);
            fileName = fileOrDir.getAbsolutePath();
            fileName = XString.after(fileName, baseFolder);
            out.putNextEntry(new ZipEntry(fileName)); 
            while ( (bytes_read = in.read( buffer ) ) != -1) 
                out.write(buffer, 0, bytes_read);
            in.close();
        } else {
            for (int i = 0; i < fileList.length; i++) {
                File fileEntry = new File(fileOrDir, fileList[i]);
                if (fileEntry.isDirectory())
                    zipDirectory(baseFolder, fileEntry, out);
                else {
                    in = new FileInputStream(fileEntry);
                    fileName = fileEntry.getAbsolutePath();
                    fileName = XString.after(fileName, baseFolder);
                    out.putNextEntry(new ZipEntry(fileName)); 
                    while ( (bytes_read = in.read( buffer ) ) != -1) 
                        out.write(buffer, 0, bytes_read);
                    in.close();
                }
            }
        }
        out.close(); 
    }
    /**
     * Recursive helper of zipFile: adds every file under dir to out using the same baseFolder, so
     * entry names keep their path below it, and leaves out open for the caller.
     */
    private static void zipDirectory (String baseFolder, File dir, ZipOutputStream out) throws IOException{
        String fileList[] = dir.list();
        int numOfFiles = fileList.length;
        byte buffer[] = new byte[4096]; 
        int bytes_read; 
        FileInputStream  in;
        String fileName;
        for (int i = 0; i < numOfFiles; i++) {
            File fileEntry = new File(dir, fileList[i]);
            if (fileEntry.isDirectory())
                zipDirectory(baseFolder, fileEntry, out);
            else {
                in = new FileInputStream(fileEntry);
                // getAbsolutePath is used so the path always contains the absolute baseFolder.
                fileName = fileEntry.getAbsolutePath();
                fileName = XString.after(fileName, baseFolder);
                out.putNextEntry(new ZipEntry (fileName)); 
                while ( (bytes_read = in.read( buffer ) ) != -1) 
                    out.write(buffer, 0, bytes_read);
                in.close();
            }
        }
    } 

    /**
     * A missing entry returns silently without creating destFile; the ZipFile itself is always
     * closed.
     */
    public static void extractFromZip(File srcFile, String entryPath, File destFile) throws IOException{
        ZipFile zipFile = new ZipFile (srcFile);
        try {
            ZipEntry entry = zipFile.getEntry(entryPath);
            if (entry == null)
                return ;
            InputStream  iStream = zipFile.getInputStream(entry);
            // The parent directories of destFile are created only once the entry has been found.
            destFile.getParentFile().mkdirs();
            OutputStream oStream = new BufferedOutputStream(new FileOutputStream(destFile));
            int b;
            // Bytes are copied one at a time; the BufferedOutputStream groups them into larger
            // writes to the file.
            while((b = iStream.read()) != -1) {
                oStream.write(b);
            } 
            oStream.close(); 
            iStream.close(); 
        } finally {
            zipFile.close();
        }
    }

    /**
     * Extracts every entry of zipFile under targetDir, creating the directory first. Directory
     * entries become directories if missing; file entries overwrite any existing file. Every name
     * goes through resolveEntryFile, so a name leading outside targetDir stops the extraction with
     * an IOException after the earlier entries have been written.
     */
    public static void unzipFile (File zipFile, File targetDir) throws IOException{
        ZipFile zFile= new ZipFile (zipFile);
        ZipEntry entry;
        Enumeration entries = zFile.entries();
        InputStream  iStream;
        OutputStream oStream;
        File entryFile;
        try {
            targetDir.mkdirs();
            while (entries.hasMoreElements()){
                entry = (ZipEntry)entries.nextElement();
                if (entry.isDirectory()){
                    entryFile = resolveEntryFile(targetDir, entry.getName());
                    if (!entryFile.exists())
                        entryFile.mkdirs();
                    continue;
                }
                entryFile = resolveEntryFile(targetDir, entry.getName());
                iStream = zFile.getInputStream(entry);
                // Parent directories are made per file because an archive may hold file entries
                // without separate entries for their folders.
                entryFile.getParentFile().mkdirs();
                oStream = new BufferedOutputStream(new FileOutputStream(entryFile));
                int b;
                while((b = iStream.read()) != -1) {
                    oStream.write(b);
                } 
                oStream.close(); 
                iStream.close();
            }
        } finally {
            zFile.close();
        }
    }
    
    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. With targetDir /out,
     * the entry "a/b.txt" gives /out/a/b.txt and passes, while "../etc/x" gives /etc/x, which
     * neither equals /out nor starts with "/out/", so it is rejected. The separator-ended prefix
     * keeps /outside from passing as a child of /out.
     */
    private static File resolveEntryFile(File targetDir, String entryName) throws IOException {
        File entryFile = new File(targetDir, entryName);
        String base = targetDir.getCanonicalPath();
        String path = entryFile.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix))
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        return entryFile;
    }

    /**
     * Returns the attribute named by the code attrib: Strings for NAME, NAMEWE, EXT, FULLNAME,
     * RELNAME, PARENT and MODDATE, Double for SIZE and MODTIME, Boolean for ISDIR, ISHIDDEN,
     * CANREAD, CANWRITE and EXISTS. An unknown code returns an empty string. For a missing file
     * only EXISTS gives a value, the string "false", while EXISTS on a present file is Boolean
     * true instead.
     */
    public static Object getFileAttrValue(File file, String attrib) {
        if (!file.exists()) {
            if (attrib.equals("EXISTS"))
                return "false";
            else
                return "";
        }
        if (attrib.equals("NAME")) {
            return file.getName();
        } else if (attrib.equals("NAMEWE")) {
            String name = file.getName();
            // Splits at the last dot: "report.tar.gz" gives "report.tar" here and "gz" under EXT,
            // and ".profile" gives "" here and "profile" under EXT.
            int p = name.lastIndexOf('.');
            if (p == -1)
                return name;
            else {
                return name.substring(0, p);
            }
        } else if (attrib.equals("EXT")) {
            String name = file.getName();
            int p = name.lastIndexOf('.');
            if (p == -1)
                return "";
            else {
                return name.substring(p + 1);
            }
        } else if (attrib.equals("FULLNAME")) {
            return file.getAbsolutePath();
        } else if (attrib.equals("RELNAME")) {
            return file.getAbsolutePath();
        } else if (attrib.equals("PARENT")) {
            return file.getParent();
        } else if (attrib.equals("SIZE")) {
            return new Double(file.length());
        } else if (attrib.equals("MODTIME")) {
            return new Double(file.lastModified());
        } else if (attrib.equals("MODDATE")) {
            // Formats the modification time in the JVM's default time zone, to the minute.
            return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(file.lastModified()));
        } else if (attrib.equals("ISDIR")) {
            return new Boolean(file.isDirectory());
        } else if (attrib.equals("ISHIDDEN")) {
            return new Boolean(file.isHidden());
        } else if (attrib.equals("CANREAD")) {
            return new Boolean(file.canRead());
        } else if (attrib.equals("CANWRITE")) {
            return new Boolean(file.canWrite());
        } else if (attrib.equals("EXISTS")) {
            return new Boolean(true);
        } else 
            return "";
    }
    
    /**
     * Reads the whole file into one string with the platform default charset, 1024 characters at a
     * time; read returns -1 at the end, and an empty file gives an empty string.
     */
    public static String readFile(File file) throws IOException {
       FileReader reader = new FileReader(file);
       StringBuffer sb = new StringBuffer (1024);
       char buf[] = new char[1024];
       int size = reader.read(buf);
       while (size > -1) {
           sb.append(buf, 0, size);
           size = reader.read(buf);
       }
       reader.close();
       return sb.toString();
   }
    
    public static void writeFile (File file, String content, boolean append) throws IOException{
       // append true adds content at the end of an existing file, false replaces it; the platform
       // default charset is used.
       FileWriter writer = new FileWriter(file, append);
       writer.write(content);
       writer.close();
    }
    
	/**
	 * Prints the EXISTS attribute of a fixed Windows path, which is the string "false" when the
	 * file is missing.
	 */
	public static void main(String[] args) {
        File file = new File("c:\\x.txt");
        System.out.println (getFileAttrValue(file, "EXISTS"));
	}
}
