/*
 * Tracks the licensed quantity of one unit as the sum of the quantities of its distinct serials.
 * addSerial and removeSerial keep quantity equal to the sum of the values in serials. mergeLicence
 * folds another licence's serials into this one through addSerial, so duplicates are skipped there
 * as well.
 */
package com.dalneto.mmas;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UnitLicence {
    private String unitId;
    private int quantity = 0;
    /**
     * Maps each serial to its Integer quantity. The first quantity recorded for a serial is the
     * one that is kept.
     */
    private HashMap serials = new HashMap();

    public UnitLicence(String unitId) {
        this.unitId = unitId;
    }

    public void addSerial(String serial, int quantity) {
        Integer n = (Integer) serials.get(serial);
        // A serial that is already present is ignored. For example, addSerial("A",5) followed by
        // addSerial("A",3) leaves quantity at 5.
        if(n == null) {
            serials.put(serial, new Integer(quantity));
            this.quantity += quantity;
        }
    }

    public void mergeLicence(UnitLicence other) {
        // Only the other licence's serials are used; its unit id is not consulted. For example,
        // this {A:5} merged with {A:3,B:2} gives {A:5,B:2} and a quantity of 7.
        Iterator itr = other.serials.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String serial = (String) entry.getKey();
            Integer quantity = (Integer) entry.getValue();
            addSerial(serial, quantity.intValue());
        }
    }

    // removes the serial and subtracts its quantity from this licence
    public void removeSerial(String serial) {
        Integer qty = (Integer) serials.get(serial);
        // An unknown serial leaves both the map and the quantity unchanged.
        if(qty != null) {
            quantity -= qty.intValue();
            serials.remove(serial);
        }
    }

    public boolean hasSerial(String serial) {
        return serials.get(serial) != null;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getQuantity() {
        return quantity;
    }

    public String toString() {
        // For example, this produces
        // "unitId:U,quantity:7[serial:A;quantity:5,serial:B;quantity:2]", with the serials in
        // HashMap iteration order.
        StringBuffer buf = new StringBuffer();
        buf.append("unitId:" + unitId);
        buf.append(",quantity:" + quantity);
        buf.append("[");
        String comma = "";
        Iterator iter = serials.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String serial = (String) entry.getKey();
            Integer qty = (Integer) entry.getValue();
            buf.append(comma);
            buf.append("serial:" + serial + ";quantity:" + qty.intValue());
            comma = ",";
        }
        buf.append("]");

        return buf.toString();
    }
}
