// Stand-in for the JDK's old com.sun.image.codec.jpeg (gone from today's JDKs): writes the image
// as a JPEG with javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class JPEGImageEncoder {
  private final OutputStream out;

  JPEGImageEncoder(OutputStream out) {
    this.out = out;
  }

  public void encode(BufferedImage image) throws IOException {
    if (!ImageIO.write(image, "jpeg", out))
      throw new IOException("no JPEG writer");
  }
}
