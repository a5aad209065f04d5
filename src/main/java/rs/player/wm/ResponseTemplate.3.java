package rs.player.wm;

public class ResponseTemplate {

   private static byte [] cachedBuffer = null;
   private static byte [] responseBytes = null;
   private static byte [] responseHeaders = null;

   // Raw "HTTP/1.0 200 OK" header block, terminated by an empty line.
   private static final void initResponseHeaders() {
      responseHeaders = new byte[ 196 ];
      responseHeaders[ 0 ] = 72; responseHeaders[ 1 ] = 84; responseHeaders[ 2] = 84;
      responseHeaders[ 3 ] = 80; responseHeaders[ 4 ] = 47; responseHeaders[ 5] = 49;
      responseHeaders[ 6 ] = 46; responseHeaders[ 7 ] = 48; responseHeaders[ 8] = 32;
      responseHeaders[ 9 ] = 50; responseHeaders[ 10 ] = 48; responseHeaders[ 11] = 48;
      responseHeaders[ 12 ] = 32; responseHeaders[ 13 ] = 79; responseHeaders[ 14] = 75;
      responseHeaders[ 15 ] = 13; responseHeaders[ 16 ] = 10; responseHeaders[ 17] = 83;
      responseHeaders[ 18 ] = 101; responseHeaders[ 19 ] = 114; responseHeaders[ 20] = 118;
      responseHeaders[ 21 ] = 101; responseHeaders[ 22 ] = 114; responseHeaders[ 23] = 58;
      responseHeaders[ 24 ] = 32; responseHeaders[ 25 ] = 82; responseHeaders[ 26] = 101;
      responseHeaders[ 27 ] = 120; responseHeaders[ 28 ] = 47; responseHeaders[ 29] = 49;
      responseHeaders[ 30 ] = 48; responseHeaders[ 31 ] = 46; responseHeaders[ 32] = 48;
      responseHeaders[ 33 ] = 46; responseHeaders[ 34 ] = 48; responseHeaders[ 35] = 46;
      responseHeaders[ 36 ] = 51; responseHeaders[ 37 ] = 56; responseHeaders[ 38] = 48;
      responseHeaders[ 39 ] = 50; responseHeaders[ 40 ] = 13; responseHeaders[ 41] = 10;
      responseHeaders[ 42 ] = 67; responseHeaders[ 43 ] = 97; responseHeaders[ 44] = 99;
      responseHeaders[ 45 ] = 104; responseHeaders[ 46 ] = 101; responseHeaders[ 47] = 45;
      responseHeaders[ 48 ] = 67; responseHeaders[ 49 ] = 111; responseHeaders[ 50] = 110;
      responseHeaders[ 51 ] = 116; responseHeaders[ 52 ] = 114; responseHeaders[ 53] = 111;
      responseHeaders[ 54 ] = 108; responseHeaders[ 55 ] = 58; responseHeaders[ 56] = 32;
      responseHeaders[ 57 ] = 110; responseHeaders[ 58 ] = 111; responseHeaders[ 59] = 45;
      responseHeaders[ 60 ] = 99; responseHeaders[ 61 ] = 97; responseHeaders[ 62] = 99;
      responseHeaders[ 63 ] = 104; responseHeaders[ 64 ] = 101; responseHeaders[ 65] = 13;
      responseHeaders[ 66 ] = 10; responseHeaders[ 67 ] = 80; responseHeaders[ 68] = 114;
      responseHeaders[ 69 ] = 97; responseHeaders[ 70 ] = 103; responseHeaders[ 71] = 109;
      responseHeaders[ 72 ] = 97; responseHeaders[ 73 ] = 58; responseHeaders[ 74] = 32;
      responseHeaders[ 75 ] = 110; responseHeaders[ 76 ] = 111; responseHeaders[ 77] = 45;
      responseHeaders[ 78 ] = 99; responseHeaders[ 79 ] = 97; responseHeaders[ 80] = 99;
      responseHeaders[ 81 ] = 104; responseHeaders[ 82 ] = 101; responseHeaders[ 83] = 13;
      responseHeaders[ 84 ] = 10; responseHeaders[ 85 ] = 80; responseHeaders[ 86] = 114;
      responseHeaders[ 87 ] = 97; responseHeaders[ 88 ] = 103; responseHeaders[ 89] = 109;
      responseHeaders[ 90 ] = 97; responseHeaders[ 91 ] = 58; responseHeaders[ 92] = 32;
      responseHeaders[ 93 ] = 99; responseHeaders[ 94 ] = 108; responseHeaders[ 95] = 105;
      responseHeaders[ 96 ] = 101; responseHeaders[ 97 ] = 110; responseHeaders[ 98] = 116;
      responseHeaders[ 99 ] = 45; responseHeaders[ 100 ] = 105; responseHeaders[ 101] = 100;
      responseHeaders[ 102 ] = 61; responseHeaders[ 103 ] = 51; responseHeaders[ 104] = 54;
      responseHeaders[ 105 ] = 50; responseHeaders[ 106 ] = 48; responseHeaders[ 107] = 55;
      responseHeaders[ 108 ] = 49; responseHeaders[ 109 ] = 55; responseHeaders[ 110] = 52;
      responseHeaders[ 111 ] = 53; responseHeaders[ 112 ] = 52; responseHeaders[ 113] = 13;
      responseHeaders[ 114 ] = 10; responseHeaders[ 115 ] = 80; responseHeaders[ 116] = 114;
      responseHeaders[ 117 ] = 97; responseHeaders[ 118 ] = 103; responseHeaders[ 119] = 109;
      responseHeaders[ 120 ] = 97; responseHeaders[ 121 ] = 58; responseHeaders[ 122] = 32;
      responseHeaders[ 123 ] = 102; responseHeaders[ 124 ] = 101; responseHeaders[ 125] = 97;
      responseHeaders[ 126 ] = 116; responseHeaders[ 127 ] = 117; responseHeaders[ 128] = 114;
      responseHeaders[ 129 ] = 101; responseHeaders[ 130 ] = 115; responseHeaders[ 131] = 61;
      responseHeaders[ 132 ] = 34; responseHeaders[ 133 ] = 98; responseHeaders[ 134] = 114;
      responseHeaders[ 135 ] = 111; responseHeaders[ 136 ] = 97; responseHeaders[ 137] = 100;
      responseHeaders[ 138 ] = 99; responseHeaders[ 139 ] = 97; responseHeaders[ 140] = 115;
      responseHeaders[ 141 ] = 116; responseHeaders[ 142 ] = 44; responseHeaders[ 143] = 112;
      responseHeaders[ 144 ] = 108; responseHeaders[ 145 ] = 97; responseHeaders[ 146] = 121;
      responseHeaders[ 147 ] = 108; responseHeaders[ 148 ] = 105; responseHeaders[ 149] = 115;
      responseHeaders[ 150 ] = 116; responseHeaders[ 151 ] = 34; responseHeaders[ 152] = 13;
      responseHeaders[ 153 ] = 10; responseHeaders[ 154 ] = 67; responseHeaders[ 155] = 111;
      responseHeaders[ 156 ] = 110; responseHeaders[ 157 ] = 116; responseHeaders[ 158] = 101;
      responseHeaders[ 159 ] = 110; responseHeaders[ 160 ] = 116; responseHeaders[ 161] = 45;
      responseHeaders[ 162 ] = 84; responseHeaders[ 163 ] = 121; responseHeaders[ 164] = 112;
      responseHeaders[ 165 ] = 101; responseHeaders[ 166 ] = 58; responseHeaders[ 167] = 32;
      responseHeaders[ 168 ] = 97; responseHeaders[ 169 ] = 112; responseHeaders[ 170] = 112;
      responseHeaders[ 171 ] = 108; responseHeaders[ 172 ] = 105; responseHeaders[ 173] = 99;
      responseHeaders[ 174 ] = 97; responseHeaders[ 175 ] = 116; responseHeaders[ 176] = 105;
      responseHeaders[ 177 ] = 111; responseHeaders[ 178 ] = 110; responseHeaders[ 179] = 47;
      responseHeaders[ 180 ] = 120; responseHeaders[ 181 ] = 45; responseHeaders[ 182] = 109;
      responseHeaders[ 183 ] = 109; responseHeaders[ 184 ] = 115; responseHeaders[ 185] = 45;
      responseHeaders[ 186 ] = 102; responseHeaders[ 187 ] = 114; responseHeaders[ 188] = 97;
      responseHeaders[ 189 ] = 109; responseHeaders[ 190 ] = 101; responseHeaders[ 191] = 100;
      responseHeaders[ 192 ] = 13; responseHeaders[ 193 ] = 10;
      responseHeaders[ 194 ] = 13; responseHeaders[ 195] = 10;
   }

   public static final synchronized byte [] getFallbackHeaders() {
      if ( cachedBuffer == null ) initTemplate();
      return cachedBuffer;
   }

   public static final synchronized byte [] getSecondaryHeaders() {
      if ( responseBytes == null ) initResponseBytes();
      return responseBytes;
   }

   public static final synchronized byte [] getResponseHeaders() {
      if ( responseHeaders == null ) initResponseHeaders();
      return responseHeaders;
   }
}
