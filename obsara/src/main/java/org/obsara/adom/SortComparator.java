/*
 * Orders ADOM nodes by keys parsed from a definition such as "name,d,false;price,a,true", where
 * each key gives a sub-node path, an order and whether to compare numerically. compare tries the
 * keys in turn, moving on only when the current one ties, and answers 0 when all tie. Keys are
 * resolved with findNode, so a missing sub-node counts as 0 or as an empty string.
 */
package org.obsara.adom;

import java.util.Comparator;
import java.util.LinkedList;

import org.obsara.util.StringParser;

public class SortComparator implements Comparator {
    /**
     * One entry per ';'-separated key, in the order written.
     */
    SortParam[] sortparams;
    public SortComparator(String sortDefinition) {
        parseSortParams(sortDefinition);
    }
    private void parseSortParams(String params) {
        LinkedList ll = new LinkedList();
        StringParser parser = new StringParser(params, ';');
        while (parser.hasMore()) {
            String param = parser.nextItem();
            StringParser par = new StringParser(param, ',');
            String nn = par.nextItem();
            // Only "desc", "d" or "2" mean descending; any other text gives ascending. The padding
            // spaces make only whole tokens match, so "es" is not taken from inside "desc".
            char order = (" desc d 2 ".indexOf(" "+par.nextItem()+" ")>-1)?'d':'a';
            // Numeric comparison is chosen by "true", "True", "TRUE" or "1"; anything else
            // compares strings.
            boolean isnum = (" true True TRUE 1 ".indexOf(" "+par.nextItem()+" ")>-1);
            SortParam sparam = new SortParam(nn, order, isnum);
            ll.addLast(sparam);
        }
        sortparams = new SortParam[ll.size()];
        ll.toArray(sortparams);
    }
    public int compare(Object o1, Object o2) {
        return _compare((ADOMNode)o1, (ADOMNode)o2, 0);
    }
    private int _compare(ADOMNode item1, ADOMNode item2, int index) {
        if (index<0 || index>=sortparams.length) return 0;
        SortParam sparam = sortparams[index];
        int result=0;

        ADOMNode n1 = item1.findNode(sparam.nodeName);
        ADOMNode n2 = item2.findNode(sparam.nodeName);
        // Numbers compare by value, so 9 sorts below 48.2, whereas string comparison would put "9"
        // after "48.2".
        if (sparam.isnum) {
            double p1 = n1==null?0:n1.getValueAsDouble();
            double p2 = n2==null?0:n2.getValueAsDouble();
            if (p1==p2) {
                result = 0;
            }
            else {
                if (sparam.order=='a') {
                    result = (p1>p2)?1:-1;
                }
                else {
                    result = (p2>p1)?1:-1;
                }
            }
        }
        else {
            String p1 = n1==null?"":n1.getValue();
            String p2 = n2==null?"":n2.getValue();
            if (sparam.order=='a') {
                result = p1.compareTo(p2);
            }
            else {
                result = p2.compareTo(p1);
            }
        }
        // On a tie the next key decides; after the last key the tie stands as 0.
        if (result==0 && index+1<sortparams.length) {
            return _compare(item1,item2,index+1);
        }
        else {
            return result;
        }
    }
    class SortParam {
        String nodeName;
        char order; // 'a' or 'd'
        boolean isnum;
        SortParam(String nodeName, char order, boolean isnum) {
            this.nodeName = nodeName;
            this.order = order;
            this.isnum = isnum;
        }
    }
}
