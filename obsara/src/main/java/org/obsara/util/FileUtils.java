package org.obsara.util;

import java.io.File;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaSession;

/**
 * File helpers; mainly the lookup of page files and page config files.
 * <p>
 * A page "/a/b" has its page file under the web application root, "a/b.xsl" or else "a/b.html",
 * and its page config file under WEB-INF/MM-INF/config/pages as "a/b.xml". The variant "v" of the
 * page lives in a directory named after the page: "a/b/_.v.xsl" (or ".html") and "a/b/_.v.xml".
 * A missing variant file falls back to the plain file; a null, blank or "*" variant means no
 * variant. Names that lead outside the root directory find nothing.
 */
public class FileUtils
{
  /**
   * Session attribute holding the page variant last chosen with "_variant".
   */
  private static final String CURRENT_PAGE_VARIANT = "obsara.current.page.variant";

  private static final String[] PAGE_EXTENSIONS = {".xsl", ".html"};
  private static final String[] PAGE_CONFIG_EXTENSIONS = {".xml"};

  /**
   * Returns the page file of the page, or null when there is none.
   */
  public static File getPageFile(ObsaRaRequest request, String pageName, String variant)
  {
    File root = new File(request.getRealPath("/"));
    return findFile(root, pageName, variant, PAGE_EXTENSIONS);
  }

  /**
   * Returns the page config file of the page, or null when there is none.
   */
  public static File getPageConfigFile(ObsaRaRequest request, String pageName, String variant)
  {
    // Page config files resolve under WEB-INF/MM-INF/config/pages, not under the web root.
    File root = new File(request.getRealPath("/WEB-INF/MM-INF"), "config" + File.separator + "pages");
    return findFile(root, pageName, variant, PAGE_CONFIG_EXTENSIONS);
  }

  /**
   * Returns the page variant kept in the session, or null.
   */
  public static String getCurrentPageVariant(ObsaRaRequest request)
  {
    ObsaRaSession session = request.getMMSession();
    return session == null ? null : (String) session.getAttribute(CURRENT_PAGE_VARIANT);
  }

  /**
   * Keeps the variant in the session, so that later requests without "_variant" use it. A request
   * without session keeps nothing.
   */
  public static void setCurrentPageVariant(ObsaRaRequest request, String variant)
  {
    ObsaRaSession session = request.getMMSession();
    if (session != null)
      session.setAttribute(CURRENT_PAGE_VARIANT, variant);
  }

  /**
   * Splits a file name before its last dot: "labels.res" gives {"labels", ".res"}, "labels" gives
   * {"labels", ""}. A dot in a directory part of the name does not count.
   */
  public static String[] splitByExtension(String fileName)
  {
    int dot = fileName.lastIndexOf('.');
    // Both separator kinds count: "a.b/c" gives {"a.b/c", ""}, and ".res" gives {"", ".res"}.
    int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    if (dot <= sep)
      return new String[] {fileName, ""};
    return new String[] {fileName.substring(0, dot), fileName.substring(dot)};
  }

  private static File findFile(File root, String pageName, String variant, String[] extensions)
  {
    // Search order for page "a/b" and variant "v": "a/b/_.v.xsl", "a/b/_.v.html", then "a/b.xsl",
    // "a/b.html".
    if (variant != null && variant.trim().length() > 0 && !variant.equals("*"))
    {
      for (int i = 0; i < extensions.length; i++)
      {
        // The variant is trimmed here, so " v " finds "_.v.xsl".
        File file = new File(root, pageName + "/_." + variant.trim() + extensions[i]);
        if (isFileWithin(root, file))
          return file;
      }
    }
    for (int i = 0; i < extensions.length; i++)
    {
      File file = new File(root, pageName + extensions[i]);
      if (isFileWithin(root, file))
        return file;
    }
    return null;
  }

  private static boolean isFileWithin(File root, File file)
  {
    // Both paths are made absolute and normalized, so "../" segments are resolved before the test.
    // Path.startsWith compares whole name elements, so a sibling "rootx" is not inside "root".
    return file.isFile()
        && file.toPath().toAbsolutePath().normalize().startsWith(root.toPath().toAbsolutePath().normalize());
  }
}
