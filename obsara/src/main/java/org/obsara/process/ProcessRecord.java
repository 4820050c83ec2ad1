/*
 * Gives a view of one record in a ProcessBlock by holding the owning block and a record index;
 * each accessor passes that index to the block. The typed getters parse the stored string and
 * return the caller's default when the field is absent or cannot be parsed. One instance can be
 * moved across records by changing its index with setIndex.
 */
package org.obsara.process;

/**
 * Record within a process data block.
 */
 
public class ProcessRecord {
  private ProcessBlock owner;
  /**
   * Starts at 0, the first record, until setIndex is called.
   */
  private int index = 0;
  
  public ProcessRecord(ProcessBlock owner) {
    this.owner = owner;
  }
  
  public void setIndex(int index) {
    this.index = index; }
  
  public int getIndex() { return index; }
  public ProcessBlock getBlock() { return owner; }
  
  public String getField(String name, String defValue) {
    String s = owner.getField(name, index);
    return (s == null)? defValue: s;
  }
  
  public int getFieldAsInt(String name, int defValue) {
    String s = owner.getField(name, index);
    if(s == null) return defValue;
    // "12" gives 12, while "12.5" or an empty string give the default.
    try { return Integer.parseInt(s); }
    catch(Exception e) { return defValue; }
  }
  
  public double getFieldAsDouble(String name, double defValue) {
    String s = owner.getField(name, index);
    if(s == null) return defValue;
    try { return Double.parseDouble(s); }
    catch(Exception e) { return defValue; }
  }
  
  public boolean getFieldAsBoolean(String name, boolean defValue) {
    String s = owner.getField(name, index);
    if(s == null) return defValue;
    // Accepts "true" or "false" in any letter case, and "1" or "0". Any other text, such as "yes",
    // gives the default.
    if(s.equalsIgnoreCase("true") || s.equals("1")) return true;
    if(s.equalsIgnoreCase("false") || s.equals("0")) return false;
    return defValue;
  }
  
  public void setField(String name, String value) {
    owner.setField(name, value, index); }
    
  public void setObject(String name, Object object) {
    owner.setObject(name, object, index); }
    
  public Object getObject(String name) {
    return owner.getObject(name, index);
  }
  
  public boolean isModified() {
    return owner.isModified(index); }
  
  public boolean isFieldModified(String name) {
    return owner.isFieldModified(name, index); }
  
  public boolean isSelected() {
    return owner.isSelected(index); }
  
  @Override
  public String toString() {
    return "index : " + index + "; block { " + owner.toString() + "}"; }
  
}
