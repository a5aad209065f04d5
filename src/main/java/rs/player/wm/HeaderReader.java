package rs.player.wm;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.Config;

public class HeaderReader {

  private static final int BUFFER_SIZE = 20480;

  protected byte[] readHeader(InputStream strm) throws IOException {
    return null;
  }

  protected byte[] readHeaderBytes(InputStream strm) throws IOException {
    int index = 0;
    byte[] headerbyte = new byte[BUFFER_SIZE];
    byte[] result = null;

    byte startheader1 = 0x24;
    byte startheader2 = 0x48;
    byte endheader1 = 0x01;
    byte endheader21 = 0x24;
    byte endheader22 = 0x44;

    boolean started = false;

    try {
      search:
      while(true) {
        int read = strm.read();
        if(read == -1) {
          throw new IOException();
        }
        if(!started) {
          // look for "$H"
          do {
            if(read != startheader1) {
              continue search;
            }
            read = strm.read();
          } while(read != startheader2);
          started = true;
          headerbyte[index++] = startheader1;
          headerbyte[index++] = startheader2;
          continue;
        }
        headerbyte[index++] = (byte)read;
        if(read == endheader1) {
          int read1 = strm.read();
          headerbyte[index++] = (byte)read1;
          if(read1 == endheader1) {
            // 0x01 0x01 followed by "$D" ends the header
            int read2 = strm.read();
            if(read2 != endheader21) {
              headerbyte[index++] = (byte)read2;
              continue;
            }
            int read3 = strm.read();
            if(read3 == endheader22) {
              break;
            }
            headerbyte[index++] = endheader21;
            headerbyte[index++] = (byte)read3;
          }
        }
      }
    }
    catch(Exception e) {
      throw new IOException();
    }
    // headerbyteにヘッダ部分がはいってる。
    result = new byte[index];
    for(int i = 0;i < result.length;i++) {
      result[i] = headerbyte[i];
    }
    return result;
  }

  protected boolean saveHeader(InputStream strm, String headerpath) throws IOException {
    boolean flag = true;
    DataOutputStream out = null;
    byte startheader1 = 0x24;
    byte startheader2 = 0x48;
    byte endheader1 = 0x01;
    byte endheader21 = 0x24;
    byte endheader22 = 0x44;

    boolean started = false;

    try {
      out = new DataOutputStream(new FileOutputStream(headerpath));
      search:
      while(true) {
        int read = strm.read();
        if(read == -1) {
          throw new IOException();
        }
        if(!started) {
          // watch for "$H"
          do {
            if(read != startheader1) {
              continue search;
            }
            read = strm.read();
          } while(read != startheader2);
          started = true;
          out.writeByte(startheader1);
          out.writeByte(startheader2);
          continue;
        }
        out.writeByte(read);
        if(read == endheader1) {
          int read1 = strm.read();
          out.writeByte(read1);
          if(read1 == endheader1) {
            // 0x01 0x01 followed by "$D" ends the header
            int read2 = strm.read();
            if(read2 != endheader21) {
              out.writeByte(read2);
              continue;
            }
            int read3 = strm.read();
            if(read3 == endheader22) {
              out.flush();
              out.close();
              return flag;
            }
            out.writeByte(endheader21);
            out.writeByte(read3);
          }
        }
      }
    }
    catch(Exception e) {
      if(out != null) {
        try {
          out.close();
        }
        catch (IOException e1) {
          e1.printStackTrace();
        }
      }

      Config.logHandler.logException("WMEUtil#cutOutHeader", e);
      throw new IOException();
    }
  }
}
