/*
 * Parses a status string of the form "fields;selected;parent". For example, "name price;true;3"
 * gives modified fields name and price, selected true and parent record number "3". A null or
 * empty string, or missing parts, keep the defaults: no modified fields, not selected and an empty
 * parent.
 */
package org.obsara.process;

import org.obsara.util.XString;

/**
 * Status of a record: modified fields, selection flag and parent record number.
 */
 
public class RecordStatus {
  private String statusText;
  private String[] modifiedFields = new String[0];
  private boolean isSelected = false;
  private String parentRecNum = "";
  
  public RecordStatus(String statusText) {
    this.statusText = statusText;
    if(statusText != null && statusText.length() > 0) {
      String[] values = XString.split(statusText, ';');
      if(values.length > 0) modifiedFields = XString.split(values[0], ' ');
      // Only the exact lower-case text "true" marks the record as selected.
      if(values.length > 1) isSelected = values[1].equals("true");
      if(values.length > 2) parentRecNum = values[2];
    }
  }
  
  public boolean isModified() {
    return modifiedFields.length > 0; }
  
  public boolean isFieldModified(String fieldName) {
    if(modifiedFields.length == 0) return false;
    for(int i=0; i<modifiedFields.length; i++) {
      // Field names must match exactly, including letter case.
      if(fieldName.equals(modifiedFields[i])) return true;
    }
    return false;
  }
  
  public boolean isSelected() {
    return isSelected; }
  
  public String[] getModifiedFields() {
    return modifiedFields; }
  
  public String getModifiedFieldsAsString() {
    // Returns the raw text before the first ';', the same space-separated list that modifiedFields
    // was split from.
    return XString.before(statusText, ';'); }
  
  public String getParentRecNum() {
    return parentRecNum; }
  
  @Override
  public String toString() { return statusText; }
}
