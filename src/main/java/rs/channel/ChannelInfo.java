package rs.channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
  チャンネルの情報
*/
public class ChannelInfo {
  private InetSocketAddress sourceAddress;  // source address
  private List sakuraAddresses;             // creator addresses
  private int pref;                  // preference (weight)
  private String id;                 // channel id
  private int bandwidth;
  private boolean enabled;

  /**
   * The defaults are id "undefined", no source, pref 0, bandwidth 0 and disabled, until the
   * setters change them.
   */
  public ChannelInfo() {
    id = "undefined";
    sourceAddress = null;
    sakuraAddresses = new ArrayList();
    pref = 0;
    bandwidth = 0;
    enabled = false;
  }

  /**
    コンテントソースのアドレスを設定する．
    @param adr コンテントソースのアドレス
  */
  public void setSourceAddress(InetSocketAddress adr) {
    sourceAddress = adr;
  }
  /**
    コンテントソースのアドレスを取得する．
    @return コンテントソースのアドレス
  */
  public InetSocketAddress getSourceAddress() {
    return sourceAddress;
  }
  
  /**
    クリエータのアドレスを追加する．
    @param adr クリエータのアドレス
  */
  public void addSakuraAddress(InetSocketAddress adr) {
    // Duplicate addresses are kept.
    sakuraAddresses.add(adr);
  }
  
  /**
    チャンネルのクリエータのアドレスリストを取得する．
    ただし，リストはシャッフルされる．
    @return クリエータのアドレスリスト
  */
  public List getShuffledSakuraAddresses() {
    // Shuffles the stored list in place, so every later caller sees the new order. The list itself
    // is returned, not a copy.
    Collections.shuffle(sakuraAddresses);
    return sakuraAddresses;
  }

  /**
    優先度を設定する．
    @param pref 優先度
  */
  public void setPref(int pref) {
    this.pref = pref;
  }

  /**
    優先度を取得する．
    @return 優先度
  */
  public int getPref() {
    return pref;
  }

  /**
    チャンネルIDを設定する．
    @param id チャンネルID
  */
  public void setId(String id) {
    this.id = id;
  }

  /**
    チャンネルIDを取得する．
    @return チャンネルID
  */
  public String getId() {
    return id;
  }

  /**
   * @return Returns the bandwidth.
   */
  public int getBandwidth() {
    return bandwidth;
  }

  /**
   * @param bandwidth The bandwidth to set.
   */
  public void setBandwidth(int bandwidth) {
    this.bandwidth = bandwidth;
  }

  /**
   * @return Returns the enabled.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @param enabled The enabled to set.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
