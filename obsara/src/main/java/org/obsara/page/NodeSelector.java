package org.obsara.page;

import org.obsara.adom.ADOMNode;
import org.obsara.config.ConditionalListItem;
import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;

/**
 * This class handles node selection.
 */

public class NodeSelector {

    private boolean             selectAll;
    private ConditionalListItem[]   nodelist;        // list of DataRequestNode instances
    private ObsaRaRequest   request;
    
    protected NodeSelector(boolean selectAll, ConditionalListItem[] nodelist,
                        ObsaRaRequest request) {
        this.selectAll = selectAll;
        this.nodelist = nodelist;    // null means all nodes will be used
        this.request = request; // used for configuration parameter resolution
    }

    /**
     * Selects a node. The result value is either the specified one
     * or a modified (renamed and/or encrypted) clone of the given node.
     * The given node itself is not modified.
     */
    public ADOMNode processNode(ADOMNode node) throws ConfigParameterException {
        if (nodelist == null) {
            return node;    // no node list, every node is used as is
        }
        String nodeName = node.getName();

        // look for this node in the node list
        for (int i = 0; i < nodelist.length; i++) {
            // Every item is cast to DataRequestNode, so the list must hold only DataRequestNode
            // items or this throws ClassCastException.
            DataRequestNode drn = (DataRequestNode)nodelist[i];
            // The first entry whose name matches wins, so later duplicates of the same name are
            // never used.
            if (nodeName.equals(drn.getName())) { // found (no wildcards allowed)
                String newName = drn.getNewName(request);
                String key = drn.getEncryptionKey(request);
                if (key != null) {  // Encryption required
                    if (newName == null) {
                        newName = node.getName();
                    }
                    // A fresh node carries the encrypted value so the caller's node keeps its
                    // plain value; with no new name the old name is reused.
                    ADOMNode newNode = new ADOMNode(newName);
                    // The system-wide key is appended to the node's key, so the value is encrypted
                    // with both parts joined, the node key first.
                    key += SystemConfig.requestParametersEncryptionKey();
                    newNode.setValue(SystemContext.encryptor().encrypt(node.getValue(), key));
                    return newNode;
                }
                else {
                    if (newName == null) {
                        return node;
                    }
                    else {  // rename
                        ADOMNode newNode = new ADOMNode(newName);
                        newNode.setValue(node.getValue());
                        return newNode;
                    }
                }
            }
        }

        // not found
        if (this.selectAll) {
            return node;
        }
        return null;    // not found, exclude this node
    }
}
