/*
 * Holds a page file, its config file and its PageConfig, set only through protected setters, and
 * answers type questions from the file name.
 */
package org.obsara.page;

import java.io.File;

public class PageInfo {

    private File pageFile = null;

    private File pageConfigFile = null;

    private PageConfig pageConfig = null;

    protected void setPageFile(File file) {
        pageFile = file;
    }

    public File getPageFile() {
        return pageFile;
    }

    protected void setPageConfigFile(File file) {
        pageConfigFile = file;
    }

    public File getPageConfigFile() {
        return pageConfigFile;
    }

    protected void setPageConfig(PageConfig pageConfig) {
        this.pageConfig = pageConfig;
    }

    public PageConfig getPageConfig() {
        return pageConfig;
    }

    /**
     * Case-sensitive, so index.HTML gives false; a null page file gives false.
     */
    public boolean isHtml() {
        return pageFile != null && pageFile.getName().endsWith(".html");
    }

    public boolean isXsl() {
        return pageFile != null && pageFile.getName().endsWith(".xsl");
    }

    /**
     * A path containing "_." anywhere, such as /pages/home_.html, counts as a variant; the page
     * file must be set here.
     */
    public boolean isVariant() {
        return (pageFile.getAbsolutePath().indexOf("_.") > -1);
    }

    public String[] getVariants() {
        return PageManager.getVariants(pageFile);
    }

}
