/*
 * Presents the child nodes of an ADOM root as process-block records: the constructor snapshots
 * each child into an array, and record index i selects the i-th child, whose named subnodes act as
 * fields. Field reads and writes go straight to those nodes, while the modification and selection
 * queries always answer false.
 */
package org.obsara.process;

import java.util.ArrayList;
import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;

public class ADOMProcessBlock implements ProcessBlock {

    private ADOM adom;
    private ADOMNode[] Index;

    public ADOMProcessBlock(ADOM adom) {
        this.adom = adom;
        // The array is sized from the root's node count and filled in the iterator's order, so
        // index i is the i-th child.
        Index = new ADOMNode[adom.getRootNode().getNodeCount()];
        int x = 0;
        Iterator itr = adom.getRootNode().getNodes();
        while (itr.hasNext()) {
            Index[x++] = (ADOMNode) itr.next();
        }
    }

    public String[] getFieldNames() {
        // With no records there is no first record to read names from, so an empty array is
        // returned.
        if (Index.length==0) return new String[0];
    	
            ArrayList list = new ArrayList();
            Iterator itr = Index[0].getNodes();
            // field names are taken from the first record
            while (itr.hasNext()) {
                ADOMNode node = (ADOMNode) itr.next();
                list.add(node.getName());
            }
            String[] result = new String[list.size()];
            list.toArray(result);

            return result;
        
    }

    public String getField(String fieldName, int index) {
        return Index[index].getNodeValue(fieldName);
    }

    public void setField(String fieldName, String value, int index) {
        Index[index].setNodeValue(fieldName, value);
    }

    public Object getObject(String fieldName, int index) {
        return Index[index].getNode(fieldName).getValueAsObject();
    }

    public void setObject(String fieldName, Object object, int index) {
        Index[index].getNode(fieldName).setValue(object);
    }

    public boolean isModified(int index) {
        return false;
    }

    public boolean isSelected(int index) {
        return false;
    }

    public boolean isFieldModified(String fieldName, int index) {
        return false;
    }

    public int getRecordCount() {
        return adom.getRootNode().getNodeCount();
    }
}
