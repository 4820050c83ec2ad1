/*
 * Collects the page count and jrprint file path of each filled document, in the order they are
 * added; the merge and print processes read the file list. getStartPage steps through the files
 * one call at a time to give each file's first page offset.
 */
package com.dalneto.mmcomp.reporter.jasper;

import java.util.ArrayList;

public class PageCounter {

    private ArrayList pageCounts = new ArrayList();
    private ArrayList jrprintFiles = new ArrayList();
    
    private int startFileIndex = -1;
    private int totalPages = 0;
    
    
    public int getTotalPageCount() {
        // The sum is cached only once it is nonzero, so while it is zero each call adds the counts
        // again.
        if(this.totalPages == 0) {
            for(int i = 0; i < pageCounts.size(); i++) {
                Integer ipc = (Integer)pageCounts.get(i);
                totalPages += ipc.intValue();
            }
        }
        return this.totalPages;
    }
    
    public void addPageCount(int pageCount) {
        this.pageCounts.add(new Integer(pageCount));
    }
    
    public int getFileCount() {
        return this.pageCounts.size();
    }
    
    /**
     * Each call advances startFileIndex and sums the counts of the files before it: with counts 3
     * and 4, successive calls return 0, 3, then 7.
     */
    public int getStartPage() {
        if(this.startFileIndex == -1) {
            startFileIndex++;
            return 0;
        }
        
        startFileIndex++;
        
        int pageCount = 0;
        for(int i = 0; i < this.startFileIndex; i++) {
            pageCount += ((Integer)pageCounts.get(i)).intValue();
        }
        
        return pageCount;
    }
    
    public void storeJrprintFile(String jrprintFile) {
        this.jrprintFiles.add(jrprintFile);
    }
    
    public String[] getJrprintFiles() {
        String[] files = new String[jrprintFiles.size()];
        this.jrprintFiles.toArray(files);
        return files;
    }
}
