/*
 * Holds one merged UnitLicence per unit id. add applies a LicenceBundle in two steps: it first
 * removes the bundle's invalid serials from every unit, then merges the bundle's licences.
 * Removing a serial also drops the unit's usage records from the UsedLicences returned by
 * LicenceManager.getInstance().for_().
 */
package com.dalneto.mmas;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class UnitLicences {
    // unitid : unitlicence
    private Hashtable licences = new Hashtable();

    protected UnitLicences() {
    }

    protected void add(LicenceBundle pckg) {
        // Invalid serials are removed before the licences are added. A serial that this bundle
        // both invalidates and licenses therefore ends up present.
        for(int i=0; i < pckg.invalidSerialCount(); i++)
            removeSerial(pckg.getInvalidSerial(i));
        for(int i=0; i < pckg.licenceCount(); i++)
            addLicence(pckg.getLicence(i));
    }

    private void addLicence(UnitLicence licence) {
        UnitLicence current = (UnitLicence) licences.get(licence.getUnitId());
        if(current == null) {
            // The first licence for a unit is stored as the given object itself, so later merges
            // modify that same object.
            licences.put(licence.getUnitId(), licence);
        }
        else {
            current.mergeLicence(licence);
        }
    }

    protected void removeSerial(String invalidSerial) {
        UsedLicences usages = LicenceManager.getInstance().for_();
        Iterator itr = licences.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            UnitLicence lic = (UnitLicence) entry.getValue();
            if(lic.hasSerial(invalidSerial)) {
                // usages of a unit are dropped when one of its serials becomes invalid
                usages.removeUnit(lic.getUnitId());
                lic.removeSerial(invalidSerial);
                // A unit whose quantity drops to 0 is removed through the iterator. For example, a
                // unit holding only A:5 is dropped once A is invalid.
                if(lic.getQuantity() == 0) itr.remove();
            }
        }
    }

    /**
     * Returns null for a unit id that has never been added or has been removed.
     */
    protected UnitLicence getUnitLicence(String unitId) {
        return (UnitLicence) licences.get(unitId);
    }
}
