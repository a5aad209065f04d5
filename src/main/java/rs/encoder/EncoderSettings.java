package rs.encoder;

public class EncoderSettings {
  // 最高帯域幅：800*600、最低帯域幅の場合320*240

  private int broadcastPort = 8787;
  private int bitrate = 148;
  private int width = 320;
  private int height = 240;
  private int quality = 60;
  private double frameRate = 15f;

  public EncoderSettings(int bitrate)
  {
    super();
    this.bitrate = bitrate * 1000;
    if (bitrate > 1000)
    {
      width = 800;
      height = 600;
    }
    else if (bitrate > 500)
    {
      width = 640;
      height = 480;
    }
  }

  public EncoderSettings(int bitrate, int width, int height, int quality, int broadcastPort, double framerate) {
    this.bitrate = bitrate * 1000;
    this.width = width;
    this.height = height;
    this.quality = quality;
    this.broadcastPort = broadcastPort;
    this.frameRate = framerate;
  }

  public String toCommandLine() {
    return "-broadcast " + broadcastPort + " -v_buffer 1000 -v_width " + width + " -v_height " + height + " -v_bitrate " + bitrate + " -v_quality " + quality + " -v_framerate " + frameRate;
  }

  public int getBroadcastPort() {
    return broadcastPort;
  }

}
