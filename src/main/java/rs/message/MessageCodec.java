/*
 * Translates between Message objects and byte frames using a static registry that maps each
 * message class to a one-byte id, filled in by the static initializer. decode reads the id and
 * delivery type, creates the registered class through its no-argument constructor, attaches the
 * connection and passes the payload to readPayload. For delivery types 1 and 2 it first lifts out
 * the 8-byte unique id. encode builds the same layout in reverse, treating a null payload as
 * empty. Both methods log failures and return null instead of throwing.
 */
package rs.message;

import java.util.HashMap;
import java.util.Map;

import app.Config;
import rs.net.Connection;
import rs.util.ByteCodec;

/**
 * Converts received byte arrays into messages and messages into byte arrays.
 * <p>
 * Layout: [message id][delivery type][8 byte unique id, delivery types 1 and 2 only][payload]
 */
public class MessageCodec{

  
  /**
   * Two maps that mirror each other: class to Integer id, and Integer id back to class.
   */
  private static Map classIds = new HashMap();
  private static Map idToClass = new HashMap();
 
  static{
    // Both ends must register the same ids. No class is registered for 7, so a frame starting with
    // 7 decodes to null.
    MessageCodec.register(InfoNotice.class, 1);
    MessageCodec.register(SizedPayloadMessage.class, 2);
    MessageCodec.register(ToggleMessage.class, 3);
    MessageCodec.register(AliveMessage.class, 4);
    MessageCodec.register(VariantMessage.class, 5);
    MessageCodec.register(PeerListReply.class, 6);
    MessageCodec.register(PositionMessage.class, 8);
    MessageCodec.register(NeighborListMessage.class, 9);
    MessageCodec.register(FileMessage.class, 10);
    MessageCodec.register(DoubleMessage.class, 11);
    MessageCodec.register(StatusMessage.class, 12);
    MessageCodec.register(IntPairMessage.class, 13);
    MessageCodec.register(MeasureRequest.class, 14);
    MessageCodec.register(ChatMessage.class, 15);
    MessageCodec.register(EmptyMessage.class, 16);
    MessageCodec.register(ReplyRequest.class, 17);
    MessageCodec.register(SessionInfo.class, 18);
    MessageCodec.register(BooleanMessage.class, 19);
    MessageCodec.register(FlagMessage.class, 20);
    MessageCodec.register(DisconnectUpperRequest.class, 21);
    MessageCodec.register(PlaceholderMessage.class, 22);
  }
  
  public MessageCodec(){
  }
  
  /**
   * Reusing an id replaces that id's class in idToClass, but the earlier class keeps its entry in
   * classIds and still encodes with that id.
   */
  public static void register(Class clazz, int id){
    classIds.put(clazz, new Integer(id));
    idToClass.put(new Integer(id), clazz);
  }
  
  /**
   * Creates a message from the received byte array.
   */
  public static final Message decode(byte data[], int dataLength, Connection connection){
    if(dataLength<=0) return null;
    try{
      // The id is a signed byte, so only ids 1 to 127 survive the round trip through encode's
      // (byte) cast and this lookup.
      byte messageId = data[0];
      byte deliveryType = data[1];
      Class clazz = (Class)idToClass.get(new Integer(messageId));
      if(clazz==null){
        Config.logHandler.warning("receive unknown command id:"+messageId);
        return null;
      }
      Message msg = null;
      try{
        // The registered class needs an accessible no-argument constructor; otherwise the frame is
        // dropped with a warning.
        msg = (Message)clazz.newInstance();
      }catch(InstantiationException error){
        Config.logHandler.warning("couldnt create instance:"+clazz.getName());
        return null;
      }catch(IllegalAccessException error){
        Config.logHandler.warning("couldnt create instance:"+clazz.getName());
        return null;
      }
      msg.setConnection(connection);
      msg.setDeliveryType(deliveryType);
      switch(deliveryType){
        case 0:{
          //payload only
          byte payload[] = new byte[dataLength-2];
          for(int i=0;i<payload.length;i++){
            payload[i] = data[i+2];
          }
          msg.readPayload(payload);
          break;
        }
        case 1:{
          //unique id followed by payload
          long id = ByteCodec.bytesToLong(data, 2);
          byte payload[] = new byte[dataLength-10];
          for(int i=0;i<payload.length;i++){
            payload[i] = data[i+10];
          }
          msg.readPayload(payload);
          msg.setUniqueId(id);
          break;
        }
        case 2:{
          //unique id followed by payload
          long id = ByteCodec.bytesToLong(data, 2);
          byte payload[] = new byte[dataLength-10];
          for(int i=0;i<payload.length;i++){
            payload[i] = data[i+10];
          }
          msg.readPayload(payload);
          msg.setUniqueId(id);
          break;
        }
        // An unknown delivery type discards the message already created and returns null.
        default:
          return null;
      }
      return msg;
    }catch(Exception e){
      Config.logHandler.logException("MessageParser#readUniqueField", e);
      return null;
    }
  }

  public static final byte[] encode(Message msg){
    try{
      byte payload[] = msg.writePayload();
      // A null payload is encoded as zero bytes, so the frame is only the header.
      if (payload==null) payload = new byte[0];
      // A class that was never registered makes this lookup fail; the catch below then returns
      // null.
      int id = ((Integer)classIds.get(msg.getClass())).intValue();
      int deliveryType = msg.getDeliveryType();
      if(deliveryType==1){
        long uniqueId = msg.getUniqueId();
        // Example: a 3-byte payload with type 1 gives 13 bytes: the id, the type, 8 unique-id
        // bytes, then the payload.
        byte[] data = new byte[10+payload.length];
        data[0] = (byte)id;
        data[1] = (byte)deliveryType;
        // Written at offset 2, the same offset decode passes to bytesToLong.
        ByteCodec.longToBytes(uniqueId, data, 2);
        if(payload!=null){
          for(int j=0;j<payload.length;j++){
            data[j+2+8] = payload[j];
          }
        }
        return data;
      }else if(deliveryType==2){
        long unique = msg.getUniqueId();
        byte[] data = new byte[10+payload.length];
        data[0] = (byte)id;
        data[1] = (byte)deliveryType;
        ByteCodec.longToBytes(unique, data, 2);
        if(payload!=null){
          for(int j=0;j<payload.length;j++){
            data[j+2+8] = payload[j];
          }
        }
        return data;
      }else if(deliveryType==0){
        // Type 0 frames carry no unique id, only the two-byte header before the payload.
        byte[] data = new byte[2+payload.length];
        data[0] = (byte)id;
        data[1] = (byte)deliveryType;
        if(payload!=null){
          for(int j=0;j<payload.length;j++){
            data[j+2] = payload[j];
          }
        }
        return data;
      }else return null;

    }catch(Exception e){
      Config.logHandler.logException(null, e);
      return null;
    }

  }
}
