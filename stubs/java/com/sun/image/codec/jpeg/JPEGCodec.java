// Stand-in for the JDK's old com.sun.image.codec.jpeg (gone from today's JDKs): only what TOnOff
// calls, encoding through javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
  public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
    return new JPEGImageEncoder(out);
  }
}
