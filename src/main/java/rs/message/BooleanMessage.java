/*
 * Carries one boolean as one payload byte, where only 1 reads back as true. The no-argument form
 * writes a null payload, and an empty payload reads as false.
 */
package rs.message;

public class BooleanMessage extends Message{
  
  private boolean explicitValue = false;
  private boolean value = false;
  

  public BooleanMessage(){
    
  }
  
  
  public BooleanMessage(boolean value){
    this.value = value;
    explicitValue = true;
  }
  
  public boolean getValue(){
    return value;
  }
  
  @Override
  protected void readFrom(byte data[], int offset){
    int index = offset;
    if(data.length==index) return;
    
    if(data[index++]==1){
      value = true;
    }
  }
  
  @Override
  protected byte[] writeTo(){
    byte[] data = null;
    if(explicitValue){
      int index =0;
      data = new byte[1];
      if (value)data[index++] = 1;
    }
    return data;
  }

}
