package com.dalneto.mmas;

import java.util.ArrayList;

/**
 * The content of one licence file: unit licences (one serial each) and serials that are no longer
 * valid. UnitLicences.add drops the invalid serials first and then merges the licences.
 */
public class LicenceBundle {
    /**
     * licences and serials are parallel lists: every add and remove touches both at the same
     * index.
     */
    private ArrayList licences = new ArrayList();
    // serial of the licence at the same index
    private ArrayList serials = new ArrayList();
    private ArrayList invalidSerials = new ArrayList();

    /**
     * Each licence carries exactly one serial with its quantity.
     */
    public void addLicence(String unitId, String serial, int quantity) {
        UnitLicence licence = new UnitLicence(unitId);
        licence.addSerial(serial, quantity);
        licences.add(licence);
        serials.add(serial);
    }

    /**
     * Removes from both lists so the indices stay aligned.
     */
    public void removeLicence(int index) {
        licences.remove(index);
        serials.remove(index);
    }

    public void addInvalidSerial(String serial) {
        invalidSerials.add(serial);
    }

    public int licenceCount() {
        return licences.size();
    }

    public UnitLicence getLicence(int index) {
        return (UnitLicence) licences.get(index);
    }

    public String getSerial(int index) {
        return (String) serials.get(index);
    }

    public int invalidSerialCount() {
        return invalidSerials.size();
    }

    public String getInvalidSerial(int index) {
        return (String) invalidSerials.get(index);
    }
}
